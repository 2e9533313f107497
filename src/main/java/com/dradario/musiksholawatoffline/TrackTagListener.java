/*
 * Receives the result of a tag lookup for a file or asset item and shows it in the track-info
 * dialog. The title and description come from the item, and the tags come from the TrackInfo, or
 * "" when the lookup returned null. The loading dialog (3) is removed and the info dialog (2)
 * shown, just as TrackInfoErrorRunnable does.
 */
package com.dradario.musiksholawatoffline;

/**
 * Shows the tags of a file or asset track: dialog 3 is replaced with dialog 2. Null tags leave
 * artist, album and year empty, and the shoutcast field is always cleared.
 */
final class TrackTagListener implements DialogCallback {
    final Audio167136 owner;
    final AudioItem item;

    TrackTagListener(Audio167136 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearPendingState();
        owner.trackInfoTitle = item.title;
        // A non-null info is copied field by field, so a single tag the track lacks stays null
        // here. Only a null info gives "" for all three.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.loadTrackInfoIntoTrackInfoDialog();
        owner.showingTrackInfo = true;
        // Called after the fields are filled and before showDialog(2).
        owner.dismissTrackInfoLoading();
        owner.showDialog(2);
    }
}
