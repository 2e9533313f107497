package com.dradario.musiksholawatoffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A base class for interstitial ads that runs a pending action depending on the ad state.
 */
public abstract class InterstitialHelperBase {

    /**
     * Receiver for state broadcasts of the audio service.
     */
    private static   AudioServiceReceiver stateReceiver;

    static boolean ready;

    /**
     * Set to the current audio item, or null if not available.
     */
    static AudioItem currentItem;

    /**
     * Set to true when waiting for the current audio item.
     */
    static boolean awaitingCurrentItem;

    static Context  appContext;

    boolean enabled = true;
    private Runnable  pendingAction;

    /**
     * Register the "global" state receiver for the audio service (if it hasn't started yet)
     */
    static void registerReceiver(Context context) {
        // Only one receiver is shared by all instances, so repeated calls register it once.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * Unregister the "global" state receiver for the audio service (if it hasn't stopped yet)
     */
    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                // Throws IllegalArgumentException when the receiver is not registered with this
                // context.
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // Cleared even when unregistering threw, so a later registerReceiver registers a fresh
            // receiver.
            stateReceiver = null;
        }
    }

    /**
     * Run any pending action.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running so a later callback can't run the same action again; if run()
            // throws, it stays pending.
            pendingAction = null;
        }
    }

    /**
     * Get the current ad state.
     *
     * @return One of the {@link AdState} constants.
     */
    protected abstract int getState();

    /**
     * Determine whether an ad can be shown.
     *
     * @param activity Activity to show the ad over.
     * @return True if an ad can be displayed.
     */
    protected abstract boolean canShow(Activity activity);

    /**
     * Display an interstitial using a given activity as context, and an optional {@link Runnable}
     * to execute depending on the ad state (or immediately if no ad was shown).
     *
     * @param activity Activity to show the ad over.
     * @param then Optional action to run.
     * @return True if an ad was shown.
     */
    public final boolean show(Activity activity, Runnable then) {
        // Replaces any action still pending from an earlier show.
        pendingAction = then;

        // In this state the action runs before the ad is even attempted.
        if (getState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        boolean showing = displayAd(activity);

        // When no ad is shown, the action runs at once whatever the state, so the caller's action
        // is never left waiting on a dismiss or fail callback.
        if (!showing || getState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        return showing;
    }

    /**
     * Determine if an ad is ready for display.
     * @return True if an ad is ready.
     */
    protected abstract boolean isReady();

    /**
     * Attempt to show an ad.
     *
     * @param activity Activity to show the ad over.
     * @return True if an ad was shown (or will be shown).
     */
    protected abstract boolean displayAd(Activity activity);

    /**
     * Hook for subclasses; does nothing by default.
     * @param activity Activity to show the ad over.
     */
    protected void onBeforeShow(Activity activity) { }

    /**
     * Called when the ad has been dismissed.
     */
    protected final void onAdDismissed() {
        // AdManager is told the interstitial is done even when the state leaves the action
        // pending.
        if (getState() == AdState.RUN_AFTER_DISMISS || getState() == AdState.RUN_AFTER_DISMISS_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    /**
     * Called when the ad failed.
     */
    protected final void onAdFailed() {
        // Only this state runs the action on failure; RUN_AFTER_DISMISS drops it here.
        if (getState() == AdState.RUN_AFTER_DISMISS_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    /**
     * The AudioServiceReceiver class receives state broadcasts from {@link AudioService} and
     * stores the current audio item when one is awaited.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if ("com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.dradario.musiksholawatoffline.extra.STATE");
                    // valueOf throws NullPointerException when the extra is missing and
                    // IllegalArgumentException for an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Paused:
                            // Only a Paused broadcast fills in the item, and only the first one
                            // after a request, because the flag is reset.
                            if (awaitingCurrentItem) {
                                currentItem = intent.getParcelableExtra("com.dradario.musiksholawatoffline.extra.CURRENT_ITEM");
                                awaitingCurrentItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }
}
