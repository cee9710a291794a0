package com.garsatro.apdk.networking;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Owns the one Volley request queue, with its response cache in the app's cache directory.
 */
public class RequestManager {

    private static RequestQueue sRequestQueue;

    public static void init(Context context) {
        if (sRequestQueue != null) {
            sRequestQueue.stop();
        }
        sRequestQueue = Volley.newRequestQueue(context);
    }

    public static RequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            throw new IllegalStateException("RequestManager not initialized");
        }
        return sRequestQueue;
    }
}
