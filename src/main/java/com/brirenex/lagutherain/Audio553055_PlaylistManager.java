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
 * An {@link IntentService} subclass for managing the loading, saving, or expanding
 * of the current playlist.
 * <p>
 * This service hands loaded playlists to AudioService through static methods, so both
 * must run in the same process.
 */
public class Audio553055_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, so changing it changes every name
     * that clients send or listen for.
     */
    public static final String PACKAGE_PREFIX = "com.brirenex.lagutherain.Audio553055.PlaylistManager.";

    // Actions this IntentService handles
    private static final String ACTION_LOAD = PACKAGE_PREFIX  + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX  + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX  + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX  + "action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX  + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX  + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX  + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX  + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX  + "broadcast.PLAYLIST_EXPANDED";

    // Parameters
    public static final String EXTRA_PARAM_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PARAM_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PARAM_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";

    public static final String STATUS_KEY = "STATUS";

    public static final String EXTRA_PARAM_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_PARAM_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirrored into shared preferences by setStatus, so the static status readers can see it
     * without an instance of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Used for Broadcasting intents */
    private LocalBroadcastManager broadcastManager;

    /**
     * Remembers the object that loads the Playlist from a file. This object is checked when
     * servicing a {@link #ACTION_CANCEL} Intent if we want the action of cancelling the loading process
     * to be effective.
     * <br>This field should be {@code volatile} because it is modified by the {@code onHandleIntent()}
     * method, which is called by a Thread which is different from the main one
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /** Set when an {@link #ACTION_CANCEL} Intent arrives */
    private volatile boolean cancelled;

    /**
     * Static so that other components in the same process can read the last loaded or expanded
     * playlist. It is written on the worker thread and by setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio553055_PlaylistManager() {
        super("Audio553055_PlaylistManager");
    }

    /**
     * Builds an Intent that makes this IntentService load the playlist stored in the given file,
     * without any limit on its age.
     *
     * @param c Our client Context
     * @param filename
     * @return The desired Intent to start this IntentService
     */
    static Intent createLoadIntent(Context c, String filename) {
        // An explicit component, so only this service receives the action.
        Intent i = new Intent(ACTION_LOAD, null, c, com.brirenex.lagutherain.Audio553055_PlaylistManager.class);
        i.putExtra(EXTRA_PARAM_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist. Leaving the extra out would apply the one-day
        // default in onHandleIntent instead.
        i.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * @return {@code "com.brirenex.lagutherain.Audio553055.PlaylistManager."}
     */
    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * If this IntentService finds any error, it broadcasts information about it,
     * including the current status
     * @param filename File that was being loaded or saved, or null
     * @param playlistId Playlist that was being expanded, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum name, which receivers can convert back with
        // PlaylistStatus.valueOf.
        i.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) { i.putExtra(EXTRA_PARAM_FILENAME, filename); }
        if (playlistId != null) { i.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId); }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Stores this IntentService status in a way that other interested components in
     * this package can learn about it
     * @param s New {@link PlaylistStatus}, also added to {@link #status}
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(STATUS_KEY, s);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // readStatus must use the same file name and key, or clients will only ever see UNKNOWN.
        SharedPreferences statusPrefs = getSharedPreferences("com.brirenex.lagutherain.Audio553055.PlaylistManager", 0);
        if (statusPrefs != null) {
            SharedPreferences.Editor ed = statusPrefs.edit();
             if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                ed.commit();
             }
        }
    }

    /**
     * @param filename
     * @param maxAgeMilliSecs Maximum allowed age of the stored playlist; 0 or less means no limit
     * @return A {@link Playlist} object, or null if it could not be loaded, e.g. because
     * it was not found, could not be read, was cancelled or was older than allowed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist p = null;

        // Stored in the field before loading so that ACTION_CANCEL, handled on the main thread,
        // can mark this loader while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the playlist's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled without throwing, no status is set here and null is
                // returned; if it failed, the status becomes ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) { // Finished loading, without further reason to cancel
                    // Check playlist age
                    long ageMillis = now - loader.timestamp;
                    // Age is now minus the saved timestamp. For example, a playlist saved 2 hours
                    // ago gives 7,200,000 ms, which is within a one-day limit of 86,400,000 ms. A
                    // timestamp in the future is also treated as stale, but only when a limit is
                    // set.
                    if (maxAgeMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the result in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Replaces the playlist that a later ACTION_EXPAND or ACTION_SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns the last loaded (or expanded) {@link Playlist}.
     * @return null, unless a Playlist has been loaded, expanded or set before
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets a client application know if this Service is currently expanding the current playlist
     * @return {@code true} if the status of the service is currently {@link com.brirenex.lagutherain.PlaylistStatus#EXPANDING}
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so any component with a Context can ask, even while the
        // service is not running.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets a client application know if this Service is currently loading or expanding the current playlist
     * @return {@code true} if the status of the service is currently {@link com.brirenex.lagutherain.PlaylistStatus#LOADING}
     * or {@link com.brirenex.lagutherain.PlaylistStatus#EXPANDING}
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        // NOT_FOUND, ERROR_LOADING, FRESH, STALE or any other post-loading status is assumed to mean the loading has finished
    }

    /**
     * Lets a client application know if this Service is currently saving or expanding the current playlist
     * @return {@code true} if the status of the service is currently {@link com.brirenex.lagutherain.PlaylistStatus#SAVING}
     * or {@link com.brirenex.lagutherain.PlaylistStatus#EXPANDING}
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** Get the stored status of this service, or {@link PlaylistStatus#UNKNOWN} if there is none */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus psDefault = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences("com.brirenex.lagutherain.Audio553055.PlaylistManager", 0);
        if (statusPrefs != null && statusPrefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            return PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, psDefault.name()));
        }
        return psDefault;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted. Only a running load is marked as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                // Stop a load that is still in progress
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here on the main thread rather than queued, because the worker
            // thread may be busy with the very job to cancel.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This flag is never reset, so it affects every later load and expand handled by
                // this service instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // super still queues this Intent, but onHandleIntent has no branch for
                // ACTION_CANCEL, so it does nothing there.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            String action = i.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before any work, so isLoadingOrExpanding reports true
                // during the load.
                setStatus(PlaylistStatus.LOADING);

                String filename = i.getStringExtra(EXTRA_PARAM_FILENAME);
                // Without the extra, the age limit is one day (86,400,000 ms).
                long ageMillis = i.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // Defaults to one day

                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, ageMillis);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as the cancel arrived is discarded and reported as an error.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result != null) {
                        // Now we have a Playlist inside this service, perhaps to be expanded
                        if (result != null) {
                            Intent j = new Intent();
                            j.setAction(BROADCAST_PLAYLIST_LOADED);
                            j.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers can fetch it with
                            // getCurrentPlaylist.
                            loadedPlaylist = result;
                            j.putExtra(EXTRA_PARAM_FILENAME, filename);
                            j.putExtra(EXTRA_PARAM_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(j);
                        }
                    } else {
                        Intent j = new Intent();
                        j.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        j.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is whatever loadPlaylist left, such as NOT_FOUND,
                        // ERROR_LOADING or STALE.
                        j.putExtra(EXTRA_PARAM_STATUS, status.name());
                        j.putExtra(EXTRA_PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(j);
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the in-memory playlist from the last load or expand. If there is none,
                // the action ends in ERROR_EXPANDING.
                Playlist p = loadedPlaylist;
                String playlistId = null;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filename = null;
                boolean shouldSave = false;

                Playlist newP = null;
                if (p != null) {
                    playlistId = p.id;
                    // Resource ids default to 0. getStringArray throws Resources.NotFoundException
                    // for an id with no resource, so all four extras are needed.
                    filesResId = i.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    titlesResId = i.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    descriptionsResId = i.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = i.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    filename = i.getStringExtra(EXTRA_PARAM_FILENAME);
                    // A null filename passes this check. If saving is then requested, savePlaylist
                    // rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        shouldSave = i.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        newP = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else
                    {
                        if (p != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Kept in the field so that ACTION_CANCEL or onDestroy can cancel
                                // the build.
                                expander = new Playlist.PlaylistBuilder(p.id, p.name);
                                if (expander != null) {
                                    // Load resources and add them to the current Playlist
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The builder starts with only the id and name, so the
                                    // remaining metadata is copied from the current playlist.
                                    expander.description = p.description;
                                    expander.author = p.author;

                                    newP = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The expander is checked before newP, so a build cancelled midway reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newP != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives p, the playlist as it was before expanding, while
                        // loadedPlaylist and the broadcast use newP.
                        AudioService.onPlaylistExpanded(p);
                        if (newP != null) {
                            Intent j = new Intent();
                            j.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            j.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers can fetch it.
                            loadedPlaylist = newP;
                            j.putExtra(EXTRA_PARAM_PLAYLIST_ID, newP.id);
                            broadcastManager.sendBroadcast(j);
                        }
                        // Saving runs after the EXPANDED broadcast, and the status then moves to
                        // SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(newP, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // Set here too because savePlaylist only sets SAVING once its inputs pass the
                // checks.
                setStatus(PlaylistStatus.SAVING);

                // Saves the playlist currently kept in memory
                savePlaylist(loadedPlaylist, i.getStringExtra(EXTRA_PARAM_FILENAME));
            }
        }
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an
        // error broadcast.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. onDestroy skips cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PARAM_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }
}
