// Stand-in for the interstitial ads of the ad network SDK, which these machines lack.
// No ad is ever ready, so show() runs its action at once.
package com.dradario.musiksholawatoffline;

import android.app.Activity;

/**
 * Interstitial helper stand-in: never has an ad to show.
 */
public class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected int getState() {
        return AdState.RUN_AFTER_DISMISS;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean displayAd(Activity activity) {
        return false;
    }
}
