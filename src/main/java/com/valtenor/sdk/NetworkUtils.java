package com.valtenor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from ConnectivityManager (needs ACCESS_NETWORK_STATE). Without a context there is
 * no network as far as the SDK knows.
 */
class NetworkUtils {

    /**
     * True while the active network is connected or connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Connecting counts as available, so this can be true before any data flows. Use
        // isConnected when a request must go out now.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * True only while the active network is connected and can pass data.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null; both public checks then report no network.
        if (connectivityManager == null) {
            return null;
        }
        // Null when there is no default network, which both checks treat as offline.
        return connectivityManager.getActiveNetworkInfo();
    }
}
