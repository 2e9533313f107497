/*
 * Runnable that ends a track info request for one item that has no tags. It keeps the owner
 * activity and the item until it runs, and only the item's title and description reach the owner's
 * fields.
 */
package com.dradario.musiksholawatoffline;

final class Audio167386ShowTrackInfoRunnable
	implements Runnable
{
	final Audio167386 owner;
	final AudioItem item;

	Audio167386ShowTrackInfoRunnable( Audio167386 audio167386, AudioItem audioItem )
	{
		owner = audio167386;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same display path as the tag callback, but without tags: every tag field is cleared
		// before dialog 2 is shown.
		owner.removeDialog( 3 );
		owner.clearPendingState();
		owner.dismissTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.loadTrackInfoIntoTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
