/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, handling one
 * queued intent at a time. Results go out as local broadcasts, and each status change is also
 * written to shared preferences so other components can poll it through readStatus and the is…
 * helpers. The static currentPlaylist ties the actions together: LOAD fills it, EXPAND reads it
 * and replaces it with the expanded copy, and SAVE writes it out. Cancellation arrives in
 * onStartCommand on the main thread and sets volatile flags that the worker checks once its
 * current step returns.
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

public class Audio553011_PlaylistManager extends IntentService {
	// Static
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Extras
	static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME"; 
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID"; 
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID"; 
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";

	static final String SHARED_PREF_NAME = "com.brirenex.lagutherain.Audio553011.PlaylistManager"; 
	private static final String SAVED_STATUS_KEY = "STATUS"; 

	// Instance
	private LocalBroadcastManager broadcaster;
	/**
	 * Only a cancel request sets this, and it stays set for the rest of this service instance's
	 * life. It is volatile because onStartCommand writes it on the main thread while
	 * onHandleIntent reads it on the worker thread.
	 */
	private volatile boolean cancelled;

	// Loaded playlist
	// Static
	private static Playlist currentPlaylist = null;

	// Loader
	// Instance
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced on every EXPAND. onStartCommand and onDestroy read it to cancel a build that is
	 * still running.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	//================================================================
	// Static methods

