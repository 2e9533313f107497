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
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onLoadFailed(String html, int reason) {
        // Only reasons -3 and -1 keep the stream url. Any other code leaves lastBadHtml at its
        // previous value.
        switch (reason) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
