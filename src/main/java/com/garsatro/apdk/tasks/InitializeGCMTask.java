package com.garsatro.apdk.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garsatro.apdk.Constants;
import com.garsatro.apdk.interfaces.AsyncTaskCompleteListener;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets a GCM registration id in the background and hands it to the listener on the main thread.
 * A failed registration is logged and the listener is not called.
 */
public class InitializeGCMTask extends AsyncTask<Context, Void, String> {
    private static final String TAG = InitializeGCMTask.class.getSimpleName();

    private final Context mContext;
    private final AsyncTaskCompleteListener<String> mListener;

    public InitializeGCMTask(Context context, AsyncTaskCompleteListener<String> listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Context... contexts) {
        try {
            return GoogleCloudMessaging.getInstance(mContext).register(Constants.GCM_SENDER_ID);
        } catch (IOException e) {
            Log.e(TAG, "GCM registration failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String registrationId) {
        if (registrationId != null) {
            mListener.onTaskComplete(registrationId);
        }
    }
}
