/*
 * When a track-info lookup finishes, removes dialog 3, fills the outer object's track-info fields
 * and shows dialog 2.
 */
package com.dradario.musiksholawatoffline;

final class TrackInfoDialogCallback implements DialogCallback {

	final Audio167389 outer;

	final AudioItem item;

	TrackInfoDialogCallback(Audio167389 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {

		outer.removeDialog(3);

		outer.clearPendingState();

		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year; the title and description always come from
		// the item.
		if (result != null) {
			outer.trackInfoArtist 	 	= result.artist;
			outer.trackInfoAlbum  		= result.album;
			outer.trackInfoYear   		= result.year;
		} else {
			outer.trackInfoArtist 	 	= "";
			outer.trackInfoAlbum  		= "";
			outer.trackInfoYear   		= "";
		}
		outer.trackInfoShoutcast 	= "";
		outer.trackInfoDescription 	= item.description;

		outer.loadTrackInfoIntoTrackInfoDialog();

		outer.showingTrackInfo = true;
		outer.dismissTrackInfoLoading();

		outer.showDialog(2);
		
	}

}
