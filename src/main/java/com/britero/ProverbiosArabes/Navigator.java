/*
 * Starts the given intent from the given activity through one static call, holding no state.
 */
package com.britero.ProverbiosArabes;

import android.app.Activity;
import android.content.Intent;

/** Opens another screen. */
final class Navigator {

    private Navigator() {
    }

    static void navigate(Activity from, Intent intent) {
        from.startActivity(intent);
    }
}
