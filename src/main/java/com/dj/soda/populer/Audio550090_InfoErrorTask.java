/*
 * Runnable for the failure path of a track-info lookup on an Audio550090 screen; it ends the
 * lookup without opening the info dialog.
 */
package com.dj.soda.populer;

import android.widget.Toast;

final class Audio550090_InfoErrorTask
    implements Runnable
{

    final Audio550090 audio;

    Audio550090_InfoErrorTask(Audio550090 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast.
        audio.removeDialog(Audio550090.DIALOG_PENDING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
