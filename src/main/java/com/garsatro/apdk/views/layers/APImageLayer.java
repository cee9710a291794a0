/*
 * Builds an image layer whose ImageView is filled from the image loader's memory cache, then its
 * disk cache, or else by a fresh fetch of the density-specific download path. A non-scrollable
 * layer uses the ImageView itself as its view. A scrollable one places the ImageView in a
 * FrameLayout big enough for both the image and the scroller box, puts that inside a vertical or
 * horizontal scroll view, and scrolls to the image's negative offset after layout. getLayoutParams
 * then positions a scrollable layer by its scroller box rather than its image box.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.PageViewGroup;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;

public class APImageLayer extends APLayer {
    private static final String TAG = APImageLayer.class.getSimpleName();

    public APImageLayer(final Context context, final LayerDataSource layerDataSource, final String pageId, final float density, final float scale) {
        super(context, layerDataSource, pageId, density);

        // When the data source gives no download path, nothing below runs and no view is ever set,
        // so getView returns null for this layer.
        final String imageUrl = layerDataSource.getDownloadPath(density);
        if (imageUrl != null) {
            final ImageLoader imageLoader = ImageLoader.getInstance();

            ImageView iv = new ImageView(context);
            getActionHelper().setImageView(iv);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            // In the scrollable case the ImageView is never passed to setView, so this call is the
            // only thing that routes its touches to the action helper.
            addListenersToView(iv);

            // This makes two checks: first, memory cache, and then if not there, check the disk cache.
            // If found in cache, display it, otherwise have ImageLoader go fetch it.
            String key = MemoryCacheUtils.generateKey(imageUrl, new ImageSize(layerDataSource.getWidth(density), layerDataSource.getHeight(density)));
            // The key combines the URL with the image size at plain density, so a memory hit needs
            // a bitmap cached under exactly that size.
            Bitmap bitmap = imageLoader.getMemoryCache().get(key);
            if (bitmap != null) {
                Log.v(TAG, "Found image in memory cache");
                iv.setImageBitmap(bitmap);
            } else {
                // The disk cache is keyed by the URL alone, so any earlier download of this URL
                // counts as a hit whatever its size.
                File file = imageLoader.getDiskCache().get(imageUrl);
                if (file != null && file.exists()) {
                    Log.v(TAG, "Found image in disk cache");
                    imageLoader.displayImage("file://" + file.getAbsolutePath(), iv);
                } else {
                    imageLoader.displayImage(imageUrl, iv);
                }
            }

            if (!layerDataSource.getScrollable()) {
                setView(iv);
            } else {
                // Sizes inside the scroller use density times the page scale, while the
                // memory-cache key above uses density alone.
                float pageScale = scale * density;
                // Add ImageView to a wrapper FrameLayout and position based on LayerDataSource
                FrameLayout.LayoutParams ivLayoutParams = new FrameLayout.LayoutParams(layerDataSource.getWidth(pageScale), layerDataSource.getHeight(pageScale));
                // A negative position cannot be a margin, so it is clamped to 0 here and the
                // negative part becomes the scroll offset below; for example x = -50 gives a left
                // margin of 0.
                ivLayoutParams.setMargins(Math.max(0, layerDataSource.getX(pageScale)), Math.max(0, layerDataSource.getY(pageScale)), 0, 0);

                // Offsets are the magnitude of any negative position, and 0 otherwise: x = -50
                // gives 50, and x = 30 gives 0.
                final int x = Math.abs(Math.min(0, layerDataSource.getX(pageScale)));
                final int y = Math.abs(Math.min(0, layerDataSource.getY(pageScale)));

                // Add wrapper layout with LayoutParams to add to ScrollView
                FrameLayout.LayoutParams lFrameLayoutParams = new FrameLayout.LayoutParams(
                                                                                Math.max(Math.max(layerDataSource.getX(pageScale) + layerDataSource.getWidth(pageScale), layerDataSource.getWidth(pageScale) + x), layerDataSource.getScrollerWidth(pageScale)),
                                                                                Math.max(Math.max(layerDataSource.getY(pageScale) + layerDataSource.getHeight(pageScale),layerDataSource.getHeight(pageScale) + y), layerDataSource.getScrollerHeight(pageScale))
                                                            );
                // The frame's width is the largest of x+width, width+offset and the scroller
                // width. With width 200, x = -50 and scroller 100 that is max(150, 250, 100) =
                // 250. With x = 30 it is max(230, 200, 100) = 230.
                lFrameLayoutParams.setMargins(0, 0, 0, 0);

                FrameLayout lFrameLayout = new FrameLayout(context);
                lFrameLayout.addView(iv, ivLayoutParams);

                // Add the wrapper layout to ScrollView with LayoutParams having the proper scroller height/width.
                if (layerDataSource.getScrollDirection() == LayerDataSource.ScrollDirection.VERTICAL) {
                    final ScrollView sv = new ScrollView(context);
                    addListenersToView(sv);
                    // The scroll view receives its touch listener through setView as well, so
                    // adding it here repeats the same listener.
                    sv.addView(lFrameLayout, 0, lFrameLayoutParams);
                    // Scroll to the y offset by post-ing, so it runs after layout.
                    sv.post(new Runnable() {
                        @Override
                        public void run() {
                            // Scrolling to y moves a negatively placed image back into view: y =
                            // 50 shows the frame starting 50 pixels down.
                            sv.scrollTo(0, y);
                        }
                    });
                    setView(sv);

                } else {
                    final HorizontalScrollView hsv = new HorizontalScrollView(context);
                    addListenersToView(hsv);
                    hsv.addView(lFrameLayout, lFrameLayoutParams);
                    // Scroll to the x offset by post-ing, so it runs after layout.
                    hsv.post(new Runnable() {
                        @Override
                        public void run() {
                            // The horizontal case mirrors the vertical one and scrolls to the x
                            // offset instead.
                            hsv.scrollTo(x, 0);
                        }
                    });
                    setView(hsv);
                }
            }
        }
    }

    @Override
    public PageViewGroup.LayoutParams getLayoutParams(PageViewGroup.LayoutParams layoutParams) {
        LayerDataSource layerDataSource = getLayerDataSource();
        float density = getDensity();
        if (!layerDataSource.getScrollable()) {
            layoutParams = super.getLayoutParams(layoutParams);
        } else {
            layoutParams.width  = layerDataSource.getScrollerWidth(density);
            layoutParams.height = layerDataSource.getScrollerHeight(density);
            layoutParams.x      = layerDataSource.getScrollerX(density);
            layoutParams.y      = layerDataSource.getScrollerY(density);
        }
        return layoutParams;
    }
}
