/*
 * Handles a finished track-info lookup for one AudioItem. Artist, album and year come from a
 * non-null TrackInfo. Title and description always come from the item. It then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.dradario.musiksholawatoffline;

final class Audio167393TrackInfoDialogCallback implements DialogCallback {
    final Audio167393 audio;
    final AudioItem item;

    Audio167393TrackInfoDialogCallback(Audio167393 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this.audio.removeDialog(3);
        this.audio.clearPendingState();
        this.audio.trackInfoTitle = this.item.title;
        // A null result does not stop the flow: dialog 2 still opens, with only title and
        // description filled.
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared here, whatever the result.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.loadTrackInfoIntoTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        // Loading is dismissed only after every field and the flag are set, just before dialog 2
        // opens.
        this.audio.dismissTrackInfoLoading();
        this.audio.showDialog(2);
    }
}
