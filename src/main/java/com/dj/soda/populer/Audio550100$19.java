package com.dj.soda.populer;

import android.widget.Toast;

/**
 * Closes the dialog and shows a toast without opening the panel.
 */
final class Audio550100$19 implements Runnable
{
	final Audio550100 outer;

	Audio550100$19(Audio550100 audio550100)
	{
		outer = audio550100;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
