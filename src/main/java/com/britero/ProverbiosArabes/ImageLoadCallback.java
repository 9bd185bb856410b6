package com.britero.ProverbiosArabes;

import android.widget.ImageView;

/** SKELETON (to be filled): sets a loaded image while the view still waits for that path. */
class ImageLoadCallback {

    ImageLoadCallback(ImageView imageView, String path) {
        throw new UnsupportedOperationException();
    }
}
