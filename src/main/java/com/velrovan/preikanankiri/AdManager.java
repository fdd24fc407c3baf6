package com.velrovan.preikanankiri;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not have: no ad is loaded or shown, and the
 * banner container (R.id.contentAdLayout) stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Where a banner would be put into container (which may be null); the stand-in shows none.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /**
     * Where ads would be renewed when a screen is shown again; the stand-in has none.
     */
    public static void refresh() {
    }
}
