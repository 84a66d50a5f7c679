/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string array resources, and saving it back to a file. Each
 * phase is recorded as a PlaylistStatus name in private SharedPreferences, so other components can
 * query it through the static read helpers without a reference to the service. The static
 * sharedPlaylist links the requests: a successful LOAD sets it, EXPAND reads it and replaces it
 * with the expanded list, and SAVE writes it to a file. Results go out as local broadcasts whose
 * actions start with getActionPrefix(). CANCEL is handled on the main thread and sets flags that
 * the worker checks after each long step.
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

public class Audio553057_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file that holds the status under the key "STATUS"; storeStatus and
     * readStatus must both use it so they read and write the same value.
     */
    private static final String PREFS_NAME = "com.brirenex.lagutherain.Audio553057.PlaylistManager";
    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_FILENAME is an input of
     * LOAD, EXPAND and SAVE and is also echoed back in the saved, loaded and error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so the current playlist outlives each service instance between requests and is
     * reachable through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * Holds the loader of the current load or save so that onStartCommand and onDestroy, on the
     * main thread, can mark it CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after the file has been read, and EXPAND checks
     * it before building.
     */
    private volatile boolean cancelled;
    
    /**
     * Keeps the in-memory status and the persisted copy in step, so readStatus in another
     * component sees the same phase that this service broadcasts.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", status);
    }
    
    /**
     * commit() writes synchronously, so the new status is stored before the caller goes on to send
     * its broadcast. If the preferences or the editor are null, the write is skipped without any
     * error.
     */
    private void storeStatus(String key, PlaylistStatus newStatus) {
        String prefsName = PREFS_NAME;
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
        }
        if (editor != null) {
            editor.putString(key, newStatus.name());
            editor.commit();
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Puts the current status name into the broadcast so receivers can tell which failure
     * happened; callers must call setStatus first. The filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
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
    
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defValue = PlaylistStatus.UNKNOWN;
		PlaylistStatus result = defValue;
		
        String prefsName = PREFS_NAME;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
    /**
     * Every action and broadcast name is this prefix followed by "action.X" or "broadcast.X", for
     * example the prefix plus "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.brirenex.lagutherain.Audio553057.PlaylistManager.";
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist) {
        sharedPlaylist = newPlaylist;
    }
    
	static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted. A
     * LOAD intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio553057_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable or the load was cancelled. A
     * cancelled load sets no status here; onHandleIntent then reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // The time is taken before load() runs, so the age is measured from the moment the
                // request began.
                long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    long lastModified = fileHandler.timestamp;
                    long age = now - lastModified;
                    
                    // Example: with maxAge 86400000 (one day) and a timestamp 90000000 ms ago, the
                    // age exceeds the limit and the status becomes STALE. A timestamp in the
                    // future gives a negative age, which also counts as stale unless maxAge is 0
                    // or below.
                    if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
                        result = fileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the list in
                        // sharedPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileHandler.hasFailed()) {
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
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any file work.
     * Otherwise it wraps the playlist in a new loader stored in fileHandler, so a CANCEL can still
     * mark it.
     */
    private void savePlaylist(Playlist plist, String filename) {
        if (plist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // While the status is SAVING, onDestroy leaves fileHandler alone, so a save that has
        // started is not cancelled when the service stops.
        setStatus(PlaylistStatus.SAVING);
        
        fileHandler = new Playlist.PlaylistLoader(plist);
        if (fileHandler == null) {
            return;
        }
        try {
            fileHandler.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The string names the worker thread. The status starts as UNKNOWN only in memory; the
     * persisted value is left unchanged until the first setStatus.
     */
    public Audio553057_PlaylistManager() {
        super("Audio553057_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts need this manager, so none can be sent before onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled on destroy, but a save is allowed to finish.
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so CANCEL takes effect at once instead of waiting in the queue
     * behind the work in progress. The intent is still passed to super and queued; when it reaches
     * onHandleIntent, it returns without doing anything.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // we will respond to the CANCEL intent to stop the work we may or may
        // not be doing.
        if (intent != null) {
            String action = intent.getAction();
            
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                // LOADING has already been stored at this point, so other components briefly see
                // LOADING before the status becomes ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist plist = loadPlaylist(filename, maxAge);
                
                // This check runs after the load returns, so a cancel that arrives during loading
                // discards even a playlist that loaded successfully.
                if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || 
                                 (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (plist != null) {
                    if (plist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // sharedPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new list.
                        sharedPlaylist = plist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The reason is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist with the same id, name, description and author as
                // sharedPlaylist, plus tracks from the four string array resources named in the
                // extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist plist = sharedPlaylist;
                Playlist newlist = null;
                String filename = null;
                boolean writeBack = false;
                String plistId = null;
                
                if (plist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plist != null ? plist.id : null);
                    return;
                } else {
                    plistId = plist.id;
                    
                    // A missing extra gives resource id 0, and Resources.getStringArray throws
                    // NotFoundException for it, so in practice all four ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Write-back happens only when the flag is true and the filename is not empty.
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    writeBack = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plist != null ? plist.id : null);
                        return;
                    } else {
                        if (plist != null) {
	                        Resources resources = getResources();
	                        
	                        if (resources != null) {
	                            // Stored in a field so that onStartCommand or onDestroy can cancel
	                            // the builder while addTracks is running.
	                            expander = new Playlist.PlaylistBuilder(plist.id, plist.name);
	                            if (expander != null) {
		                            String[] files = resources.getStringArray(filesResId);
		                            String[] titles = resources.getStringArray(titlesResId);
		                            String[] descs = resources.getStringArray(descsResId);
		                            String[] trackTypes = resources.getStringArray(trackTypesResId);
		                            
		                            expander.description = plist.description;
		                            expander.author = plist.author;
		                            
		                            newlist = expander
		                                .addTracks(files, titles, descs, trackTypes)
		                                .build();
	                            }
	                        }
                        }
                    }
                        
                    // If the builder was cancelled during the build, the result is reported as
                    // CANCELLED_EXPANDING even when build() returned a list.
                    if (expander != null) {
	                    if (expander.isCancelled()) {
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, plist != null ? plist.id : null);
	                        return;
	                    }
                    }
                    
                    if (newlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, because sharedPlaylist is
                        // replaced with the expanded list only a few lines later.
                        AudioService.onPlaylistExpanded(plist);
                        if (newlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = newlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newlist.id);
                            
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // The save runs in the same worker call after the EXPANDED broadcast, so
                        // the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (writeBack) {
                            savePlaylist(newlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plistId);
                    }
                    return;
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever sharedPlaylist holds; when it is null, savePlaylist
                // replaces this SAVING status with ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand()
                return;
            }
        }
    }
}
