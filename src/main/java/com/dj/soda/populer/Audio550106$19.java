package com.dj.soda.populer;

import android.widget.Toast;

final class Audio550106$19
    implements Runnable
{

    final Audio550106 owner;

    Audio550106$19(Audio550106 audio550106)
    {
        owner = audio550106;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. No track info dialog opens on this path.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
