/*
 * Runs playlist work on the IntentService's single background thread. Load, expand, save and
 * cancel requests arrive as Intents, and each result goes out as a local broadcast on this class's
 * own action strings. Every step records a PlaylistStatus twice, in the volatile field and in
 * private shared preferences, so static helpers such as readStatus and isLoadingOrExpanding can
 * report progress to code that only holds a Context. A successful load or expand leaves its
 * playlist in a static field that setCurrentPlaylist and getCurrentPlaylist also use, and expand
 * and save work on that field, so one of those must come first. A cancel is caught in
 * onStartCommand on the main thread, before the queue, and marks the running loader and builder as
 * cancelled.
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
 * Manager for background loading, expanding and saving of playlists.
 */
public class Audioplayer_1597463450_a6121b4f62_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the last status under KEY_STATUS; readStatus
     * and storeStatus must use the same name to see each other's value.
     */
    private static final String PREFS_NAME =
            "com.brirenex.lagutherain.Audioplayer_1597463450_a6121b4f62.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Actions handled in onHandleIntent, except ACTION_CANCEL, which takes effect in
     * onStartCommand and is then ignored when it comes off the queue.
     */
    private static final String ACTION_LOAD =
            "com.brirenex.lagutherain.Audioplayer_1597463450_a6121b4f62.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.brirenex.lagutherain.Audioplayer_1597463450_a6121b4f62.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.brirenex.lagutherain.Audioplayer_1597463450_a6121b4f62.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.brirenex.lagutherain.Audioplayer_1597463450_a6121b4f62.PlaylistManager.action.CANCEL";

    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers in this app's
     * process get them; like the request actions they start with the prefix returned by
     * getActionPrefix.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.brirenex.lagutherain.Audioplayer_1597463450_a6121b4f62.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.brirenex.lagutherain.Audioplayer_1597463450_a6121b4f62.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.brirenex.lagutherain.Audioplayer_1597463450_a6121b4f62.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.brirenex.lagutherain.Audioplayer_1597463450_a6121b4f62.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.brirenex.lagutherain.Audioplayer_1597463450_a6121b4f62.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a shorter prefix than the actions, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME =
            "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives one service instance: an IntentService stops itself when its queue is
     * empty, yet the playlist stays available to later expand or save requests and to
     * getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * These volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent in onStartCommand; the load and expand branches check it.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1597463450_a6121b4f62_PlaylistManager() {
        super("Audioplayer_1597463450_a6121b4f62_PlaylistManager");
    }

    /**
     * Sends a maximum age of 0, which loadPlaylist treats as no age limit, so a file of any age is
     * accepted; an intent that lacks this extra gets one day (86400000 ms) in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1597463450_a6121b4f62_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever nothing usable was read. On cancel after open, the status is left as
     * the caller set it, normally LOADING; on failure after open, it is set to ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before load, so the age is measured from the start of loading,
                // not from its end.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return playlist;
                }
                // Example: with maxAgeMillis 86400000, a file stamped 90000000 ms before now is
                // STALE, and so is one stamped in the future, since its age is negative; with
                // maxAgeMillis 0 this check is skipped.
                long age = now - playlistFile.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Only this path returns a playlist: the status becomes FRESH and AudioService is
                // told before the caller broadcasts the result.
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so callers without the service instance see the last status
     * stored; before any status is written it returns UNKNOWN. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            return PlaylistStatus.valueOf(
                    sharedPrefs.getString(KEY_STATUS, defaultStatus.name()));
        } else {
            return defaultStatus;
        }
    }

    /**
     * Every request and broadcast action in this class starts with this string, so receivers can
     * match them by prefix.
     */
    public static String getActionPrefix() {
        return "com.brirenex.lagutherain.Audioplayer_1597463450_a6121b4f62.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, and nothing is written. Otherwise the status goes from SAVING to SAVED with a
     * saved broadcast, or to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in playlistFile so onDestroy can find it; onDestroy does not cancel the loader
        // while the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change goes both to the field and, through a synchronous commit, to preferences, so
     * readStatus sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is set in onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = this.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers must call setStatus first;
     * filename and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any Context without
     * a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager with no null check, so it must exist before
        // onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless a save is under
        // way, so a save is not cut short; the builder is cancelled whenever it is pending or
        // running.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so other components see the
                // load as soon as it starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes precedence over any result: a set cancel flag, or a cancelled
                // loader or builder, reports CANCELLED_LOADING even when a playlist was read.
                if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed load keeps
                        // the previous one.
                        loadedPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // Reached when no playlist came back without a cancel; status then holds
                    // NOT_FOUND, ERROR_LOADING or STALE and tells receivers which.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current static playlist; with none, it ends with
                // ERROR_EXPANDING and an error broadcast that has neither filename nor id.
                final Playlist playlistBase = loadedPlaylist;
                Playlist playlist = null;
                if (playlistBase != null) {
                    String playlistId = playlistBase.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag; a null filename still passes
                    // this test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false);
                    // A cancel that arrived before this point stops the expand before any resource
                    // arrays are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistBase.id);
                        return;
                    } else if (playlistBase != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is held in a field so onStartCommand and onDestroy can
                            // cancel it while addTracks runs; it takes the id and name of the base
                            // playlist.
                            expander =
                                    new Playlist.PlaylistBuilder(playlistBase.id, playlistBase.name);
                            if (expander != null) {
                                final String[] filesRes = res.getStringArray(filesResId);
                                final String[] titlesRes = res.getStringArray(titlesResId);
                                final String[] descriptionsRes =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypesRes =
                                        res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the comments of the base playlist.
                                // Only the tracks come from the resource arrays.
                                final String comments = playlistBase.description;
                                expander.description = comments;
                                playlist = expander.addTracks(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
                            }
                        }
                    }
                    // A builder cancelled during addTracks leads to CANCELLED_EXPANDING whatever
                    // build returned.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the base playlist; only after that does the
                            // static field switch to the expanded one, just before the broadcast.
                            AudioService.onPlaylistExpanded(playlistBase);
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            // The save runs after the expanded broadcast, and its SAVING and then
                            // SAVED or ERROR_SAVING statuses replace EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; with no current playlist or no
                // filename, it ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled by onStartCommand, ignore
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // work that onHandleIntent is already doing. stopSelf then stops the service, which leads
        // to onDestroy. Every intent, cancels included, is still passed to super for queuing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
