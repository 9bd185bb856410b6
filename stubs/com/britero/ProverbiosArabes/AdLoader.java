/*
 * STAND-IN: the ad service is not rebuilt here. AdLoader takes the gallery screen's calls and
 * shows nothing, so the screen runs without an ad network.
 */
package com.britero.ProverbiosArabes;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {

    private AdLoader() {
    }

    /** Would load an ad into layout; the stand-in leaves the layout empty. */
    static void loadInto(Activity activity, LinearLayout layout) {
    }
}
