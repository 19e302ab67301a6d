/*
 * Runnable for the failure path of a track-info lookup on an Audio550106 screen; it only removes
 * the progress dialog and shows a toast.
 */
package com.dj.soda.populer;

import android.widget.Toast;

final class Audio550106_InfoErrorTask
    implements Runnable
{

    final Audio550106 owner;

    Audio550106_InfoErrorTask(Audio550106 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio550106.DIALOG_GETTING_TRACK_INFO);
        // No track info dialog opens on this path.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
