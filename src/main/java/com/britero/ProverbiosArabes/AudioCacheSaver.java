package com.britero.ProverbiosArabes;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache map registered under a file name to that file in app storage; runs in the foreground. */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.britero.ProverbiosArabes.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    // Set when the service is stopped; a save not yet written is then dropped.
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(NOTIFICATION_ID, notification(this));
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result;
        if (map == null) {
            result = "ERROR";
        } else if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.britero.ProverbiosArabes.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /** The foreground notification of the cache's file services, on the "audio_cache" channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** Writes the map to the app's file fileName through a temp file, so a failed write leaves the old file. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        final String tempName = fileName + ".tmp";
        OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            out.write(map.toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        File temp = context.getFileStreamPath(tempName);
        if (!temp.renameTo(context.getFileStreamPath(fileName))) {
            temp.delete();
            throw new IOException("Unable to rename " + temp);
        }
    }
}
