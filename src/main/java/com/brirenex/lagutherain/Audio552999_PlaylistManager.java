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
 * Runs each LOAD, EXPAND and SAVE intent one at a time on the IntentService worker thread. The
 * status is also stored in SharedPreferences, so other components can query it through readStatus
 * without this instance.
 */
public class Audio552999_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file name
	 */
	public final static String PREFS_PREFIX = "com.brirenex.lagutherain.Audio552999.PlaylistManager";
	
	public final static String PREF_PLAYLIST_STATUS = "STATUS";
	
	/**
	 * Action prefix
	 */
	private final static String ACTION_PREFIX = "com.brirenex.lagutherain.Audio552999.PlaylistManager.";
	public static String getActionPrefix() { return Audio552999_PlaylistManager.ACTION_PREFIX; }
	
	/**
	 * Manager actions
	 */
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Broadcast actions
	 */
	// Sent on error
	private final static String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Sent on successful load
	private final static String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";	

	/**
	 * Extra data
	 */
	private final static String EXTRA_PREFIX = "com.brirenex.lagutherain.PlaylistManager.extra.";
	// Extra data name: maximum age (loading). long value, in milliseconds
	private final static String EXTRA_INT_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// Extra data name: file name (loading, saving). string value
	private final static String EXTRA_STRING_FILENAME = EXTRA_PREFIX + "FILENAME";
	// Extra data name: playlist id (expanding, error). string value
	private final static String EXTRA_STRING_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	// Extra data name: status response (error). string representing PlaylistStatus enum value
	private final static String EXTRA_STRING_STATUS = EXTRA_PREFIX + "STATUS";
	// Extra data name: file IDs (expanding). resource ID (int) representing string array 
	private final static String EXTRA_INT_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	// Extra data name: titles (expanding). resource ID (int) representing string array
	private final static String EXTRA_INT_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	// Extra data name: descriptions (expanding). resource ID (int) representing string array
	private final static String EXTRA_INT_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	// Extra data name: track types (expanding). resource ID (int) representing a string array
	private final static String EXTRA_INT_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	// Extra data name: save after expanding. boolean value
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// 24 hours (milliseconds) 
    private final static long DEFAULT_PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24;

    // Broadcaster 
    private LocalBroadcastManager broadcaster;
    
    // Variables for loading, expanding and saving playlists. Each operation creates
    // new instances. They can be used to stop a running operation
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and write them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    // Current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    
    // Cancelled flag (avoids further return data)
    private volatile boolean cancelled;
    
    // The only loaded playlist
    private static Playlist loadedPlaylist;

	public Audio552999_PlaylistManager() {
		super("Audio552999_PlaylistManager");
	}
	
	/**
	 * Creates and returns an intent for loading a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio552999_PlaylistManager.class);		
		result.putExtra(EXTRA_STRING_FILENAME, filename);
		// Force loading, ensuring freshness
		result.putExtra(Audio552999_PlaylistManager.EXTRA_INT_MAX_AGE_MILLISECS, 0l);
		return result;
	}
	
	/**
	 * Loads a playlist from a file.
	 * @param filename File name
	 * @param maxAge Maximum age (milliseconds)
	 * @return The loaded playlist, if fresh enough. If too old or an error occurred, null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancel leaves the status as it was here, a failure sets ERROR_LOADING.
                // onHandleIntent then reports either the cancellation or a null result as
                // PLAYLIST_NOT_LOADED.
                if (this.loader.isCancelled()) {
                	// Cancelled: no playlist is returned
                } else if (this.loader.hasFailed()) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - this.loader.timestamp;
                    // A non-positive maxAge accepts any age. Otherwise the age must be within
                    // 0..maxAge, so a timestamp later than now counts as stale. For example,
                    // maxAge 86,400,000 and age 90,000,000 gives STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // Notify the audio service
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This is caught before IOException, its superclass, so a missing file ends as
                // NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);                                
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
        return result;		
	}

	/**
	 * Reads the current playlist status regardless of the current instance, using shared preferences.
	 * @param context Context wrapper
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_PLAYLIST_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(sp.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Sets the only loaded playlist instance
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Checks playlist status and returns whether a loaded playlist is being expanded
	 * @param context Context wrapper
	 * @return true while a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks playlist status and returns whether a playlist is being loaded or expanded
	 * @param context Context wrapper
	 * @return true while a playlist is loading or expanding at the moment
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		// EXPANDING counts here and in isSavingOrExpanding, because an expansion may end with a save.
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks playlist status and returns whether a playlist is being saved or expanded
	 * @param context Context wrapper
	 * @return true while a playlist is being saved or expanded at the moment
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Getter: returns the loaded playlist 
	 */
	static Playlist getCurrentPlaylist() { return loadedPlaylist; }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get local broadcast manager
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the loader is not cancelled, so a save in progress is allowed to
	 * finish.
	 */
	@Override
	public void onDestroy() {
		// If a loader is running, stop it
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			// Flag loader as cancelled
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// If an expander is running, stop it
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread as soon as the intent arrives, so CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier intent. The CANCEL intent is still queued, but
	 * onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			// Check cancellation
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set first so the checks in onHandleIntent see the cancel even when
				// no loader or expander exists yet. It is never cleared, so later LOAD and EXPAND
				// intents handled by this instance report cancellation.
				this.cancelled = true;
				// If a loader is running, stop it
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If an expander is running, stop it
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stores the status as a string in the shared preferences storage area.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(PREF_PLAYLIST_STATUS, status);
	}

	/**
	 * Stores a name/value pair as a string in the shared preferences storage area.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences sp = this.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows and readStatus already sees it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Saves a playlist to a file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean result = false;
		
		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);

			// Create loader
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
					result = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
     * Broadcast playlist error
     */
    private void broadcastError(String filename, String playlistID) {
    	
		Intent intent = new Intent();
		intent.setAction(Audio552999_PlaylistManager.BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Callers set the status before calling, so this carries the reason, such as
		// CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(EXTRA_STRING_STATUS, this.status.name());

		if (filename != null) {
			intent.putExtra(Audio552999_PlaylistManager.EXTRA_STRING_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(Audio552999_PlaylistManager.EXTRA_STRING_PLAYLIST_ID, playlistID);
		}
		
		this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast playlist load success with playlist data
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    	// A null playlist sends nothing and leaves the loaded playlist unchanged. Otherwise it
    	// becomes the static loaded playlist that EXPAND and SAVE later use.
    	if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction(Audio552999_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// Set loaded playlist as current
    		loadedPlaylist = playlist;
    		// Add filename for later use
    		intent.putExtra(Audio552999_PlaylistManager.EXTRA_STRING_FILENAME, filename);
    		// Add playlist ID for later use
    		intent.putExtra(Audio552999_PlaylistManager.EXTRA_STRING_PLAYLIST_ID, playlist.id);
    		// Broadcast it
    		this.broadcaster.sendBroadcast(intent);
    	}    	
    }
    
    /**
     * Broadcast playlist expansion success with expanded playlist data
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
    	if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction(Audio552999_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// Set loaded playlist as current
    		loadedPlaylist = playlist;
    		// Add playlist ID for later use
    		intent.putExtra(Audio552999_PlaylistManager.EXTRA_STRING_PLAYLIST_ID, playlist.id);
    		// Broadcast it
    		this.broadcaster.sendBroadcast(intent);
    	}    	
    }

    /**
     * Broadcast playlist save success
     */
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(Audio552999_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Add filename for later use
    	intent.putExtra(Audio552999_PlaylistManager.EXTRA_STRING_FILENAME, filename);
    	// Broadcast it
    	this.broadcaster.sendBroadcast(intent);      	
    }

    /**
     * Broadcast that the playlist was not loaded
     */
    private void broadcastPlaylistNotLoaded(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(Audio552999_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio552999_PlaylistManager.EXTRA_STRING_STATUS, this.status.name());
		intent.putExtra(Audio552999_PlaylistManager.EXTRA_STRING_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// This is written before the filename is checked, so isLoadingOrExpanding is true for the
				// whole operation.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Audio552999_PlaylistManager.EXTRA_STRING_FILENAME);
				// Without the extra, a playlist older than 86,400,000 ms (24 hours) is rejected as
				// stale.
				long maxAge = intent.getLongExtra(Audio552999_PlaylistManager.EXTRA_INT_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // An expander left from an earlier EXPAND in this instance also counts as a
                    // cancel here.
                    if (this.cancelled
                    	||
						(this.loader != null && this.loader.isCancelled())
						|| 
						(this.expander != null && this.expander.isCancelled()))
                    {
						// Do not broadcast result
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Cancellation is reported as an ERROR broadcast whose status is
						// CANCELLED_LOADING.
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {
							this.broadcastPlaylistLoaded(filename, playlist);
						} else {
							this.broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// The field is read once, so a concurrent setCurrentPlaylist does not change which
				// playlist is expanded.
				Playlist toExpand = loadedPlaylist;

				if (toExpand != null) {
					Playlist expanded = null;
					
					String playlistID = toExpand.id; 
					final int filesResID = intent.getIntExtra(Audio552999_PlaylistManager.EXTRA_INT_FILES_RES_ID , 0);
					final int titlesResID = intent.getIntExtra(Audio552999_PlaylistManager.EXTRA_INT_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(Audio552999_PlaylistManager.EXTRA_INT_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(Audio552999_PlaylistManager.EXTRA_INT_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio552999_PlaylistManager.EXTRA_STRING_FILENAME);
					// A null filename passes this check, and savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean	saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(Audio552999_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false); 
					
					if (this.cancelled) {
	                	// User cancelled the operation previously
	                	// Do not broadcast result
	                	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	this.broadcastError(null, toExpand.id);
	                	return;
	                } else if (toExpand != null) {
						Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
							if (this.expander != null) {
								// A missing resource ID extra arrives as 0, and getStringArray
								// throws Resources.NotFoundException for it.
								String[] filenames = res.getStringArray(filesResID); 
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								expanded = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

	                // Has the expander been cancelled meanwhile?
	                if (this.expander != null && this.expander.isCancelled()) {
	                	// Do not broadcast result
	                	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistID);
					} else if (expanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// Notify of newly expanded playlist
						AudioService.onPlaylistExpanded(toExpand);					
						// This also replaces the static loaded playlist with the expanded one, so
						// the save below and later SAVE intents use it.
						this.broadcastPlaylistExpanded(expanded);
						if (saveAfterExpanding) {
							this.savePlaylist(expanded, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);					
						this.broadcastError(null, playlistID);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				this.setStatus(PlaylistStatus.SAVING);
				
				// Retrieves the single loaded playlist
				Playlist thePlaylist = loadedPlaylist;
				String saveFilename = intent.getStringExtra(Audio552999_PlaylistManager.EXTRA_STRING_FILENAME);
                // This saves whatever playlist is currently loaded. With none loaded, it ends as
                // ERROR_SAVING.
                this.savePlaylist(thePlaylist, saveFilename);
			}
		}
	}

}
