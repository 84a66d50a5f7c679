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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Every status change
 * is written to SharedPreferences, so other components can query it through the static helpers
 * without binding to the service. CANCEL is acted on in onStartCommand, on the main thread,
 * because a queued intent would only run after the current job ends.
 */
public class Audio553015_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.brirenex.lagutherain.Audio553015.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brirenex.lagutherain.Audio553015.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brirenex.lagutherain.Audio553015.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brirenex.lagutherain.Audio553015.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast action names are built from this, and getActionPrefix returns it to other classes.
	 */
	private static final String PREFIX =  "com.brirenex.lagutherain.Audio553015.PlaylistManager.";

	// Name of the SharedPreferences file holding the persisted status
	private static final String PREFS_NAME = "com.brirenex.lagutherain.Audio553015.PlaylistManager";

	// Extras use a prefix of their own
	private static final String EXTRA_PREFIX = "com.brirenex.lagutherain.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Key of the single entry in PREFS_NAME; its value is a PlaylistStatus name.
	 */
	private static final String PERSIST_STATUS_KEY = "STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/*
	 * Current playlist
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These are shared between the main thread (onStartCommand, onDestroy) and the worker thread
	 * (onHandleIntent), hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL intent sets this, nothing in this instance clears it, so later LOAD and EXPAND
	 * intents it handles are treated as cancelled too.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;

	public Audio553015_PlaylistManager() {
		super("Audio553015_PlaylistManager");
	}

	/*
	 * Return an Intent to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio553015_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted. The one-day default applies only to intents without this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/*
	 * Load playlist from file in the background.
	 *
	 * Return null playlist if a playlist wasn't found.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can cancel it while it runs.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long age = 0L;
				long nowMilliseconds = System.currentTimeMillis();

				/*
				 * call load so that header will be valid
				 */
				loader.load(this, filename);

				// A cancelled or failed header read leaves playlist null. A failure sets
				// ERROR_LOADING; onHandleIntent then sorts out cancellation.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: with a max age of 86400000 ms (24 h), a header written 25 h ago
					// gives age 90000000, which is over the max, so STALE. A timestamp in the
					// future gives a negative age, which is also STALE.
					age = nowMilliseconds - loader.timestamp;

					/*
					 * Don't load stale playlists when a maximum age is given.
					 */
					if ((maxAgeMilliseconds > 0L) &&
							((age < 0L) || (age > maxAgeMilliseconds))) {
						// Stale
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// The full load only happens after the header passes the age check. The
						// result goes to AudioService before onHandleIntent broadcasts it.
						playlist = loader.getPlaylist(this);
						// Found and ready to be used
						setStatus(PlaylistStatus.FRESH);

						// Tell Audio Service the playlist has been loaded
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					// Failed header read
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is NOT_FOUND rather than an error, and onHandleIntent then sends
				// PLAYLIST_NOT_LOADED.
				playlist = null;
				// File not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				// Problem trying to load
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

    /*
	 # Return status stored in SharedPreferences.
	 #
	 */
	static PlaylistStatus readStatus(ContextWrapper clientContext) {
		// Reads the persisted value, so it reflects the last setStatus even from another component
		// or after the service has stopped. UNKNOWN when nothing was ever stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Retrieve persisted status
		SharedPreferences prefs = clientContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PERSIST_STATUS_KEY)) {
				String key = prefs.getString(PERSIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(key);
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper clientContext) {
		return readStatus(clientContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper clientContext) {
		PlaylistStatus status = readStatus(clientContext);

		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper clientContext) {
		PlaylistStatus status = readStatus(clientContext);

		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/*
	 * Save playlist in the background.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Status is set before broadcastError, which copies the current status into the intent.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Held in the loader field with status SAVING, so onDestroy leaves this write alone. A
			// CANCEL from onStartCommand still marks it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The in-memory copy is read by the broadcasts and onDestroy. commit() writes
		// synchronously, so readStatus sees the new value before any broadcast that follows.
		persistStatus(PERSIST_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast intent that playlist was just saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, so callers must call setStatus first. filename and playlistId
	 * are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast intent that an operation failed or was cancelled
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /*
     * Return current playlist
     */
    static Playlist getCurrentPlaylist() {
    	// Static, so the playlist outlives this service instance, which the IntentService stops
    	// once its queue is empty.
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper uses this, so they all assume onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a loader that is still busy, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Do the same if still expanding a playlist
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
				// true for the whole job.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default when the extra is absent: 24 × 60 × 60 × 1000 = 86400000 ms, one day.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					// null name, can't try to load a playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation wins over the result. A cancel flag, a cancelled loader or a
					// cancelled builder all end as CANCELLED_LOADING, even if a playlist was
					// returned.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) &&
							((builder == null) || (!builder.isCancelled()))) {
						if (playlist != null) {
							// Broadcast intent that playlist was just loaded
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// EXTRA_STATUS in this broadcast carries the reason set in
							// loadPlaylist.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null) {
					// Nothing loaded yet, so there is nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Taken from the source so error broadcasts can name it even when no expanded
					// playlist is built.
					String playlistId = sourcePlaylist.id;
					// Each array id must be supplied. A missing extra reads as 0, which names no
					// resource, and getStringArray then throws Resources.NotFoundException.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Save only when asked and the filename is not empty. A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) &&
						(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					Playlist playlist;

					if (cancelled) {
						// Expanding playlist was cancelled before it even began
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					} else {
						Resources resources;

						resources = getResources();

						if (resources == null) {
							playlist = null;
						} else {
							// Built with the source id and title. Author, category, comment and
							// genre are copied below.
							builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

							if (builder == null) {
								playlist = null;
							} else {
								// Read resources containing playlist items
								// and build the expanded playlist

								final String[] filenames =
										resources.getStringArray(filesArrayId);
								final String[] titles =
										resources.getStringArray(titlesArrayId);
								final String[] descriptions =
										resources.getStringArray(descriptionsArrayId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesArrayId);
								builder.author = sourcePlaylist.author;
								builder.description = sourcePlaylist.description;
								playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a build cancelled part way is reported as
					// cancelled, not expanded.
					if ((builder != null) && (builder.isCancelled())) {
						// Expanding playlist was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(sourcePlaylist);

						// Broadcast intent that playlist was just expanded
						broadcastPlaylistExpanded(playlist);

						// Runs after the EXPANDED broadcast; a successful save then overwrites the
						// status with SAVED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever getCurrentPlaylist holds from the last successful load or expand;
				// null ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Already have loaded current playlist
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * Handle cancel requests right away instead of queueing them
	 * behind the running work.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null) {
			// Terminate this service by intent?
			final String action = intent.getAction();
			// Runs on the main thread while the worker may be busy. The flags set here are read by
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				// Indicate that job was asked to cancel
				cancelled = true;

				/*
				 * Cancel possibly long-running threads
				 */
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}

				// super.onStartCommand is still called below, so the CANCEL intent is also queued,
				// and onHandleIntent ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		String playlistID = playlist.id;

		// Broadcast intent that playlist was just expanded
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver calling getCurrentPlaylist gets this playlist.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		String playlistID = playlist.id;

		// Broadcast intent that playlist was just loaded
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver calling getCurrentPlaylist gets this playlist.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		// Broadcast intent that playlist wasn't loaded
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
