package com.mivorio.dev385961.app439973;

/**
 * Network availability, as the connectivity service reports it.
 */
public class NetworkState {

	public static boolean isAvailable() {
		return NetworkChecker.isNetworkAvailable(MivorioApplication.getAppContext());
	}
}
