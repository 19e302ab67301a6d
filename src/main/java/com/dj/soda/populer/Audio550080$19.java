package com.dj.soda.populer;

import android.widget.Toast;

final class Audio550080$19
    implements Runnable
{

    final Audio550080 audio;

    Audio550080$19(Audio550080 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG).
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
