/*
 * Receives the tags read for one item and shows them in the owner's dialog 2, after removing
 * dialog 3. Null tags leave artist, album and year empty, the stream field is always cleared, and
 * title and description always come from the item.
 */
package com.dradario.musiksholawatoffline;

final class Audio167392TrackInfoDialogCallback implements DialogCallback {
	final Audio167392 activity;
	final AudioItem item;
	
	Audio167392TrackInfoDialogCallback(Audio167392 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		activity.clearPendingState();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.loadTrackInfoIntoTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.dismissTrackInfoLoading();
		activity.showDialog(2);
	}
}
