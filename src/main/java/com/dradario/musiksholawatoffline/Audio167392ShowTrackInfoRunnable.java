/*
 * Runnable that shows the track info dialog for an item with no tags. Dialog 3 is removed first
 * and the owner's fetch state is cleared. Tag and stream fields are emptied, title and description
 * come from the item, and then dialog 2 opens.
 */
package com.dradario.musiksholawatoffline;

final class Audio167392ShowTrackInfoRunnable implements Runnable {
	final Audio167392 activity;
	final AudioItem item;
	
	Audio167392ShowTrackInfoRunnable(Audio167392 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearPendingState();
		activity.dismissTrackInfoLoading();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.loadTrackInfoIntoTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
