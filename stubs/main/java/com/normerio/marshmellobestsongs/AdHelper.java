package com.normerio.marshmellobestsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded or shown, and the ad
 * space stays empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout layout) {
    }

    static void resume() {
    }
}
