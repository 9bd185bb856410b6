/*
 * Opens the URL passed as the first parameter with MediaMetadataRetriever on the background thread
 * and returns the result of readTags, which MetadataTask then hands to its listener on the main
 * thread.
 */
package com.britero.ProverbiosArabes;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote track's tags from its URL. */
class RemoteMetadataTask extends MetadataTask<String> {

    private static final String TAG = "RemoteMetadataTask";

    RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "No tags read from " + params[0], e);
            // A failed read yields null, which onPostExecute delivers as neither track info nor
            // stream metadata.
            return null;
        } finally {
            try {
                // Released in every case, so the retriever's native resources are freed.
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "Release failed", e);
            }
        }
    }
}
