/*
 * Base activity that reports each lifecycle step to the AnalyticsTracker singleton and records
 * whether the activity is between onResume and onPause.
 */
package com.garsatro.apdk.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.garsatro.apdk.models.AnalyticsTracker;

public class GarsaTroActivity extends ActionBarActivity {

    /**
     * True only between onResume and onPause; ProjectActivity checks it to skip fragment
     * transactions and progress updates while paused.
     */
    private boolean mIsVisible;

    /**
     * Find a view by id
     */
    public final <E extends View> E findView(int id) {
        // Unchecked cast: the type is inferred at the call site, so asking for the wrong view type
        // fails with ClassCastException where the result is assigned.
        return (E) findViewById(id);
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AnalyticsTracker.getInstance().onActivityCreate(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        AnalyticsTracker.getInstance().onActivityDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AnalyticsTracker.getInstance().onActivityPause(this);
        super.onPause();
        mIsVisible = false;
    }

    @Override
    protected void onResume() {
        AnalyticsTracker.getInstance().onActivityResume(this);
        super.onResume();
        mIsVisible = true;
    }
}
