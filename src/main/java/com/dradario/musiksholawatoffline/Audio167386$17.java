package com.dradario.musiksholawatoffline;

final class Audio167386$17
	implements DialogCallback
{
	final Audio167386 owner;
	final AudioItem item;

	Audio167386$17( Audio167386 audio167386, AudioItem audioItem )
	{
		owner = audio167386;
		item = audioItem;
	}

	@Override
	public final void onResult( TrackTags trackTags )
	{
		// Dialog 3 is removed before dialog 2 is shown. Null tags leave artist, album and year
		// empty, and the shoutcast field is always cleared.
		owner.removeDialog( 3 );
		Audio167386.access$5000( owner );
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
		Audio167386.access$4800( owner );
		owner.showingTrackInfo = true;
		Audio167386.access$5200( owner );
		owner.showDialog( 2 );
	}
}
