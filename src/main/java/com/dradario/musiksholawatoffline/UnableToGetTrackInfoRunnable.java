/*
 * When track info cannot be fetched, removes the activity's dialog with id 3 and shows a long
 * toast saying so.
 */
package com.dradario.musiksholawatoffline;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio167392 activity;
	
	UnableToGetTrackInfoRunnable(Audio167392 audio) {
		activity = audio;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
