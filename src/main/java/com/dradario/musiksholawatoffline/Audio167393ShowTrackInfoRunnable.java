/*
 * Fills the Audio167393 track-info fields from the bound AudioItem alone, clears artist, album,
 * year and shoutcast, and then opens dialog 2. Before that it removes dialog 3, clears pending
 * state and dismisses the loading indicator.
 */
package com.dradario.musiksholawatoffline;

final class Audio167393ShowTrackInfoRunnable implements Runnable {
    final Audio167393 audio;
    final AudioItem item;

    Audio167393ShowTrackInfoRunnable(Audio167393 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same outcome as a null result in Audio167393TrackInfoDialogCallback, except that
        // dismissTrackInfoLoading() is called before the fields are set rather than after.
        this.audio.removeDialog(3);
        this.audio.clearPendingState();
        this.audio.dismissTrackInfoLoading();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Called only after all six fields are assigned, and before showingTrackInfo is set and
        // dialog 2 opens.
        this.audio.loadTrackInfoIntoTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
