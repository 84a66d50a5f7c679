/*
 * Loads, expands, saves and cancels playlists on the IntentService worker thread, with
 * onHandleIntent choosing the work from the intent action. LOAD reads a file through loadPlaylist.
 * EXPAND builds a new playlist from the shared one plus four string-array resources. SAVE writes
 * the shared playlist through savePlaylist. Every step records progress through setStatus, which
 * keeps the value in a volatile field and persists it to private SharedPreferences, so readStatus
 * and its helpers can query it from any Context. Results go out as local broadcasts, while the
 * playlist itself is kept in a static field; CANCEL is acted on in onStartCommand, which flags
 * cancellation and marks the running loader or builder.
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
 * An {@link IntentService} that handles every playlist function.
 */
public class Audio552993_PlaylistManager extends IntentService {
    /**
     * Root of the action and broadcast names below; getActionPrefix hands it out so other code can
     * build matching names.
     */
    private static final String PREFIX = "com.brirenex.lagutherain.Audio552993.PlaylistManager.";

    /**
     * Mirrors the last value given to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Current load or save task, replaced by each loadPlaylist and savePlaylist call;
     * onStartCommand and onDestroy mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so once set, every later LOAD and EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is what SAVE and EXPAND start
	 * from.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;

    public Audio552993_PlaylistManager() {
        super("Audio552993_PlaylistManager");
    }

    /**
     * Builds the intent that starts this service to load a playlist
     * from the disk.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio552993_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check; intents without this extra get one
        // day instead (see onHandleIntent).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * 24 * 60 * 60 * 1000 ms.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
	/**
	 * Returns null when the file is missing, stale or unreadable. If the loader reports cancelled,
	 * the status is left unchanged, still LOADING; if it reports an error, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
        	try {
            	// Captured before the load runs, so the age is measured against the time the
            	// request started.
            	long modificationDate = System.currentTimeMillis();
            	loader.load(this, filename);
            	if (!loader.isCancelled() && !loader.hasFailed()) {
            		// Age of the stored playlist, e.g. a timestamp two hours old gives 7,200,000
            		// ms, within a one-day limit of 86,400,000, so the playlist is FRESH.
            		long deltaT = modificationDate - loader.timestamp;
            		// A maxAgeMillis of 0 or less accepts any age; a negative deltaT (timestamp in
            		// the future) counts as STALE.
            		if (maxAgeMillis <= 0 || (deltaT >= 0 && deltaT <= maxAgeMillis)) {
		            	playlist = loader.getPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		            	// AudioService is told before onHandleIntent sets the shared playlist and
		            	// broadcasts.
		            	AudioService.onPlaylistLoaded(playlist);
		            } else {
		            	setStatus(PlaylistStatus.STALE);
		            }
            	} else if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch (FileNotFoundException fnfe) {//We can handle this error
            	// A missing file gets its own NOT_FOUND status; this catch must precede the
            	// IOException one, since FileNotFoundException is a subclass.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {//UnexpectedError, we can't handle it
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

	/** Reads the stored status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// A missing key yields UNKNOWN.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PARAMETERS, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
            	// Only names written by saveStatus are stored under this key, which is why valueOf
            	// can parse them back.
            	result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

	public static String getActionPrefix() {
		return PREFIX;
	}
    
    /** Shared Playlist
     */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

    /**
     * Preferences file shared by saveStatus (writer) and readStatus (reader).
     */
    private static final String PARAMETERS = "com.brirenex.lagutherain.Audio552993.PlaylistManager";
    
