/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action.
 * Loading goes through loadPlaylist and its age check, expanding rebuilds the static
 * loadedPlaylist with tracks from string-array resources, and saving writes a playlist through a
 * PlaylistLoader. setStatus records each step both in the volatile status field and in shared
 * preferences, so static helpers such as readStatus can see it from other components. Cancel
 * requests are handled in onStartCommand on the main thread, which sets flags that the worker
 * checks between steps.
 */
package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio552693_PlaylistManager extends IntentService {
	/**
	 * The broadcast helpers put this field's name into their intents. It is volatile because the
	 * worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and every save. The main thread cancels it by setting its state
	 * directly, so the worker sees that change through this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel command and never cleared here, so any later load or expand handled by the
	 * same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_BASE =
			"com.brirenex.lagutherain.Audio552693.PlaylistManager.";
	private static final String PREFERENCES_FILE_NAME =
			"com.brirenex.lagutherain.Audio552693.PlaylistManager";
	/**
	 * Starts this service to load a given playlist file. Broadcasts a "loaded" intent if
	 * the playlist was loaded, a "not loaded" intent if it was not, and an error intent if
	 * no file name was given or loading was cancelled.
	 */
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	/**
	 * Passes a max age of 0, which accepts a file of any age. The 24-hour default applies only to
	 * load intents that omit this extra.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio552693_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_M_SECS, 0L);
		return intent;
	}

	private static final String BROADCAST_ACTION_BASE =
			"com.brirenex.lagutherain.Audio552693.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + "ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";

	private static final String EXTRA_BASE =
			"com.brirenex.lagutherain.PlaylistManager.extra.";
	/**
	 * The file from which to load the playlist, or to which to save it.
	 */
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	/**
	 * The maximum age in milliseconds of a playlist file to be accepted. Zero or less accepts
	 * a file of any age; if not given, DEFAULT_MAX_AGE_M_SECS is used.
	 */
	private static final String EXTRA_MAX_AGE_M_SECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	/**
	 * Holds PlaylistStatus.name(), so receivers can turn it back into a status with valueOf.
	 */
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	/**
	 * String array resources from which the loaded playlist is expanded.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

	/**
	 * Read only by the expand action, which saves the expanded playlist to EXTRA_FILENAME after
	 * broadcasting it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/**
	 * Save the loaded playlist to the specified file and broadcast a "saved" intent.
	 */
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

	/**
	 * The number of milliseconds after which a playlist file will be deemed stale and
	 * thus not used.
	 */
	private static final long DEFAULT_MAX_AGE_M_SECS = 24 * 60 * 60 * 1000;
	/**
	 * Static so it outlives each service instance. It changes only through the loaded and expanded
	 * broadcasts and setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	public Audio552693_PlaylistManager() {
		super("Audio552693_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager =  LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader field also holds the loader used for saving, so the status check keeps a save in
	 * progress from being cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading or expanding activities on exit, but not saving ones.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while another request is still running. The cancel intent is then still queued,
		// and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_M_SECS, DEFAULT_MAX_AGE_M_SECS);
				Playlist loaded = null;
				// A null or empty path skips loading and reports ERROR_LOADING.
				if (filePath != null && !"".equals(filePath)) {
					loaded = loadPlaylist(filePath, maxAge);
					// loadPlaylist returns null on cancel without changing the status, so the
					// cancelled status is set here.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}
				// A null result here carries the NOT_FOUND, STALE or ERROR_LOADING status that
				// loadPlaylist set, and the not-loaded broadcast reports that status.
				if (loaded != null) {
					broadcastPlaylistLoaded(filePath, loaded);
				}
				else {
					broadcastPlaylistNotLoaded(filePath);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local variable, since setCurrentPlaylist can replace the static
				// from other threads while the expand runs.
				Playlist base = loadedPlaylist;
				if (base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String baseId = base.id;
				Playlist expanded = null;
				// A missing resource id defaults to 0, so an expand intent needs all four ids for
				// the getStringArray calls below.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a null path still lets saveAfter be true.
				// savePlaylist then rejects the null path and reports ERROR_SAVING.
				final boolean saveAfter = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (!cancelled) {
					Resources res = getResources();
					if (res != null) {
						// The new builder keeps the base id, name, description, source and author.
						// Its tracks come only from the four resource arrays.
						expander = new Playlist.PlaylistBuilder(base.id, base.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] details = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							expander.description = base.description;
							expander.source = base.source;
							expander.author = base.author;
							expanded = expander.addTracks(files, titles, details, trackTypes).build();
						}
					}
				}
				else {
					// Reported once here, then the request ends.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
					return;
				}
				// The builder can be cancelled from the main thread during addTracks or build, so
				// the result is discarded if that happened.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the base playlist. The expanded one becomes
					// loadedPlaylist inside broadcastPlaylistExpanded.
					AudioService.onPlaylistExpanded(base);
					broadcastPlaylistExpanded(expanded);
					// Saving comes after the expanded broadcast, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(expanded, filePath);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, baseId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded, savePlaylist gets null and reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filePath);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null on cancel, loader failure, stale, missing or unreadable files. On cancel the
	 * status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filePath, long maxAge) {
		// Stored in the field before load starts, so onStartCommand and onDestroy can cancel it
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			Playlist playlist = null;
			// The current time is taken before loading, so age is measured from the start of the
			// request. For example, with the default 86,400,000 ms, a timestamp 90,000,000 ms
			// older than now is stale. A timestamp in the future also counts as stale, while a
			// maxAge of zero or less skips the check.
			long now = System.currentTimeMillis();
			loader.load(this, filePath);
			if (loader.isCancelled()) return null;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age = now - loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// FRESH is recorded and AudioService is notified before onHandleIntent sends the
			// loaded broadcast.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	/**
	 * The status name is always included. The path and playlist id are added only when non-null.
	 */
	private void broadcastError(String filePath, String baseId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			intent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (baseId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, baseId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * loadedPlaylist changes only on a successful load. A not-loaded result keeps the previous
	 * playlist.
	 */
	private void broadcastPlaylistLoaded(String filePath, Playlist loaded) {
		if (loaded == null) return;
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = loaded;
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist expanded) {
		if (expanded == null) return;
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = expanded;
		intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so readStatus in other components sees the new value at once.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The field is updated before the preferences write, because the broadcast helpers read the
	 * field for the status they report.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Reuses the loader field with a loader built around the given playlist. A null playlist, a
	 * null or empty path, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast carrying the path.
	 */
	private void savePlaylist(Playlist exPlaylist, String filePath) {
		if (exPlaylist != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(exPlaylist);
			if (loader == null) {
				return;
			}
			try {
				if (loader != null) {
					loader.save(this, filePath);
				}
				else {
					throw new IOException("No playlist loaded.");
				}
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filePath);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	/**
	 * Every ACTION_ string starts with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN if no status has ever been written. Only setStatus writes the key, and it
	 * stores enum names, which valueOf can turn back into a status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.
					getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Reflects the last status any instance persisted, because nothing in this code clears the
	 * stored value when the service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the same persisted value as readStatus, so it is true only while the last recorded
	 * step is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
}
