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
 * An {@link IntentService} subclass for loading, expanding and saving the
 * playlist in a background thread.
 */
public class Audio553047_PlaylistManager extends IntentService {

    /**
     * Action prefix for all intents handled by this service.
     */
    private static final String ACTION_PREFIX =
        "com.brirenex.lagutherain.Audio553047.PlaylistManager.";

    /**
     * Name of the preferences file in which the status is persisted.
     */
    private static final String PREFS_NAME =
        "com.brirenex.lagutherain.Audio553047.PlaylistManager";

    /**
     * Preferences key of the persisted status.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Action to load a playlist file.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action to expand a playlist file.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to save a playlist file.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action to cancel any async operations.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Action indicating a playlist was loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Action indicating a playlist was not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action indicating that a playlist was expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action indicating that a playlist was saved to disk.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Action indicating that an error has occurred.
     */
    public static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    /**
     * PlaylistManager parameters name space.
     */
    private static final String PREFIX =
        "com.brirenex.lagutherain.PlaylistManager.extra.";

    /**
     * Parameter (String) for the file name to load, expand or save.
     */
    public static final String FILENAME = PREFIX + "FILENAME";

    /**
     * Parameter (long, optional) for the maximum age in milliseconds of
     * a playlist file to load.
     */
    public static final String MAX_AGE_MILLISECS  = PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Parameter (int) for the res id of the array of
     * path/file urls identifying the tracks to expand.
     */
    public static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";

    /**
     * Parameter (int) for the res id of the array of
     * track titles.
     */
    public static final String TITLES_RES_ID  = PREFIX + "TITLES_RES_ID";

    /**
     * Parameter (int) for the res id of the array of
     * track descriptions.
     */
    public static final String DESCRIPTIONS_RES_ID  =
        PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Parameter (int) for the res id of the array of
     * track types.
     */
    public static final String TRACK_TYPES_RES_ID  =
        PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Parameter (boolean, optional) indicating whether to save to disk after expanding.
     */
    public static final String SAVE_AFTER_EXPANDING
        = PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Parameter describing the playlist load/expand status.
     */
    public static final String STATUS = PREFIX + "STATUS";

    /**
     * Parameter containing the PlaylistId.
     */
    public static final String PLAYLIST_ID  = PREFIX + "PLAYLIST_ID";

    /**
     * An instance of the object responsible for loading and saving the playlist.
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * An instance of the object responsible for expanding the playlist.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Whether the loading/expanding operation was cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Latest status update.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Local broadcast manager instance.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Currently loaded playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Create an intent to load a playlist file.
     * @param context
     *            Calling activity.
     * @param fileName
     *            Name of file to be loaded.
     * @return Intent to load file.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {

        // This is an explicit intent aimed at this service class.
        final Intent intent = new Intent(ACTION_LOAD, null,
            context, Audio553047_PlaylistManager.class);

        intent.putExtra(FILENAME, fileName);
        // An explicit 0 means no age limit; an intent without this extra gets the one-day default
        // in onHandleIntent instead.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;

    } // createLoadIntent

    /**
     * Load a playlist file.
     * @param fileName File name of playlist
     * @param maxAgeMillis Maximum age of playlist file to load; 0 or less for no limit
     * @return Playlist loaded; null if the playlist could not be loaded or the age of the
     *         playlist was older than the maximum age
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {

        Playlist playlist = null;

        // A new loader is created for each load and stored in the volatile field, so
        // onStartCommand and onDestroy on the main thread can cancel it.
        store = new Playlist.PlaylistLoader();

        if (store != null) {

            try {
                // now is read before the load, so time spent reading the file does not count
                // toward the playlist's age.
                final long maxAgeSpecifiedMillis = maxAgeMillis;
                final long now = System.currentTimeMillis();

                store.load(this, fileName);

                // A cancelled load sets no status here, so the status stays LOADING and null is
                // returned; onHandleIntent then sees store.isCancelled. A failed load sets
                // ERROR_LOADING.
                if (store.isCancelled()) {
                    // Cancelled.
                } else if (store.hasFailed()) {
                    // Load error
                    setStatus (PlaylistStatus.ERROR_LOADING);
                } else {

                    final long storeAge = now - store.timestamp;

                    // Example: with a limit of 86400000 ms, a file stamped 25 hours ago has
                    // storeAge 90000000 and is rejected; a timestamp later than now gives a
                    // negative age and is also rejected. In both cases null is returned and
                    // AudioService is not notified.
                    if (maxAgeSpecifiedMillis > 0L
                        && (storeAge < 0    // 'now' < store.timestamp
                            || storeAge > maxAgeSpecifiedMillis)) {

                        // Loaded Playlist has expired
                        setStatus (PlaylistStatus.STALE);

                    } else {

                        playlist = store.getPlaylist(this);
                        setStatus (PlaylistStatus.FRESH);
                        // This runs before onHandleIntent stores the playlist with
                        // setCurrentPlaylist, so getCurrentPlaylist still returns the previous
                        // playlist during this call.
                        AudioService.onPlaylistLoaded (playlist);
                    }
                }

            } catch (final FileNotFoundException enf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or the compiler rejects this catch as unreachable.
                setStatus (PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            } // not found or error
        }

        return playlist;

    } // loadPlaylist

    /**
     * IntentService needs a public no-argument constructor so the system can create the service;
     * the name given to super is used for its worker thread.
     */
    public Audio553047_PlaylistManager () {
        super ("Audio553047_PlaylistManager");
    }

