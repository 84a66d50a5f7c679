package com.brirenex.lagutherain;

import android.os.Environment;

/**
 * The switches of the audio cache. There is no settings screen: the values are fixed.
 */
public final class CacheSettings {

	private static final boolean AUTO_DOWNLOAD = false;

	private CacheSettings() {
	}

	/** The cache files live on external storage, so the cache works only while it is mounted. */
	public static boolean isCacheEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Items left QUEUED are downloaded again by the activities' cache-sync task. */
	public static boolean isAutoDownloadEnabled() {
		return AUTO_DOWNLOAD;
	}
}
