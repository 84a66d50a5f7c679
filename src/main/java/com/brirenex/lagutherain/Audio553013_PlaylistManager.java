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
 * An {@link IntentService} subclass for handling asynchronous
 * {@link Playlist} loading, saving, and other background tasks.
 */
public class Audio553013_PlaylistManager extends IntentService {

	/**
	 * The result from the most recent load, save, or auto-expand attempt.
	 */
	private volatile PlaylistStatus status
		= PlaylistStatus.UNKNOWN;
	
	/**
	 * Most recently loaded playlist object, and currently active
	 * playlist used by {@link AudioService}.
	 */
	private static Playlist currentPlaylist = null;
	
	// Broadcaster to UI thread
	private LocalBroadcastManager broadcaster;
	
	// Thread safe flags for cancelling tasks
	private volatile boolean cancelled;
	
	// UI thread safe tasks to implement cancellation
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Creates an IntentService.
	 */
	public Audio553013_PlaylistManager() {
		super("Audio553013_PlaylistManager");
	}

	/**
	 * Returns the prefix added to all intent action strings for the
	 * {@link Audio553013_PlaylistManager} class.
	 */
	public static String getActionPrefix() {
		return "com.brirenex.lagutherain.Audio553013.PlaylistManager.";
	}
	
	/**
	 * Constructs an intent to load a local playlist file, reusing a cached
	 * copy regardless of its age.
	 * @param context
	 * @param filename The filename of the playlist.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// Construct intent to load playlist file asynchronously
    	Intent i = new Intent(
    			"com.brirenex.lagutherain.Audio553013.PlaylistManager.action.LOAD",
    			null, context, Audio553013_PlaylistManager.class);
    	i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
    	// Zero makes loadPlaylist skip the age check. Without this extra, onHandleIntent falls
    	// back to 86400000 ms, which is one day.
    	i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return i;
	}

	/**
	 * Loads a local playlist file, reusing a cached copy.
	 * @param filename The filename of the playlist.
	 * @param maxAgeMillis The maximum time in milliseconds since cached
	 * to reuse the cached copy of the playlist; zero or less reuses
	 * it regardless of its age.
	 * @return The playlist, or null if not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Load playlist
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the cached copy's age is measured against
				// the request time, not the end of the read.
				long nowMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled task returns null without changing status, leaving whatever status
				// the caller set. A failed one sets ERROR_LOADING.
				if (loader.isCancelled())
					return playlist;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long deltaMillis = nowMillis - loader.timestamp;
				// With maxAgeMillis 86400000 and a copy cached 90000000 ms ago, the delta exceeds
				// the limit and the result is STALE. A negative delta, meaning a timestamp after
				// now, is stale too.
				if (maxAgeMillis > 0 && (deltaMillis < 0 || deltaMillis > maxAgeMillis)) {
					// Playlist cached, but too old to use
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Cached copy loaded
				playlist = this.loader.getPlaylist(this);
				// Playlist loaded from cache
				setStatus(PlaylistStatus.FRESH);
				// Update active playlist
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				// Cached copy does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// Error loading playlist, exit with null
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on every path except a fresh read, and status then tells which case it was.
		return playlist;
	}

	/**
	 * Retrieves the current status of the most recent playlist operation 
	 * (load, save, or auto-expand) requested of the {@link Audio553013_PlaylistManager}
	 * singleton, as saved in the {@link SharedPreferences} of the given
	 * {@link ContextWrapper}.
	 * @param contextWrapper A wrapper to the current UI context or the 
	 * {@link Application} object.
	 * @return The current status of the most recent playlist operation for 
	 * {@link Audio553013_PlaylistManager}
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file and mode 0 (MODE_PRIVATE) as saveStatus, so the two names
		// must stay in step. With no file or no key, the result is UNKNOWN.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				"com.brirenex.lagutherain.Audio553013.PlaylistManager", 0);
		if (sharedPrefs != null) {
			String key = "STATUS";
			if (sharedPrefs.contains(key)) {
				String sv = PlaylistStatus.UNKNOWN.name();
				sv = sharedPrefs.getString(key, sv);
				// valueOf throws IllegalArgumentException for a stored string that is not a
				// PlaylistStatus name, so only saveStatus should write this key.
				s = PlaylistStatus.valueOf(sv);
			}
		}
		return s;
	}

	/**
	 * Tests execution status for service to auto-expand the current playlist.
	 * @param contextWrapper A wrapper to the current UI context or the 
	 * {@link Application} object.
	 * @return True, if the service is currently expanding the current playlist,
	 * otherwise false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tests execution status for service to load a new playlist.
	 * @param contextWrapper A wrapper to the current UI context or the 
	 * {@link Application} object.
	 * @return True, if the service is currently loading or expanding
	 * a new playlist, otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here because an expand replaces currentPlaylist.
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tests execution status for service to save the current playlist to
	 * a local file.
	 * @param contextWrapper A wrapper to the current UI context or the 
	 * {@link Application} object.
	 * @return True, if the service is currently saving or expanding
	 * the current playlist, otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as saving here because an expand may end with savePlaylist when
		// SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the currently active playlist.
	 * @return The currently active playlist, or null if
	 * no playlist has been loaded yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the currently active playlist to use for the various tasks.
	 * @param playlist The active playlist that was loaded by the UI.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// currentPlaylist is static so it outlives each service instance, which is destroyed once
		// its queue is empty.
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialize local broadcaster to UI thread
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left running while status is SAVING, so a file write in progress is not cut off.
	 * A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel any running tasks before shutting down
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
	 * The {@link IntentService} implementation of {@link IntentService#onHandleIntent(Intent)}.
	 * Method is called on the intent service worker thread to handle queued service intents
	 * asynchronously.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Retrieve generic action
		String action = null;
		// A null intent matches no action below and is ignored.
		if (intent != null) action = intent.getAction();
		
		// Choose task based on action
		if (intent != null && "com.brirenex.lagutherain.Audio553013.PlaylistManager.action.LOAD".equals(action)) {
			// Load action

			// Just started loading a new playlist
			setStatus(PlaylistStatus.LOADING);

			// Extract action parameters

			// The filename
			String filename = intent.getStringExtra(
					"com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");

			// The maximum time since last cache to reload non-empty cached copy
			long maxAgeMillis = intent.getLongExtra(
					"com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			// Invalid filename, skip loading and report error immediately
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				// With a null filename, broadcastError leaves out the FILENAME extra.
				broadcastError(filename, null);
				return;
			}

			// Load playlist
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Report cancellation if the service or one of its tasks
			// was cancelled meanwhile.
			if (cancelled || (loader!=null && loader.isCancelled())
					|| (expander!=null && expander.isCancelled())) {
				// Checked after loadPlaylist, so a playlist that was read successfully is still
				// dropped, and currentPlaylist kept, if any cancel arrived. setStatus comes first
				// because broadcastError sends status.name() as STATUS.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Broadcast playlist event and progress
			if (playlist != null) {
				// Assigned before broadcasting, since broadcastPlaylistLoaded adds the FILENAME
				// and PLAYLIST_ID extras only when currentPlaylist is set. A null result keeps the
				// previous playlist.
				currentPlaylist = playlist;
				broadcastPlaylistLoaded(filename);
			} else {
				// The STATUS extra tells the UI whether the copy was STALE, NOT_FOUND or failed to
				// load.
				broadcastPlaylistNotLoaded(filename);
			}

		} else if (intent != null && "com.brirenex.lagutherain.Audio553013.PlaylistManager.action.EXPAND".equals(action)) {
			// Expand the current playlist
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				// No playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Error broadcasts carry the ID of the playlist that was asked to expand. After
			// success it is replaced with the expanded playlist's ID.
			String playlistId = playlist.id;

	        // Read parameters from intent extras

	        // The array resource ID of the default local files
			int localDefaultDirectoriesId = intent.getIntExtra(
					"com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
					0);
			
			// The array resource ID of the default local titles
			int localDefaultTitlesId = intent.getIntExtra(
					"com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
					0);
			
			// The array resource ID of the default local descriptions
			int localDefaultDescriptionsId = intent.getIntExtra(
					"com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);
			
			// The array resource ID of the default track types
			int localDefaultTrackTypesId = intent.getIntExtra(
					"com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0);
			
			// The optional filename to save the expanded playlist
			String filename = intent.getStringExtra(
					"com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
			
			// The optional flag to save playlist after expanding
			boolean saveAfterExpanding = false;
			// A null filename passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(filename))
				saveAfterExpanding =
					intent.getBooleanExtra(
						"com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);

			// Expand playlist
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (this.expander != null) {
						// Every resource ID extra defaults to 0, which is not a valid resource, so
						// getStringArray throws Resources.NotFoundException unless the caller
						// supplied all four IDs.
						String[] localDefaultDirectories = resources.getStringArray(
								localDefaultDirectoriesId);
						String[] localDefaultTitles = resources.getStringArray(
								localDefaultTitlesId);
						String[] localDefaultDescriptions = resources.getStringArray(
								localDefaultDescriptionsId);
						String[] localDefaultTrackTypes = resources.getStringArray(
								localDefaultTrackTypesId);
						// The expander starts from the current playlist's description.
						expander.description = playlist.description;
						expanded = expander.addTracks(
								localDefaultDirectories,
								localDefaultTitles,
								localDefaultDescriptions,
								localDefaultTrackTypes).build();
					}
				}
			}
			// onStartCommand or onDestroy can cancel the expander from the main thread while
			// expand runs, and a cancelled result is dropped even if it is non-null.
			if (this.expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// On success status moves to EXPANDED, then through SAVING to SAVED or ERROR_SAVING
			// when saving is requested.
			if (expanded != null) {
				// Finished auto-expanding playlist

				setStatus(PlaylistStatus.EXPANDED);

				// Update active playlist
				AudioService.onPlaylistExpanded(playlist);

				// Update current playlist
				currentPlaylist = expanded;
				playlistId = currentPlaylist.id;

				// Broadcast successful expansion
				broadcastPlaylistExpanded(playlistId);

				// Save if not empty filename
				if (saveAfterExpanding) {
					// Save immediately if the save-after-expanding option 
					// is set and playlist filename is not empty.
					savePlaylist(expanded, filename);
				}
			} else {
				// Playlist file not loaded or not expanded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (intent != null && "com.brirenex.lagutherain.Audio553013.PlaylistManager.action.SAVE".equals(action)) {
			// Save current playlist manually to a local filename
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
			// With no current playlist, or a null or empty filename, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (intent != null && "com.brirenex.lagutherain.Audio553013.PlaylistManager.action.CANCEL".equals(action)) {
			// Actual task canceled in onStartCommand() method on main thread
			// that already handled setting the cancelled flag and cancelling
			// the loader and expander tasks.
		}
		// Else ignore unrecognized actions
	}

	/**
	 * Sets the given status of the {@link Audio553013_PlaylistManager} and saves
	 * it to shared preferences.
	 * @param s The status to set.
	 */
	private void setStatus(PlaylistStatus s) {
		// The field feeds the STATUS extra of each broadcast. The preference copy lets readStatus
		// report it from any context, since each new service instance starts at UNKNOWN.
		status = s;
		// Save status
		saveStatus("STATUS", status);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so CANCEL reaches the running
		// task instead of waiting behind it in the worker queue.
		String action = null;
		if (intent != null) action = intent.getAction();
		if (intent != null && "com.brirenex.lagutherain.Audio553013.PlaylistManager.action.CANCEL".equals(action)) {
			// This flag is never cleared on this instance, so later LOAD and EXPAND intents
			// handled by it report cancellation.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// CANCEL is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reports successful loading of a playlist.
	 * @param filename The filename from which the playlist was loaded.
	 */
	private void broadcastPlaylistLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.PLAYLIST_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (currentPlaylist != null) {
			i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
					filename);
			i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID",
					currentPlaylist.id);
		}
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Reports that no playlist was loaded from the given file.
	 * @param filename The filename requested to load.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS",
				status.name());
		i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
				filename);
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * Constructs an error notification sent to the UI.
	 * 
	 * @param filename The filename requested to save or load, or null.
	 * @param playlistId The playlist unique ID under expansion.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Reports successful expansion of a playlist.
	 */
	private void broadcastPlaylistExpanded(String playlistId) {
		Intent i = new Intent();
		i.setAction("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// PLAYLIST_ID is added only when currentPlaylist is set, and onHandleIntent assigns it
		// before calling.
		if (currentPlaylist != null) {
			i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Saves the playlist to the given local file.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set save status
			setStatus(PlaylistStatus.SAVING);
			// Save playlist
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast playlist event
				broadcastPlaylistSaved(filename);
				// Returns here so that only failures fall through to the error report below.
				return;
			} catch (IOException ioe) {
				// Error saving playlist, report error
				ioe.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reports successful saving of a playlist.
	 * @param filename The filename to which the playlist was saved successfully.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
				filename);
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * Save playlist status to shared preferences to update UI playlist menu
	 * @param k The key
	 * @param v The value
	 */
	private void saveStatus(String k, PlaylistStatus v) {
		Context context = this;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.brirenex.lagutherain.Audio553013.PlaylistManager", 0);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(k, v.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before setStatus returns.
				editor.commit();
			}
		}
	}
}
