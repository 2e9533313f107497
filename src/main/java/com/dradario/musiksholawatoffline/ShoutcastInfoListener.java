/*
 * Turns metadata loader callbacks into calls on owner. A success passes the item along with its
 * metadata, so owner can match the result to the track it was asked for. A failure only records
 * the url, and only for two codes.
 */
package com.dradario.musiksholawatoffline;

/**
 * Passes the status of a live stream to the screen. Codes -3 and -1 keep the stream url in
 * lastBadHtml, so that stream is not asked again.
 */
final class ShoutcastInfoListener implements TrackMetadataLoader.LoadCallback {
    final Audio167136 owner;
    final AudioItem item;

    ShoutcastInfoListener(Audio167136 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadFailed(String url, int code) {
        // Any other code is transient and leaves lastBadHtml unchanged.
        switch (code) {
            case -3:
            case -1:
                // Only the latest such url is kept; a later -3 or -1 overwrites it.
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
