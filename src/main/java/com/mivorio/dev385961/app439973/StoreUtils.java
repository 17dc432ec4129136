package com.mivorio.dev385961.app439973;

import android.content.Context;
import android.content.Intent;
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
}
