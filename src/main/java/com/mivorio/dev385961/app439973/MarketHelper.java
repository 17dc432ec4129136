package com.mivorio.dev385961.app439973;

import android.content.ActivityNotFoundException;
import android.content.Context;

/**
 * Store links of the store page. Which store the build is for is the one setting R.string.market:
 * "google" (Google Play, the default), "amazon" or "samsung".
 */
public class MarketHelper {
	private static final String DETAILS = "details?id=";

	private static String market() {
		return MivorioApplication.getAppContext().getString(R.string.market);
	}

	public static boolean isAmazonMarket() {
		return "amazon".equals(market());
	}

	public static boolean isSamsungMarket() {
		return "samsung".equals(market());
	}

	/**
	 * The Amazon Appstore path of a Google Play sublink ("details?id=pkg" gives "android?p=pkg"),
	 * or "" when Amazon has no page for it.
	 */
	public static String toAmazonAppPath(String sublink) {
		if (sublink.startsWith(DETAILS)) {
			return "android?p=" + sublink.substring(DETAILS.length());
		}
		return "";
	}

	/**
	 * The Samsung Apps link of a Google Play sublink, or "" when Samsung Apps has no page for it.
	 */
	public static String getSamsungAppsLink(Context context, String sublink) {
		if (sublink.startsWith(DETAILS)) {
			return "samsungapps://ProductDetail/" + sublink.substring(DETAILS.length());
		}
		return "";
	}

	/**
	 * Opens the store link in the store's app, or the fallback (its web page) when no app takes it.
	 */
	public static void openMarketLink(Context context, String link, String fallback) {
		try {
			StoreUtils.openUrl(context, link);
		} catch (ActivityNotFoundException e) {
			StoreUtils.openUrl(context, fallback);
		}
	}
}
