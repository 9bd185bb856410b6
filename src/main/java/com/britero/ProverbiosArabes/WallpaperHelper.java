package com.britero.ProverbiosArabes;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

/** The system wallpaper chooser (Intent.ACTION_SET_WALLPAPER). */
final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /** The wallpaper API (WallpaperManager, API 5) is present on this device. */
    static boolean isAvailable() {
        try {
            Class.forName("android.app.WallpaperManager", false, WallpaperHelper.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Some app handles Intent.ACTION_SET_WALLPAPER, asked of the running application's PackageManager. */
    static boolean hasWallpaperChooser() {
        Application app = currentApplication();
        if (app == null) {
            return false;
        }
        PackageManager pm = app.getPackageManager();
        return !pm.queryIntentActivities(new Intent(Intent.ACTION_SET_WALLPAPER),
                PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    static void showWallpaperChooser(Activity activity) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                activity.getString(R.string.photo_context_menu_wallpaper)));
    }

    // The caller gives no Context: the process's application, as ActivityThread knows it
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
