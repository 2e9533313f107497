package com.dradario.musiksholawatoffline;

/**
 * Passes a metadata result for one item to the outer object. On failure it only keeps the stream
 * url and shows nothing.
 */
final class TrackMetadataLoadCallback implements TrackMetadataLoader.LoadCallback {

	@SuppressWarnings("hiding")
	final Audio167389 outer;

	final AudioItem item;

	TrackMetadataLoadCallback(Audio167389 audio_172344, AudioItem item) {
		this.outer = audio_172344;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onLoadFailed(String htmlText, int error_code) {
		// Only these failure codes keep the stream url.
		switch (error_code) {
		case -3:
		case -1:
			outer.lastBadHtml = htmlText;	
			break;

		default:
			break;
		}
	}

}
