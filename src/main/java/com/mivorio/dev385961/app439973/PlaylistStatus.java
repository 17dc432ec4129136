package com.mivorio.dev385961.app439973;

/**
 * Where a page's PlaylistManager is with its playlist: loading, expanding or saving it, and how
 * that ended. The managers keep the name of the last one in their preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
