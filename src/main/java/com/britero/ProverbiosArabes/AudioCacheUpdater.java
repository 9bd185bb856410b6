package com.britero.ProverbiosArabes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a finished download in a cache file that is not current: loads it, marks the key downloaded, saves it. */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.britero.ProverbiosArabes.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = 3;

    // Set when the service is stopped; an update not yet written is then dropped.
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        final String fileName = intent.getStringExtra("com.britero.ProverbiosArabes.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.britero.ProverbiosArabes.extra.KEY");
        String result;
        try {
            // The map still registered under the name is newer than its file.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT travel back with the rest of the request.
        Intent broadcast = new Intent("com.britero.ProverbiosArabes.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
