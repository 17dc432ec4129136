package com.mivorio.dev385961.app439973;

/**
 * Source of cache item states: AudioCacheService.
 */
public interface AudioCacheProvider {

	interface CacheStatusListener {
		void cacheItemStatusChanged(String uri, CacheItem.CacheState state);
	}
}
