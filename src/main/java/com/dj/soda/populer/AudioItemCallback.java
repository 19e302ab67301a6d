/*
 * Passes an HtmlMetadataTask result for one item to the activity's showTrackInfo. On failure it
 * records the url in lastBadHtml only for the bad-page and no-status-page codes, and other codes
 * are ignored.
 */
package com.dj.soda.populer;

final class AudioItemCallback implements HtmlMetadataTask.ResultListener {
        AudioItemCallback(Audio550057 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        
        @Override
        public final void onResult(ShoutcastStatus result) {
            activity.showTrackInfo(item, result);
        }
        
        @Override
        public final void onFailure(String url, int code) {
            // keep the stream url of a missing or unreadable status page
            if (code == HtmlMetadataTask.ERROR_BAD_PAGE ||
                code == HtmlMetadataTask.ERROR_NO_STATUS_PAGE) {
                activity.lastBadHtml = url;
            } 
        }

        final Audio550057 activity;
        final AudioItem item;
    }
