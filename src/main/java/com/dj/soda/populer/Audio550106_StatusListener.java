/*
 * Listener that sends the result of a status-page lookup to the Audio550106 screen, together with
 * the item it was created for.
 */
package com.dj.soda.populer;

final class Audio550106_StatusListener
    implements HtmlMetadataTask.ResultListener
{

    final Audio550106 owner;
    final AudioItem item;

    Audio550106_StatusListener(Audio550106 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastStatus status)
    {
        // Pairs the status with the item this listener was built for.
        owner.showTrackInfo(item, status);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // Only a missing or unreadable status page keeps the stream url in lastBadHtml. Other
        // failures are ignored here.
        if (code == HtmlMetadataTask.ERROR_BAD_PAGE || code == HtmlMetadataTask.ERROR_NO_STATUS_PAGE)
        {
            owner.lastBadHtml = url;
        }
    }
}
