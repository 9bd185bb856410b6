package com.britero.ProverbiosArabes;

import android.content.Context;

/** SKELETON (to be filled). */
final class AppConfig {

    static int loadConfig(Context context) {
        throw new UnsupportedOperationException();
    }
}
