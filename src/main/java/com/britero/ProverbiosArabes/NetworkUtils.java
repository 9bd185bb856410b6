/*
 * Answers whether the device has a connected active network, using the application context stored
 * once by init. Until init has run, every check reports no network.
 */
package com.britero.ProverbiosArabes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connectivity, read from ConnectivityManager's active network. */
final class NetworkUtils {

    // The application context, handed over by AudioCacheService.onCreate.
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isNetworkAvailable() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    static boolean isDownloadAllowed() {
        // Downloads are allowed exactly when a network is connected; the kind of network is not
        // looked at.
        return isNetworkAvailable();
    }
}
