/*
 * Shows one project page as a centred, scaled PageViewGroup with one child view per layer, taking
 * layers, background, scale and actions from the current orientation. setPage stores the page and
 * paints it, and each paint builds a new ActionHelper that receives this layout's touches.
 * willLeavePage and didEnterPage stop and start that helper's timer and the web-view layers marked
 * for unloading; didEnterPage also tells the activity whether the page shows anything. The context
 * must be a ProjectActivity, and a page must be set before entering, leaving or touching, since
 * the helper and view group exist only after the first paint.
 */
package com.garsatro.apdk.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.views.layers.APHotspotLayer;
import com.garsatro.apdk.views.layers.APImageLayer;
import com.garsatro.apdk.views.layers.APLayer;
import com.garsatro.apdk.views.layers.APRectangleLayer;
import com.garsatro.apdk.views.layers.APTextLayer;
import com.garsatro.apdk.views.layers.APWebViewLayer;

import java.util.ArrayList;

@TargetApi(10)
public class ProjectPageLayout extends LinearLayout {

    private final static String TAG = ProjectPageLayout.class.getSimpleName();
    private final ProjectActivity mProjectActivity;
    private PageViewGroup mPageViewGroup;
    private ProjectPage mPage;
    private ActionHelper mActionHelper;
    private Context mContext;
    /**
     * Audio, video and embed layers whose shouldUnload is true; they are loaded on entering,
     * unloaded on leaving, and the list is cleared on each repaint.
     */
    private final ArrayList<APWebViewLayer> mEmbedLayersToUnload;
    private GarsaTroProject mProject;

    public ProjectPageLayout(Context context) {
        super(context);
        mContext = context;
        // Throws ClassCastException when the context is not a ProjectActivity.
        mProjectActivity = (ProjectActivity) getContext();

        mEmbedLayersToUnload = new ArrayList<APWebViewLayer>();
    }

    public ProjectPage getPage() {
        return mPage;
    }

    public void setPage(ProjectPage page) {
        mPage = page;
        // A null page is stored without painting, so the views from the previous page stay on
        // screen.
        if (mPage != null) {
            mProject = page.getProject();
            paint();
        }
    }

    public void willLeavePage() {
        Log.v(TAG, "Will leave page " + mPage.getName());
        mActionHelper.stopTimer();

        for (APWebViewLayer layer : mEmbedLayersToUnload) {
            layer.unload();
        }
    }

    public void didEnterPage() {
        Log.v(TAG, "Did enter page " + mPage.getName());
        mActionHelper.startTimer();

        for (APWebViewLayer layer : mEmbedLayersToUnload) {
            layer.load();
        }

        checkForMissingLayout();
    }

