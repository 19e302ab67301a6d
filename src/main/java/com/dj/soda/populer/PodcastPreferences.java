/*
 * Reads the podcast player type from the default shared preferences by its enum name, falling back
 * to STREAM when nothing is stored.
 */
package com.dj.soda.populer;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings, kept in the default shared preferences. */
public class PodcastPreferences {

	static final String KEY_PLAYER_TYPE = "podcast_player_type";

	public static PlayerType getPlayerType(Context context) {
		// A stored string that names no PlayerType makes valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
