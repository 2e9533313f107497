package com.dradario.musiksholawatoffline;

final class Audio167386$16
	implements TrackInfoLoader.LoadCallback
{
	final Audio167386 owner;
	final AudioItem item;

	Audio167386$16( Audio167386 owner, AudioItem audioItem )
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onLoaded( TrackInfo trackInfo )
	{
		Audio167386.access$3000( owner, item, trackInfo );
	}

	@Override
	public final void onError( String s, int i )
	{
		// Only codes -3 and -1 keep the error text in lastBadHtml; all other codes are ignored.
		switch ( i )
		{
			default:
				break;

			case -3:
			case -1:
				owner.lastBadHtml = s;
				break;
		}
	}
}
