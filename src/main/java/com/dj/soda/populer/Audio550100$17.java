package com.dj.soda.populer;

/**
 * Fills the track info panel from a lookup for one item. The title and description always come
 * from the item.
 */
final class Audio550100$17 implements TrackInfoCallback
{
	final Audio550100 outer;
	final AudioItem item;

	Audio550100$17(Audio550100 audio550100, AudioItem audioItem)
	{
		outer = audio550100;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
