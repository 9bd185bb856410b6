package com.britero.ProverbiosArabes;

/** Told of each status change of a cache entry. */
interface StatusCallback {
    void onStatusChanged(String key, CacheItem.ItemStatus status);
}
