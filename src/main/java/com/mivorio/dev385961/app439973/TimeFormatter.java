package com.mivorio.dev385961.app439973;

/**
 * Formats a playback time for the player's time views.
 */
public class TimeFormatter {
	/** "m:ss" of a time in ms, e.g. 0:00, 1:05 or 75:00; a negative time gives "0:00". */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}
}
