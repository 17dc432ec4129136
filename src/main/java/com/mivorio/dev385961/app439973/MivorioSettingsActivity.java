/*
 * Shows the settings screen: the base MivorioActivity sets settings_layout and the toolbar, then
 * onCreate titles the toolbar and places a MivorioPreferencesFragment in R.id.settings_container.
 */
package com.mivorio.dev385961.app439973;

import android.os.Bundle;

/**
 * The settings screen: hosts MivorioPreferencesFragment below the toolbar.
 */
public class MivorioSettingsActivity extends MivorioActivity {

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.settings);
		// Only on a fresh start: after recreation the fragment manager restores the fragment
		// already there, and replacing it would discard the restored one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.settings_container, new MivorioPreferencesFragment()).commit();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.settings_layout);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.settings);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Settings";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Up appears only when R.array.activity_000_classes names a loadable class other than this
		// one.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
