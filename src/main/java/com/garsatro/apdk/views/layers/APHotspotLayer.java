package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.view.View;

import com.garsatro.apdk.models.LayerDataSource;

/**
 * Without a link or actions no view is created, so getView() returns null for this layer.
 */
public class APHotspotLayer extends APLayer {
    public APHotspotLayer(Context context, LayerDataSource layerDataSource, String pageId, float density) {
        super(context, layerDataSource, pageId, density);

        // If we have actions to handle, add a View so that it can be clicked to handle action.
        if (layerDataSource.getLink() != null || layerDataSource.getActions() != null) {
            View view = new View(context);
            setView(view);
        }
    }
}
