package com.britero.ProverbiosArabes;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** Sets a loaded image while the view still waits for that path (its tag). */
class ImageLoadCallback {

    private final ImageView imageView;
    private final String path;

    ImageLoadCallback(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }

    /** Called on the main thread with the decoded image of path. */
    void onImageLoaded(BitmapDrawable drawable) {
        // A recycled view waits for another path by now: leave it to that load
        if (path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            imageView.setTag(null);
        }
    }
}
