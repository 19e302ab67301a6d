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
		Audio550100.resetTrackInfo(outer);
		Audio550100.refreshTrackInfoMenu(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio550100.showTrackInfoPanel(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
