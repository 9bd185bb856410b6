package com.britero.ProverbiosArabes;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON (to be filled). */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
