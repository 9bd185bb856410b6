package com.britero.ProverbiosArabes;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's configuration version: the manifest's versionCode. */
final class AppConfig {

    private AppConfig() {
    }

    /** The installed versionCode, or -1 (not loaded) when the package cannot be read. */
    @SuppressWarnings("deprecation")
    static int loadConfig(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
