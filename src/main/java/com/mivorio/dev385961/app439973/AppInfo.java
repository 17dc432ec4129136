package com.mivorio.dev385961.app439973;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {
	/**
	 * The version name of the installed package, or "" when the package can't be read.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
