package com.dradario.musiksholawatoffline;

/**
 * Shows track info from the item alone, with artist, album and year blanked. The view refresh runs
 * before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {

	@SuppressWarnings("hiding")
	final Audio167389 outer;

	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio167389 audio_172344, AudioItem item) {
		super();
		this.outer = audio_172344;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Audio167389.clearPendingState(outer);

		Audio167389.refreshTrackInfoView(outer);
		
		outer.trackInfoTitle 			= item.title;
		outer.trackInfoArtist 		= "";
		outer.trackInfoAlbum  		= "";
		outer.trackInfoYear   		= "";
		outer.trackInfoShoutcast 	= "";
		outer.trackInfoDescription 	= item.description;

		Audio167389.applyTrackInfoText(outer);
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}

}
