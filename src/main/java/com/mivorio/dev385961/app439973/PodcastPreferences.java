package com.mivorio.dev385961.app439973;

import android.content.Context;

/**
 * The audio players' settings.
 */
public class PodcastPreferences {

	/** The player always streams its tracks: no setting chooses another type. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
