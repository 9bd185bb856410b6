package com.britero.ProverbiosArabes;

/** SKELETON (to be filled): the device's connectivity. */
final class NetworkUtils {

    private NetworkUtils() {
    }

    static boolean isNetworkAvailable() {
        throw new UnsupportedOperationException();
    }

    static boolean isDownloadAllowed() {
        throw new UnsupportedOperationException();
    }
}
