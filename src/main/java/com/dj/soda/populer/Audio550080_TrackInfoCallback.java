/*
 * Callback that finishes a tag lookup on an Audio550080 screen. It closes the loading dialog,
 * copies the tags (or blanks) into the screen's fields, and opens the info dialog.
 */
package com.dj.soda.populer;

final class Audio550080_TrackInfoCallback implements TrackInfoCallback
{

    final Audio550080 audio;
    final AudioItem item;

    Audio550080_TrackInfoCallback(Audio550080 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(Audio550080.DIALOG_TRACK_INFO_LOADING);
        audio.trackInfoItem = null;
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
        audio.showDialog(Audio550080.DIALOG_TRACK_INFO);
    }
}