	/**
	 * These status queries read the persisted value, so callers need no reference to a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	private static final String PREFIX_PARAM = "com.brirenex.lagutherain.PlaylistManager.extra.";

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status_ = readStatus(context);
		return status_ == PlaylistStatus.LOADING
        		|| status_ == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status_ = readStatus(context);
		return status_ == PlaylistStatus.SAVING
        		|| status_ == PlaylistStatus.EXPANDING;
    }

	private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX_PARAM + "MAX_AGE_MILLISECS";

	static final String EXTRA_FILENAME = PREFIX_PARAM + "FILENAME";

	static final String EXTRA_PLAYLIST_ID = PREFIX_PARAM + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = PREFIX_PARAM + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PREFIX_PARAM + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_PARAM + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_PARAM + "TRACK_TYPES_RES_ID";

	/**
	 * EXPAND saves the new playlist only when this flag is true and the filename is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_PARAM + "SAVE_AFTER_EXPANDING";
    private void savePlaylist(Playlist playlist, String filename) {
    	// Stays true unless the save completes, so a null playlist or a null or empty filename
    	// falls through to ERROR_SAVING and an error broadcast.
    	boolean error = true;
    	if (playlist != null) 
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces any previous loader; onDestroy leaves this one alone because the status
				// is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
	        	if (loader == null) {
	        		return;
	        	}
        		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
                    error = false;
					// Sent only after the status is SAVED, so a receiver reading readStatus sees
					// SAVED.
					broadcastSaved(filename);
				} catch (IOException ioe) {//UnexpectedError, we can't handle it
	                ioe.printStackTrace();
				}
    		}
    	
    	if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}

	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		// The key is STATUS, the same one readStatus checks.
		saveStatus(STATUS, newValue);
	}

	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so receivers can tell which operation failed; filename
        // and id are attached only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}

	private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    private void saveStatus(String param, PlaylistStatus newValue) {
        SharedPreferences settings = getSharedPreferences(PARAMETERS, MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(param, newValue.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                settingsEditor.commit();
            }
        }
    }

	private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

    /**
     * Intent action to Load a playlist.
     *
     * @see #createLoadIntent(Context, String)
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * Intent action to Expand a playlist.
     */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Intent action to Save a playlist.
     */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Intent action to Cancel a playlist operation.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String STATUS = "STATUS";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any onHandleIntent
        // call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a write in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (
	        		loader.isRunning() || loader.isPending()
	        		)) {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel current task
	        }
        }
        if (expander != null && (
        		expander.isRunning() || expander.isPending()
        		)) {
        	expander.cancel(); // cancel current task
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is validated, so isLoadingOrExpanding
            	// is true even for a request that will fail.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence: even if a playlist was returned, it is
                    // dropped and CANCELLED_LOADING reported.
                    if (cancelled || 
                    		(loader != null && loader.isCancelled()) ||
                    		(expander != null && expander.isCancelled())
                    		) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(PLAYLIST_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers can
                            // fetch it with getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    } else {
                    	Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is NOT_FOUND, STALE or ERROR_LOADING.
                        intent1.putExtra(EXTRA_STATUS, status.name());
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent1);
                    }
                } else {
	                // A null or empty filename is reported as a load error.
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// EXPANDING is persisted first, so an EXPAND with no shared playlist moves
            	// straight to ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                String playlistId = oldPlaylist.id;
                // Resource ids default to 0 when an extra is missing; each id is passed to
                // getStringArray below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false; with the flag
                // set, savePlaylist then ends in ERROR_SAVING.
                boolean save = !"".equals(filename) 
                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    	        
    	        Playlist newPlaylist = null;
        		// A cancel received before this point aborts before any resources are read.
        		if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
                } else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the old id and name, then the four parallel arrays add
						// tracks to the result of build.
						expander = new Playlist.PlaylistBuilder(
	                			oldPlaylist.id
	                			, oldPlaylist.name);
	                    if (expander != null) {
	        				final String[] files = resources.getStringArray(filesResId);
	        				final String[] titles = resources.getStringArray(titlesResId);
	        				final String[] descriptions = resources.getStringArray(descriptionsResId);
	        				final String[] types = resources.getStringArray(typesResId);
	        				// id and name go through the constructor. The remaining
	        				// metadata is copied from the old playlist.
	        				expander.name = oldPlaylist.name;
	        				expander.description = oldPlaylist.description;
	        				newPlaylist = expander
	        					.addTracks(files, titles, descriptions,
	        							types).build();
	                    }
	                } else { newPlaylist = null; }
				} else { newPlaylist = null; }

				// A cancel during the build overrides its result, just as in LOAD.
				if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the old playlist; the shared playlist is then replaced by
                    // the new one before the broadcast.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (newPlaylist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    // The save runs after the broadcast, so the status goes EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (save) savePlaylist(newPlaylist, filename);
                } else {// newPlaylist == null
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever getCurrentPlaylist holds, which may be null; savePlaylist reports
            	// that as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so the cancel reaches a loader or builder
            // while the worker thread is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping leads to onDestroy, which also cancels tasks still running or pending.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, where CANCEL is a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
