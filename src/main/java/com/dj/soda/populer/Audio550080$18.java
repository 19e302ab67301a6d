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
        Audio550080.access$4500(audio);
        Audio550080.access$4700(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackImageUrl = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio550080.access$4300(audio);
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
