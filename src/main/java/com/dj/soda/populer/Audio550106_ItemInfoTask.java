/*
 * Runnable that opens the track info dialog on an Audio550106 screen for one AudioItem when no
 * lookup result is available.
 */
package com.dj.soda.populer;

final class Audio550106_ItemInfoTask
    implements Runnable
{

    final Audio550106 owner;
    final AudioItem item;

    Audio550106_ItemInfoTask(Audio550106 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * This path shows the item's own title and description, with artist, album, year and Shoutcast
     * left blank.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(Audio550106.DIALOG_GETTING_TRACK_INFO);
        // Clearing the pending task and item means the screen no longer holds the finished lookup.
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio550106.DIALOG_TRACK_INFO);
    }
}
