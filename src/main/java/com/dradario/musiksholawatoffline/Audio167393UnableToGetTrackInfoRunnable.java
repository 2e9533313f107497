/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the
 * Audio167393 as the toast context.
 */
package com.dradario.musiksholawatoffline;

import android.widget.Toast;

final class Audio167393UnableToGetTrackInfoRunnable implements Runnable {
    final Audio167393 audio;

    Audio167393UnableToGetTrackInfoRunnable(Audio167393 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Leaves the track-info fields and showingTrackInfo unchanged and shows only the long
        // toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
