package com.garsatro.apdk.views.layers;

import android.content.Context;

import com.garsatro.apdk.models.LayerDataSource;

/**
 * A text layer's text is HTML, shown like the other web layers.
 */
public class APTextLayer extends APWebViewLayer {
    public APTextLayer(Context context, LayerDataSource layerDataSource, String pageId, float density, float scale) {
        super(context, layerDataSource, pageId, density, scale);
    }
}
