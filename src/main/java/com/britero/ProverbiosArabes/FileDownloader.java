package com.britero.ProverbiosArabes;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON (to be filled). */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
