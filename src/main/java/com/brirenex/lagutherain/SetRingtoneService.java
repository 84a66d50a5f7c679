/*
 * Handles each request on the IntentService worker thread: it reads the item, an optional asset
 * folder and the sound type from extras, copies the audio into the matching public directory,
 * registers it in MediaStore and makes it the default for that type. The outcome is reported in
 * two ways: a local broadcast (RINGTONE_SET, or ERROR carrying the exception message) and a toast
 * posted to the main thread. Only IOException is caught, so other exceptions leave without a
 * broadcast.
 */
package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to MediaStore and
 * makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix of the extra keys read here and of both reply actions.
	 */
	private static final String PREFIX = "com.brirenex.lagutherain.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Defaults to TYPE_RINGTONE, and any type other than notification or alarm is handled as a
		// ringtone in name, directory and MediaStore flag.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
		Intent answer;
		try {
			setSound(item, folder, type);
			answer = new Intent(PREFIX + "RINGTONE_SET");
			showToast(getString(R.string.sound_set_as, typeName));
		} catch (IOException e) {
			answer = new Intent(PREFIX + "ERROR");
			answer.putExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE", e.getMessage());
			showToast(getString(R.string.unable_to_set_sound, typeName));
		}
		// LocalBroadcastManager matches an intent's categories against the filter, so receivers
		// must list CATEGORY_DEFAULT to get this reply.
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String fileName = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
		File parent = file.getParentFile();
		// The folder is created only when missing, and a failure stops the request before anything
		// is copied.
		if (!parent.exists() && !parent.mkdirs()) {
			throw new IOException("Unable to create folder " + parent);
		}

		// Source: the asset, the cached file, or a download
		if (item.isAsset()) {
			// A non-empty folder is put in front of the asset path, e.g. folder "audio" and uri
			// "a.mp3" open "audio/a.mp3".
			copy(getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri), file);
		} else {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
			// Checks that the file exists as well as the cache entry, because an entry marked
			// cached can point to a file that is gone; a missing file falls back to downloading.
			if (cacheMap != null && cacheMap.isCached(item.uri) && new File(cacheMap.getPath(item.uri)).exists()) {
				copy(new FileInputStream(cacheMap.getPath(item.uri)), file);
			} else {
				DownloadUtils.download(item.uri, file, "audio/*", Collections.singletonList("text/html"),
						new DownloadUtils.DownloadProgressListener() {
							@Override
							public void setTotalBytes(long bytes) {
							}

							@Override
							public int getBufferSize() {
								return 8192;
							}

							@Override
							public boolean onProgress(long bytesComplete) {
								return false;
							}
						});
			}
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
		// Read after the copy or download, so the size is that of the file actually written.
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
				: type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
				: MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// Removes any row already stored for this path, so setting the same file again does not
		// leave duplicate MediaStore entries.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = getContentResolver().insert(contentUri, values);
		// A failed insert becomes an IOException, so onHandleIntent sends ERROR instead of
		// RINGTONE_SET.
		if (uri == null) {
			throw new IOException("Unable to add " + path + " to MediaStore");
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	/**
	 * The output is closed in the inner finally and the input in the outer one, so the input
	 * stream is closed even when the output file cannot be opened.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private void showToast(final String text) {
		// Runs on the worker thread, so the toast is posted to the main looper to be shown.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
