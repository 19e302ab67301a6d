package com.dj.soda.populer;

/**
 * Shows the panel with only the item's title and description; all online fields stay empty.
 */
final class Audio550100$18 implements Runnable
{
	final Audio550100 outer;
	final AudioItem item;

	Audio550100$18(Audio550100 audio550100, AudioItem audioItem)
	{
		outer = audio550100;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
