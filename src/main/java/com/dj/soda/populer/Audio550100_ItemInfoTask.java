/*
 * Runnable for the path with no lookup on an Audio550100 screen. It closes the loading dialog,
 * clears the pending task and item, and opens DIALOG_TRACK_INFO.
 */
package com.dj.soda.populer;

/**
 * Shows the panel with only the item's title and description; all online fields stay empty.
 */
final class Audio550100_ItemInfoTask implements Runnable
{
	final Audio550100 outer;
	final AudioItem item;

	Audio550100_ItemInfoTask(Audio550100 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audio550100.DIALOG_TRACK_INFO_LOADING);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The saved scroll offset starts at 0 for the new content.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio550100.DIALOG_TRACK_INFO);
	}
}
