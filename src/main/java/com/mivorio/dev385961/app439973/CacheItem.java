package com.mivorio.dev385961.app439973;

/**
 * Cache record of one audio track, keyed by its uri in AudioCacheMap.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
	}

	public CacheState state = CacheState.NONE;
	/** The track's file is downloaded. */
	public boolean cached;
	/** Name of the downloaded file in the cache directory, or empty; AudioCacheService.getCachePath gives its path. */
	public String fileName = "";
	/** Saved playback position, ms. */
	public int position;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
