/*
 * Queues playlist work behind the service's single worker thread: onStartCommand intercepts CANCEL
 * on the main thread before queueing, and onHandleIntent dispatches LOAD, EXPAND and SAVE in
 * arrival order. LOAD reads a file through PlaylistLoader and checks its age. EXPAND rebuilds the
 * current playlist with PlaylistBuilder and string-array resources named in the intent, and may
 * chain into a save. The current playlist lives in a static field that the loaded and expanded
 * broadcasts set, so EXPAND and SAVE only work after one of those has run. AudioService is called
 * directly on fresh loads and on successful expansions, before the matching broadcast goes out.
 */
package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brirenex.lagutherain.Playlist.PlaylistBuilder;
import com.brirenex.lagutherain.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. The current status is kept in a volatile field and also
 * persisted, so the static isLoadingOrExpanding, isSavingOrExpanding and isExpanding checks work without a service
 * instance.
 */
public class Audio553032_PlaylistManager extends IntentService {

    /**
     * Extra keys use a different prefix from the action strings, so senders and receivers must use
     * these exact constants rather than ACTION_PREFIX.
     */
    private final static String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
    private final static String ACTION_CANCEL = "com.brirenex.lagutherain.Audio553032.PlaylistManager.action.CANCEL";
    private final static String SHARED_PREF_NAME = "com.brirenex.lagutherain.Audio553032.PlaylistManager";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String STATUS_KEY = "STATUS";
    /**
     * Shared prefix for every action and broadcast name, exposed through getActionPrefix so
     * receivers can build matching filters.
     */
    private final static String ACTION_PREFIX = "com.brirenex.lagutherain.Audio553032.PlaylistManager.";
    private final static String PACKAGE_PREFIX = "com.brirenex.lagutherain.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private final static String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L; //24h
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the last loader created, for loading or saving, so onDestroy and onStartCommand can
     * mark it cancelled from the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Only ever set to true, in onStartCommand, so every later LOAD or EXPAND handled by this
     * service instance reports a cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so that receivers of the loaded and expanded broadcasts, and later EXPAND or SAVE
     * intents, can reach the playlist through getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * The name given to the superclass is used for the worker thread.
     */
    public Audio553032_PlaylistManager() {
        super("Audio553032_PlaylistManager");
    }

