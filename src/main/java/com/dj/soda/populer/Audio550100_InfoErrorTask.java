/*
 * Runnable tied to one Audio550100 screen. It removes that screen's loading dialog before the
 * toast, leaving no track-info dialog open.
 */
package com.dj.soda.populer;

import android.widget.Toast;

/**
 * Closes the dialog and shows a toast without opening the panel.
 */
final class Audio550100_InfoErrorTask implements Runnable
{
	final Audio550100 outer;

	Audio550100_InfoErrorTask(Audio550100 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audio550100.DIALOG_TRACK_INFO_LOADING);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
