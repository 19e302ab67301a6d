/*
 * Callback that finishes a tag lookup on an Audio550090 screen. It closes the pending dialog,
 * copies the tags (or blanks) into the screen's fields, and opens the info dialog.
 */
package com.dj.soda.populer;

final class Audio550090_TrackInfoCallback implements TrackInfoCallback
{

    final Audio550090 audio;
    final AudioItem item;

    Audio550090_TrackInfoCallback(Audio550090 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(Audio550090.DIALOG_PENDING_TRACK_INFO);
        audio.pendingItem = null;
        // The title always comes from the item, even when info is non-null.
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are emptied so nothing from an earlier
        // track is shown.
        if(info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Never filled on this path: the Shoutcast text stays blank whatever info holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.metadataTask = null;
        audio.showDialog(Audio550090.DIALOG_TRACK_INFO);
    }
}