    private void checkForMissingLayout() {
        // Zero children means the page had no layers, or every layer was of an unknown type or had
        // no view.
        if (mPageViewGroup.getChildCount() == 0) {
            mProjectActivity.showMissingLayout();
        } else {
            mProjectActivity.hideMissingLayout();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Layers, background, scale and actions depend on orientation, so the page is rebuilt. The
        // current page is entered again: its new timer and media start, and the missing-layout
        // overlay is updated.
        paint();

        String currentPageId = mProjectActivity.getCurrentPageId();
        // Only the page the activity is currently showing is entered again; other pages stay
        // stopped after paint's willLeavePage call.
        if (currentPageId.equals(mPage.getPageId())) {
            didEnterPage();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on this layout go to the action helper built for the current orientation.
        return mActionHelper.onTouchEvent(event);
    }

    private void paint() {
        Log.v(TAG, "Paint page " + mPage.getPageId());

        // The first paint creates and attaches the view group; later paints reuse it.
        if (mPageViewGroup == null) {
            mPageViewGroup = new PageViewGroup(getContext());
            addView(mPageViewGroup);
            setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        } else {
            mPageViewGroup.removeAllViews();
            // The earlier paint's timer and media stop, and its layers are dropped.
            willLeavePage();
            mEmbedLayersToUnload.clear();
        }

        float scale;

        final Resources resources = getResources();
        assert resources != null;
        Configuration config = resources.getConfiguration();
        int orientation = config.orientation;

        mPageViewGroup.removeAllViews();

        ArrayList<LayerDataSource> dataSources;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dataSources = mPage.getPortraitLayers();
            setBackgroundColor(mPage.getPortraitBackgroundColor());
            scale = mPage.getPortraitScale();
            // Each paint replaces the helper, so the old helper's timer must already be stopped,
            // which the willLeavePage call above ensures on a repaint.
            mActionHelper = new ActionHelper(mContext, mPage.getPortraitActions(), mPage.getAnalyticsPath());
        } else {
            dataSources = mPage.getLandscapeLayers();
            setBackgroundColor(mPage.getLandscapeBackgroundColor());
            scale = mPage.getLandscapeScale();
            mActionHelper = new ActionHelper(mContext, mPage.getLandscapeActions(), mPage.getAnalyticsPath());
        }

        mPageViewGroup.setScale(scale);

        // Set width/height
        final LinearLayout.LayoutParams pageLayoutParams = (LayoutParams) mPageViewGroup.getLayoutParams();
        assert pageLayoutParams != null;

        // Example: a 1024 by 768 project at scale 0.5 gives 512 by 384 pixels, with the int cast
        // truncating any fraction toward zero.
        pageLayoutParams.width = (int) (mProject.getWidth() * scale);
        pageLayoutParams.height = (int) (mProject.getHeight() * scale);

        if (dataSources == null || dataSources.size() == 0) {
            Log.v(TAG, "No layout");
        } else {
            Log.v(TAG, "Found " + dataSources.size() + " layers.");

            final DisplayMetrics metrics = resources.getDisplayMetrics();

            final float density = metrics.density;
            final Context context = getContext();

            for (LayerDataSource layer : dataSources) {
                layer.setProject(mProject);
                paintLayer(layer, context, density, scale);
            }
        }
    }

    private void paintLayer(LayerDataSource layerDataSource, Context context, float density, float scale) {
        if (layerDataSource != null && layerDataSource.getType() != null) {

            // Example: page path "Home" and layer name "Logo" give "Home/Logo".
            String path = mPage.getAnalyticsPath() + "/" + layerDataSource.getName();
            APLayer layer;
            switch (layerDataSource.getType()) {
                case IMAGE: {
                    layer = new APImageLayer(context, layerDataSource, path, density, scale);
                    break;
                }
                case HOTSPOT: {
                    // Hotspot and rectangle layers are built without the scale.
                    layer = new APHotspotLayer(context, layerDataSource, path, density);
                    break;
                }
                case TEXT: {
                    layer = new APTextLayer(context, layerDataSource, path, density, scale);
                    break;
                }
                case RECTANGLE: {
                    layer = new APRectangleLayer(context, layerDataSource, path, density);
                    break;
                }
                case AUDIO:
                case VIDEO:
                // These three types share the web-view layer; only those reporting shouldUnload
                // are loaded and unloaded as the page is entered and left.
                case EMBED: {
                    layer = new APWebViewLayer(context, layerDataSource, path, density, scale);
                    if(((APWebViewLayer)layer).shouldUnload()) {
                        mEmbedLayersToUnload.add((APWebViewLayer) layer);
                    }
                    break;
                }
                default: {
                    Log.i(TAG, "Unknown layer type " + layerDataSource.getType());
                    // An unknown type adds no view and no unload entry.
                    return;
                }
            }
            final PageViewGroup.LayoutParams layoutParams = layer.getLayoutParams(mPageViewGroup.generateDefaultLayoutParams());
            final View view = layer.getView();
            if(view == null) {
                Log.d(TAG, "Layer with no view");
            } else {
                // Inserting at index 0 puts each new view below the ones already added, so the
                // first layer in the list is drawn on top.
                mPageViewGroup.addView(view, 0, layoutParams);
            }
        }
    }
}
