/*
 * Keeps the signed-in user's email, password and account id, plus a developer-mode API host,
 * mirroring some of them in a private SharedPreferences file. The constructor loads the saved
 * values. getInstance(Context) must run once before the no-argument getInstance, which throws
 * until then. GarsaTroAPI reads the credentials and host from here. Login stores credentials and
 * informs APDK and the analytics tracker, and logout clears the stored account data.
 */
package com.garsatro.apdk.networking;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.models.AnalyticsTracker;

public class GarsaTroSession {

    // region Constants

    private static final String SHARED_PREFS = "prefs";

    private static final String AP_EMAIL = "email";
    private static final String AP_PASS = "pass";
    private static final String AP_ACCOUNT = "account";
    private static final String AP_MIXPANEL_ID = "mixpanelId";
    private static final String AP_DEV_MODE = "devMode";
    private static final String AP_API_HOST = "apiHost";

    // endregion

    // region Static Properties

    private static GarsaTroSession sInstance = null;

    // endregion

    // region Instance Properties

    private SharedPreferences mPreferences;
    /**
     * One editor is kept for the session's whole life, and every change is written synchronously
     * with commit().
     */
    private SharedPreferences.Editor mEditor;

    private String mEmail;
    private String mPass;
    private String mAccount;
    private boolean mDevMode;
    private String mApiHost;

    // endregion

    // region Initializers

    public GarsaTroSession(Context context) {
        mPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();

        mEmail = mPreferences.getString(AP_EMAIL, null);
        mPass = mPreferences.getString(AP_PASS, null);
        mAccount = mPreferences.getString(AP_ACCOUNT, null);
        mDevMode = mPreferences.getBoolean(AP_DEV_MODE, false);
        // The saved host is read only in dev mode; otherwise mApiHost stays null and getApiHost
        // returns the default.
        if (mDevMode) {
            mApiHost = mPreferences.getString(AP_API_HOST, "https://api.service.example");
        }
    }

    /**
     * Creates the singleton on the first call only; a later Context is ignored.
     */
    public static GarsaTroSession getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GarsaTroSession(context);
        }
        return sInstance;
    }

    public static GarsaTroSession getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("GarsaTroSession not properly initialized");
        }
        return sInstance;
    }

    // endregion

    public void storeCredentials(String email, String pass, String account, boolean persist, String mixpanelId) {
        mEmail = email;
        mPass = pass;
        mAccount = account;

        // Without persist, the credentials exist only in memory, and the preferences keep whatever
        // was stored before.
        if (persist) {
            mEditor.putString(AP_EMAIL, email);
            // The password stays in memory only, and one stored before is dropped.
            mEditor.remove(AP_PASS);
            mEditor.putString(AP_ACCOUNT, account);
            mEditor.putString(AP_MIXPANEL_ID, mixpanelId);
            mEditor.commit();
        }
        // APDK's account id is set in both cases; GarsaTroAPI's snapshot and project data URLs
        // read it from there.
        APDK.getInstance().setAccountId(account);
        AnalyticsTracker.getInstance().didLogin(email, account, mixpanelId);
    }

    public void removeCredentials() {
        // The stored email stays, and mEmail and mPass are not cleared; only the in-memory account
        // id is reset.
        mEditor.putString(AP_PASS, null);
        mEditor.putString(AP_ACCOUNT, null);
        mEditor.putString(AP_MIXPANEL_ID, null);
        mEditor.commit();

        mAccount = null;

        AnalyticsTracker.getInstance().didLogout();
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPass() {
        return mPass;
    }

    public String getAccountId() {
        return mAccount;
    }

    public void setAccountId(String accountId) {
        this.mAccount = accountId;

        // Only overwrite the stored account if one was already saved
        if (mPreferences.getString(AP_ACCOUNT, null) != null) {
            mEditor.putString(AP_ACCOUNT, mAccount);
            mEditor.commit();
        }
    }

    public boolean isDevMode() {
        return mDevMode;
    }

    public void setDevMode(boolean devMode) {
        this.mDevMode = devMode;
        // Turning dev mode on resets the host to the default instead of restoring one saved
        // earlier, and turning it off stores a null host.
        if (this.mDevMode) {
            this.mApiHost = "https://api.service.example";
        } else {
            this.mApiHost = null;
        }
        mEditor.putBoolean(AP_DEV_MODE, mDevMode);
        mEditor.putString(AP_API_HOST, mApiHost);
        mEditor.commit();
    }

    public String getApiHost() {
        // A host set through setApiHost takes effect only while dev mode is on.
        if (mDevMode && mApiHost != null) {
            return mApiHost;
        }
        return "https://api.service.example";
    }

    public void setApiHost(String apiHost) {
        // Stored regardless of dev mode. GarsaTroAPI reads the host only in its constructor, so
        // requests use a new host only after init runs again or GarsaTroAPI.setApiHost is called.
        this.mApiHost = apiHost;
        mEditor.putString(AP_API_HOST, mApiHost);
        mEditor.commit();
    }
}
