package com.dj.soda.populer;

/**
 * Shows dialog 2 for an item with no lookup data: only the title and description are filled.
 * Unlike AudioInfoCallback, dialog 3 and the lookup fields are cleared before the info is put
 * into the UI.
 */
final class AudioTrackLoadTask implements Runnable {
        AudioTrackLoadTask(Audio550057 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        
        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
        
        final Audio550057 activity;
        final AudioItem item;
    }
