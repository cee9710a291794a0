/*
 * Process-wide wrapper over Google Analytics, Bugsnag, Mixpanel and New Relic.
 * getInstance(Context) creates the single instance, which registers Google Analytics trackers and
 * sets the Bugsnag app version. The no-argument getInstance throws until that has happened. The
 * optional services are switched on by their setters: Bugsnag and New Relic set a flag, and
 * Mixpanel stores a client. didLogin, didOpenProject, trackView and the activity hooks then
 * forward only to the services that were enabled. Page views and events go to every tracker in
 * mTrackers.
 */
package com.garsatro.apdk.models;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.R;
import com.bugsnag.android.Bugsnag;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.newrelic.agent.android.NewRelic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {

    /**
     * Set by the first getInstance(Context) and never reset; the context given to later calls is
     * ignored.
     */
    private static AnalyticsTracker sInstance;
    private boolean mBugsnag;
    private boolean mNewRelic;
    private Context mContext;
    private MixpanelAPI mMixpanel;
    /**
     * Keyed by tracking id, so a duplicate id in the list yields one tracker.
     */
    private HashMap<String, Tracker> mTrackers;
    private final GoogleAnalytics mGoogleAnalytics;

    public AnalyticsTracker(Context context) {
        mContext = context;
        mGoogleAnalytics = GoogleAnalytics.getInstance(context);
        // Google Analytics batches hits locally and dispatches them every 20 seconds.
        mGoogleAnalytics.setLocalDispatchPeriod(20);
        // Starting with no ids still reads APDK.getInstance(), so a previewer build begins with
        // the previewer tracker.
        setTrackingIds(null);
        Bugsnag.setAppVersion(context.getString(R.string.ap_client_version));
    }

    /* Singleton implementation */
    public static AnalyticsTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsTracker(context);
        }
        return sInstance;
    }

    /**
     * Throws until getInstance(Context) has created the instance.
     */
    public static AnalyticsTracker getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Analytics Tracker not properly initialized");
        }
        return sInstance;
    }

    public void setBugsnag(String bugsnagToken) {
        mBugsnag = true;
        Bugsnag.register(mContext, bugsnagToken);
        // Bugsnag sends reports only when the app's release stage is one of these two.
        Bugsnag.setNotifyReleaseStages("production", "beta");
        Bugsnag.addToTab("App","Client Version",mContext.getString(R.string.ap_client_version));
    }

    public MixpanelAPI getMixpanel() {
        return mMixpanel;
    }

    public void setMixpanel(String mixpanelToken) {
        mMixpanel = MixpanelAPI.getInstance(mContext, mixpanelToken);
    }

    public void setNewRelic(String newRelicToken) {
        mNewRelic = true;
        NewRelic.withApplicationToken(newRelicToken).start(mContext.getApplicationContext());
    }

    /**
     * Replaces the whole tracker set: the old trackers are removed, then one tracker is created
     * per id. In a previewer build the previewer id is appended to the caller's own list, so two
     * ids passed in give three trackers, and the list itself grows.
     */
    public void setTrackingIds(ArrayList<String> analyticsIds) {
        if (mTrackers == null) {
            mTrackers = new HashMap<String, Tracker>();
        }
        if (analyticsIds == null) {
            analyticsIds = new ArrayList<String>();
        }

        APDK apdk = APDK.getInstance();
        if (apdk.isCompiledAsPreviewer()) {
            analyticsIds.add(mContext.getString(R.string.ap_previewer_tracking_id));
        }

        // The keys are copied first because removing from the map while iterating its keySet would
        // throw ConcurrentModificationException.
        ArrayList<String> trackers = new ArrayList<String>();
        trackers.addAll(mTrackers.keySet());
        for (String analyticsId : trackers) {
            mTrackers.remove(analyticsId);
        }

        for (String analyticsId : analyticsIds) {
            Tracker tracker = mGoogleAnalytics.newTracker(analyticsId);
            mTrackers.put(analyticsId, tracker);
        }
    }

    public void didLogin(String email, String accountId, String mixpanelId) {
        if (mBugsnag) {
            Bugsnag.setUser(accountId,email,"");
            Bugsnag.addToTab(Constants.BUGSNAG_PREVIEWER_TAB,Constants.BUGSNAG_EMAIL,email);
            Bugsnag.addToTab(Constants.BUGSNAG_PREVIEWER_TAB,Constants.BUGSNAG_ACCOUNT_ID,accountId);
        }

        if (mMixpanel != null) {
            MixpanelAPI.People people = mMixpanel.getPeople();
            people.identify(mixpanelId);
            // Enables Mixpanel push for the identified user, using the GCM id from resources.
            people.initPushHandling(mContext.getString(R.string.gcm_id));

            mMixpanel.track("Previewer Login", null);
            people.increment("Previewer Logins", 1);
            people.increment("Android Previewer Logins", 1);

            // A failed version lookup is printed and skipped; the login event and counters above
            // are already recorded.
            try {
                PackageManager manager = mContext.getPackageManager();
                if (manager != null) {
                    PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
                    String version = info.versionName;
                    people.set("Android App Version", version);
                    people.set("Android Client Version",mContext.getString(R.string.ap_client_version));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Blanks the previewer fields rather than removing them, whether or not Bugsnag was set up.
     */
    public void didLogout() {
        Bugsnag.addToTab(Constants.BUGSNAG_PREVIEWER_TAB,Constants.BUGSNAG_EMAIL,  "");
        Bugsnag.addToTab(Constants.BUGSNAG_PREVIEWER_TAB,Constants.BUGSNAG_ACCOUNT_ID, "");
    }

    public void didOpenProject(GarsaTroProject project) {
        APDK apdk = APDK.getInstance();

        if (mBugsnag) {
            Bugsnag.addToTab(Constants.BUGSNAG_PROJECT_TAB,Constants.BUGSNAG_ACCOUNT_ID, project.getAccountId());
            Bugsnag.addToTab(Constants.BUGSNAG_PROJECT_TAB,Constants.BUGSNAG_PROJECT_ID, project.getProjectId());
            Bugsnag.addToTab(Constants.BUGSNAG_PROJECT_TAB,Constants.BUGSNAG_SNAPSHOT_ID, project.getSnapshotId());
        }

        // Mixpanel preview tracking runs only in previewer builds.
        if (mMixpanel != null && apdk.isCompiledAsPreviewer()) {
            JSONObject properties;
            MixpanelAPI.People people = mMixpanel.getPeople();
            properties = new JSONObject();
            try {
                properties.put("Name", project.getName());
                mMixpanel.track("Preview App", properties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            people.increment("Previewed Apps", 1);
            people.increment("Android Previewed Apps", 1);
            people.set("Last Previewed App", project.getName());
        }
    }

    public void trackView(String page) {
        if (mBugsnag) {
            Bugsnag.addToTab(Constants.BUGSNAG_PROJECT_TAB,Constants.BUGSNAG_ANALYTICS_PATH, page);
        }

        if (mTrackers != null) {
            // One AppView hit is built and sent to each tracker after its screen name is set. The
            // screen name stays on the tracker for later hits.
            Map<String, String> params = new HitBuilders.AppViewBuilder().build();

            Iterator<String> trackingIterator = mTrackers.keySet().iterator();
            while(trackingIterator.hasNext()) {
                String trackingId = trackingIterator.next();
                Tracker tracker = mTrackers.get(trackingId);
                tracker.setScreenName(page);
                tracker.send(params);
            }
        }
    }

    public void trackEvent(String category, String action, String label) {
        if (mTrackers != null) {
            // The same event hit goes to every tracker.
            Map<String, String> params = new HitBuilders.EventBuilder().
                setCategory(category).
                setAction(action).
                setLabel(label).
                build();
            Iterator<String> trackingIterator = mTrackers.keySet().iterator();
            while(trackingIterator.hasNext()) {
                String trackingId = trackingIterator.next();
                Tracker tracker = mTrackers.get(trackingId);
                tracker.send(params);
            }
        }
    }

    public void trackError(String action, String label) {
        if (mTrackers != null) {
            // Sent as an ordinary event in the "Error" category.
            trackEvent("Error",action,label);
        }
    }

     public void onActivityCreate(Activity activity) {
        if (mBugsnag) {
            Bugsnag.onActivityCreate(activity);
        }
    }
    public void onActivityPause(Activity activity) {
        if (mBugsnag) {
            Bugsnag.onActivityPause(activity);
        }
    }

    public void onActivityResume(Activity activity) {
        if (mBugsnag) {
            Bugsnag.onActivityResume(activity);
        }
    }

    public void onActivityDestroy(Activity activity) {
        if (mBugsnag) {
            Bugsnag.onActivityDestroy(activity);
        }

        if (mMixpanel != null) {
            // Sends Mixpanel's queued events when an activity is destroyed.
            mMixpanel.flush();
        }
    }

}
