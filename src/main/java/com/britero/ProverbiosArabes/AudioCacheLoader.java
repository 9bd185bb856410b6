/*
 * Handles one intent at a time: read parses the named file into an AudioCacheMap sized by
 * AudioCacheService, and onHandleIntent registers it with putCache. The outcome goes out as a
 * local broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. onDestroy sets
 * stopped, so a read that ends after the service stops is reported as cancelled and not
 * registered.
 */
package com.britero.ProverbiosArabes;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a cache map from its file in app storage and registers it under the file's name. */
public class AudioCacheLoader extends IntentService {

    /**
     * Both extras are copied from the request into the result broadcast, so a receiver can match
     * it to its request.
     */
    private static final String EXTRA_FILENAME = "com.britero.ProverbiosArabes.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.britero.ProverbiosArabes.extra.MERGE_AND_DELETE";

    // Set when the service is stopped; a load still running is then not registered.
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            // The check follows the read, so the read itself runs to the end; only the
            // registration is skipped.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // Receivers filter on this prefix plus the result, e.g. ending in .LOADED, with
        // CATEGORY_DEFAULT.
        Intent broadcast = new Intent("com.britero.ProverbiosArabes.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /** The map saved in the app's file fileName, of the service's cache size. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8192-byte chunks until read returns -1, so the whole file is held in
            // memory before parsing.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoded as UTF-8, the encoding AudioCacheSaver.write uses.
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"), AudioCacheService.getCacheSize());
        } finally {
            in.close();
        }
    }
}
