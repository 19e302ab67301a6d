package com.dj.soda.populer;

final class Audio550080$17 implements TrackInfoCallback
{

    final Audio550080 audio;
    final AudioItem item;

    Audio550080$17(Audio550080 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are emptied so nothing from an earlier
        // track is shown.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.metadataTask = null;
        audio.showDialog(2);
    }
}