    /**
     * Read the current laoding/expanding status from preferences.
     * @param context Context needed to access preferences.
     * @return Current status
     */
    static PlaylistStatus readStatus (ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs =
            context.getSharedPreferences (PREFS_NAME, 0);

        // A missing key gives UNKNOWN. A stored name that no longer matches a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException, so renaming a constant breaks
        // statuses persisted earlier.
        if (prefs != null && prefs.contains (STATUS_KEY)) {
            // Status is present in file; otherwise, return default status
            status = PlaylistStatus.valueOf (
                prefs.getString (STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;

    } // readStatus

    /**
     * @return Action prefix for all broadcasts sent by this service.
     */
    public static String getActionPrefix () {
        return ACTION_PREFIX;  //$NON-NLS-1$
    }

    /**
     * Update the playlist that was just loaded.
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {

        Audio553047_PlaylistManager.loadedPlaylist = playlist;

    } // setCurrentPlaylist

    /**
     * Save the playlist to a file.
     * @param playlist Playlist to be saved.
     * @param fileName File name of playlist.
     */
    private void savePlaylist (final Playlist playlist, final String fileName) {

        boolean saved = false;

        // A null playlist, or a null or empty file name, skips the save and ends in ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {

            // onDestroy leaves the loader running while the status is SAVING.
            setStatus (PlaylistStatus.SAVING);

            store = new Playlist.PlaylistLoader (playlist);

            if (store != null) {

                try {
                    store.save(this, fileName);

                    setStatus (PlaylistStatus.SAVED);
                    broadcastSaved (fileName);

                    saved = true;

                } catch (final IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }

        if (!saved) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            // setStatus must run first because broadcastError sends the current status in its
            // STATUS extra.
            broadcastError (fileName, null);
        }
    } // savePlaylist

    /**
     * Update the status and persist it.
     * @param status New status
     */
    private void setStatus(final PlaylistStatus status) {

        // The status is kept in the field for broadcasts and persisted so the static helpers can
        // read it without a service instance.
        this.status = status;
        saveStatus (STATUS_KEY, status);

    } // setStatus


    /**
     * Broadcast saved updates.
     * @param fileName File saved.
     */
    private void broadcastSaved(final String fileName) {

        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(FILENAME, fileName);

        broadcaster.sendBroadcast(bcastIntent);

    } // broadcastSaved

    /**
     * Save the current status in preferences.
     * @param key
     * @param value
     */
    private void saveStatus(final String key, final PlaylistStatus value) {

        final SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, 0);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(key, value.name());

                // commit writes before returning, so a readStatus call made after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    } // saveStatus

    /**
     * Broadcast an error.
     * @param fileName Name of file
     * @param playlistId
     */
    private void broadcastError(final String fileName, final String playlistId) {

        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, so receivers get the reason for the error.
        bcastIntent.putExtra(STATUS, status.name());

        if (fileName != null) {
            bcastIntent.putExtra(FILENAME, fileName);
        }

        if (playlistId != null) {
            bcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(bcastIntent);

    } // broadcastError

    static Playlist getCurrentPlaylist() {
        return Audio553047_PlaylistManager.loadedPlaylist;
    }

    /**
     * These helpers read the persisted status on every call, so they reflect the latest setStatus
     * from the worker thread.
     */
    static boolean isExpanding (ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    } // isExpanding.

    static boolean isLoadingOrExpanding (ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;

    } // isLoadingOrExpanding

    static boolean isSavingOrExpanding(ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;

    } // isSavingOrExpanding

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcast methods rely on this; onCreate always runs before onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance (this);

    } // onCreate

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {

        // Cancel any async activity; a save in progress is left to complete.

        if (status != PlaylistStatus.SAVING && store != null
                && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

    } // onDestroy

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent (final Intent intent) {

        // The intent can be null; nothing is done then.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus (PlaylistStatus.LOADING);

                final String fileName =
                    intent.getStringExtra (FILENAME);

                // Defaults to one day when the intent gives no maximum age
                final long maxAgeSpecifiedMillis =
                    intent.getLongExtra (MAX_AGE_MILLISECS,
                    86400000L);

                // A missing or empty file name is reported as ERROR_LOADING without touching the
                // loader.
                if (fileName == null || "".equals(fileName)) {

                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (fileName, null);

                } else {

                    Playlist playlist = null;

                    /*
                     * Loading is an IO-bound operation which blocks the
                     * IntentService thread.
                     */
                    playlist = loadPlaylist(fileName, maxAgeSpecifiedMillis);

                    // Cancellation is checked before the null test, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. cancelled is volatile
                    // because onStartCommand sets it on the main thread.
                    if (cancelled
                        || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (fileName, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new one.
                            setCurrentPlaylist (playlist);

                            loadedIntent.putExtra (FILENAME, fileName);
                            loadedIntent.putExtra (PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast (loadedIntent);
                        }

                    } else {

                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this extra.
                        notLoadedIntent.putExtra (STATUS, status.name());
                        notLoadedIntent.putExtra (FILENAME, fileName);

                        broadcaster.sendBroadcast (notLoadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals (action)) {

                    setStatus (PlaylistStatus.EXPANDING);
                    Playlist expandedPlaylist = null;
                    Playlist playlist = getCurrentPlaylist();

                    if (playlist != null) {

                        // All four ids must be supplied: 0 is not a valid resource id, and
                        // getStringArray throws Resources.NotFoundException for it.
                        final int filesResId =
                            intent.getIntExtra (FILES_RES_ID, 0);
                        final int titlesResId =
                            intent.getIntExtra (TITLES_RES_ID, 0);
                        final int descriptionsResId =
                            intent.getIntExtra (DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId =
                            intent.getIntExtra (TRACK_TYPES_RES_ID, 0);
                        final String saveFileName =
                            intent.getStringExtra (FILENAME);
                        // Saving happens only when SAVE_AFTER_EXPANDING is true and the file name
                        // is not empty. A null name passes this test, but savePlaylist then
                        // rejects it with ERROR_SAVING.
                        final boolean saveAfterExpanding =
                            !"".equals(saveFileName)
                            && intent.getBooleanExtra (SAVE_AFTER_EXPANDING, false);
                        // The id is kept so the error broadcasts below can still name the
                        // playlist.
                        final String playlistId = playlist.id;

                        // A cancel that arrived before this point skips reading the arrays and
                        // building.
                        if (cancelled) {
                            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError (null, playlist.id);

                        } else if (playlist != null) {

                            final Resources res = getResources();

                            if (res != null) {

                                expander = new Playlist.PlaylistBuilder(
                                    playlist.id, playlist.name);

                                if (expander != null) {

                                    final String[] filesArray =
                                        res.getStringArray (filesResId);
                                    final String[] titlesArray =
                                        res.getStringArray (titlesResId);
                                    final String[] descriptionsArray =
                                        res.getStringArray (descriptionsResId);
                                    final String[] typesArray =
                                        res.getStringArray (trackTypesResId);

                                    expandedPlaylist = expander
                                        .addTracks (
                                            filesArray,
                                            titlesArray,
                                            descriptionsArray,
                                            typesArray)
                                        .build();
                                }
                            }
                        }

                        if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                            // Cancellation was already reported above.
                        } else if (expander != null && expander.isCancelled()) {
                            // Cancelled.
                            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError (null, playlistId);

                        } else if (expandedPlaylist != null) {

                            setStatus (PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded (playlist);

                            if (expandedPlaylist != null) {

                                final Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the loaded one before the
                                // broadcast, so receivers reading getCurrentPlaylist see it.
                                setCurrentPlaylist(expandedPlaylist);

                                bcastIntent.putExtra (PLAYLIST_ID, expandedPlaylist.id);

                                broadcaster.sendBroadcast (bcastIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so listeners see
                            // EXPANDED first, then SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveFileName);
                            }

                        } else {
                            setStatus (PlaylistStatus.ERROR_EXPANDING);
                            broadcastError (null, playlistId);
                        }

                    } else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, null);
                    }

            } else if (ACTION_SAVE.equals(action)) {

                // The status is set before any checks so isSavingOrExpanding reports true at once;
                // a null loaded playlist ends in ERROR_SAVING inside savePlaylist.
                setStatus (PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra (FILENAME);

                savePlaylist(playlist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {

                    /*
                     * Cancel is handled via onStartCommand.
                     */
            }
        }

    } // onHandleIntent

    /**
     * This runs on the main thread as soon as the intent arrives, while onHandleIntent runs queued
     * on the worker thread, so a cancel has to be handled here to reach an operation that is
     * already running.
     */
    @Override
    public int onStartCommand(
        Intent intent, int flags, int startId) {

        // Cancel a Playlist Load or Expand if requested

        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {

                // Indicate that operation has been cancelled
                // (in addition to actual cancel below)

                this.cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service, so intents still queued behind the running one are
                // not handled.
                stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

} // Audio553047_PlaylistManager
