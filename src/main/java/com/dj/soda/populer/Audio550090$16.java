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
        Audio550090.access$2900(audio, item, shoutcaststatus);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only codes -3 and -1 store the message as metadataError; every other code is ignored.
        if(i == -3 || i == -1)
            audio.metadataError = s;
    }
}
