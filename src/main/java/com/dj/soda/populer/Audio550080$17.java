package com.dj.soda.populer;

final class Audio550080$17 implements TrackInfoTask.TrackInfoCallback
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
        Audio550080.access$4500(audio);
        audio.trackTitle = item.title;
        // With no track info, artist, album and image URL are emptied so nothing from an earlier
        // track is shown.
        if(trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackImageUrl = trackinfo.imageUrl;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackImageUrl = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio550080.access$4300(audio);
        // Set before dialog 2 is shown.
        audio.trackInfoLoaded = true;
        Audio550080.access$4700(audio);
        audio.showDialog(2);
    }
}
