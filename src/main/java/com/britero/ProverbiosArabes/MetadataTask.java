package com.britero.ProverbiosArabes;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Fetches a track's tags or a stream's figures off the main thread and hands them to its listener. */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {

    interface Listener {
        void onTrackInfoLoaded(AudioItem info, ShoutcastMetadata metadata);
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** Runs on the main thread, and only when the task was not cancelled. */
    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastMetadata) {
            listener.onTrackInfoLoaded(null, (ShoutcastMetadata) result);
        } else {
            listener.onTrackInfoLoaded((AudioItem) result, null);
        }
    }

    /** The title, album, artist and year tags of the retriever's source; null when it has none. */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        builder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        builder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        builder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (builder.title == null && builder.album == null && builder.artist == null && builder.year == null) {
            return null;
        }
        return builder.build();
    }
}
