package com.britero.ProverbiosArabes;

/** One entry of the audio cache: status, priority, saved flag, file name, temp path and playback position. */
class CacheItem {

    enum ItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    // Handed out for absent entries; callers only read it.
    private static final CacheItem EMPTY = new CacheItem();

    ItemStatus status = ItemStatus.NONE;
    int priority;
    boolean saved;
    String fileName;
    String tempPath;
    int playbackPosition;

    static CacheItem empty() {
        return EMPTY;
    }
}
