/*
 * Loads, expands and saves one playlist in a background service, and reports each outcome both as
 * a local broadcast and as a status name kept in shared preferences. Callers send intents, for
 * example from createLoadIntent, and onHandleIntent dispatches on the action. LOAD reads a file
 * through a PlaylistLoader and checks its age. EXPAND builds a new playlist from four string-array
 * resources on top of the current playlist's id and name. SAVE writes the current playlist to a
 * file. The current playlist is a static field set just before the loaded or expanded broadcast
 * goes out, so receivers can fetch it with getCurrentPlaylist.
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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand, on the main thread, so it can reach work already running. Status is kept in
 * SharedPreferences so other components can read it through readStatus.
 */
public class Audio553044_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the action and broadcast names; getActionPrefix exposes it so receivers can
     * build matching filters.
     */
    private static final String PREFIX = "com.brirenex.lagutherain.Audio553044.PlaylistManager.";
    /**
     * Name of the preferences file that setStatus writes and readStatus reads; both must use the
     * same name for status to be visible outside the service.
     */
    private static final String PREFS_NAME = "com.brirenex.lagutherain.Audio553044.PlaylistManager";

    // PlaylistManager Actions
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    // PlaylistManager Extras
    private static final String EXTRA_FILENAME = "com.brirenex.lagutherain." + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain." + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain." + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain." + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brirenex.lagutherain." + "PlaylistManager.extra.STATUS";

    // PlaylistManager Broadcasts

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

    // PlaylistManager Helper Objects
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy, so
     * volatile makes the newest loader visible to a CANCEL.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set, this stays true for the rest of this service instance, so every later LOAD or
     * EXPAND that the instance handles reports a cancelled status.
     */
    private volatile boolean cancelled;

    // PlaylistManager Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The currently loaded playlist, if any
    private static Playlist properties;

    public Audio553044_PlaylistManager() {
        super("Audio553044_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Status is read from preferences rather than from a service instance, so any component
     * holding a context can query it without binding.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        String key = "STATUS";
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp == null) return defaultStatus;

        // Stored values come only from saveStatus writing s.name(), so valueOf turns them back
        // into the same enum constant.
        if (sp.contains(key))
            return PlaylistStatus.valueOf(sp.getString(key, PlaylistStatus.UNKNOWN.name()));
        else
            return defaultStatus;
    }

    static Playlist getCurrentPlaylist() {
        return properties;
    }

    static void setCurrentPlaylist(Playlist props) {
        properties = props;
    }


    static boolean isExpanding(ContextWrapper cw) {
        if (readStatus(cw) == PlaylistStatus.EXPANDING) return true;

        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) return true;

        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        status = readStatus(cw);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) return true;

        return false;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylistFile, so any readable file
     * counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio553044_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag catches work that has not yet created a loader or expander, while the
                // two calls below stop helpers that are already running.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to IntentService, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel any running work when the service is destroyed
        if (!PlaylistStatus.SAVING.equals(status) && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is
                // one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist properties = loadPlaylistFile(filename, maxAge);
                    // Check for cancellation
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (properties != null) {
                        // Playlist File Successfully Loaded
                        sendPlaylistLoadedBroadcast(filename, properties);
                    } else {
                        // Playlist Not Loaded
                        sendPlaylistNotLoadedBroadcast(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied into a local once, so a call to setCurrentPlaylist
                // during the build cannot change which playlist is expanded or which id is
                // reported.
                final Playlist current = Audio553044_PlaylistManager.properties;

                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                final String currId = current.id;

                Playlist expanded;

                // Each resource id defaults to 0, which getStringArray cannot resolve, so callers
                // must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving whatever the extra says. A missing filename
                // (null) passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, current.id);
                    expanded = null;
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                }

                // Checked after build because onStartCommand can cancel the expander on the main
                // thread while addTracks is running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currId);
                } else if (expanded != null) {
                    // The status is set first because the broadcast that follows replaces the
                    // current playlist with the expanded one. A requested save then moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(current);

                    sendPlaylistExpandedBroadcast(expanded);

                    if (saveAfterExpanding) savePlaylist(expanded, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, currId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist, meaning the last one loaded or expanded; if
                // there is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(properties, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist props, String filename) {
        // Null or empty input fails at once, and the filename is echoed in the error broadcast. A
        // null filename is left out of the broadcast by sendErrorBroadcast.
        if (props == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the loader field, which is what onDestroy checks; its SAVING
            // guard keeps this save from being cancelled.
            loader = new Playlist.PlaylistLoader(props);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist properties = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null; // Not loaded
        try {
            // The time is taken before load, so time spent reading the file does not count toward
            // the age. Example: with maxAge 86,400,000 and a timestamp 1,000 ms before now, age is
            // 1,000 and the playlist is FRESH. A timestamp after now gives a negative age, which
            // is STALE unless maxAge is 0 or below.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled loader returns null and leaves the status at LOADING; a failed one sets
            // ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    properties = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist is handed to AudioService; a stale one is dropped and
                    // properties stays null.
                    AudioService.onPlaylistLoaded(properties);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return properties;
    }

    /**
     * Every outcome path calls this before it broadcasts, because the error and not-loaded
     * broadcasts copy the status field into their extras.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        saveStatus("STATUS", s);
    }

    private void saveStatus(final String name, final PlaylistStatus s) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor e = sp.edit();
        if (e == null) return;

        e.putString(name, s.name());
        // commit writes synchronously, so once setStatus returns, readStatus already sees the new
        // value.
        e.commit();
    }

    private void sendPlaylistNotLoadedBroadcast(final String f) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the status to tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, f);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistLoadedBroadcast(String filename, Playlist props) {
        // No broadcast is sent and the current playlist is left unchanged when props is null.
        if (props == null) return;

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The playlist is made current before sending, so receivers that call getCurrentPlaylist
        // while handling the broadcast get this playlist.
        setCurrentPlaylist(props);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, props.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSavedBroadcast(final String f) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, f);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist expanded) {
        if (expanded == null) return;

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // This replaces the current playlist with the expanded copy, so a later SAVE writes the
        // expanded tracks.
        setCurrentPlaylist(expanded);

        intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename is attached for load and save failures, and the playlist id for expand
     * failures; either may be absent, and the status name is always included.
     */
    private void sendErrorBroadcast(String filename, String expandedId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (expandedId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedId);
        broadcastManager.sendBroadcast(intent);
    }

}
