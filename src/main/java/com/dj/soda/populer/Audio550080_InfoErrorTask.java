/*
 * Runnable for the failure path of a track-info lookup on an Audio550080 screen; it ends the
 * lookup without opening the info dialog.
 */
package com.dj.soda.populer;

import android.widget.Toast;

final class Audio550080_InfoErrorTask
    implements Runnable
{

    final Audio550080 audio;

    Audio550080_InfoErrorTask(Audio550080 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast.
        audio.removeDialog(Audio550080.DIALOG_TRACK_INFO_LOADING);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
