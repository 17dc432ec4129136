package com.mivorio.dev385961.app439973;

import android.content.Context;

/**
 * Labels and theme of the app's pages.
 */
public class AppLabels {
	/**
	 * The theme the app's pages are styled with.
	 */
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}
}
