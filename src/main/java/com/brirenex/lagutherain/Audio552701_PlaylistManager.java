/*
 * Runs playlist jobs on an IntentService worker thread, one queued intent at a time, and reports
 * each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a
 * file through loadPlaylist, EXPAND builds a new playlist from four string-array resources on top
 * of the static current playlist, and SAVE (or EXPAND with a save request) writes through
 * savePlaylist. The LOAD, EXPAND and SAVE paths record progress with setStatus, which also stores
 * it in shared preferences so the static is* helpers can query it from any context. A CANCEL
 * intent is caught in onStartCommand on the main thread, which flags the loader and expander while
 * a job may still be running. The static currentPlaylist is shared by LOAD, EXPAND and SAVE and by
 * callers of getCurrentPlaylist and setCurrentPlaylist.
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

public class Audio552701_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it on success and SAVE
     * writes it out.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so volatile
     * makes the write visible to a running job.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Replaced by the worker for each load or save while onStartCommand and onDestroy read it on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The in-memory status that broadcasts report; starts UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio552701_PlaylistManager() {
        super("Audio552701_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio552701.PlaylistManager.action.LOAD", null, context,
                Audio552701_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check, since loadPlaylist only checks a positive
        // maxAge; without this extra onHandleIntent would pass 86400000.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. A cancelled load leaves
     * the status unchanged, and the caller checks the loader for it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        if (null != this.loader) {
            try {
                Playlist playlist = null;
                // Taken before the load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    // A positive maxAge rejects playlists older than that (or dated in the future).
                    long age = now - this.loader.timestamp;
                    // Example: now 10000, timestamp 4000, maxAge 5000 gives age 6000, which
                    // exceeds 5000, so the status becomes STALE and null is returned.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the same private preferences file that persistStatus writes, so it reflects the last
     * setStatus of any instance, or UNKNOWN if none was stored. valueOf needs a constant's exact
     * name, which persistStatus supplies through name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.brirenex.lagutherain.Audio552701.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Matches the start of every action and broadcast string in this class, but not of the
        // extra keys.
        return "com.brirenex.lagutherain.Audio552701.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code set the playlist that EXPAND extends and SAVE writes.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Reached from SAVE when no playlist is current or no filename was given, and from EXPAND
        // when filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist being written; while the status is SAVING, onDestroy
        // leaves it alone.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, (String) null);
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step: broadcasts read the field, readStatus reads the
     * stored copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lagutherain.Audio552701.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        this.broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.brirenex.lagutherain.Audio552701.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit() writes synchronously, so readStatus sees the new status before the next
                // step runs.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this to report
     * the right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lagutherain.Audio552701.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status rather than the field, so it works without a reference to a
        // running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an EXPAND job may save its result afterwards.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast method depends on it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled unless a save is in progress.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancels the expander only if it is running or pending.
        if (!(this.expander == null || (!this.expander.isRunning() && !this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            Playlist playlist;
            if ("com.brirenex.lagutherain.Audio552701.PlaylistManager.action.LOAD".equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }
                playlist = loadPlaylist(filename,
                        intent.getLongExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                // Cancellation is checked before the result, so a CANCEL that arrives after
                // loadPlaylist finished still replaces FRESH with CANCELLED_LOADING and skips the
                // loaded broadcast.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                } else if (playlist != null) {
                    Intent intent2;
                    if (playlist != null) {
                        intent2 = new Intent();
                        intent2.setAction("com.brirenex.lagutherain.Audio552701.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        intent2.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
                        intent2.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(intent2);
                    }
                    return;
                } else {
                    Intent intent3 = new Intent();
                    intent3.setAction("com.brirenex.lagutherain.Audio552701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // Receivers learn the cause here: STALE, NOT_FOUND or ERROR_LOADING.
                    intent3.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(intent3);
                    return;
                }
            } else if ("com.brirenex.lagutherain.Audio552701.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the base fixed even if setCurrentPlaylist is called during
                // the expansion.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                // Kept for the error broadcasts below, which name the playlist that was being
                // expanded.
                String playlistId = current.id;
                // Each of these four extras names a string-array resource; the arrays supply
                // files, titles, descriptions and track types in parallel.
                int filesResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so the save is still attempted and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                playlist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, current.id);
                    return;
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the current id, name, description and author, and
                        // takes its tracks from the four arrays.
                        this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] desc = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);
                            this.expander.description = current.description;
                            this.expander.author = current.author;
                            playlist = this.expander.addTracks(files, titles, desc, types).build();
                        }
                    }
                }
                // A cancelled expander skips the success and error branches and ends with
                // CANCELLED_EXPANDING.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(current);
                        if (playlist != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction("com.brirenex.lagutherain.Audio552701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast so receivers reading
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            intent4.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(intent4);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVED or ERROR_SAVING, so
                            // EXPANDED is not the final stored status.
                            savePlaylist(playlist, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistId);
                return;
            } else if ("com.brirenex.lagutherain.Audio552701.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is current; with none set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.brirenex.lagutherain.Audio552701.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here, since onStartCommand already acted on the cancel before this
                // intent was queued.
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can flag a job that the
        // worker is still running.
        if (intent != null && "com.brirenex.lagutherain.Audio552701.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
