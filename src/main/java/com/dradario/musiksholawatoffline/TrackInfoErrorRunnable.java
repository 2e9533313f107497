/*
 * Fills the owner's track-info fields from the AudioItem alone and swaps the loading dialog for
 * the info dialog. The title and description come from the item, the tag fields are set to "", and
 * then the dialog is shown. It is the counterpart of TrackTagListener for the case where no tags
 * could be read.
 */
package com.dradario.musiksholawatoffline;

/**
 * Shows the track-info dialog from the item alone, for an asset whose tags cannot be read:
 * every tag field is cleared before dialog 3 is replaced with dialog 2.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio167136 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio167136 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Every trackInfo field is assigned below before loadTrackInfoIntoTrackInfoDialog is
        // called, so none of them still holds a value from a previously shown track.
        owner.removeDialog(3);
        owner.clearPendingState();
        owner.dismissTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.loadTrackInfoIntoTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
