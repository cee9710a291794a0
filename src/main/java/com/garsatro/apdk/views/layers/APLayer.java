/*
 * Base for page layers. It holds the layer's data source, the display density, the layer's view
 * and an ActionHelper built from the data source's actions and the page id. Subclasses create a
 * view and pass it to setView, which also attaches the helper's touch listener. Any extra views
 * they create need addListenersToView to respond to actions. getLayoutParams fills a
 * caller-supplied params object with the data source's box at density.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.view.View;

import com.garsatro.apdk.models.ActionDataSource;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.views.PageViewGroup;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public abstract class APLayer {
    private static final String TAG = APLayer.class.getSimpleName();

    private LayerDataSource mLayerDataSource;
    private float mDensity;
    private View mView;
    private ActionHelper mActionHelper;

    public APLayer(Context context, LayerDataSource layerDataSource, String pageId, float density) {
        mDensity = density;
        mLayerDataSource = layerDataSource;

        HashMap<ActionDataSource.ActionTrigger, ActionDataSource> actions;
        // The actions map may be null (the hotspot layer checks for that), and it is passed to
        // ActionHelper as is.
        actions = layerDataSource.getActions();
        mActionHelper = new ActionHelper(context, actions, pageId);
    }

    @Nullable
    public ActionHelper getActionHelper() {
        return mActionHelper;
    }

    /**
     * Views wired earlier keep the old helper's listener, because the listener is read only when
     * addListenersToView runs.
     */
    public void setActionHelper(ActionHelper actionHelper) {
        mActionHelper = actionHelper;
    }

    public LayerDataSource getLayerDataSource() {
        return mLayerDataSource;
    }

    public float getDensity() {
        return mDensity;
    }

    public View getView() {
        return mView;
    }

    public void setView(View view) {
        mView = view;
        // The view must not be null, because addListenersToView calls a method on it straight
        // away.
        addListenersToView(view);
    }

    public void addListenersToView(View view) {
        view.setOnTouchListener(mActionHelper.getOnTouchListener());
    }

    /**
     * The given object is modified in place and returned, so callers may reuse one instance.
     */
    public PageViewGroup.LayoutParams getLayoutParams(PageViewGroup.LayoutParams layoutParams) {
        layoutParams.width  = mLayerDataSource.getWidth(mDensity);
        layoutParams.height = mLayerDataSource.getHeight(mDensity);
        layoutParams.x      = mLayerDataSource.getX(mDensity);
        layoutParams.y      = mLayerDataSource.getY(mDensity);
        return layoutParams;
    }
}
