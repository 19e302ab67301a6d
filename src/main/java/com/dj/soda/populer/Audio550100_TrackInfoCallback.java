/*
 * Callback run when a tag lookup for an Audio550100 screen finishes. It copies the result into the
 * screen's track-info fields and then opens the info dialog.
 */
package com.dj.soda.populer;

/**
 * Fills the track info panel from a lookup for one item. The title and description always come
 * from the item.
 */
final class Audio550100_TrackInfoCallback implements TrackInfoCallback
{
	final Audio550100 outer;
	final AudioItem item;

	Audio550100_TrackInfoCallback(Audio550100 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(Audio550100.DIALOG_TRACK_INFO_LOADING);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is blank on this path whatever info holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// The pending item is cleared only after every field is set, just before the dialog is
		// shown.
		outer.pendingTrackItem = null;
		outer.showDialog(Audio550100.DIALOG_TRACK_INFO);
	}
}
