/*
 * Removes dialog 3 and shows a long Toast saying the track info could not be fetched, with outer
 * as the Context.
 */
package com.dradario.musiksholawatoffline;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Audio167389 outer;

	UnableToGetInfoRunnable(Audio167389 outer) {
		this.outer = outer;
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
