/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks the work by intent action. A
 * cancel request is caught earlier in onStartCommand on the main thread, where it sets a flag and
 * cancels the running loader or expander before the request is queued. Every status change passes
 * through setStatus, which updates a field and also writes shared preferences, so readStatus and
 * its helpers can query progress from outside the service. The static currentPlaylist is set when
 * a load or expansion succeeds; expansion reads it as its base, and a save writes it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audio553056_PlaylistManager extends IntentService {

    /**
     * Shared preferences file holding the persisted status, so readStatus works without a
     * reference to a running service instance.
     */
    private static final String PREFS_NAME = "com.brirenex.lagutherain.Audio553056.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Every action and broadcast name below is built from this prefix once, when the class
     * initializes.
     */
    private static String ACTION_PREFIX = "com.brirenex.lagutherain.Audio553056.PlaylistManager.";


    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Maximum age in milliseconds of a stored playlist for a load; loadPlaylist skips the age
     * check when this is zero or negative.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";


    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives each service instance; the loaded and expanded broadcasts replace it,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;


    /**
     * In-memory copy of the persisted status; the not-loaded and error broadcasts send its name in
     * the status extra.
     */
    private volatile PlaylistStatus status;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, so it is
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread; savePlaylist also stores its saving loader here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * The string names the worker thread; status stays UNKNOWN until the first setStatus call.
     */
    public Audio553056_PlaylistManager() {
        super("Audio553056_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( prefs != null) {
            if ( prefs.contains( KEY_STATUS)) {
                ret = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper context) {
        return ( readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Each helper reads the preferences afresh, so the answer reflects the last status committed
     * by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return ( s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return ( s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The max age is set to 0, so a load started from this intent skips the staleness check and
     * accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio553056_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcast manager exists before
        // onHandleIntent sends anything.
        broadcastManager = LocalBroadcastManager.getInstance( this);
    }

    @Override
    public void onDestroy() {
        // During a save, playlistLoader holds the saving loader, so it is left alone; a loading
        // loader is stopped by setting its state directly, while the expander is stopped with
        // cancel().
        if ( status != PlaylistStatus.SAVING && playlistLoader != null) {
            if ( playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( playlistExpander != null) {
            if ( playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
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
                // The default of 24*3600*1000 = 86,400,000 ms fits in an int before widening to
                // long, and it applies only when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);

                // A missing filename yields an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result, and a cancelled expander left over from
                    // an earlier expansion in this instance also counts; && binds tighter than ||.
                    if ( cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The broadcast carries the status left by loadPlaylist: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                Playlist basePlaylist, expandedPlaylist = null;
                boolean save = false;

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever currentPlaylist holds, so a successful load or a
                // setCurrentPlaylist call must come first.
                basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null);
                } else {
                    // Each id must name a string array resource, because getStringArray throws
                    // Resources.NotFoundException for an id such as the default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING and an error broadcast.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if ( cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlistId = basePlaylist.id;
                        broadcastError( null, playlistId);
                        return;
                    } else if (basePlaylist != null) {
                        playlistId = basePlaylist.id;
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes its id and name from the base playlist, and
                            // description and author are copied before the tracks from the four
                            // resource arrays are added.
                            playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray( filesResId);
                                String[] titles = res.getStringArray( titlesResId);
                                String[] descriptions = res.getStringArray( descriptionsResId);
                                String[] trackTypes = res.getStringArray( trackTypesResId);
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.author = basePlaylist.author;
                                expandedPlaylist = playlistExpander.addTracks( files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while tracks are being built is reported instead of
                    // the built playlist.
                    if ( playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId);
                    } else if ( expandedPlaylist != null) {
                        // The order matters: AudioService is given the base playlist, then the
                        // broadcast replaces currentPlaylist with the expanded one, and only after
                        // that is the expanded playlist saved under the requested filename.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if ( save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, basePlaylist.id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds, so after an expansion this writes the
                // expanded playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the playlist is fresh enough; every other
     * path returns null and leaves a status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null and leaves the status unchanged; a failed one sets
                // ERROR_LOADING.
                if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long delta = currentTimeMillisecs - playlistLoader.timestamp;
                    // Example: with a max age of 86,400,000 and a stored timestamp 90,000,000 ms
                    // before now, delta is 90,000,000, which exceeds the limit, so the status is
                    // STALE and null is returned; a timestamp in the future gives a negative delta
                    // and is also stale.
                    if ( maxAgeMillisecs > 0L && (delta < 0L || delta > maxAgeMillisecs)) {
                        setStatus( PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if ( playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every status change goes through here, keeping the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(KEY_STATUS, newStatus);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader lets onStartCommand reach the saving loader, while
            // onDestroy leaves it alone because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if ( playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus( PlaylistStatus.SAVED);
                    broadcastPlaylistSaved( filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING);
                    broadcastError( filename, null);
                }
            }
        } else {
            setStatus( PlaylistStatus.ERROR_SAVING);
            broadcastError( filename, null);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if ( playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if ( playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
            // the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if ( playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // This is where the expanded playlist becomes current, replacing the base it was built
            // from.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when not null, so receivers must handle
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if ( playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the
     * broadcast that follows setStatus is sent.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if ( prefs != null) {
            editor = prefs.edit();
            if ( editor != null) {
                editor.putString( key, value.name());
                editor.commit();
            }
        }
    }

}
