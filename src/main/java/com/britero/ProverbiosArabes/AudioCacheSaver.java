package com.britero.ProverbiosArabes;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON (to be filled). */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
