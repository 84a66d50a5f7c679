package com.brirenex.lagutherain;

/**
 * Status interface of the cache service: reports when a cached item changes state.
 */
public interface PlaylistLoader {

	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheState state);
	}
}
