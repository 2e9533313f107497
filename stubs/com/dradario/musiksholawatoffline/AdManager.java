// Stand-in for the ad network SDK (banner and interstitial ads), which these machines lack.
// It loads nothing and makes no network calls.
package com.dradario.musiksholawatoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad manager stand-in: no banner is ever loaded, so the ad layout stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Load a banner into a screen's ad layout; does nothing here.
     *
     * @param activity Screen showing the banner.
     * @param adLayout Layout that would hold the banner.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Refresh the ads after the screen restarts; does nothing here.
     */
    public static void refresh() {
    }

    /**
     * Called when an interstitial has been shown or skipped; does nothing here.
     */
    public static void onInterstitialDone() {
    }
}
