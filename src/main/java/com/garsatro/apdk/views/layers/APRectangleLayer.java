/*
 * Draws a plain rectangle layer: a blank View whose background is a GradientDrawable built from
 * the data source's fill color, border width and color, and corner radius. Border width and radius
 * are taken at density; the colors are used unscaled.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;

import com.garsatro.apdk.models.LayerDataSource;

public class APRectangleLayer extends APLayer {
    public APRectangleLayer(final Context context, final LayerDataSource layerDataSource, String pageId, float density) {
        super(context, layerDataSource, pageId, density);
        View view = new View(context);
        setView(view);

        // Create a rectangle w/ backgroundColor and cornerRadius.
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(layerDataSource.getBackgroundColor());
        // The stroke is drawn inside the view's bounds, so a wide border eats into the fill area.
        backgroundDrawable.setStroke(layerDataSource.getBorderWidth(density), layerDataSource.getBorderColor());
        backgroundDrawable.setCornerRadius(layerDataSource.getCornerRadius(density));

        // View.setBackground(drawable) was introduced in API v16, prior releases used deprecated equivalent
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            view.setBackgroundDrawable(backgroundDrawable);
        } else {
            view.setBackground(backgroundDrawable);
        }
    }
}
