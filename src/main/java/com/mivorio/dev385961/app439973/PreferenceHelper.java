package com.mivorio.dev385961.app439973;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Adds the app's preferences (res/xml/preferences.xml) to the settings screen: the analytics
 * opt-out turns analytics and telemetry off while it is on.
 */
public class PreferenceHelper {
	static final String ANALYTICS_OPT_OUT = "analytics_opt_out";

	public static void setup(final PreferenceFragmentCompat fragment) {
		fragment.addPreferencesFromResource(R.xml.preferences);
		fragment.findPreference(ANALYTICS_OPT_OUT).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				MivorioApplication.updateAnalytics(preference.getContext(), (Boolean) newValue);
				return true;
			}
		});
	}
}
