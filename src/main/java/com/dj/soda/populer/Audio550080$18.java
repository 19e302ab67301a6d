package com.dj.soda.populer;

final class Audio550080$18
    implements Runnable
{

    final Audio550080 audio;
    final AudioItem item;

    Audio550080$18(Audio550080 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Used when there is no track info. Only title and description come from the item, and
        // every other field is emptied before dialog 2 is shown.
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
