package com.dj.soda.populer;

final class Audio550080$16 implements HtmlMetadataTask.ResultListener
{

    final Audio550080 audio;
    final AudioItem item;

    Audio550080$16(Audio550080 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastStatus shoutcaststatus)
    {
        audio.showTrackInfo(item, shoutcaststatus);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 store the message as lastMetadataHtml; every other code is ignored.
        if(i == -3 || i == -1)
            audio.lastMetadataHtml = s;
    }
}
