package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL takes effect
 * in onStartCommand on the main thread, so it can reach a job already running. Status is also
 * written to preferences so other components can query it through readStatus.
 */
public class Audio553010_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "com.brirenex.lagutherain.Audio553010.PlaylistManager.";
	}
	
	/**
	 * Every action is built from getActionPrefix, so changing the prefix changes every action this
	 * service matches.
	 */
	private static final String ACTION_LOAD = act("action.LOAD"); // Load a
																// playlist from a file.
	private static final String ACTION_EXPAND = act("action.EXPAND"); // Expand the
																	// currently
																	// loaded
																	// playlist.
	private static final String ACTION_SAVE = act("action.SAVE"); // Save the
																// current
																// playlist
																// to a
																// file.
	private static final String ACTION_CANCEL = act("action.CANCEL"); // Cancel the current load/expand

	private static final String BROADCAST_PLAYLIST_LOADED = act("broadcast.PLAYLIST_LOADED");
	private static final String BROADCAST_PLAYLIST_EXPANDED = act("broadcast.PLAYLIST_EXPANDED");
	private static final String BROADCAST_PLAYLIST_SAVED = act("broadcast.PLAYLIST_SAVED");
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = act("broadcast.PLAYLIST_NOT_LOADED");
	private static final String BROADCAST_ERROR = act("broadcast.ERROR");

	/**
	 * This file holds one key, "STATUS", with a PlaylistStatus name; readStatus and setStatus must
	 * use the same key.
	 */
	public static final String PREFS_NAME = "com.brirenex.lagutherain.Audio553010.PlaylistManager";

	public static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Static, so it is shared by every instance in the process and survives onDestroy. It is
	 * replaced only by setCurrentPlaylist or by the loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist;

	// Track the status of the playlist as a whole, across the process lifetime.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	// The loader reads and writes playlist files.
	private volatile Playlist.PlaylistLoader loader;

	private static String act(final String subaction) {
		return getActionPrefix() + subaction;
	}

	/**
	 * With no stored key this returns UNKNOWN. A stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper app) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus ret = defaultStatus;
		final SharedPreferences prefs = app
				.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
						defaultStatus.name()));
			}
		}
		return ret;
	}

	static boolean isExpanding(final ContextWrapper app) {
		return readStatus(app).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper app) {
		PlaylistStatus loadOrGet = readStatus(app);
		return loadOrGet != null &&
				(loadOrGet.equals(PlaylistStatus.LOADING) || loadOrGet.equals(PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper app) {
		PlaylistStatus saveOrExpand = readStatus(app);
		return saveOrExpand != null &&
		(saveOrExpand.equals(PlaylistStatus.SAVING) || saveOrExpand.equals(PlaylistStatus.EXPANDING));
	}

	/**
	 * Call this before broadcastError, which copies the status field into EXTRA_STATUS. commit
	 * writes synchronously, so readStatus sees the value once this returns.
	 */
	private void setStatus(final PlaylistStatus problem) {
		this.status = problem;
		saveStatusPref("STATUS", problem);
	}

	private void saveStatusPref(final String name,
								final PlaylistStatus problem) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(name, problem.name());
				edit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist pList) {
		currentPlaylist = pList;
	}

	public Audio553010_PlaylistManager() {
		super("Audio553010_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a local broadcast manager.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loader if it's running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel expander if it's running.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Prepare to load the playlist.
				setStatus(PlaylistStatus.LOADING);
				
				// Extract the filename from intent. This is the name of the
				// local file from which the playlist is loaded.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Extract the maximum age of a loaded playlist. If
				// the age is exceeded, the playlist is treated as stale.
				long maxAge = 24 * 3600 * 1000; // A day in milliseconds.
				// The default is 24 * 3600 * 1000 = 86,400,000 ms. A value <= 0 turns the age
				// check off, as createLoadIntent does with 0L.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
				
				Playlist portable = null;

				// A missing filename is an error.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					// loadPlaylist sets the status itself. Cancellation is checked only after it
					// returns, through the flag or the loader and expander states.
					portable = loadPlaylist(filename, maxAge);
				}

				// Report the result unless loading was cancelled.
				if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
					// If we have a playlist, set it as the current one and
					// notify the client. If we have no playlist, notify the
					// client about it, too. Let the client decide what to do.
					if (portable != null) {
						// This also makes the playlist current, so a cancelled load never replaces
						// currentPlaylist.
						broadcastPlaylistLoaded(portable, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else { // Loading/expanding was cancelled.
					broadcastCancelledLoading(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) { // Expand the current playlist.
				// Prepare to expand the playlist.
				setStatus(PlaylistStatus.EXPANDING);

				// Take the current playlist as the one to expand.
				Playlist portablePlaylist = getCurrentPlaylist();
				String portableId = null;

				Playlist expanded = null;

				if (portablePlaylist != null) {
					portableId = portablePlaylist.id;

					// Extract other expansion parameters.

					// The string array resources for the four types of expansion resources follow.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// All four IDs must name string-array resources. The default 0 names none, and
					// getStringArray throws Resources.NotFoundException for it.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// The name of the file into which the expanded playlist will be saved.
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Whether to save the expanded playlist.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL handled before this intent started stops expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, portablePlaylist.id);
						return;
					} else if (portablePlaylist != null) {
						Resources appResources = getResources();

						if (appResources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// the tracks are built.
							expander = new Playlist.PlaylistBuilder(portablePlaylist.id,
									portablePlaylist.name);
							if (expander != null) {
								String[] files = appResources.getStringArray(filesResId);
								String[] titles = appResources.getStringArray(titlesResId);
								String[] descriptions = appResources.getStringArray(descResId);
								String[] trackTypes = appResources.getStringArray(typesResId);

								Playlist.PlaylistBuilder builder = expander;
								// Expand the playlist with the given track resources.
								expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancel effects.
					if (expander != null && expander.isCancelled()) {
						// Cancellation during the build wins over any result; the expanded
						// playlist is dropped.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, portableId);
					} else {
						// Set the playlist status and save it, so we can retrieve it,
						// say, after a process death.
						if (expanded != null) {
							// Status is persisted before broadcasting, so a receiver calling
							// readStatus sees EXPANDED.
							setStatus(PlaylistStatus.EXPANDED);
							// Hand the playlist to the audio service.
							AudioService.onPlaylistExpanded(portablePlaylist);
							broadcastPlaylistExpanded(expanded);
							// With the flag set, a null filename still passes the empty-string
							// test; savePlaylist then reports ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, portableId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Prepare to save the playlist.
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist. A null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private volatile Playlist.PlaylistBuilder expander;

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pList = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// age.
				long before = System.currentTimeMillis();
				loader.load(this, filename);

				// Use the result only if loading was neither cancelled
				// nor failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check that the playlist isn't too old, if we're
					// checking old age.
					long created = loader.timestamp;
					long elapsed = before - created;
					// If before is 10,000 and created is 4,000, elapsed is 6,000: fresh for maxAge
					// 8,000, stale for 5,000. A created time later than before makes elapsed
					// negative, which is stale unless maxAge <= 0.
					if (maxAge <= 0 || (elapsed >= 0 && elapsed <= maxAge)) {
						// Playlist passes max-age criteria.
						pList = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the playlist to the audio service.
						AudioService.onPlaylistLoaded(pList);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first;
				// the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pList;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so a CANCEL during the save targets this saver.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(final String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read at send time, so it reflects the most recent setStatus.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist changes only when a loaded result is actually broadcast.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastCancelledLoading(final String filename) {
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, while the worker may still be
		// busy with an earlier intent. Flagging here is what reaches a running job. The intent
		// still goes to super and later reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service at once, so intents still queued are not handled; onDestroy
			// then cancels whatever is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio553010_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0L turns the age check off, so an existing playlist file of any age loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
