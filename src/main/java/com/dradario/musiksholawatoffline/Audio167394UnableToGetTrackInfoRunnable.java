/*
 * Reports a failed track-info lookup on the owner screen. Unlike the runnable that shows the
 * dialog, it leaves showingTrackInfo, pending state and the loading indicator as they are.
 */
package com.dradario.musiksholawatoffline;

import android.widget.Toast;

/**
 * Sets no track-info fields and opens no dialog; it only reports the failure.
 */
final class Audio167394UnableToGetTrackInfoRunnable implements Runnable {
    final Audio167394 owner;
    
    Audio167394UnableToGetTrackInfoRunnable(Audio167394 owner)
    {
        this.owner = owner;
    }
    
    /* Dismiss dialog 3 and display Toast message. */
    @Override
    public final void run(){
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // run()
}
