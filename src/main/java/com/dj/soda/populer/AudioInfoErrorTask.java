/*
 * Dismisses dialog 3 on the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.dj.soda.populer;

import android.widget.Toast;

final class AudioInfoErrorTask implements Runnable {

	final Audio550057 activity;
	
    AudioInfoErrorTask(Audio550057 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {            
        activity.removeDialog(3);                                
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
