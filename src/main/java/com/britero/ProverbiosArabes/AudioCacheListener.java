package com.britero.ProverbiosArabes;

import android.app.PendingIntent;

/** What a client asks of the audio cache. AudioCacheService implements it. */
interface AudioCacheListener {

    boolean enqueueDownload(String uri, boolean forceDownload, boolean autoPlay, PendingIntent playIntent);

    String getCachePath();

    CacheItem getCacheItem(String uri);

    String getFilePath(String uri);

    String getLocalUri(String uri);
}
