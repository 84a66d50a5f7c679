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
 * Asynchronous service that loads, expands or saves a playlist in
 * background.
 */
public class Audio553054_PlaylistManager extends IntentService {

	/**
	 * Action to load a playlist.
	 */
	private static final String ACTION_LOAD = "com.brirenex.lagutherain.Audio553054.PlaylistManager.action.LOAD"; 
	
	/**
	 * Action to expand a playlist.
	 */
	private static final String ACTION_EXPAND = "com.brirenex.lagutherain.Audio553054.PlaylistManager.action.EXPAND";

	/**
	 * Action to save the expanded playlist to a file.
	 */
	private static final String ACTION_SAVE = "com.brirenex.lagutherain.Audio553054.PlaylistManager.action.SAVE";
	
	/**
	 * Action to cancel any background task.
	 */
	private static final String ACTION_CANCEL = "com.brirenex.lagutherain.Audio553054.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys use the PlaylistManager prefix without the Audio553054 segment, so they do not
	 * start with getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lagutherain.Audio553054.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lagutherain.Audio553054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lagutherain.Audio553054.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lagutherain.Audio553054.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.brirenex.lagutherain.Audio553054.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Shared preferences key to save and load playlist status values.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * The loader used to load or save the playlist in background. May be
	 * canceled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The builder used to expand the playlist in background. May be
	 * canceled.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * The playlist currently visible to the entire class.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Indication if a loading, expanding or saving operation has been canceled
	 * by service clients.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Latest playlist status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Used to send local broadcasts with the results.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an {@code Audio553054_PlaylistManager}.
	 */
	public Audio553054_PlaylistManager() {
		// Names the worker thread. IntentService handles intents on it one at a time, in arrival
		// order.
		super("Audio553054_PlaylistManager");
	}

	/**
	 * Creates an intent which will be delivered to this service in order to
	 * load a playlist.
	 * @param context the calling context.
	 * @param filename the filename of the playlist to be loaded.
	 * @return an intent which will be delivered to this service in order to
	 * load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio553054_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 accepts a playlist file of any age. If this extra is absent,
		// onHandleIntent uses 24 hours instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the currently loaded (and expanded) playlist.
	 * @return the currently loaded (and expanded) playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the currently loaded playlist.
	 * @param playlist the new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the prefix of this manager's names, followed by a dot.
	 * @return the prefix of this manager's names, followed by a dot.
	 */
	public static String getActionPrefix() {
		// Matches the start of the action and broadcast names only, not the extra keys.
		return "com.brirenex.lagutherain.Audio553054.PlaylistManager.";
	}

	/**
	 * Reads the stored status using the shared preferences of the given
	 * context.
	 * @param context a context which could be used to obtain shared
	 * preferences.
	 * @return {@code true} if the playlist is being expanded at the calling
	 * time.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status using the shared preferences of the given
	 * context.
	 * @param context a context which could be used to obtain shared
	 * preferences.
	 * @return {@code true} if the playlist is being loaded or being expanded
	 * at the calling time.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Reads the stored status using the shared preferences of the given
	 * context.
	 * @param context a context which could be used to obtain shared
	 * preferences.
	 * @return {@code true} if the playlist is being saved or being expanded at
	 * the calling time.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Loads the playlist with the given name.
	 * @param filename the name of the file containing the playlist to load.
	 * @param maxAgeMilliSecs the maximum accepted age; 0 or less accepts any.
	 * @return the resulting {@link Playlist} object.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		if(loader == null) { return null; }
		Playlist playlist = null;
		long creationTimestamp;
		try {
			// The time is taken before opening, so time spent opening does not count toward the
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Cancel returns null without changing the status; a failure sets ERROR_LOADING first.
			// onHandleIntent then reports either a cancellation or a not-loaded result.
			if(loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
			if(loader.isCancelled() || loader.hasFailed()) { return playlist; }
			creationTimestamp = loader.timestamp;
			// Example: with a limit of 86,400,000 ms (24 hours), a file stamped 25 hours earlier
			// has an age of 90,000,000 ms and is STALE. A timestamp after now gives a negative
			// age, which is also STALE when a limit is set.
			long age = now - creationTimestamp;
			if((maxAgeMilliSecs > 0)
					&& ((age < 0) || (age > maxAgeMilliSecs))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			// FRESH is set only after read returns. An IOException from read leaves ERROR_LOADING.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing file becomes NOT_FOUND rather than a loading error. The caller sends this
			// status in PLAYLIST_NOT_LOADED.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Gets the last stored playlist status.
	 * @param context a context which could be used to obtain shared
	 * preferences.
	 * @return the last stored playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The status lives in shared preferences, under the same name putStatus writes. This lets
    	// the static checks read it without a service instance.
    	SharedPreferences sourcePrefs = context.getSharedPreferences(
    			"com.brirenex.lagutherain.Audio553054.PlaylistManager",
    			Context.MODE_PRIVATE);
    	// Returns UNKNOWN when nothing is stored. Stored values are always enum names written by
    	// putStatus, as valueOf requires.
    	if((sourcePrefs != null) && sourcePrefs.contains(KEY_STATUS)) {
    		String statusName = sourcePrefs.getString(KEY_STATUS,
    		        PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
	}
	
	/**
	 * Saves a playlist to a file.
	 * @param playlistToSave the playlist to save.
	 * @param filename the name of the file to write to.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and
		// an error broadcast.
		if((playlistToSave != null) && (filename != null)
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader == null) { return; }
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Notifies the entire application that the background playlist loading,
	 * expanding or saving operation could not be completed and specifies the
	 * playlist status code, the filename and the playlist ID involved.
	 * @param filename the filename involved in the failed operation, if any.
	 * @param playlistId the playlist ID, if any.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Notifies that the playlist being loaded was loaded successfully.
	 * @param filename the filename of the successfully loaded playlist.
	 * @param playlistId the ID of the successfully loaded playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Notifies that the playlist being expanded was expanded successfully.
	 * @param playlistId the ID of the successfully expanded playlist.
	 */
	private void broadcastPlaylistExpanded(String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Notifies that the playlist being loaded was not loaded successfully.
	 * @param filename the filename that could not be loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Notifies that the playlist being saved was saved successfully.
	 * @param filename the filename the playlist was saved to.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes the playlist status to persistent storage.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated before the write. broadcastError and broadcastPlaylistNotLoaded
		// read this field, so setStatus must run before those broadcasts.
		putStatus(KEY_STATUS, this.status = status);
	}

