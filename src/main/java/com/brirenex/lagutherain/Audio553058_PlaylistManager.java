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
 * Handles LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * caught in onStartCommand on the main thread so it can reach an operation already running. Status
 * is mirrored to SharedPreferences so static readStatus works without an instance, and results go
 * out as local broadcasts within this process only.
 */
public class Audio553058_PlaylistManager extends IntentService {
	
	// Action to expand the Playlist loaded before
	private static final String ACTION_EXPAND = "com.brirenex.lagutherain.Audio553058.PlaylistManager.action.EXPAND";

	// Action to load the Playlist from a file
	private static final String ACTION_LOAD = "com.brirenex.lagutherain.Audio553058.PlaylistManager.action.LOAD";

	// Action to save the playlist
	private static final String ACTION_SAVE = "com.brirenex.lagutherain.Audio553058.PlaylistManager.action.SAVE";

	// Action to cancel any current playlist action (load, expand or save)
	public static final String ACTION_CANCEL = "com.brirenex.lagutherain.Audio553058.PlaylistManager.action.CANCEL";
	
	// The playlist was loaded from a file
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// The playlist could not be loaded from a file
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// The Playlist has been saved to a file
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// The Playlist has been expanded
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// An error occurred or the operation was cancelled
	public static final String BROADCAST_ERROR =
			"com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.ERROR";

	// Name of the preferences file holding the status
	private static final String PREFS_NAME = "com.brirenex.lagutherain.Audio553058.PlaylistManager";

	// Preferences key: playlist status
	public static final String STATUS = "STATUS";

	// Intent extra key: playlist status
	public static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	
	// Intent extra key: name of the playlist file
	public static final String FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";

	// Intent extra key: age after which a saved playlist should be treated as stale
	public static final String MAX_AGE_MILLISECS =
			"com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Intent extra key: ID of the playlist
	public static final String PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";

	// Intent extra key: if true, save the expanded playlist to a file after expanding it
	public static final String SAVE_AFTER_EXPANDING =
			"com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Intent extra key: array resource ID of the track files
	public static final String EXTRA_RESOURCES_ARRAY_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
	
	// Intent extra key: array resource ID of the track titles
	public static final String EXTRA_RESOURCES_OTHER_ARRAY_ID =
			"com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
	
	// Intent extra key: array resource ID of the track descriptions
	public static final String EXTRA_RESOURCES_ANOTHER_ARRAY_ID =
			"com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Intent extra key: array resource ID of the track types
	public static final String EXTRA_RESOURCES_YET_ANOTHER_ARRAY_ID =
			"com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		
	// The status of the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // The current playlist
    private static Playlist currentPlaylist;

	// Loads and saves playlist files
	private volatile Playlist.PlaylistLoader fileHandler;

	// A Playlist expander
    private volatile Playlist.PlaylistBuilder expander;

	// Set when the user requests a cancellation of the current operation
    private volatile boolean cancelled;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

	public Audio553058_PlaylistManager() { super("Audio553058_PlaylistManager"); }

