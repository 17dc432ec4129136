package com.mivorio.dev385961.app439973;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class StoreUtils {
	/**
	 * Opens the URL in the app that views it; throws ActivityNotFoundException when there is none.
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Opens the app's own page that a mivorio: link names: mivorio://PageClass opens the page on
	 * its content, mivorio://PageClass/path opens it on its asset page at path (the page's
	 * NAVIGATION_PAGE extra). False when the app has no such page.
	 */
	public static boolean openInApp(Activity activity, Uri uri) {
		Intent intent = new Intent().setClassName(activity, StoreUtils.class.getPackage().getName() + "." + uri.getHost());
		String page = uri.getPath();
		if (page != null && page.length() > 1) {
			intent.putExtra("com.mivorio.dev385961.app439973.NAVIGATION_PAGE", page);
		}
		try {
			activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		activity.startActivity(intent);
		return true;
	}

	/**
	 * The intent for an sms: or smsto: link: a messaging app shows (sms) or writes to (smsto) the
	 * number.
	 */
	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
