/*
 * Pairs each status-page result with the item this listener was created for and forwards both to
 * the screen's onTrackInfoReady.
 */
package com.dj.soda.populer;

/**
 * Receives the outcome of an HtmlMetadataTask for one item.
 */
final class Audio550100_StatusListener implements HtmlMetadataTask.ResultListener
{
	final Audio550100 outer;
	final AudioItem item;

	Audio550100_StatusListener(Audio550100 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastStatus status) {
		outer.onTrackInfoReady(item, status);
	}

	@Override
	public final void onFailure(String url, int code) {
		// Only a missing or unreadable status page keeps the stream url; other failures are
		// dropped silently.
		if ((code == HtmlMetadataTask.ERROR_BAD_PAGE) ||
				(code == HtmlMetadataTask.ERROR_NO_STATUS_PAGE)) {
			// lastBadHtml keeps only the latest such url; a later failure overwrites it.
			outer.lastBadHtml = url;
		}
	}
}
