package com.garsatro.apdk.networking;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Owns the one Volley request queue, with its response cache in the app's cache directory.
 */
public class RequestManager {
    private static final String CACHE_DIR = "volley";

    private static RequestQueue sRequestQueue;

    public static void init(Context context) {
        if (sRequestQueue != null) {
            sRequestQueue.stop();
        }
        File cacheDir = new File(context.getCacheDir(), CACHE_DIR);
        sRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        sRequestQueue.start();
    }

    public static RequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            throw new IllegalStateException("RequestManager not initialized");
        }
        return sRequestQueue;
    }
}
