/*
 * Runs playlist work one request at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it.
 * Callers build intents with the action and extra constants, onHandleIntent dispatches on the
 * action, and results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. Each step's status is kept in a field and also written to SharedPreferences, so the
 * static helpers can read it from any ContextWrapper without a reference to the service. The
 * loaded or expanded playlist is held in the static currentPlaylist, which expand and save read,
 * so those actions need an earlier successful load or a call to setCurrentPlaylist. Cancel
 * requests are handled in onStartCommand on the main thread by setting flags that the worker
 * checks after its load or build returns.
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
 * {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio552992_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * nothing here clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by the worker for each load or save while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Mirrors the last setStatus call; broadcasts copy its name into EXTRA_STATUS, and onDestroy
     * checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so the playlist outlives each service instance and the static accessors can reach it
     * without the service.
     */
    private static Playlist currentPlaylist;

    public static final String INTENT_ACTION_PREFIX =
            "com.brirenex.lagutherain.Audio552992.PlaylistManager.";

    // Extra keys use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_KEY_PREFIX = "com.brirenex.lagutherain.PlaylistManager.";

    protected static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    protected static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX +
            "broadcast.ERROR";

    /**
     * Extras are read with defaults when absent: null for strings, 0 for resource ids, false for
     * the save flag, and one day for the maximum age.
     */
    protected static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX +
            "extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX +
            "extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";

    /**
     * The action prefix without its trailing dot, giving
     * "com.brirenex.lagutherain.Audio552992.PlaylistManager".
     */
    protected static final String PLAYLIST_MANAGER_PREFS_NAME = INTENT_ACTION_PREFIX.substring(0,
            INTENT_ACTION_PREFIX.length() - ".".length());
    /**
     * Key under which the status enum's name is stored in the preferences named above.
     */
    protected static final String PREFS_STATUS = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000; used only as the fallback maximum age when a load intent
     * lacks EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;

    public Audio552992_PlaylistManager() {
        super("Audio552992_PlaylistManager");
    }

    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent aimed at this service; the maximum age of 0 turns off the
     * staleness check in loadPlaylist, which applies only when the age limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(
                ACTION_LOAD, null, context, Audio552992_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file is
     * fresh enough; otherwise it returns null and leaves a status for the caller to report. If the
     * loader was cancelled without failing, the status stays as the caller left it (LOADING), and
     * the caller's own cancellation check then reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader == null) {
            return result;
        }
        try {
            // Taken before the load starts, so the file's age is measured from the moment the
            // request began.
            long currentTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long fileAgeMillis = currentTimeMillis - playlistLoader.timestamp;
                // A timestamp in the future (negative age) also counts as stale. Example: with a
                // limit of 86,400,000 and a file written two days earlier, the age is 172,800,000,
                // which exceeds the limit, so the status becomes STALE and null is returned.
                if (maxAgeMillisecs > 0 &&
                        (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told of the new playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(result);
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that is not an enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String defaultValue = PlaylistStatus.UNKNOWN.name();
            String statusName = prefs.getString(PREFS_STATUS, defaultValue);
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not the field, so they reflect the last written step
     * of whichever instance ran most recently.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
     * the file; success broadcasts SAVED, and an IOException broadcasts an error instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field must be set before any broadcast, because broadcastError and the not-loaded
     * broadcast read this.status for their EXTRA_STATUS value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // localBroadcastManager is set in onCreate, so broadcasts work only after the service has
        // been created.
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * The status extra is always included; the filename and playlist id are added only when they
     * are not null, so receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(result);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is fetched once per service instance and reused by every broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already in
     * progress instead of waiting behind it in the queue; the cancel intent is still passed on to
     * super and later reaches onHandleIntent, where it matches no branch.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state field, while the builder
                    // exposes a cancel method.
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled on destroy unless the status is SAVING, in
        // which case it is left alone.
        if (status != com.brirenex.lagutherain.PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch first records an in-progress status, then replaces it with a final status
        // before it broadcasts.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAgeMillid = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillid);
                    // Checked after loadPlaylist returns, so a cancel that arrives during the load
                    // yields CANCELLED_LOADING even if a playlist came back; a cancelled builder
                    // from an earlier expand also counts.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(result);
                        }
                    } else {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is what loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader reported neither success nor
                        // failure.
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(result);
                    }
                } else {
                    // A null or empty filename is reported as an error without trying to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared current playlist; without one, the outer
                // else reports ERROR_EXPANDING with a null playlist id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null filename passes this test
                    // ("".equals(null) is false), so the later savePlaylist call rejects it with
                    // ERROR_SAVING after the expanded broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts with the current playlist's id and name and
                            // copies its description and author, so the expanded playlist keeps
                            // the same id.
                            playlistExpander = new PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                expandedPlaylist = playlistExpander.
                                        addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while build was running; the partly built
                    // result is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and before
                        // receivers hear of the expansion.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist get the expanded version.
                            currentPlaylist = expandedPlaylist;
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(result);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, so receivers see EXPANDED
                            // first and then SAVED or an error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING when there is no current
                // playlist or the filename extra is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(Audio552992_PlaylistManager.EXTRA_FILENAME));
            }
        }
    }
}
