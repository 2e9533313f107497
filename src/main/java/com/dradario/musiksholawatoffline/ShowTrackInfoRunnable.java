package com.dradario.musiksholawatoffline;

/**
 * Shows track info from the item alone, with artist, album and year blanked. The loading step ends
 * before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio167389 outer;

	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio167389 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.clearPendingState();

		outer.dismissTrackInfoLoading();
		
		outer.trackInfoTitle 			= item.title;
		outer.trackInfoArtist 		= "";
		outer.trackInfoAlbum  		= "";
		outer.trackInfoYear   		= "";
		outer.trackInfoShoutcast 	= "";
		outer.trackInfoDescription 	= item.description;

		outer.loadTrackInfoIntoTrackInfoDialog();
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}

}
