package com.brirenex.lagutherain;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The index of an audio cache: remote uri to CacheItem. The files are kept in getCacheDir().
 */
public class AudioCacheMap {

	public interface DeletionListener {
		void onDeleted(String fromUri, String filePath, boolean success);
	}

	// Sentinel, compared by identity
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	// Told about files the map deletes
	public DeletionListener listener;
	// Told about every state change
	public PlaylistLoader.StatusListener statusListener;

	// Read and filled by the loader and the saver
	final ConcurrentHashMap<String, CacheItem> items;

	public AudioCacheMap(int initialCapacity, DeletionListener listener) {
		items = new ConcurrentHashMap<>(initialCapacity);
		this.listener = listener;
	}

	// Item of the uri, created if absent
	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);

		if (item == null) {
			item = new CacheItem();
			CacheItem previous = items.putIfAbsent(uri, item);

			if (previous != null) {
				item = previous;
			}
		}

		return item;
	}

	/** Adds the items of other whose uri is not in this map; this map's items win. */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			items.putIfAbsent(entry.getKey(), entry.getValue());
		}
	}

	public boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	public boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	public void setState(String uri, CacheItem.CacheState state) {
		itemFor(uri).state = state;

		if (statusListener != null) {
			statusListener.onStatusChanged(uri, state);
		}
	}

	public void setDownloaded(String uri, boolean cached) {
		itemFor(uri).cached = cached;
	}

	public void setIndex(String uri, int index) {
		itemFor(uri).index = index;
	}

	public void setIndexAndState(String uri, int index, CacheItem.CacheState state) {
		itemFor(uri).index = index;
		setState(uri, state);
	}

	public String getFileName(String uri) {
		String fileName = getItem(uri).fileName;
		return fileName != null ? fileName : "";
	}

	/** A different file the item had is deleted, and the deletion reported to listener. */
	public void setFileName(String uri, String fileName) {
		String oldPath = getPath(uri);
		itemFor(uri).fileName = fileName;

		if (oldPath.length() > 0 && !oldPath.equals(getPath(uri))) {
			File oldFile = new File(oldPath);

			if (oldFile.exists()) {
				boolean success = oldFile.delete();

				if (listener != null) {
					listener.onDeleted(uri, oldPath, success);
				}
			}
		}
	}

	/** A hex hash of the uri plus the extension of the file name the uri suggests. */
	public String createFileName(String uri) {
		String guessed = URLUtil.guessFileName(uri, null, null);
		int dot = guessed.lastIndexOf('.');
		String extension = dot >= 0 ? guessed.substring(dot) : "";
		return Integer.toHexString(uri.hashCode()) + extension;
	}

	public String getPath(String uri) {
		String fileName = getFileName(uri);

		if (fileName.length() == 0) {
			return "";
		}

		return getCacheDir() + "/" + fileName;
	}

	public String getCacheDir() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.brirenex.lagutherain/cache/audio";
	}
}
