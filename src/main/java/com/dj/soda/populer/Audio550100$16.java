package com.dj.soda.populer;

/**
 * Receives the outcome of an OnlineInfoTask for one item.
 */
final class Audio550100$16 implements HtmlMetadataTask.ResultListener
{
	final Audio550100 outer;
	final AudioItem item;

	Audio550100$16(Audio550100 audio550100, AudioItem audioItem)
	{
		outer = audio550100;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastStatus trackInfo) {
		outer.onTrackInfoReady(item, trackInfo);
	}

	@Override
	public final void onFailure(String result, int code) {
		// Only failure codes -3 and -1 keep the response text; other failures are dropped
		// silently.
		if ((code == -3) ||
				(code == -1)) {
			outer.lastBadHtml = result;
		}
	}
}
