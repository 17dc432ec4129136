package com.mivorio.dev385961.app439973;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours of the app's themes for tinting the pages' controls: the toolbar's theme is named by
 * the attribute toolbar_theme of the app's theme.
 */
public class ThemeUtils {

	/** The resource a theme attribute of the context's theme refers to, or 0 without one. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the style on top of its theme. */
	public static Context getThemedContext(Context context, int styleId) {
		return new ContextThemeWrapper(context, styleId);
	}

	/** The primary text colour of a themed context (its titles). */
	public static int getPrimaryColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The secondary text colour of a themed context, or the fallback colour without one. */
	public static int getSecondaryColor(Context themed, int fallbackColor) {
		return getColor(themed, android.R.attr.textColorSecondary, fallbackColor);
	}

	/** The colour of a theme attribute of the context's theme, black without one. */
	public static int getAttrColor(Context context, int attr) {
		return getColor(context, attr, Color.BLACK);
	}

	/** Black or white, whichever stands out more against the colour. */
	public static int getContrastColor(int color) {
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance > 127.5 ? Color.BLACK : Color.WHITE;
	}

	private static int getColor(Context context, int attr, int fallbackColor) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, fallbackColor);
		} finally {
			values.recycle();
		}
	}
}
