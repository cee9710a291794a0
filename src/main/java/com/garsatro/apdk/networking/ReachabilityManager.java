/*
 * Reports whether the device has a connected network right now, asking the system
 * ConnectivityManager about its active network.
 */
package com.garsatro.apdk.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ReachabilityManager {

    /**
     * True when the active network is connected.
     */
    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // When there is no active network the info is null, and the result is false.
        return info != null && info.isConnected();
    }
}
