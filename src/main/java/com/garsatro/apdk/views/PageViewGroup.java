/*
 * Places children absolutely. onMeasure measures each child exactly at its LayoutParams width and
 * height times the scale, and onLayout puts it at x and y times the scale. setScale stores a new
 * factor and requests a new layout pass. checkLayoutParams accepts only this class's LayoutParams.
 */
package com.garsatro.apdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out each child at its LayoutParams' x, y, width and height, all multiplied by the scale.
 */
public class PageViewGroup extends ViewGroup {

    private float mScale = 1.0f;

    public PageViewGroup(Context context) {
        super(context);
    }

    public void setScale(float scale) {
        mScale = scale;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // The int cast truncates. A child 100 wide is measured at exactly 150 at scale 1.5,
            // and at 33 at scale 0.333.
            child.measure(MeasureSpec.makeMeasureSpec((int) (params.width * mScale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (params.height * mScale), MeasureSpec.EXACTLY));
        }
        // The group's own size ignores its children. resolveSize with a wanted size of 0 returns
        // the spec size only for EXACTLY, and 0 for AT_MOST or UNSPECIFIED.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // At scale 2, x 40 gives left 80. The right and bottom edges add the measured, already
            // scaled size.
            int left = (int) (params.x * mScale);
            int top = (int) (params.y * mScale);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
