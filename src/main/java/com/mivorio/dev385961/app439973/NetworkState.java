package com.mivorio.dev385961.app439973;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network availability, as the connectivity service reports it.
 */
public class NetworkState {

	public static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** Whether the phone is connected to a network now; the pages check their cached files only then. */
	public static boolean isConnected() {
		return isAvailable();
	}
}
