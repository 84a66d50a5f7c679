/*
 * Runs playlist jobs one at a time on a background worker. LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist to a file. Each job records its progress in a status kept both in a field and
 * in private shared preferences, so the static helpers can read it from any component. Results go
 * out as local broadcasts carrying the filename, playlist id or status. A loaded or expanded
 * playlist is held in a static that the load, expand and save paths share. A CANCEL intent is
 * caught before it is queued and marks the loader and builder cancelled, which the running job
 * checks after its work returns.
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

public class Audio553006_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast goes through it, so they are delivered only inside this
     * app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the last value written to preferences; volatile because onDestroy reads it on the
     * main thread while jobs set it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy mark it cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it outlives this service instance: a later EXPAND or SAVE, even in a new
     * instance, works on the playlist an earlier LOAD or EXPAND left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent and never reset, so every LOAD or EXPAND handled later by the
     * same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audio553006_PlaylistManager() {
        super("Audio553006_PlaylistManager");
    }

    /**
     * The zero max age makes loadPlaylist skip its staleness test, so this load returns the file's
     * playlist whatever its age; intents without the extra get an 86400000 ms (24 hour) limit from
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553006.PlaylistManager.action.LOAD", null, context, Audio553006_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxageMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (loader != null) {
            try {
                // now is taken before load runs, so the time spent loading does not count towards
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the load is cancelled, the status stays LOADING; if open reports an error, it
                // becomes ERROR_LOADING. Either way null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxage 86400000 and a timestamp 90000000 ms before now, pAge is
                    // 90000000, above the limit, so the status becomes STALE and null is returned;
                    // a timestamp later than now gives a negative age and is also treated as
                    // stale.
                    long pAge = now - loader.timestamp;
                    // maxage 0 = always load
                    if (maxageMilliSecs > 0 && (pAge < 0 || pAge > maxageMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the new playlist here, but currentPlaylist is
                        // only set by onHandleIntent after its cancellation check.
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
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
        }
        return p;
    }

    /**
     * Reads the same preferences file that setStatus writes; with nothing stored it gives UNKNOWN.
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.brirenex.lagutherain.Audio553006.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * True from the start of a LOAD or EXPAND job until that job stores its final status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING is also set by a save that follows an expand, replacing EXPANDED.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Every action and broadcast name in this class starts with this string.
     */
    public static String getActionPrefix() {
        return "com.brirenex.lagutherain.Audio553006.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio553006_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast,
     * without creating a loader; otherwise a loader wrapping the playlist writes the file, and
     * success ends at SAVED with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is created, so onDestroy, which skips cancelling the
        // loader while the status is SAVING, leaves this write alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves broadcasts and onDestroy in this instance; the preference serves readStatus
     * callers elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.brirenex.lagutherain.Audio553006.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                // commit is synchronous, so a readStatus call made from anywhere after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lagutherain.Audio553006.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status setStatus stored last, so callers set the error status before
        // calling this.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lagutherain.Audio553006.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still running or pending is marked cancelled.
            if (null != loader && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, including while an expanded playlist is
        // being saved.
        if (null != builder && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // CANCEL reaches the job running now instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brirenex.lagutherain.Audio553006.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != builder) {
                    builder.cancel();
                }
                // Stopping the service runs onDestroy. The CANCEL intent is still handed to super
                // below, and when it reaches onHandleIntent it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brirenex.lagutherain.Audio553006.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding turns
                // true as soon as the job starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
                long maxageMilliSecs = intent.getLongExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxageMilliSecs);
                    // The cancel test comes first, so a cancelled load reports CANCELLED_LOADING
                    // whether loadPlaylist returned null or a playlist.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != builder && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == p) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brirenex.lagutherain.Audio553006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The receiver learns why nothing was loaded from STATUS, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else if (null != p) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brirenex.lagutherain.Audio553006.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the loaded playlist.
                        currentPlaylist = p;
                        broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.brirenex.lagutherain.Audio553006.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Expanding needs a playlist left by an earlier LOAD or EXPAND; with none the job
                // ends at ERROR_EXPANDING with an error broadcast carrying no id.
                Playlist partialPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String filename = null;
                if (null != partialPlaylist) {
                    playlistId = partialPlaylist.id;
                    int files_res_id = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_res_id = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set it
                    // reaches savePlaylist, which rejects it with ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    } else if (partialPlaylist != null) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The new playlist keeps the current one's id, name, description and
                            // author; its tracks come from four parallel string arrays named by
                            // resource id extras the caller supplies.
                            builder = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.name);
                            if (null != builder) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] trackTypesArr = resources.getStringArray(track_types_res_id);
                                builder.description = partialPlaylist.description;
                                builder.author = partialPlaylist.author;
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypesArr)
                                                     .build();
                            }
                        }
                    }
                    // This test runs after build returns, so a cancellation during the build
                    // leaves newPlaylist unused and currentPlaylist unchanged.
                    if (null != builder && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != newPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is replaced by newPlaylist just after.
                        AudioService.onPlaylistExpanded(partialPlaylist);
                        if (null != newPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.brirenex.lagutherain.Audio553006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // A save here replaces EXPANDED with SAVING and then SAVED or
                        // ERROR_SAVING, so readStatus reports the save result.
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brirenex.lagutherain.Audio553006.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again in savePlaylist; a null currentPlaylist or a null
                // or empty filename ends at ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.brirenex.lagutherain.Audio553006.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
