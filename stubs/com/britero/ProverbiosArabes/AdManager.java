/*
 * STAND-IN: the ad service is not rebuilt here. AdManager takes the audio screen's calls and
 * shows nothing, so the screen runs without an ad network.
 */
package com.britero.ProverbiosArabes;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    /** Would put a content ad into layout; the stand-in leaves the layout empty. */
    static void showContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would ask the ad network for new ads; the stand-in has none. */
    static void refresh() {
    }
}
