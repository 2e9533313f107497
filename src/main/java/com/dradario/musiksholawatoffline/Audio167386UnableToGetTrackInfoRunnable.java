/*
 * Runnable holding only the owner activity, which serves both as the dialog host and as the
 * toast's Context, for a track info request that produced nothing.
 */
package com.dradario.musiksholawatoffline;

import android.widget.Toast;

final class Audio167386UnableToGetTrackInfoRunnable
	implements Runnable
{
	final Audio167386 owner;

	Audio167386UnableToGetTrackInfoRunnable( Audio167386 audio167386 )
	{
		owner = audio167386;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and tells the user, via a long toast, that track info is unavailable.
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
