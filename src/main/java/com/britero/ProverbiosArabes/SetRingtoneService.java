package com.britero.ProverbiosArabes;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON (to be filled): makes a track the default ringtone, notification or alarm sound. */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
