package com.dradario.musiksholawatoffline;

import android.content.Context;
import android.widget.Toast;

/**
 * Sets no track-info fields and opens no dialog; it only reports the failure.
 */
final class Audio167394UnableToGetTrackInfoRunnable implements Runnable {
    final Audio167394 owner;
    
    Audio167394UnableToGetTrackInfoRunnable(Audio167394 classInstance)
    {
        owner = classInstance;
    }
    
    /* Dismiss dialog 3 and display Toast message. */
    @Override
    public final void run(){
        owner.removeDialog(3);

        // The owner serves as the Context for the toast.
        Context c = owner;
        int message = R.string.unable_to_get_track_info;
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(c, message, duration);
        toast.show();
    } // run()
};
