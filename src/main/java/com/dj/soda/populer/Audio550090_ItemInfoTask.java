/*
 * Runnable that opens the track info dialog on an Audio550090 screen for one AudioItem when no
 * lookup result is available.
 */
package com.dj.soda.populer;

final class Audio550090_ItemInfoTask
    implements Runnable
{

    final Audio550090 audio;
    final AudioItem item;

    Audio550090_ItemInfoTask(Audio550090 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Used when there is no track info. Only title and description come from the item, and
        // every other field is emptied before dialog 2 is shown.
        audio.removeDialog(Audio550090.DIALOG_PENDING_TRACK_INFO);
        // Clearing both references means the screen no longer holds the finished lookup's item and
        // task.
        audio.pendingItem = null;
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The saved scroll offset starts at 0 for the new content.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio550090.DIALOG_TRACK_INFO);
    }
}
