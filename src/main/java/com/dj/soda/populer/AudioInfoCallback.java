/*
 * Receives the lookup result for one AudioItem and shows it. It dismisses dialog 3, clears the
 * pending task, fills the activity's track-info fields from the result (or empty strings when the
 * result is null), resets the scroll position and opens dialog 2.
 */
package com.dj.soda.populer;

final class AudioInfoCallback implements TrackInfoCallback {

	final Audio550057 activity;
	final AudioItem item;
	
    AudioInfoCallback(Audio550057 activity, AudioItem item) {        
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {    	
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        
        activity.trackInfoTitle = item.title;
        if (info!=null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Cleared so the finished item is not treated as still pending.
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
