/*
 * Preference screen fragment that passes all preference setup to PreferenceHelper when the support
 * library asks it to create preferences.
 */
package com.mivorio.dev385961.app439973;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Initialize preferences
		PreferenceHelper.setup(this);
	}
}
