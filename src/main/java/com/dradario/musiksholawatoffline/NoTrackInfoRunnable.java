/*
 * A Runnable that ends the track-info wait on an Audio167136 screen: it removes the screen's
 * managed dialog 3 and shows an error toast. It touches UI, so it must run on the main thread.
 */
package com.dradario.musiksholawatoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user, with a long toast, that track info is unavailable. The
 * track-info fields are left unchanged.
 */
final class NoTrackInfoRunnable implements Runnable {
    final Audio167136 owner;

    NoTrackInfoRunnable(Audio167136 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
