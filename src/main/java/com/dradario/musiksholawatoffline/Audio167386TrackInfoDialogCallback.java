/*
 * DialogCallback for one playlist item. It copies the tags a metadata task returns into the owner
 * activity's track info fields, while the title and description always come from the item. The
 * loading step ends only after the fields are filled, just before dialog 2 opens.
 */
package com.dradario.musiksholawatoffline;

final class Audio167386TrackInfoDialogCallback
	implements DialogCallback
{
	final Audio167386 owner;
	final AudioItem item;

	Audio167386TrackInfoDialogCallback( Audio167386 audio167386, AudioItem audioItem )
	{
		owner = audio167386;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded( TrackInfo trackTags )
	{
		// Dialog 3 is removed before dialog 2 is shown. Null tags leave artist, album and year
		// empty, and the shoutcast field is always cleared.
		owner.removeDialog( 3 );
		owner.clearPendingState();
		owner.trackInfoTitle = item.title;
		if ( trackTags != null )
		{
			owner.trackInfoArtist = trackTags.artist;
			owner.trackInfoAlbum = trackTags.album;
			owner.trackInfoYear = trackTags.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.loadTrackInfoIntoTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.dismissTrackInfoLoading();
		owner.showDialog( 2 );
	}
}
