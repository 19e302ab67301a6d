/*
 * Callback that finishes a tag lookup on an Audio550106 screen. It closes the progress dialog,
 * clears the pending task, copies the tags or blanks into the screen's fields, and opens the info
 * dialog.
 */
package com.dj.soda.populer;

final class Audio550106_TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio550106 owner;
    final AudioItem item;

    Audio550106_TrackInfoCallback(Audio550106 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // removeDialog drops managed dialog 3 so it is rebuilt, not reused, the next time it is
        // shown.
        owner.removeDialog(Audio550106.DIALOG_GETTING_TRACK_INFO);
        owner.pendingTask = null;
        // The title always comes from the item, never from info.
        owner.trackInfoTitle = item.title;

        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            // A null result still opens the dialog, with blank artist, album and year instead of
            // nulls.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Fields are filled before the refresh and showDialog so the dialog shows this item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog, so it is already true while the dialog is
        // being built.
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(Audio550106.DIALOG_TRACK_INFO);
    }
}
