/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome as a local broadcast, and stores a status value in shared preferences so other
 * components can query it through the static helpers. LOAD reads a file through a PlaylistLoader,
 * checks the playlist's age and publishes it as the static current playlist. EXPAND builds a new
 * playlist from the current one plus four string-array resources and can then save it. SAVE writes
 * the current playlist. CANCEL is handled in onStartCommand on the main thread, so it can reach
 * the loader or builder while another intent is still running.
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

// Gestiona las listas de reproducción de 553009
public class Audio553009_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus. It is volatile because onHandleIntent writes it
     * on the worker thread, while onDestroy and the broadcast helpers read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the most recent loader or builder so that CANCEL and onDestroy, which run on the main
     * thread, can cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it is shared across service instances and with callers. It is written on LOAD or
     * EXPAND success and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio553009_PlaylistManager() {
        super("Audio553009_PlaylistManager");
    }

    /**
     * Reads the status from the same preferences file that setStatus commits to, and returns
     * UNKNOWN when the key is absent. valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brirenex.lagutherain.Audio553009.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.brirenex.lagutherain.Audio553009.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field. They work without a service instance
     * and reflect the last setStatus even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return
                (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return
                (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because it treats
     * any value of 0 or less as no limit. Without this extra, the default is 86400000 ms, which is
     * 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio553009_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so it must be set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone while status is SAVING, so a write in progress is
        // not marked cancelled. A builder is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here because IntentService runs queued intents one at a time.
            // Handling it in onHandleIntent would only happen after the current load or expand had
            // finished. The intent is still passed to super, so it is queued, and its
            // onHandleIntent branch does nothing.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        long maxAgeMillis;
        if (intent != null) {
            action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
                maxAgeMillis = intent.getLongExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A null filename produces an error broadcast with no FILENAME extra, because
                // broadcastError skips null values.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns. Any of the three signals
                    // leads to CANCELLED_LOADING, even if a playlist was read, and currentPlaylist
                    // is left unchanged.
                    if (!cancelled &&
                            (store == null || store.isCancelled() == false) &&
                            (builder == null || builder.isCancelled() == false)) {
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status says why nothing loaded: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist sees this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works on whatever playlist is current, whether set by LOAD, by an earlier
                // EXPAND or by setCurrentPlaylist. With none, it ends in ERROR_EXPANDING.
                Playlist source = getCurrentPlaylist();
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String sourceId = source.id;

                    // All four ids default to 0, and getStringArray is called on each of them, so
                    // a caller must supply all four as string-array resources.
                    int filesResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
                    // The flag is read only when filename is not the empty string. A null filename
                    // still reads the flag, because "".equals(null) is false. savePlaylist then
                    // rejects the null name and sets ERROR_SAVING.
                    boolean saveAfterExpanding =
                            ("".equals(filename) == false) ?
                                    intent.getBooleanExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) :
                                    false;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is stored in the field before addTracks runs, so
                                // CANCEL or onDestroy can cancel it during the build.
                                builder = new Playlist.PlaylistBuilder(source.id, source.name);
                                if (builder != null) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    builder.description = source.description;
                                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A builder cancelled mid-build wins over a returned playlist. The status
                    // becomes CANCELLED_EXPANDING and currentPlaylist is not replaced.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, not the expanded one, and
                        // this call happens before the EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after EXPANDED has been broadcast. The status then moves on
                        // to SAVING, and from there to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or an empty filename, savePlaylist skips the write and
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so a static status check made right after this call sees
        // the new value.
        this.status = status;
        saveStatusPref("STATUS", this.status);
    }

    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences playlistSettings = getSharedPreferences("com.brirenex.lagutherain.Audio553009.PlaylistManager", MODE_PRIVATE);
        if (playlistSettings != null) {
            SharedPreferences.Editor editor = playlistSettings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure occurred. Filename and playlist id are
        // added only when they are non-null.
        broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                (filename != null) &&
                (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wraps the playlist and replaces store. While status is SAVING,
            // onDestroy leaves this loader alone.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This point is reached on rejected input or on an IOException from save. The successful
        // path returns before it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code replace the shared playlist, for example before sending EXPAND.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before the load starts, so the age is measured from that
                // moment, not from when reading finished.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long playlistAgeMillis = now - store.timestamp;
                    // && binds tighter than ||, so a max age of 0 or less accepts any timestamp.
                    // Otherwise the age must lie between 0 and the limit. For example, with a
                    // limit of 86400000 ms, a playlist saved 3 hours earlier has an age of
                    // 10800000 ms and is FRESH. A timestamp in the future gives a negative age and
                    // is STALE.
                    if (maxAgeMillis <= 0 || playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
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
}
