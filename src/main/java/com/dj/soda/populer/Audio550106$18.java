package com.dj.soda.populer;

final class Audio550106$18
    implements Runnable
{

    final Audio550106 owner;
    final AudioItem item;

    Audio550106$18(Audio550106 audio550106, AudioItem audioitem)
    {
        owner = audio550106;
        item = audioitem;
    }

    /**
     * This path shows the item's own title and description, with artist, album, year and Shoutcast
     * left blank.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }
}
