package com.britero.ProverbiosArabes;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

/** SKELETON (to be filled): decodes asset images off the main thread and keeps them in memory. */
final class ImageLoader {

    static ImageLoader getInstance(Context context) {
        throw new UnsupportedOperationException();
    }

    BitmapDrawable load(String assetPath, ImageLoadCallback callback) {
        throw new UnsupportedOperationException();
    }
}