	/**
	 * A max age of zero makes loadPlaylist skip the age check; without this extra, onHandleIntent
	 * would apply its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio553058_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// Set age to zero, so the data from the file will be loaded regardless of its age
		long maxAgeMillis = 0;
		intent.putExtra(MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, or open reports cancelled or
	 * failed. The status set here (or left at LOADING when cancelled) tells the caller which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// Time is read before open, so the time spent opening doesn't count toward the
				// age.
				long now = System.currentTimeMillis();
				fileHandler.load(this, filename);
				// If open flags cancelled without throwing, no status is set here and the caller's
				// LOADING stays. If it flags failed, the status becomes ERROR_LOADING.
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					// Load the playlist unless a maximum age is set and the saved
					// playlist is older than it or dated in the future
					long ageMillis = now - fileHandler.timestamp;
					// Example: max 86400000 and a timestamp 90000000 ms old gives age 90000000 >
					// max, so STALE. A timestamp 1000 ms in the future gives age -1000, also
					// STALE.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (fileHandler.hasFailed())
					errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null)
				setStatus(errorStatus);
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so it answers even when the service isn't running. UNKNOWN if
	 * nothing was written yet; Enum.valueOf throws if the stored string is no constant's name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
	    		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * The ACTION_* constants begin with this prefix; the extra keys don't.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. SAVED is stored before the saved broadcast, so receivers querying readStatus see
	 * it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null)
				return;
			try {
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preference in step; every broadcast reads the field, so set the
	 * status before broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		// Save in current preferences file
		SharedPreferences prefs = 
	    		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the value is on disk before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current field, so callers set the failure status first. Null
	 * filename or ID is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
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
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress isn't marked cancelled, so its write runs on; only reads and writes in
	 * other states are stopped.
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading and expanding that may still be in progress
		if (status != PlaylistStatus.SAVING && fileHandler != null &&
				(fileHandler.isPending() || fileHandler.isRunning()))
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(FILENAME);
				// Defaults to one day
		    	final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// If the user cancelled the operation, stop here
					if (cancelled ||
						(fileHandler != null && fileHandler.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Static so it outlives this service instance; assigned before the
                            // broadcast so receivers calling getCurrentPlaylist see it.
                            currentPlaylist = playlist;
	   		    			broadcastIntent.putExtra(FILENAME, filename);
	   			    		broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
				    		broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}

					// Reached when stale, missing, unreadable or open failed; EXTRA_STATUS says
					// which (STALE, NOT_FOUND or ERROR_LOADING).
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				// Only a null or empty filename reaches here.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// The playlist to be expanded is the one loaded before
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String updatedPlaylistId = loadedPlaylist.id;

				// Get the R.array resources IDs
				int resourcesArrayId = intent.getIntExtra(EXTRA_RESOURCES_ARRAY_ID, 0);
				int resourcesOtherArrayId = intent.getIntExtra(EXTRA_RESOURCES_OTHER_ARRAY_ID, 0);
				int resourcesAnotherArrayId = intent.getIntExtra(EXTRA_RESOURCES_ANOTHER_ARRAY_ID, 0);
				int resourcesYetAnotherArrayId = intent.getIntExtra(EXTRA_RESOURCES_YET_ANOTHER_ARRAY_ID, 0);
		    	final String filename = intent.getStringExtra(FILENAME);
		    	// A null filename passes this test, but savePlaylist then rejects it with
		    	// ERROR_SAVING.
		    	final boolean saveAfterExpanding = !"".equals(filename) &&
		    			intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

				// Only a cancel received before this point is seen here; one arriving during the
				// build is caught by the builder check below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Build a new playlist with the loaded playlist as base
						expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
						if (expander != null) {
							// Get the string arrays used in the expansion
				    		String[] resourcesArray = resources.getStringArray(resourcesArrayId);
				    		String[] resourcesOtherArray = resources.getStringArray(resourcesOtherArrayId);
				    		String[] resourcesAnotherArray = resources.getStringArray(resourcesAnotherArrayId);
				    		String[] resourcesYetAnotherArray = resources.getStringArray(resourcesYetAnotherArrayId);
							expander.source =
									loadedPlaylist.source;
							expander.description =
									loadedPlaylist.description;

							// Expand the Playlist
							playlist = expander.
									addTracks(resourcesArray, resourcesOtherArray,
											resourcesAnotherArray, resourcesYetAnotherArray).build();
						}
					}
		    	}
		    	
				// If the user cancelled the operation, stop here
		    	if (expander != null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, updatedPlaylistId);
		    		return;
		    	}

		    	if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Hand the loaded playlist to the audio service
					AudioService.onPlaylistExpanded(loadedPlaylist);

		    		if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
                        // uses it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
		    		}
		    		
					// Runs after the EXPANDED broadcast, so receivers see EXPANDED before SAVED or
					// an error.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
		    	}
		    	else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, updatedPlaylistId);
		    	}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		    	final String filename = intent.getStringExtra(FILENAME);

				// A null current playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

    /**
     * Runs on the main thread before the intent is queued, so the cancel reaches the running
     * operation. stopSelf ends the service, so intents queued behind it aren't handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileHandler != null)
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
    	}
   	 
        return super.onStartCommand(intent, flags, startId);
    }
}
