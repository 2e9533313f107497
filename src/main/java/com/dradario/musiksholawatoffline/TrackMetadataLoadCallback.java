package com.dradario.musiksholawatoffline;

/**
 * Passes a metadata result for one item to the outer object. On failure it only keeps the stream
 * url and shows nothing.
 */
final class TrackMetadataLoadCallback implements TrackMetadataLoader.LoadCallback {

	final Audio167389 outer;

	final AudioItem item;

	TrackMetadataLoadCallback(Audio167389 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onLoadFailed(String url, int code) {
		// Only these failure codes keep the stream url.
		switch (code) {
		case StreamMetadataTask.ERROR_NOT_HTML:
		case StreamMetadataTask.ERROR_NOT_PARSED:
			outer.lastBadHtml = url;
			break;

		default:
			break;
		}
	}

}