	/**
	 * Writes a playlist status code to persistent storage.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.brirenex.lagutherain.Audio553054.PlaylistManager",
				Context.MODE_PRIVATE);
		if(prefs == null) { return; }
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) { return; }
		editor.putString(key, status.name());
		// commit() writes synchronously, so the stored status is in place before the next
		// broadcast goes out.
		editor.commit();
	}

	/**
	 * Called when the service is first created; obtains the broadcast
	 * manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is destroyed. Cancels explicitly any running
	 * task.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed. Only opening or
		// reading is cancelled.
		if((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Overrides {@link IntentService#onHandleIntent(Intent)}. Loads, expands
	 * or saves the playlist as requested and broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) { return; }
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			// Load the playlist.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, the maximum age is 24 hours (3,600,000 ms times 24).
			// createLoadIntent always sets it to 0.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					3600000L * 24L);
			Playlist newPlaylist = null;
			boolean valid = (filename != null) && !"".equals(filename);
			if(!valid) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked after loading. A cancelled load is reported as
			// CANCELLED_LOADING even if a playlist came back.
			boolean interrupted = cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((builder != null) && builder.isCancelled());
			if(interrupted) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Null here means stale, not found, failed or a read error. The status set in
			// loadPlaylist is carried in the broadcast.
			if(newPlaylist == null) {
				broadcastPlaylistNotLoaded(filename);
				return;
			}
			// Kept in a static field so the playlist outlives this instance. IntentService stops
			// itself once its queue is empty.
			currentPlaylist = newPlaylist;
			broadcastPlaylistLoaded(filename, newPlaylist.id);
		} else if(ACTION_EXPAND.equals(action)) {
			// Expand the current playlist
			// (which is possibly still the original loaded playlist).
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// The local copy keeps this expansion on one playlist even if setCurrentPlaylist
			// replaces the field meanwhile.
			Playlist arrayPlaylist = currentPlaylist;
			if(arrayPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = arrayPlaylist.id;
			// All four resource ids must be supplied. The default 0 is not a valid resource id,
			// and getStringArray throws for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(
					EXTRA_FILENAME);
			// A null filename passes this test. If saving is requested, savePlaylist then reports
			// ERROR_SAVING.
			boolean shouldSave = !"".equals(filename);
			shouldSave &= intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, arrayPlaylist.id);
				return;
			} else if(arrayPlaylist != null) {
				Resources res = getResources();
				if(res != null) {
					builder = new Playlist.PlaylistBuilder(arrayPlaylist.id,
							arrayPlaylist.name);
					if(builder != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descs = res.getStringArray(descsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						builder.description = arrayPlaylist.description;
						builder.author = arrayPlaylist.author;
						expandedPlaylist = builder.addTracks(files, titles,
								descs, trackTypes).build();
					}
				}
			}
			if((builder != null) && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the playlist as it was before expansion. currentPlaylist is replaced
				// only after this call.
				AudioService.onPlaylistExpanded(arrayPlaylist);
				currentPlaylist = expandedPlaylist;
				broadcastPlaylistExpanded(expandedPlaylist.id);
				if(shouldSave) {
					// Runs after the expanded broadcast, so the EXPANDED notice always goes out
					// before any save result.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if(ACTION_SAVE.equals(action)) {
			// Save the current playlist.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(
					EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if(ACTION_CANCEL.equals(action)) {
			// Do nothing.
		}
	}
	
	/**
	 * Handles Intent objects sent to this service which might alter its state.
	 * Only the {@code ACTION_CANCEL} action is handled here, before it
	 * reaches the worker thread; it cancels the running tasks and stops the
	 * service.
	 */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if((intent != null)
    			&& ACTION_CANCEL.equals(intent.getAction())) {
    		// Handled here on the main thread because the worker thread may be busy with a running
    		// intent. A queued cancel would only run after that intent finishes.
    		cancelled = true;
    		if(loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if(builder != null) {
    			builder.cancel();
    		}
    		stopSelf();
    	}
		// The cancel intent still reaches the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}	
	
}
