/*
 * Holds the int codes for when an interstitial runs its pending action, ordered from before the ad
 * shows to after it is dismissed or fails; the private constructor prevents instances.
 */
package com.dradario.musiksholawatoffline;

/**
 * When an interstitial runs its pending action (see {@link InterstitialHelperBase}).
 */
public final class AdState {

    /** Run the action before the ad is shown. */
    public static final int RUN_BEFORE_SHOW = 0;

    /** Run the action as soon as the ad is shown. */
    public static final int RUN_AFTER_SHOW = 1;

    /** Run the action when the ad is dismissed. */
    public static final int RUN_AFTER_DISMISS = 2;

    /** Run the action when the ad is dismissed or fails. */
    public static final int RUN_AFTER_DISMISS_OR_FAIL = 3;

    private AdState() {
    }
}
