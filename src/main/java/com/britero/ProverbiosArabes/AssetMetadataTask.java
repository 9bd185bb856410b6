/*
 * Fills MetadataTask's doInBackground by pointing a MediaMetadataRetriever at the descriptor's
 * byte range and handing it to readTags; any runtime failure yields null.
 */
package com.britero.ProverbiosArabes;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/** Reads an asset track's tags through its AssetFileDescriptor. */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private static final String TAG = "AssetMetadataTask";

    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, and this method closes it when done.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the track's bytes within the file the descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "No tags read", e);
            return null;
        } finally {
            // Release and close run on success and failure alike; a close error is only logged, so
            // the result stands.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                Log.w(TAG, "Close failed", e);
            }
        }
    }
}
