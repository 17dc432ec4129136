package com.mivorio.dev385961.app439973;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio players' settings, in the app's default preferences.
 */
public class PodcastPreferences {
	static final String PLAYER_TYPE = "player_type";

	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
