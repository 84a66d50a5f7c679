/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and keeps a single static current playlist that outlives each service instance. Every step
 * records a status both in a field and in a private preferences file, so other components can poll
 * it through readStatus and the is helpers, and each outcome is reported by a local broadcast. A
 * load reads a file and rejects it when too old, while an expand builds a new playlist from four
 * string-array resources and can then save it. Saving and expanding work on the current playlist,
 * so a load or setCurrentPlaylist must come first.
 */
package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553019_PlaylistManager extends IntentService {
	private static final String PLAYLISTMANAGER_ACTION_PREFIX = "com.brirenex.lagutherain.Audio553019.PlaylistManager.";
	private static final String ACTION_LOAD = PLAYLISTMANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PLAYLISTMANAGER_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PLAYLISTMANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PLAYLISTMANAGER_ACTION_PREFIX + "action.CANCEL";

	/**
	 * The action prefix with its trailing dot stripped, so the preferences file name ends in
	 * "PlaylistManager".
	 */
	private static final String PREF_FILE = PLAYLISTMANAGER_ACTION_PREFIX.replaceAll("\\.$", "");
	private static final String KEY_STATUS = "STATUS";

	private static final String EXTRA_PREFIX = "com.brirenex.lagutherain.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String PL_BROADCAST_ACTION_PREFIX = "com.brirenex.lagutherain.Audio553019.PlaylistManager.broadcast.";
	private static final String BCAST_PLAYLIST_LOADED = PL_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = PL_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_SAVED = PL_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_EXPANDED = PL_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BCAST_ERROR = PL_BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Mirrored into preferences by setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread and read on the worker thread; nothing resets it, so it stays true
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and save; onStartCommand and onDestroy reach the running loader
	 * through this field to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static so it survives the service being destroyed; replaced by a fresh load, a finished
	 * expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio553019_PlaylistManager() {
		super("Audio553019_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy; the intent is still passed on, and onHandleIntent then ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping leads to onDestroy, which cancels anything still pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				// Checked after the load returns, because a cancel can arrive while the file is
				// being read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) { // playlist is fresh and/or has just been loaded
					broadcastPlaylistLoaded(playlist, fileName);
					return;
				}
				// Reached when the file was stale, missing or failed to load; the status in the
				// broadcast says which.
				broadcastPlaylistNotLoaded(fileName);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentExpanded = null;
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four ids must name string-array resources, since each is passed to
				// getStringArray below.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null file name passes this test, so the flag is read, and savePlaylist later
				// rejects the name with ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							currentExpanded = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel from onStartCommand can land during addTracks or build.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (currentExpanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the playlist before expansion, while
				// broadcastPlaylistExpanded stores the expanded one as current.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(currentExpanded);
				if (saveAfterExpanding) {
					savePlaylist(currentExpanded, fileName);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand
			}
		}
	}

	@Override public void onDestroy() {
		// A loader that is saving is left to finish; only a load in progress is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * Ends in one of two outcomes: SAVED with a saved broadcast, or ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so a cancel or onDestroy can reach it; onDestroy skips it
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Receivers learn the reason from the status, such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
		return;
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending so that a receiver calling getCurrentPlaylist sees the expanded
		// playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status name tells receivers which stage failed; file name and playlist id are added only
	 * when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist == null) return;
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast so receivers can fetch it at once through getCurrentPlaylist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when it loaded and is fresh. In the other cases it returns null,
	 * with status STALE, NOT_FOUND or ERROR_LOADING; on cancel the status is left for the caller
	 * to set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// Taken before the load, so the time spent reading the file does not count toward the
			// age.
			long milliSecs = System.currentTimeMillis();
			loader.load(this, fileName);
			// if cancelled or has error
			if (!loader.isCancelled() && loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			// With a one-day limit of 86,400,000 ms, an elapsed time of 90,000,000 ms is stale. A
			// negative elapsed time, where timestamp is later than now, is treated as stale too.
			long elapsed = milliSecs - loader.timestamp;
			// A max age of 0 or less skips the freshness test, so any playlist that loads is
			// accepted.
			if (maxAgeMilliSecs > 0 && (elapsed < 0 || elapsed > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e0) {
			// FileNotFoundException extends IOException, so this clause must come before the
			// general one or it would never run.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Lets other code supply the playlist that SAVE and EXPAND work on without loading one from a
	 * file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Passes a max age of 0, so a playlist that loads is returned whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio553019_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Reads the stored status rather than the field, so it works from any component even after the
	 * service is gone. It returns UNKNOWN until a status has been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// Only names written by storeStatus are stored, so valueOf gets a valid constant.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes before returning, so a readStatus call made after setStatus sees
				// the new value.
				editor.commit();
			}
		}
    }

    /**
     * Must run before any broadcast, since the broadcast methods put the status field's name into
     * the intent.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	storeStatus(KEY_STATUS, status);
    }

	public static String getActionPrefix() {
    	return PLAYLISTMANAGER_ACTION_PREFIX;
	}

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
}
