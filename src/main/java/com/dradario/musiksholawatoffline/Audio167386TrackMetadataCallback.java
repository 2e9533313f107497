/*
 * Links a TrackMetadataLoader request for one item to the owner activity. A successful load goes
 * straight to showTrackInfo; a failure shows nothing, and at most records the stream url in
 * lastBadHtml.
 */
package com.dradario.musiksholawatoffline;

final class Audio167386TrackMetadataCallback
	implements TrackMetadataLoader.LoadCallback
{
	final Audio167386 owner;
	final AudioItem item;

	Audio167386TrackMetadataCallback( Audio167386 owner, AudioItem audioItem )
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onLoaded( TrackMetadata metadata )
	{
		owner.showTrackInfo( item, metadata );
	}

	@Override
	public final void onLoadFailed( String url, int code )
	{
		// Only codes -3 and -1 keep the stream url in lastBadHtml; all other codes are ignored.
		switch ( code )
		{
			default:
				break;

			case StreamMetadataTask.ERROR_NOT_HTML:
			case StreamMetadataTask.ERROR_NOT_PARSED:
				owner.lastBadHtml = url;
				break;
		}
	}
}
