/*
 * Opens settings from the main screen's menu and clicks the analytics opt-out preference twice.
 * After each click it checks that Analytics and Telemetry report the same enabled state, and that
 * a newly built about screen hides or shows its notice to match. The first click turns analytics
 * off and the second turns it back on, so the test expects analytics enabled when it starts.
 */
package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void optOutSwitchTurnsAnalyticsOffAndOnAndTheAboutNoticeFollows() {
		MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
		shadowOf(main).clickMenuItem(R.id.settings);
		Intent started = shadowOf(main).getNextStartedActivity();
		MivorioSettingsActivity settings = Robolectric.buildActivity(MivorioSettingsActivity.class, started).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
		Preference optOut = fragment.findPreference("analytics_opt_out");

		optOut.performClick();
		assertFalse(Analytics.isEnabled(settings));
		assertFalse(Telemetry.isEnabled());
		assertEquals(View.GONE, aboutNotice());

		optOut.performClick();
		assertTrue(Analytics.isEnabled(settings));
		assertTrue(Telemetry.isEnabled());
		assertEquals(View.VISIBLE, aboutNotice());
	}

	private static int aboutNotice() {
		// Builds a new about activity on each call so the notice's visibility is read as set up
		// after the latest switch change.
		return Robolectric.setupActivity(MivorioAboutActivity.class).findViewById(R.id.analytics_notice).getVisibility();
	}
}
