package com.britero.ProverbiosArabes;

import android.os.AsyncTask;

/** SKELETON (to be filled): fetches a track's tags or a stream's figures off the main thread. */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {

    interface Listener {
        void onTrackInfoLoaded(AudioItem info, ShoutcastMetadata metadata);
    }
}
