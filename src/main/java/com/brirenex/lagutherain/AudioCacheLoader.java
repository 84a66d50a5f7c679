/*
 * Loads a JSON cache index from app-private storage into a new AudioCacheMap, registers it with
 * AudioCacheService under its file name, and reports LOADED, FILE_NOT_FOUND or ERROR by local
 * broadcast.
 */
package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into a new AudioCacheMap and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/** Reads the cache file written by AudioCacheSaver.writeCache. */
	static AudioCacheMap readCache(Context context, String filename) throws IOException, JSONException {
		DataInputStream in = new DataInputStream(context.openFileInput(filename));
		// The buffer is sized to the file length so that readFully reads the whole file in one
		// pass.
		byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];

		try {
			in.readFully(data);
		} finally {
			in.close();
		}

		JSONArray items = new JSONObject(new String(data, "UTF-8")).getJSONArray("items");
		// The capacity is never below the default cache size, and the map starts without a
		// deletion listener.
		AudioCacheMap map = new AudioCacheMap(Math.max(items.length(), AudioCacheService.defaultCacheSize()), null);

		for (int i = 0; i < items.length(); i++) {
			JSONObject json = items.getJSONObject(i);
			CacheItem item = new CacheItem();
			// fileName may be missing and becomes null; any other missing key throws
			// JSONException, which is reported as ERROR.
			item.fileName = json.optString("fileName", null);
			item.state = CacheItem.CacheState.valueOf(json.getString("state"));
			item.cached = json.getBoolean("cached");
			item.index = json.getInt("index");
			map.items.put(json.getString("uri"), item);
		}

		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.brirenex.lagutherain.extra.FILENAME");
		String result;

		try {
			AudioCacheService.registerCacheMap(filename, readCache(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}

		Intent notifyIntent = new Intent("com.brirenex.lagutherain.AudioCacheLoader.broadcast." + result);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra("com.brirenex.lagutherain.extra.FILENAME", filename);
		// MERGE_AND_DELETE is passed through unchanged and defaults to false.
		notifyIntent.putExtra("com.brirenex.lagutherain.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.brirenex.lagutherain.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
	}
}
