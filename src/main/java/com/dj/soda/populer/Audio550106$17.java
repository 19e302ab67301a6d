package com.dj.soda.populer;

final class Audio550106$17
    implements TrackInfoCallback
{

    final Audio550106 owner;
    final AudioItem item;

    Audio550106$17(Audio550106 audio550106, AudioItem audioitem)
    {
        owner = audio550106;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // removeDialog drops managed dialog 3 so it is rebuilt, not reused, the next time it is
        // shown.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;

        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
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
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
