package com.britero.ProverbiosArabes;

/** SKELETON (to be filled): LRU map of cache entries keyed by URI, with its cache folder. */
class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String uri, String filePath, boolean deleted);
    }

    static final AudioCacheMap EMPTY_MAP = null;

    StatusCallback statusCallback;
    DeleteListener deleteListener;

    AudioCacheMap(int size, DeleteListener deleteListener) {
        throw new UnsupportedOperationException();
    }

    boolean contains(String uri) { throw new UnsupportedOperationException(); }
    String getDirectory() { throw new UnsupportedOperationException(); }
    String getFilePath(String uri) { throw new UnsupportedOperationException(); }
    CacheItem getItem(String uri) { throw new UnsupportedOperationException(); }
    String getLocalUri(String uri) { throw new UnsupportedOperationException(); }
    CacheItem.ItemStatus getStatus(String uri) { throw new UnsupportedOperationException(); }
    String getTempFilePath(String uri) { throw new UnsupportedOperationException(); }
    boolean hasFile(String uri) { throw new UnsupportedOperationException(); }
    void setFlag(String uri, boolean flag) { throw new UnsupportedOperationException(); }
    void setPriority(String uri, int priority) { throw new UnsupportedOperationException(); }
    void setState(String uri, int priority, CacheItem.ItemStatus status) { throw new UnsupportedOperationException(); }
    void setStatus(String uri, CacheItem.ItemStatus status) { throw new UnsupportedOperationException(); }
    void setTempPath(String uri, String tempPath) { throw new UnsupportedOperationException(); }
    void setPlaybackPosition(String uri, int millis) { throw new UnsupportedOperationException(); }
    void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
}
