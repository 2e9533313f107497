/*
 * Bridges a TrackMetadataLoader request for one item back to its owner screen. A result is shown
 * through owner.showTrackInfo for that item, while a failure shows nothing and only records the
 * failing url for two error kinds.
 */
package com.dradario.musiksholawatoffline;

/**
 * Passes metadata fetched for item to owner.
 */
final class Audio167394TrackMetadataCallback implements TrackMetadataLoader.LoadCallback {
    final Audio167394 owner;
    final AudioItem item;
    
    Audio167394TrackMetadataCallback(Audio167394 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }
    
    /* Callback for retrieved metadata. */
    @Override
    public final void onLoaded(TrackMetadata metadata){
        owner.showTrackInfo(item, metadata);
    }

    /* Keeps the stream url for codes -3 and -1. */
    @Override
    public final void onLoadFailed(String url, int code){
        // Any other code drops the url and leaves lastBadHtml unchanged.
        switch(code){
        case StreamMetadataTask.ERROR_NOT_HTML:
        case StreamMetadataTask.ERROR_NOT_PARSED:

            // Only the latest such url is kept; a later failure of these kinds overwrites it.
            owner.lastBadHtml = url;

            break;
        default:
            break;
        }
    }
}
