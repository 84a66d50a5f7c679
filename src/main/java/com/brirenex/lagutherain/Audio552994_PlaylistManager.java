/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through local broadcasts. Callers start the service with an action intent; onHandleIntent
 * handles one intent at a time on a worker thread, while onStartCommand sees a cancel request at
 * once and raises flags that the worker checks between steps. Every state change goes through
 * setStatus, which also writes it to shared preferences so the static helpers can read progress
 * from any component. The working playlist lives in a static field, so a later expand or save uses
 * whatever the last load or expand stored.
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

public class Audio552994_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX =
            "com.brirenex.lagutherain.Audio552994.PlaylistManager";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX =
            PACKAGE_PREFIX+".broadcast.";
    /**
     * Extra keys use their own prefix, which lacks the Audio552994 part found in the action and
     * broadcast names.
     */
    private static final String EXTRA_PREFIX =
            "com.brirenex.lagutherain.PlaylistManager.extra.";

    private LocalBroadcastManager broadcastManager;

    /**
     * These four fields are volatile because onStartCommand and onDestroy write or read them on
     * the main thread while onHandleIntent works on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One field serves both loading and saving: loadPlaylist and savePlaylist each replace it with
     * a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    static final String ACTION_LOAD =
            PACKAGE_PREFIX + ".action.LOAD";
    static final String ACTION_EXPAND =
            PACKAGE_PREFIX + ".action.EXPAND";
    static final String ACTION_SAVE =
            PACKAGE_PREFIX + ".action.SAVE";
    static final String ACTION_CANCEL =
            PACKAGE_PREFIX + ".action.CANCEL";
    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";


    /**
     * Status is saved under this preferences file, so readStatus sees the last state even from a
     * component that has no reference to the running service.
     */
    private static final String PREF_NAME = PACKAGE_PREFIX;
    private static final String KEY_STATUS = "STATUS";


    public Audio552994_PlaylistManager() {
        super("Audio552994_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio552994_PlaylistManager.ACTION_LOAD, null, context, Audio552994_PlaylistManager.class);
        i.putExtra(Audio552994_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness test in loadPlaylist, so a playlist loaded
        // through this intent is never reported as STALE.
        i.putExtra(Audio552994_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio552994_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day: 24 * 3600 * 1000 = 86,400,000 ms.
                final long maxAgeInMilliseconds = intent.getLongExtra(
                        Audio552994_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L*3600*1000);
                Playlist playlist = null;
                // A null or empty filename stops at once with ERROR_LOADING and no load is tried.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            
                // Cancellation is checked before the result, so a playlist that finished loading
                // is still dropped if a cancel arrived meanwhile.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                                 (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        // The loaded playlist becomes the shared current playlist before receivers
                        // hear of it, so a receiver that reads getCurrentPlaylist gets the new
                        // one.
                        setCurrentPlaylist(playlist);
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    return;
                }
                else {
                    // The stored status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }
            }
            else if (Audio552994_PlaylistManager.ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist, so a load or an earlier expand has to
                // have stored one; if none exists the request ends with ERROR_EXPANDING.
                final Playlist startingPlaylist = getCurrentPlaylist();
                // The starting id is kept here so that error broadcasts after building still name
                // the playlist that was being expanded.
                String expandedPlaylistId = null;
                if (startingPlaylist != null)
                    expandedPlaylistId = startingPlaylist.id;
                // Each resource id defaults to 0 when its extra is missing; the four arrays are
                // read as they stand and handed to addTracks together.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean saveFlag = false;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, since "".equals(null) is false;
                // savePlaylist then reports ERROR_SAVING.
                if ((!"".equals(filename)) &&
                         intent.getBooleanExtra(Audio552994_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveFlag = true;
                }
                // A cancel that arrived before this point stops expansion before any resource
                // arrays are read.
                if (startingPlaylist != null && cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, startingPlaylist.id);
                    return;
                }
                else if (startingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else {
                    Resources res = getResources();
                    if (res == null) {
                        playlist = null;
                    }
                    else {
                        // The builder is stored in the field, not a local, so that onStartCommand
                        // and onDestroy can cancel it while addTracks or build runs.
                        expander = new Playlist.PlaylistBuilder(startingPlaylist.id, startingPlaylist.name);
                        if (expander == null) {
                            playlist = null;
                        }
                        else {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Description and source come from the starting playlist; only the
                            // tracks come from the resource arrays.
                            expander.description = startingPlaylist.description;
                            expander.source = startingPlaylist.source;
                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The builder is checked again after building because a cancel may have come
                // during addTracks or build; in that case the built playlist is dropped.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the starting playlist, not the expanded one, and it is
                    // called before the current playlist is replaced.
                    AudioService.onPlaylistExpanded(startingPlaylist);
                    if (playlist != null) {
                        setCurrentPlaylist(playlist);
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // Saving runs after the expanded broadcast, so setStatus moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveFlag) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }
            }
            else if ("com.brirenex.lagutherain.Audio552994.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save uses the shared current playlist; if none is set, savePlaylist records
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if ("com.brirenex.lagutherain.Audio552994.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    //-----------------------------------------------------
    // onStartCommand - handles the cancel action
    //-----------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs this on the main thread as each intent arrives, before the intent is
        // queued, so a CANCEL takes effect while an earlier intent is still being handled on the
        // worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brirenex.lagutherain.Audio552994.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag stays true for the rest of this service instance, so later loads on the
                // same instance also end as CANCELLED_LOADING.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    //-----------------------------------------------------
    // onDestroy
    //-----------------------------------------------------
    @Override 
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left alone to let the
        // write finish.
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
    //-----------------------------------------------------
    // loadPlaylist
    //-----------------------------------------------------
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) 
    {
        // The result stays null unless the load succeeds and the data is fresh enough; the caller
        // takes the reason from status.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) 
            return null;

        try {
            // The time is taken before loading, so the age is measured from when the request
            // began, not from when the read ended.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled loader sets no status here; status stays LOADING and the caller changes
            // it to CANCELLED_LOADING.
            if (!loader.isCancelled() && loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (!loader.isCancelled() && !loader.hasFailed()) {
                //
                // calculate time elapsed since the loader's timestamp
                //
                long elapsedTime = now - loader.timestamp;
                //
                // if the playlist is too old, quit
                //
                if (maxAgeInMilliseconds > 0L && 
                        (elapsedTime < 0 || elapsedTime > maxAgeInMilliseconds)) 
                {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller stores the playlist as current and
                    // sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            
        } 
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    //---------------------------------------------------
    // readStatus - read the status stored in the
    //              preferences file
    //---------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // With no stored key the result is UNKNOWN, as it is before any request has run in this
        // app's data.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(KEY_STATUS)) {
            String statusName = pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Both the action names and the broadcast names begin with this value, since each is built
     * from PACKAGE_PREFIX followed by a dot.
     */
    public static String getActionPrefix() {
        return PACKAGE_PREFIX + ".";
    }

    //---------------------------------------------------
    // setStatus 
    //---------------------------------------------------
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPreference(KEY_STATUS, this.status);
    }
    //---------------------------------------------------
    // putStatusPreference 
    //---------------------------------------------------
    private void putStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call that follows on any thread
                // already sees the new value.
                editor.commit();
            }
        }
    }
    //---------------------------------------------------
    // isSavingOrExpanding 
    //---------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        boolean ret = false;
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }
    //---------------------------------------------------
    // isLoadingOrExpanding 
    //---------------------------------------------------
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        boolean ret = false;
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }
    //---------------------------------------------------
    // isExpanding 
    //---------------------------------------------------
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so it outlives each service instance and is shared by all code in the process; it is
     * written only by load and expand success.
     */
    private static Playlist currentPlaylist;
    //---------------------------------------------------
    // getCurrentPlaylist 
    //---------------------------------------------------
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    //---------------------------------------------------
    // setCurrentPlaylist 
    //---------------------------------------------------
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    //---------------------------------------------------
    // savePlaylist 
    //---------------------------------------------------
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename is reported as ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared loader makes this the loader that onDestroy spares while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
            
        try {
            loader.save(this, filename);
        }
        catch (java.io.IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVED is recorded only when save returns without an IOException, and only then is the
        // saved broadcast sent.
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);

    }
    //---------------------------------------------------
    // broadcastError
    //---------------------------------------------------
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * Sends the filename that was just written so receivers can tell which save finished.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

}
