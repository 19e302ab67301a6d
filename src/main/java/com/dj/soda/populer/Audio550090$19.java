package com.dj.soda.populer;

import android.widget.Toast;

final class Audio550090$19
    implements Runnable
{

    final Audio550090 audio;

    Audio550090$19(Audio550090 audio2)
    {
        audio = audio2;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG).
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
