package com.mivorio.dev385961.app439973;

import android.net.Uri;

/**
 * Tests and display texts for the links the web pages route.
 */
public class UriUtils {
	private static final int MAX_DISPLAY_LENGTH = 60;

	/**
	 * A mivorio: link names one of the app's own pages (see StoreUtils.openInApp).
	 */
	public static boolean isAppUri(Uri uri) {
		return "mivorio".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * Web pages and the app's local asset pages stay in the WebView.
	 */
	public static boolean shouldLoadInternally(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
				|| ("file".equalsIgnoreCase(scheme) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/"));
	}

	/**
	 * The link as a reader sees it: decoded.
	 */
	public static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/**
	 * Shortens a long display text to MAX_DISPLAY_LENGTH characters, ending with an ellipsis.
	 */
	public static String trimForDisplay(String text) {
		text = text.trim();
		return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}

	/**
	 * The number of a tel: link (also written tel://number) as a tel: URI the dialer takes.
	 */
	public static Uri normalizeTelUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		if (number.startsWith("//")) {
			number = number.substring(2);
		}
		return Uri.fromParts("tel", number, null);
	}
}
