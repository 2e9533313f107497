package com.dradario.musiksholawatoffline;

/**
 * Passes metadata fetched for item to owner.
 */
final class Audio167394TrackMetadataCallback implements TrackMetadataLoader.LoadCallback {
    final Audio167394 owner;
    final AudioItem item;
    
    Audio167394TrackMetadataCallback(Audio167394 classInstance, AudioItem audioItemInstance)
    {
        owner = classInstance;
        item = audioItemInstance;
    }
    
    /* Callback for retrieved metadata. */
    @Override
    public final void onLoaded(TrackMetadata metadata){
        owner.showTrackInfo(item, metadata);
    }

    /* Keeps the stream url for codes -3 and -1. */
    @Override
    public final void onLoadFailed(String badHtml, int remedy){
        // Any other code drops badHtml and leaves lastBadHtml unchanged.
        switch(remedy){
        case -3:
        case -1:

            owner.lastBadHtml = badHtml;

            break;
        default:
            break;
        }
    }
};
