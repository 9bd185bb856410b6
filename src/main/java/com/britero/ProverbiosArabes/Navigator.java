package com.britero.ProverbiosArabes;

import android.app.Activity;
import android.content.Intent;

/** SKELETON (to be filled): opens another screen. */
final class Navigator {

    static void navigate(Activity from, Intent intent) {
        throw new UnsupportedOperationException();
    }
}
