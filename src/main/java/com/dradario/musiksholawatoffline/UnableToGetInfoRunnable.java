package com.dradario.musiksholawatoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; the track-info fields are left unchanged.
 */
final class UnableToGetInfoRunnable implements Runnable {

	@SuppressWarnings("hiding")
	final Audio167389 outer;

	UnableToGetInfoRunnable(Audio167389 audio_172344) {
		this.outer = audio_172344;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		
		Toast
			.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
			.show();
	}

}
