/*
 * Listener that sends the result of a status-page lookup to the Audio550080 screen, together with
 * the item it was created for.
 */
package com.dj.soda.populer;

final class Audio550080_StatusListener implements HtmlMetadataTask.ResultListener
{

    final Audio550080 audio;
    final AudioItem item;

    Audio550080_StatusListener(Audio550080 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastStatus status)
    {
        // Pairs the status with the item this listener was built for.
        audio.showTrackInfo(item, status);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // Only a missing or unreadable status page stores the stream url as lastMetadataHtml; every
        // other code is ignored.
        if(code == HtmlMetadataTask.ERROR_BAD_PAGE || code == HtmlMetadataTask.ERROR_NO_STATUS_PAGE)
            audio.lastMetadataHtml = url;
    }
}
