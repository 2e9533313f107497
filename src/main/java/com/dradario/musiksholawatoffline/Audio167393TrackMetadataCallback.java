/*
 * Loader callback bound to one AudioItem. A successful load passes the item and its metadata to
 * showTrackInfo. A failure only records the url in lastBadHtml, and only for two error codes.
 */
package com.dradario.musiksholawatoffline;

final class Audio167393TrackMetadataCallback implements TrackMetadataLoader.LoadCallback {
    final Audio167393 audio;
    final AudioItem item;

    Audio167393TrackMetadataCallback(Audio167393 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        // Metadata is forwarded as received, with no null check in this method.
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onLoadFailed(String url, int code) {
        // Only codes -3 and -1 keep the stream url. Any other code leaves lastBadHtml at its
        // previous value.
        switch (code) {
            case StreamMetadataTask.ERROR_NOT_HTML:
            case StreamMetadataTask.ERROR_NOT_PARSED:
                this.audio.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
