/*
 * Marks one key as downloaded at a given path in the cache stored under a file name, using the
 * registered map or, if none is registered, one read from the file, then writes it back. It runs
 * in the foreground and broadcasts SAVED or ERROR with all the request's extras.
 */
package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the one in use, and saves that cache file.
 */
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.cacheNotification(this));

		String filename = intent.getStringExtra("com.brirenex.lagutherain.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.brirenex.lagutherain.extra.KEY");
		String path = intent.getStringExtra("com.brirenex.lagutherain.extra.PATH");
		String result = "ERROR";

		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);

			if (map == null) {
				// A map read here is not registered, so the change is kept only in the file.
				map = AudioCacheLoader.readCache(this, filename);
			}

			// Only the last path segment is kept, and setFileName deletes the item's old file if
			// its path differs.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.writeCache(this, filename, map);
			result = "SAVED";
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}

		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the result
		Intent notifyIntent = new Intent("com.brirenex.lagutherain.AudioCacheUpdater.broadcast." + result);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);

		stopForeground(true);
	}
}
