package com.britero.ProverbiosArabes;

/** SKELETON (to be filled): one entry of the audio cache. */
class CacheItem {

    enum ItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    ItemStatus status = ItemStatus.NONE;
    boolean saved;
    String fileName;

    static CacheItem empty() {
        throw new UnsupportedOperationException();
    }
}
