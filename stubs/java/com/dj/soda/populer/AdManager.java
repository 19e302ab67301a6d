package com.dj.soda.populer;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
 * container empty.
 */
public class AdManager {

    /** Would load a content ad into the container (which may be null); shows none. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen restarts; there are none. */
    public static void refresh() {
    }
}
