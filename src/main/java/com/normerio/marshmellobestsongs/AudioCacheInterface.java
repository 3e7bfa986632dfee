package com.normerio.marshmellobestsongs;

/**
 * What AudioCacheService offers; its listener hears every status change of the current cache.
 */
public interface AudioCacheInterface {
	interface CacheStatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
