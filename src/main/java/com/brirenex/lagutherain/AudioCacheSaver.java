/*
 * Writes the AudioCacheMap registered with AudioCacheService under a file name to that app-private
 * file as JSON, running in the foreground while it works, and broadcasts SAVED or ERROR locally
 * with the file name. writeCache produces the format that AudioCacheLoader.readCache parses, and
 * AudioCacheUpdater reuses both writeCache and cacheNotification.
 */
package com.brirenex.lagutherain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache registered under a file name to that file, as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Foreground notification of the saver and the updater, on the "audio_cache" channel. */
	static Notification cacheNotification(Service service) {
		// Channels exist only from Android O; on older versions the channel id given to the
		// builder is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

			if (manager.getNotificationChannel("audio_cache") == null) {
				manager.createNotificationChannel(new NotificationChannel("audio_cache",
						service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
			}
		}

		return new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
	}

	/** File format: {"version":1,"items":[{"uri":…,"fileName":…,"state":…,"cached":…,"index":…}]}. */
	static void writeCache(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
		JSONArray items = new JSONArray();

		// Iterating a ConcurrentHashMap tolerates changes made to it while the file is being
		// written.
		for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject json = new JSONObject();
			json.put("uri", entry.getKey());
			// JSONObject.put drops the key when fileName is null, and readCache turns the missing
			// key back into null through optString.
			json.put("fileName", item.fileName);
			// The state is stored by enum name, so renaming a CacheState constant makes valueOf
			// fail on older files.
			json.put("state", item.state.name());
			json.put("cached", item.cached);
			json.put("index", item.index);
			items.put(json);
		}

		JSONObject json = new JSONObject();
		json.put("version", 1);
		json.put("items", items);

		// MODE_PRIVATE replaces any existing file rather than appending to it.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(NOTIFICATION_ID, cacheNotification(this));

		String filename = intent.getStringExtra("com.brirenex.lagutherain.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// The result stays ERROR when no map is registered for the name or when writing fails.
		String result = "ERROR";

		if (map != null) {
			try {
				writeCache(this, filename, map);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}

		Intent notifyIntent = new Intent("com.brirenex.lagutherain.AudioCacheSaver.broadcast." + result);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra("com.brirenex.lagutherain.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);

		// Passing true also removes the notification.
		stopForeground(true);
	}
}
