package com.mivorio.dev385961.app439973;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's telemetry switch, kept in preferences across starts; on until the user opts out.
 */
public class Telemetry {
	private static final String PREFS = "Telemetry";
	private static final String ENABLED = "enabled";

	private static SharedPreferences prefs() {
		return MivorioApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void enable(Context context) {
		prefs().edit().putBoolean(ENABLED, true).apply();
	}

	public static void disable() {
		prefs().edit().putBoolean(ENABLED, false).apply();
	}

	public static boolean isEnabled() {
		return prefs().getBoolean(ENABLED, true);
	}
}
