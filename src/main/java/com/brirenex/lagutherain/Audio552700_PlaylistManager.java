/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome by local broadcast and persists a status in SharedPreferences. onHandleIntent dispatches
 * on the action: LOAD goes through loadPlaylist and its age check, EXPAND builds a new playlist
 * from the static currentPlaylist plus four string-array resources and may then save it, and SAVE
 * writes currentPlaylist through savePlaylist. Cancellation does not pass through the queue;
 * onStartCommand sets the volatile cancelled flag and cancels the loader and builder at once, and
 * onHandleIntent checks these after its work finishes. Every status change goes through setStatus,
 * so the static helpers such as readStatus and isExpanding can see the latest status from other
 * components without a service instance.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio552700_PlaylistManager extends IntentService {

    /**
     * The currently loaded playlist.
     * */
    private static Playlist currentPlaylist;

    /**
     * Used to load a playlist from persistent storage and to save it there.
     * */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Used to expand a playlist with tracks from resources.
     * */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The current status of the currently loaded playlist.
     * */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast in
     * onHandleIntent can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when a cancel intent was received.
     * */
    private volatile boolean cancelled;

    /**
     * onHandleIntent dispatches on these actions; ACTION_CANCEL only has an effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.brirenex.lagutherain.Audio552700.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brirenex.lagutherain.Audio552700.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brirenex.lagutherain.Audio552700.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brirenex.lagutherain.Audio552700.PlaylistManager.action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus writes the status name under KEY_STATUS in this preferences file, and readStatus
     * reads it back.
     */
    private static final String PREFS_NAME = "com.brirenex.lagutherain.Audio552700.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * 86400000 ms is 24 hours; this is the limit used when a load intent carries no
     * EXTRA_MAX_AGE_MS.
     */
    private static final long MAX_PLAYLIST_AGE_MS = 86400000L;

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent with no data URI, aimed at this service class.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio552700_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist because of its maxAgeMs > 0L test,
        // so any readable file loads whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    public Audio552700_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio552700_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any check, so isLoadingOrExpanding reports true from here until
                // the load settles on another status.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra the 24-hour default applies; for example a file last modified
                // 25 hours ago ends as STALE and produces a NOT_LOADED broadcast.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, MAX_PLAYLIST_AGE_MS);

                // A missing or empty filename ends the load before any loader is made, and the
                // error broadcast then has no filename extra when the value was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist records its own failure reason in status and returns null on every
                // failure path.
                Playlist result = loadPlaylist(filename, maxAgeMs);

                // Checked after loading, so a cancel that arrives during the load turns even a
                // loaded result into CANCELLED_LOADING. Within this class, cancelled is only ever
                // set to true.
                if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result == null) {
                    // status already holds the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                    // If the loader itself failed, it is ERROR_LOADING. Receivers read the reason
                    // from EXTRA_STATUS.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, so a failed load leaves the
                        // earlier playlist in place for later EXPAND and SAVE requests.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Persisted so that isExpanding and isSavingOrExpanding see the expansion while it
                // runs.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;

                // Copied into a local so every later step uses the same playlist, even if
                // setCurrentPlaylist replaces the static field in the meantime.
                Playlist playlist = currentPlaylist;

                // Nothing has been loaded yet, so the error broadcast carries neither a filename
                // nor a playlist id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                // A missing extra leaves id 0, and Resources.getStringArray throws
                // NotFoundException for an id that does not exist. That exception is not caught
                // here, so callers must pass all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving needs the flag set and a filename other than empty. A null filename
                // passes this test, but savePlaylist rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // If we were instructing to cancel, do not start the expansion operation.
                if (cancelled) {
                    // The cancel is reported once here and the expansion ends.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // The playlist id tells receivers which expansion was dropped.
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // need a PlaylistBuilder to assemble a playlist
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                        if (expander != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel the
                            // build while it runs.
                            final String[] files = res.getStringArray(filesResId);

                            String[] titles = res.getStringArray(titlesResId);

                            String[] descriptions = res.getStringArray(descriptionsResId);

                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // populate the rest of the original Playlist's parameters into the builder.
                            expander.author = playlist.author;
                            expander.description = playlist.description;

                            // add tracks to the builder and build the expanded playlist.
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during build takes precedence even if build returned a playlist, so the
                // result is then discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the playlist as it was before expansion, and gets it
                    // before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expanded != null) {
                        final Intent broadcastIntent = new Intent();

                        // Notify that the playlist was expanded.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // the expanded playlist becomes the current one
                        currentPlaylist = expanded;

                        // send the ID of the expanded playlist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // save the expanded playlist to disk
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast. savePlaylist moves status on to
                        // SAVING and then to SAVED or ERROR_SAVING, so the persisted status does
                        // not stay EXPANDED.
                        savePlaylist(expanded, filename);
                    }

                } else {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If currentPlaylist is null or the filename is
                // missing, the status ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Sends a broadcast notifying the new saved playlist's filename.
     * */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        //Notify a new saved playlist.
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers find out which file was written from this extra.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast to notify the cancellation of a queued intent operation or to notify
     * an error loading/expanding/saving a playlist.
     *
     * @param filename the playlist file, or null.
     * @param playlistId the playlist id, or null.
     * */
    private void broadcastError(String filename, String playlistId) {
        // The status name is read at send time, so every caller sets the status first; all call
        // sites in this class do so.
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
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
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. status
     * records the reason, except for cancel, which leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        // A new loader for each load replaces the field, so a later cancel or onDestroy acts on
        // this loader only.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load runs, so the time spent reading does not count
                // toward the file's age.
                final long loadAttempt = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel, status stays LOADING here; onHandleIntent then sees
                // loader.isCancelled() and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long lastModified = loader.timestamp;
                // For example, loadAttempt 1,000,000,000 and timestamp 999,000,000 give 1,000,000
                // ms, under 86,400,000, so the file is FRESH. A negative value means a timestamp
                // later than now, which also counts as STALE.
                long modifiedAgo = loadAttempt - lastModified;
                if (maxAgeMs > 0L && (modifiedAgo < 0 || modifiedAgo > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is built only after the file passes the age check.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public static String getActionPrefix() {
        // The same prefix starts every ACTION_ and BROADCAST_ name above, so receivers can match
        // on it.
        return "com.brirenex.lagutherain.Audio552700.PlaylistManager.";
    }

    /**
     * The status is read from preferences, not from the service field, so this works without a
     * running instance. When the key is missing the result is UNKNOWN, and Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(KEY_STATUS)) {
                String statusName = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // The playlist is replaced with no status change and no broadcast.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a cancel reach this save loader. onDestroy, however,
            // leaves the loader alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // The success path returns early, so the error lines below run only for bad
                // arguments or an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves broadcastError in this instance, and the persisted copy serves the
        // static readers.
        this.status = status;

        // persist the latest set status
        storeStatus(KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // This goes by the persisted status, so it stays true if the service stops in the middle
        // of an expansion without writing a later status.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status;
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus on another thread sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // user recently asked to cancel.
                if (loader != null) {
                    // The state is set directly, which is what isCancelled() reports to
                    // onHandleIntent and loadPlaylist.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The service stops without waiting for queued intents; onDestroy then cancels any
                // loader or builder still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is not cancelled
        if (status != PlaylistStatus.SAVING) {
            // cancel a pending or running loader operation
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

}