    /**
     * Reads the persisted value rather than the volatile field, so callers without a service
     * instance get the last status that any run committed. That includes a status left over if the
     * process ended mid-operation. The stored string must be a PlaylistStatus constant name, which
     * writeStatus guarantees by storing name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(STATUS_KEY)) {
                readStatus = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return readStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Uses commit rather than apply, so the write finishes before the next step and a readStatus
     * from another component sees it right away.
     */
    private void writeStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPref = Audio553032_PlaylistManager.this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(name, status.name()).commit();
            }
        }

    }

    /**
     * The status name goes into the extra, so receivers can tell apart the error cases that share
     * this single action. Filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);

    }

    /**
     * The max age is set to 0, which makes loadPlaylist skip the age check entirely. The 24-hour
     * default applies only to LOAD intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent result = null;
        result = new Intent(ACTION_LOAD, null, context, Audio553032_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Every status change goes through here so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, this.status);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Validates its inputs itself because it is reached both from SAVE and from EXPAND with
     * saveAfterExpanding. A null playlist or a null or empty filename goes straight to
     * ERROR_SAVING without ever entering SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is wrapped around the playlist to be written and stored in the field.
            // While the status is SAVING, onDestroy deliberately leaves it alone.
            this.loader = new PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(Audio553032_PlaylistManager.this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The return value is non-null only for a fresh load. Every other outcome is recorded only in
     * the status (STALE, NOT_FOUND, ERROR_LOADING, or LOADING left unchanged on cancel), and
     * onHandleIntent turns it into a broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started, not from when the file finished reading.
                long now = System.currentTimeMillis();
                this.loader.load(Audio553032_PlaylistManager.this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    boolean run = true;
                    long age = now - this.loader.timestamp;
                    // Worked example: with maxAgeMillisecs 86400000 and a file timestamp 90000000
                    // ms before now, the age of 90000000 exceeds the limit, so the result is STALE
                    // and null. A timestamp later than now gives a negative age, which is also
                    // STALE. A max age of 0 or less accepts any age.
                    if (maxAgeMillisecs > 0) {
                        if (age < 0L) {
                            run = false;
                        } else if (age > maxAgeMillisecs) {
                            run = false;
                        }
                    }
                    if (run) {
                        result = this.loader.getPlaylist(Audio553032_PlaylistManager.this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent broadcasts the load.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other components replace the shared playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
        return;
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);

    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before broadcasting so a receiver calling getCurrentPlaylist sees this playlist.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        // The callers only pass a non-null playlist, which this dereference relies on.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(intent);

    }

    private void broadcastPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells the receiver why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);

    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the shared one, so a later SAVE writes the expanded
        // version.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(intent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process; this must be set before any intent is handled,
        // since every broadcast method uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so a write that has started is allowed to finish.
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the builder is cancelled regardless of status.
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        long maxAgeMillisecs;
        Playlist loadedPlaylist;
        String playlistId;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Audio553032_PlaylistManager.this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    Audio553032_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_LOADING);
                    Audio553032_PlaylistManager.this.broadcastError(filename, null);
                } else {
                    loadedPlaylist = Audio553032_PlaylistManager.this.loadPlaylist(filename, maxAgeMillisecs);
                    // The flag from onStartCommand is checked after loading, so a cancel that
                    // arrives mid-load still reports CANCELLED_LOADING even if the file was read.
                    // In that case the shared playlist is not updated.
                    if (Audio553032_PlaylistManager.this.cancelled) {
                        Audio553032_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        Audio553032_PlaylistManager.this.broadcastError(filename, null);
                    } else {
                        // The loader and expander flags catch cancellation from onDestroy, which
                        // does not set the service-wide flag. An expander cancelled during an
                        // earlier EXPAND also makes this LOAD report a cancellation.
                        if ((Audio553032_PlaylistManager.this.loader == null) || !Audio553032_PlaylistManager.this.loader.isCancelled()) {
                            if ((Audio553032_PlaylistManager.this.expander == null) || !Audio553032_PlaylistManager.this.expander.isCancelled()) {
                                if (loadedPlaylist != null) {
                                    Audio553032_PlaylistManager.this.broadcastPlaylistLoaded(loadedPlaylist, filename);
                                } else {
                                    Audio553032_PlaylistManager.this.broadcastPlaylistNotLoaded(filename);
                                }
                            } else {
                                Audio553032_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                                Audio553032_PlaylistManager.this.broadcastError(filename, null);
                            }
                        } else {
                            Audio553032_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                            Audio553032_PlaylistManager.this.broadcastError(filename, null);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Audio553032_PlaylistManager.this.setStatus(PlaylistStatus.EXPANDING);
                // The expansion starts from whatever playlist the last load or expansion broadcast
                // stored. If there is none, it goes straight to ERROR_EXPANDING with no playlist
                // id.
                loadedPlaylist = Audio553032_PlaylistManager.this.getCurrentPlaylist();
                boolean error = false;
                boolean cancelReported = false;
                Playlist expandedPlaylist = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // Resource ids default to 0 when the extra is missing. The four arrays are
                    // passed to addTracks together, so they are expected to line up by index.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so the save flag is still read, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (Audio553032_PlaylistManager.this.cancelled) {
                        Audio553032_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        Audio553032_PlaylistManager.this.broadcastError(null, loadedPlaylist.id);
                        cancelReported = true;
                    }
                    else {
                        if (loadedPlaylist != null) {
                            Resources resources = Audio553032_PlaylistManager.this.getResources();
                            if (resources != null) {
                                // The builder is kept in a field so onStartCommand and onDestroy
                                // can cancel it from the main thread while build runs.
                                Audio553032_PlaylistManager.this.expander = new PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                                if (Audio553032_PlaylistManager.this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Audio553032_PlaylistManager.this.expander.author = loadedPlaylist.author;
                                    Audio553032_PlaylistManager.this.expander.description = loadedPlaylist.description;
                                    expandedPlaylist = Audio553032_PlaylistManager.this.expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                }
                else {
                    error = true;
                }

                // The branches below pick exactly one outcome per EXPAND, in priority order: a
                // cancellation already reported, then a cancelled builder, then an error or null
                // result, then success.
                if (cancelReported) {
                    // The cancellation has already been broadcast.
                } else if (!error && (Audio553032_PlaylistManager.this.expander != null) && Audio553032_PlaylistManager.this.expander.isCancelled()) {
                    Audio553032_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    Audio553032_PlaylistManager.this.broadcastError(null, playlistId);
                } else if (error || expandedPlaylist == null) {
                    Audio553032_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    Audio553032_PlaylistManager.this.broadcastError(null, playlistId);
                } else {
                    Audio553032_PlaylistManager.this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist from before expansion, while the
                    // broadcast below carries and stores the expanded one.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if (expandedPlaylist != null) {
                        Audio553032_PlaylistManager.this.broadcastPlaylistExpanded(expandedPlaylist);
                    }
                    // The save runs on the same worker call, so its SAVED or ERROR_SAVING
                    // broadcast follows the expanded broadcast.
                    if (saveAfterExpanding) {
                        Audio553032_PlaylistManager.this.savePlaylist(expandedPlaylist, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. It writes the shared playlist, which is
                // null if nothing has been loaded or expanded, and that ends in ERROR_SAVING.
                Audio553032_PlaylistManager.this.setStatus(PlaylistStatus.SAVING);
                Audio553032_PlaylistManager.this.savePlaylist(Audio553032_PlaylistManager.this.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here because this runs on the main thread as soon as the intent
        // arrives. Waiting for onHandleIntent would mean waiting until the current work finished.
        // The intent is still passed to the superclass and reaches onHandleIntent, which ignores
        // it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service triggers onDestroy, which cancels the loader and builder again
            // unless a save is underway.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
