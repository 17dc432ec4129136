package com.mivorio.dev385961.app439973;

import android.net.Uri;

/**
 * Turns the links the web pages hand to other apps into the URIs those apps are started with.
 */
public class UriConverter {
	/**
	 * The URI an intent for the link carries. The pages pass a code per kind of link; the link
	 * goes on as it is.
	 */
	public static Uri convert(Uri uri, int code) {
		return uri;
	}

	/**
	 * A link without a scheme is a web address (http); any other link goes on as it is, for the
	 * app that views its scheme.
	 */
	public static Uri toHttpUri(Uri uri) {
		if (uri.getScheme() == null) {
			return Uri.parse("http://" + uri);
		}
		return uri;
	}
}
