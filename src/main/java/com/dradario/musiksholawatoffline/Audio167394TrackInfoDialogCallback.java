/*
 * Answers a track-info request for one item by merging whatever metadata arrives, possibly none,
 * with the item's own title and description in the owner's track-info fields. Those fields then
 * fill dialog 2, which opens with showingTrackInfo set.
 */
package com.dradario.musiksholawatoffline;

final class Audio167394TrackInfoDialogCallback implements DialogCallback {
    final Audio167394 owner;
    final AudioItem item;
    
    Audio167394TrackInfoDialogCallback(Audio167394 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }
    
    /**
     * Removes dialog 3, then sets every track-info field before loading them into the dialog.
     * showDialog(2) comes last.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo){
        owner.removeDialog(3);
        owner.clearPendingState();

        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier track are not
        // shown.
        if(trackInfo != null){
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum  = trackInfo.album;
            owner.trackInfoYear   = trackInfo.year;
        }else{
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum  = "";
            owner.trackInfoYear   = "";
        }
        // The shoutcast field is blanked even when trackInfo is present; no value for it is taken
        // from trackInfo.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.loadTrackInfoIntoTrackInfoDialog();

        owner.showingTrackInfo = true;
        // The loading indicator goes away only after the fields are loaded, just before the dialog
        // opens.
        owner.dismissTrackInfoLoading();
        owner.showDialog(2);
    }
}
