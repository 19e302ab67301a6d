package com.dj.soda.populer;

/**
 * Passes one item's online info lookup to the activity.
 */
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
        public final void onFailure(String htmlResult, int errCode) {
            // keep the page of the failed lookup for these error codes
            if (errCode == -3 ||
                errCode == -1) {
                activity.lastBadHtml = htmlResult;
            } 
        }

        final Audio550057 activity;
        final AudioItem item;
    }
