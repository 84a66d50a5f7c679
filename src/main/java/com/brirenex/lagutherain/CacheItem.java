package com.brirenex.lagutherain;

/**
 * One entry of an audio cache: the state of a remote track and the file that holds it.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, ERROR, CANCELLED, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	// Bare name of the cached file, in the cache folder
	public String fileName;
	// The file is downloaded and kept
	public boolean cached;
	public int index;

	/** The shared empty item, returned for unknown uris. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
