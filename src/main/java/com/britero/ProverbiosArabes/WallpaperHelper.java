package com.britero.ProverbiosArabes;

import android.app.Activity;

/** SKELETON (to be filled): the system wallpaper chooser. */
final class WallpaperHelper {

    static boolean isAvailable() {
        throw new UnsupportedOperationException();
    }

    static boolean hasWallpaperChooser() {
        throw new UnsupportedOperationException();
    }

    static void showWallpaperChooser(Activity activity) {
        throw new UnsupportedOperationException();
    }
}
