/*
 * Handles playlist loading, expanding and saving as an IntentService, so LOAD, EXPAND and SAVE
 * intents run one at a time on a worker thread, while CANCEL is caught in onStartCommand on the
 * main thread. Each step records a PlaylistStatus in a volatile field and in SharedPreferences, so
 * the static helpers can report progress to other components without a service instance. The
 * working playlist lives in a static field: LOAD fills it, EXPAND reads and replaces it, and SAVE
 * writes it to a file. Outcomes go out as local broadcasts carrying the filename, the playlist id
 * or the status name.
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

public class Audio553008_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance, which stops once its queue is empty; a later
	 * EXPAND or SAVE intent works on what an earlier LOAD stored here.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the value setStatus last persisted; the error and not-loaded broadcasts copy its name
	 * into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the key prefix used for the service's SharedPreferences 
	 */
	public static String getActionPrefix() {
		return "com.brirenex.lagutherain.Audio553008.PlaylistManager.";
	}

	/**
	 * Creates Intent to load the specified playlist, regardless of when it was last loaded
	 * 
	 * @param context			Any Context instance
	 * @param filename			Filename of the playlist.
	 * @return					Intent that can be passed to Context.startService()
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553008.PlaylistManager.action.LOAD", null, context, Audio553008_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so the file is used however
		// old its timestamp is.
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file that saveStatus writes; UNKNOWN is returned when no status has
		// been stored yet, and a stored string that is not a constant name makes valueOf throw.
		SharedPreferences prefs = appContext.getSharedPreferences("com.brirenex.lagutherain.Audio553008.PlaylistManager", 0);
		if (prefs != null
				&& prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These read the persisted status, so they reflect the last step any instance recorded, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper appContext) {
		return readStatus(appContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}


	public Audio553008_PlaylistManager() {
		super("Audio553008_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs before the intent is queued, so it can stop work already running on the worker
		// thread; the intent still goes to super and later reaches the empty CANCEL branch.
		if (intent != null && "com.brirenex.lagutherain.Audio553008.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the file write is not interrupted; the
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if ("com.brirenex.lagutherain.Audio553008.PlaylistManager.action.LOAD".equals(action)) {

				// Set before the filename check, so observers see LOADING even for a request that
				// fails at once.
				setStatus(PlaylistStatus.LOADING);

				final long oneDayInMillis = 24 * 60 * 60 * 1000;
				String filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day, 86,400,000 ms; intents from
				// createLoadIntent always carry 0.
				long maxAgeMillis = intent.getLongExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", oneDayInMillis);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load returns; the expander tested here can only be one left
				// from an earlier EXPAND handled by this instance.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					// Load failed - notify failure
					Intent localIntent = new Intent();
					localIntent.setAction("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name lets receivers tell a stale file from a missing or
					// unreadable one.
					localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(localIntent);
					return;
				}

				if (playlist != null) {
					// Load succeeded - notify success
					Intent localIntent = new Intent();
					localIntent.setAction("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.PLAYLIST_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist get the
					// new playlist.
					loadedPlaylist = playlist;
					localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
					localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
			}

			else if ("com.brirenex.lagutherain.Audio553008.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Local copy, so a setCurrentPlaylist call during expansion does not change the
				// playlist being worked on.
				Playlist current = loadedPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = current.id;
				// Absent resource ids default to 0, for which getStringArray throws
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int musicTypesResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						// Seeded with the current id and name, so the expanded playlist keeps the
						// same identity; the four arrays are handed to addTracks as parallel
						// lists.
						expander = new Playlist.PlaylistBuilder(current.id, current.name);
						if (expander != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] mediaList = resources.getStringArray(musicTypesResId);
							expanded = expander.addTracks(filenames, titles, descriptions, mediaList).build();
						}
					}
				}

				// The builder may be cancelled by onStartCommand or onDestroy while addTracks or
				// build runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					// Expand succeeded - notify success
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the playlist as it was before expansion, not the expanded one.
					AudioService.onPlaylistExpanded(current);
					if (expanded != null) {
						Intent localIntent = new Intent();
						localIntent.setAction("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expanded;
						localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					// When saving follows, the final status becomes SAVED or ERROR_SAVING instead
					// of EXPANDED.
					if (save) {
						savePlaylist(expanded, filename);
						return;
					}
				}
				else {
					// Expand failed - notify failure
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if ("com.brirenex.lagutherain.Audio553008.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Whatever the static field holds is saved; when nothing is loaded, savePlaylist
				// gets null and reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}

			else if ("com.brirenex.lagutherain.Audio553008.PlaylistManager.action.CANCEL".equals(action)) {
				// Already handled in onStartCommand()
			}

		}
	}

	/**
	 * Returns a playlist only for a fresh, successful load and sets FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING; a loader cancelled without failing leaves the status at LOADING and returns
	 * null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		try {
			// Taken before loading, so time spent reading the file does not count toward its age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// With a limit of 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
				// the limit and STALE is set with null returned; a timestamp in the future gives a
				// negative age and is also stale.
				if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException fnfex) {
			// Caught before IOException because FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Reuses the loader field, which lets onDestroy spare it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Written with commit, which is synchronous, so readStatus elsewhere sees the new value
		// once setStatus returns.
		saveStatus("STATUS", status);
	}

	private void saveStatus(String prefsKey, PlaylistStatus status) {

		SharedPreferences.Editor e = null;
		SharedPreferences prefs = getSharedPreferences("com.brirenex.lagutherain.Audio553008.PlaylistManager", 0);
		if (prefs != null) {
			e = prefs.edit();
			if (e != null) {
				e.putString(prefsKey, status.name());
				e.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status set just before the call, so receivers learn which step failed or was
		// cancelled.
		localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
}
