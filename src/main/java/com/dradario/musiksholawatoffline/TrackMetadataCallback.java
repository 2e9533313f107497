/*
 * Passes a track-metadata result for one AudioItem to the activity. Success shows the track info;
 * ERROR_NOT_HTML or ERROR_NOT_PARSED records the stream URL in lastBadHtml, and any other error
 * code is ignored.
 */
package com.dradario.musiksholawatoffline;

final class TrackMetadataCallback implements TrackMetadataLoader.LoadCallback {
	final Audio167392 activity;
	final AudioItem item;
	
	TrackMetadataCallback(Audio167392 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackMetadata result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onLoadFailed(String streamUrl, int errorCode) {
		switch (errorCode) {
			case StreamMetadataTask.ERROR_NOT_HTML:
			case StreamMetadataTask.ERROR_NOT_PARSED:
				activity.lastBadHtml = streamUrl;
				break;
		}
	}
}
