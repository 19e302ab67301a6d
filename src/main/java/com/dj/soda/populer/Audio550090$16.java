package com.dj.soda.populer;

final class Audio550090$16 implements HtmlMetadataTask.ResultListener
{

    final Audio550090 audio;
    final AudioItem item;

    Audio550090$16(Audio550090 audio2, AudioItem audioitem)
    {
        audio = audio2;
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
        // Only codes -3 and -1 store the message as lastBadHtml; every other code is ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
