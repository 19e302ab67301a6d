package com.dj.soda.populer;

final class Audio550106$16
    implements HtmlMetadataTask.ResultListener
{

    final Audio550106 owner;
    final AudioItem item;

    Audio550106$16(Audio550106 audio550106, AudioItem audioitem)
    {
        owner = audio550106;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastStatus loadedresult)
    {
        owner.showTrackInfo(item, loadedresult);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only failure codes -3 and -1 keep the text in lastBadHtml. Other failures are ignored
        // here.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }
}
