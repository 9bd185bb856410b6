/*
 * Reads the streaming choice from the app's private SharedPreferences, giving STREAM when nothing
 * is stored.
 */
package com.britero.ProverbiosArabes;

import android.content.Context;

/** The app's stored audio preferences. */
final class PodcastPreferences {

    private static final String PREFS = "com.britero.ProverbiosArabes.PodcastPreferences";
    private static final String STREAMING = "streaming";

    private PodcastPreferences() {
    }

    static StreamingPreference getStreamingPreference(Context context) {
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(STREAMING, StreamingPreference.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored text names no StreamingPreference
        // constant.
        return StreamingPreference.valueOf(name);
    }
}
