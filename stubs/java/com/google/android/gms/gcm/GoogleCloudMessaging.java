/*
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not served).
 * It has only what the app calls: getInstance(Context) and register(String...), which gives this
 * app one registration id for the life of the process, made up of its package and sender ids.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private final String mPackageName;
    private String mRegistrationId;

    private GoogleCloudMessaging(Context context) {
        mPackageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        if (mRegistrationId == null) {
            mRegistrationId = mPackageName + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
        }
        return mRegistrationId;
    }
}
