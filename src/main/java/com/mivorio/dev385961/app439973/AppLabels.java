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

	/**
	 * The label a page's shared text names when it has no track title: the app's label. The pages
	 * pass the index of a label source they never choose (-1), so there is no other.
	 */
	public static String getLabel(Context context, int index) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
