/*
 * Shows the track-info dialog for one item without fetched metadata. It removes dialog 3 and
 * clears pending state and the loading indicator, then fills the fields from the item's title and
 * description, blanks the rest, loads them and shows dialog 2.
 */
package com.dradario.musiksholawatoffline;

final class Audio167394ShowTrackInfoRunnable implements Runnable {
    final Audio167394 owner;
    final AudioItem item;
    
    Audio167394ShowTrackInfoRunnable(Audio167394 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }
    
    @Override
    public final void run(){ // Show extended info using default values. 

        owner.removeDialog(3);
        owner.clearPendingState();
        owner.dismissTrackInfoLoading();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum  = "";
        owner.trackInfoYear   = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.loadTrackInfoIntoTrackInfoDialog();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    } // run()
}
