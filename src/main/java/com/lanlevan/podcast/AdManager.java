/*
 * Gives the pages two static hooks with empty bodies, so they can call them where ads load and
 * reset while the ad bar stays empty.
 */
package com.lanlevan.podcast;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it loads no ads, so the pages' ad bar (R.id.contentAdLayout) stays
 * empty and takes no room. The pages call it where ads are loaded and where they are reset.
 */
final class AdManager {
    /**
     * The private constructor keeps the class from being instantiated, since it holds only static
     * hooks.
     */
    private AdManager() {
    }

    /** Would load an ad into adLayout; the stand-in loads none. */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reset the ads when a page comes back; the stand-in has none. */
    static void reset() {
    }
}
