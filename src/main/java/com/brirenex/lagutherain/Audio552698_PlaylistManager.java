/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll progress through readStatus and the is… helpers without binding to the
 * service. A loaded or expanded playlist is kept in a static field, which EXPAND and SAVE then use
 * as their input, so a LOAD normally has to succeed first. CANCEL intents are handled in
 * onStartCommand on the main thread, which flags the running loader or builder while the worker is
 * busy.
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

public class Audio552698_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it, so a status must be set before those are sent.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives a single service instance and is shared with any caller of
     * getCurrentPlaylist in the process.
     */
    private static Playlist loadedPlaylist;
    /**
     * Serves both loading and saving; onStartCommand and onDestroy reach into it from the main
     * thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio552698_PlaylistManager() {
        super("Audio552698_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent lacking the
     * extra falls back to 86400000 ms in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio552698.PlaylistManager.action.LOAD", null, context, Audio552698_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or throws. Cancelled loads leave
     * the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the load, so the age is measured from when the request started
                // rather than from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    return playlist;
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                } else {
                    // a positive max age rejects stored playlists older than it
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale.
                    // Example: with a max of 86400000 and a stored timestamp 90000000 ms before
                    // now, age 90000000 exceeds the max and the result is STALE; with a max of 0
                    // the check is skipped.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told before onHandleIntent sends the PLAYLIST_LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                // Caught ahead of IOException because FileNotFoundException is a subclass; the
                // order is what gives a missing file NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file that saveStatus writes, so any component with a Context can read
        // the worker's progress.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brirenex.lagutherain.Audio552698.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Values under STATUS are only ever written by saveStatus from an enum name(), which
            // is what valueOf needs to succeed.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.brirenex.lagutherain.Audio552698.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null or empty playlist or filename records ERROR_SAVING and broadcasts an error without
     * touching the file; otherwise it moves through SAVING to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader kept from an earlier load, so a later CANCEL or onDestroy acts on
        // this save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the persisted value are always updated together, keeping readStatus in step
     * with what the worker broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.brirenex.lagutherain.Audio552698.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is on disk
                // before the next step or broadcast.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The extra STATUS comes from the field, so callers set the failing status first; filename and
     * id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast helper uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader whose status is SAVING is left alone, so destroying the service does not cancel
        // a save in progress, while a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.brirenex.lagutherain.Audio552698.PlaylistManager.action.LOAD".equals(action)) {
            // Set first so isLoadingOrExpanding reports true for the whole request, including the
            // early error exit.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading because a CANCEL can arrive while load() runs; loadPlaylist
            // returns null for a cancelled loader without setting a status, so CANCELLED_LOADING
            // is recorded here.
            if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    i.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast, so receivers calling getCurrentPlaylist get this
                    // playlist.
                    setCurrentPlaylist(playlist);
                    i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(i);
                }
                return;
            }
            // Reached for NOT_FOUND, STALE and ERROR_LOADING; receivers tell these apart from the
            // STATUS extra.
            Intent i = new Intent();
            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory("android.intent.category.DEFAULT");
            i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
            i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(i);
            return;
        } else if ("com.brirenex.lagutherain.Audio552698.PlaylistManager.action.EXPAND".equals(action)) {
            Playlist playlist;
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever LOAD or setCurrentPlaylist last stored; with none, the
            // request ends with ERROR_EXPANDING and an error carrying neither filename nor id.
            playlist = getCurrentPlaylist();
            if (playlist != null) {
                // Captured so the cancel and error broadcasts below can name the playlist without
                // relying on the builder.
                String generatedPlaylistId = playlist.id;
                int filesResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, since only the empty string is rejected;
                // savePlaylist then records ERROR_SAVING and sends an error broadcast.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the id, name, description and source of the
                        // current one and gains tracks from four parallel string-array resources
                        // named by the intent.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            expander.description = playlist.description;
                            expander.source = playlist.source;
                            expandedPlaylist = expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                        }
                    }
                }
                // A CANCEL received while the tracks were being added wins over a built result,
                // and the expanded playlist is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, generatedPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        i.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the loaded one before the broadcast, so
                        // receivers and a following SAVE see the expanded version.
                        setCurrentPlaylist(expandedPlaylist);
                        i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }
                    // Runs after EXPANDED has been broadcast, so the status moves on from EXPANDED
                    // to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, generatedPlaylistId);
                }
                return;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if ("com.brirenex.lagutherain.Audio552698.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist or no filename, savePlaylist replaces SAVING with
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME"));
        } else if ("com.brirenex.lagutherain.Audio552698.PlaylistManager.action.CANCEL".equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a loader or
        // builder that the worker is still using.
        if (intent != null && "com.brirenex.lagutherain.Audio552698.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf is called without a start id, so the service is asked to stop even while
            // other intents wait in the queue.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; when the worker reaches it,
        // onHandleIntent does nothing for that action.
        return super.onStartCommand(intent, flags, startId);
    }
}
