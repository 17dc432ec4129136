package com.mivorio.dev385961.app439973;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network. No ad is requested or shown: the pages' calls run and the ad
 * layout stays empty.
 */
public class AdManager {
	public static void init() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
		loadAd(activity, adLayout, AdSettings.Placement.NONE);
	}

	public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.Placement placement) {
	}

	public static void refresh() {
	}
}
