package com.garsatro.apdk;

import android.annotation.TargetApi;
import android.app.Activity;

import com.garsatro.apdk.data.DatabaseHelper;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;

@TargetApi(10)
public class Application extends android.app.Application {
    private static final String TAG = Application.class.getSimpleName();
    

    private Class<? extends Activity> mAppListClass;
    /**
     * Set to true by ProjectActivity when it is launched from a shortcut.
     */
    private boolean mAppOnly;

    @Override
    public void onCreate() {
        // All SDK singletons are created here, before any activity calls the context-free
        // getInstance() variants.
        init();
        super.onCreate();
    }

    public Class<? extends Activity> getAppListClass() {
        return mAppListClass;
    }

    public void setAppListClass(Class<? extends Activity> appListClass) {
        mAppListClass = appListClass;
    }

    public boolean getIsAppOnly() {
        return this.mAppOnly;
    }

    public void setIsAppOnly(boolean isAppOnly) {
        this.mAppOnly = isAppOnly;
    }

    /**
     * APDK comes first. Its constructor already calls GarsaTroSession.getInstance(context), so the
     * session exists from that point.
     */
    private void init() {
        // Initialize the SDK singleton
        APDK.getInstance(this);

        
        // Initialize App Press Session
        GarsaTroSession.getInstance(this);

        // Initialize Analytics
        AnalyticsTracker.getInstance(this);

        // Initialize DatabaseHelper
        DatabaseHelper.setHelper(this.getApplicationContext());

        // Initialize the networking layer
        GarsaTroAPI.init(this);
    }
}