	public static String getActionPrefix() {
		return "com.brirenex.lagutherain.Audio553011.PlaylistManager."; 
	}


	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio553011_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Set to 0 to disable max age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  
		return intent;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
		currentPlaylist = theCurrentPlaylist;
	}


	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored string must be an
	 * exact PlaylistStatus name, as putStatus writes it, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SAVED_STATUS_KEY)) {
				savedStatus = PlaylistStatus.valueOf(prefs.getString(SAVED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return savedStatus;
	}


	/**
	 * Detect if we're currently expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean retVal = false;
		// Reads the persisted status, not the instance field, so any component with a context can
		// call it without reaching the service.
		PlaylistStatus savedStatus = readStatus(contextWrapper);
		retVal = savedStatus == PlaylistStatus.EXPANDING;
		return retVal;
	}


	/**
	 * Detect if we're currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean retVal = false;
		PlaylistStatus savedStatus = readStatus(contextWrapper);
		retVal = (savedStatus == PlaylistStatus.LOADING
				|| savedStatus == PlaylistStatus.EXPANDING);
		return retVal;
	}


	/**
	 * Detect if we're currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean retVal = false;
		PlaylistStatus savedStatus = readStatus(contextWrapper);
		retVal = (savedStatus == PlaylistStatus.SAVING
				|| savedStatus == PlaylistStatus.EXPANDING);
		return retVal;
	}


	//================================================================
	// Constructor

	public Audio553011_PlaylistManager() {
		super("Audio553011_PlaylistManager"); 
	}


	//================================================================
	// Methods

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;

		// Initialize
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is read before the load starts, so age is measured from the moment the
				// request began.
				final long nowTimestamp = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check age
					long ageMilliseconds = nowTimestamp - loader.timestamp;
					if (maxAgeMilliseconds > 0
							&& (ageMilliseconds < 0L || ageMilliseconds > maxAgeMilliseconds)) {
						// Object was obtained, but it's older than we will tolerate.
						// Ignore it, forget it, dismiss it, destroy it as if it were never here.
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						// Object is suitably fresh.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(result);	
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}    


	/**
	 * Save playlist synchronously
	 */
	private void savePlaylist(final Playlist playlistToSave, String filename) {
		// Save
		if (playlistToSave != null && filename != null && !"".equals(filename)) { 
			// SAVING must be set before the loader field is replaced. onDestroy uses this status
			// to avoid marking a save-only loader as cancelled.
			setStatus(PlaylistStatus.SAVING);
	
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// The early return is the only success path. A null playlist, a null or empty
					// filename, or an IOException all fall through to ERROR_SAVING and an error
					// broadcast.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// If we are still here, then the object is null or did not save
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Set the current status
	 */
	private void setStatus(PlaylistStatus statusToSet) {
		// Save
		status = statusToSet;

		// Save to shared prefs for other activities to see
		putStatus(SAVED_STATUS_KEY, statusToSet);
	}


	/**
	 * Broadcast the saved event
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}


	/**
	 * Put a key/value pair to shared prefs
	 */
	private void putStatus(String key, PlaylistStatus status) {    	
		// Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the status is on disk before
		// the matching broadcast goes out; the worker thread can afford the blocking call.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
			
		}
	}


	/**
	 * Broadcast the error event
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}


	//================================================================
	// System callback methods

	/**
	 * System calls this when service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this instance. The system calls onCreate before any intent
		// reaches onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);  // Get local broadcaster instance
	}

	
	/**
	 * System calls this when service is destroyed.
	 */
	@Override
	public void onDestroy() {
		//Cancel loader
		// Denote that load was cancelled only if it was cancelled for a reason other than saving
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) { 
			// The loader field also holds the wrapper used for saving. The SAVING guard keeps an
			// interrupted save from being flagged as a cancelled load.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		//Cancel expander
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {	
			expander.cancel();	
		}

		super.onDestroy();
	}


	/**
	 * System calls this when an intent is issued to it.
	 *
	 * Always run on the non-UI worker thread.  Do long-term stuff here.  For short-term stuff, use
	 * onStartCommand below.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlistLoaded = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after loading, whatever the result, so a load that
					// finished after a cancel request is still reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlistLoaded != null) {
						// Save to static var first, as a flag for other processes that it's
						// cool to start looking at the goods.
						if (playlistLoaded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is stored before the broadcast is sent, so a receiver
							// that calls getCurrentPlaylist sees the new one.
							setCurrentPlaylist(playlistLoaded);

							// Put extras
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);

							// Broadcast
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches the loader and is reported as a
					// loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;
					Playlist playlistExpanded = null;
					
					// All four array ids must be supplied. With the default of 0,
					// resources.getStringArray throws Resources.NotFoundException.
					int rawResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename gives null, and !"".equals(null) is true, so the flag
					// then depends only on the boolean extra. Saving would then end in
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savedFilename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This handles a cancel that arrived before expansion started. A cancel that
					// arrives mid-build is caught by the expander.isCancelled() check after the
					// build returns.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {

							// Init
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

							if (expander != null) {
								// Expand raw resources
								String[] files = resources.getStringArray(rawResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								// The builder reuses the loaded playlist's id, name and
								// description, and takes its tracks from the four parallel
								// resource arrays.
								playlistExpanded = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the current playlist is replaced and
						// before the expanded broadcast.
						AudioService.onPlaylistExpanded(playlist);

						// Save to static var first, then broadcast
						if (playlistExpanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The stored playlist changes before broadcasting, as in the load
							// path, so receivers read the expanded version.
							setCurrentPlaylist(playlistExpanded);

							// Put extras
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);

							// Broadcast
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// Saving sets its own SAVING and SAVED or ERROR_SAVING statuses and
							// sends a separate saved or error broadcast after the expanded one.
							savePlaylist(playlistExpanded, savedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With nothing loaded there is no id to report, so the error broadcast carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is the current playlist at this moment, which is the expanded
				// copy if an EXPAND has already finished.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}


	/**
	 * System calls this for every start request, before the intent is queued for
	 * onHandleIntent above.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			//Cancel loader if in progress
			if (loader != null){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			//Cancel expander if in progress
			if (expander != null){
				expander.cancel();
			}	

			// stopSelf without a start id stops the service even if other intents are still
			// queued. Its onDestroy repeats the loader and expander cancellation.
			stopSelf();  
		}
		// The cancel intent is still passed to super, so it is queued as well, but onHandleIntent
		// does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
