/*
 * Every public call ends in record, which picks a context, reads the stored flag and writes one
 * info line under the Analytics tag. Calls without an activity use the context from
 * MivorioApplication.getAppContext, and nothing is logged while that is null. The flag is read on
 * each call, so enable and disable act on the next record.
 */
package com.mivorio.dev385961.app439973;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The app's usage analytics: screens and events are written to the log while it is enabled. The
 * user's choice is kept in preferences across starts; it is on until the user opts out.
 */
public class Analytics {
	static final String TAG = "Analytics";
	private static final String PREFS = "Analytics";
	private static final String ENABLED = "enabled";

	private static SharedPreferences prefs(Context context) {
		// The application context keeps one preferences file, whatever context is passed.
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void initialize(Application application) {
		start(application);
	}

	public static boolean isEnabled(Context context) {
		// A missing key reads as true, so logging runs until disable is first called.
		return prefs(context).getBoolean(ENABLED, true);
	}

	public static void enable(Context context) {
		prefs(context).edit().putBoolean(ENABLED, true).apply();
	}

	public static void disable(Context context) {
		prefs(context).edit().putBoolean(ENABLED, false).apply();
	}

	public static void start(Context context) {
		record(context, "start", context.getPackageName());
	}

	public static void onActivityStart(Activity activity, String screen) {
		record(activity, "screen start", screen);
	}

	public static void onActivityStop(Activity activity) {
		record(activity, "screen stop", activity.getClass().getSimpleName());
	}

	public static void trackEvent(String category, String action, String label) {
		// Example: trackEvent("Audio", "Play", "Audio55696") logs "event: Audio/Play/Audio55696",
		// and a null label shows as "null".
		record(null, "event", category + "/" + action + "/" + label);
	}

	public static void logDetail(String category, String action, String label) {
		record(null, "detail", category + "/" + action + "/" + label);
	}

	public static void logAction(String action) {
		record(null, "action", action);
	}

	public static void commitEvents() {
		record(null, "commit", "");
	}

	public static void flush() {
		record(null, "flush", "");
	}

	private static void record(Context context, String kind, String what) {
		if (context == null) {
			context = MivorioApplication.getAppContext();
		}
		// A null context and a disabled flag both drop the entry without any error.
		if (context != null && isEnabled(context)) {
			Log.i(TAG, kind + ": " + what);
		}
	}
}
