/*
 * Loads, expands and saves playlists in a background service and reports each outcome through
 * local broadcasts. The worker thread dispatches each intent in onHandleIntent to loadPlaylist, to
 * the expand branch or to savePlaylist, and each path ends with a success broadcast or
 * broadcastError. The static currentPlaylist is shared by every instance: successful load and
 * expand broadcasts replace it, and SAVE writes whatever it holds. Every status change goes to a
 * volatile field and to shared preferences, and the static check helpers read the stored copy.
 * CANCEL sets stopRequested and cancels the current loader or builder, and the worker paths check
 * these after their work.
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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand, on the main thread, so it does not wait behind running work. Each
 * status change is also written to shared preferences, so other components can read it through
 * readStatus.
 */
public class Audio553039_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD_TAG = "com.brirenex.lagutherain.Audio553039.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME_TAG = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_LOADED_ACTION_TAG = "com.brirenex.lagutherain.Audio553039.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION_TAG = "com.brirenex.lagutherain.Audio553039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_ACTION_TAG = "com.brirenex.lagutherain.Audio553039.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID_TAG = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_PLAYLIST_KEY_TAG = "STATUS";
    private static final String PLAYLIST_SHARED_PREFERENCES_TAG = "com.brirenex.lagutherain.Audio553039.PlaylistManager";
    private static final String EXTRA_STATUS_TAG = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";


    /**
     * Static, so it outlives any one service instance. It stays null until a load or expand
     * succeeds or setCurrentPlaylist is called, and a SAVE while it is null ends in ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    static final String PLAYLIST_SAVED_ACTION_TAG = "com.brirenex.lagutherain.Audio553039.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread. The same field holds the loader for loads and, after
     * savePlaylist, the loader that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private LocalBroadcastManager broadcastManager;


    /**
     * The field starts at UNKNOWN in each new instance, while the stored preference keeps its last
     * value, so the two can differ until the first setStatus.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only CANCEL sets it and the code never resets it. After that, every LOAD on this instance
     * reports CANCELLED_LOADING, and every EXPAND that has a current playlist reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean stopRequested;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private static final String ACTION_EXPAND_TAG = "com.brirenex.lagutherain.Audio553039.PlaylistManager.action.EXPAND";

    private static final String EXTRA_FILES_RES_ID_TAG = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID_TAG = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID_TAG = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID_TAG = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_TAG = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXPANDED_ACTION_TAG = "com.brirenex.lagutherain.Audio553039.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE_TAG = "com.brirenex.lagutherain.Audio553039.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_TAG = "com.brirenex.lagutherain.Audio553039.PlaylistManager.action.CANCEL";

    /**
     * These three keys have the same string values as EXTRA_PLAYLIST_ID_TAG, EXTRA_STATUS_TAG and
     * EXTRA_FILENAME_TAG, so receivers read error extras with the same keys they use for the other
     * broadcasts.
     */
    private static final String PLAYLIST_SHARED_PREFERENCES_EXTRA = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ERROR_STATUS_PLAYLIST_KEY_EXTRA = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
    private static final String ERROR_FILENAME_KEY_EXTRA = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is used only when a LOAD intent has no
     * max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 24L*60L*60L*1000L;

    private static final long DEFAULT_MAX_AGE_MILLISECS = DEFAULT_PLAYLIST_MAX_AGE;
    private static final String EXTRA_MAX_AGE_MILLISECS_TAG = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * Every action and broadcast action tag here begins with this prefix. The extra keys use a
     * different prefix, so matching on it selects actions only.
     */
    public static String getActionPrefix() {
        return "com.brirenex.lagutherain.Audio553039.PlaylistManager.";
    }

    public Audio553039_PlaylistManager() {
        super("Audio553039_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept a saved playlist of any age, so a load started
     * from this intent never ends STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_TAG, null, context, Audio553039_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_TAG, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_TAG, 0L);
        return intent;

    }


    /**
     * Returns UNKNOWN when nothing has been stored yet. putStatus stores name(), so valueOf gets
     * back the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PLAYLIST_KEY_TAG)) result = PlaylistStatus.valueOf(prefs.getString(STATUS_PLAYLIST_KEY_TAG, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * commit writes synchronously, so the new value is in preferences by the time setStatus
     * returns and another component calling readStatus can see it.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The field feeds the status extra of later broadcasts, and the stored copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PLAYLIST_KEY_TAG, status);
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the loader ends cancelled or
     * failed. When cancelled, the status is left as the caller set it. Example: with a
     * one-day max age, a playlist saved 25 hours ago is marked STALE and not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // The loader is stored in the field before load runs so that onStartCommand and onDestroy
        // can cancel it mid-load. A CANCEL that arrives before this line only marks the previous
        // loader, and onHandleIntent still catches that case through stopRequested.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before opening the file. A timestamp later than this time
                // counts as stale.
                long read = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // A non-positive max age accepts a saved playlist of any age
                    if (maxAge <= 0L || (read >= playlistLoader.timestamp && read-playlistLoader.timestamp <= maxAge)) {
                        // Example with the one-day default: read = 100,000,000 and timestamp =
                        // 20,000,000 give an age of 80,000,000 ≤ 86,400,000, so the playlist is
                        // returned and marked FRESH.
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and before sendPlaylistLoaded sets the current playlist.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * The status extra is taken from the field, so each caller sets the failing status before
     * calling. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION_TAG);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_STATUS_PLAYLIST_KEY_EXTRA, status.name());
        if (filename != null) intent.putExtra(ERROR_FILENAME_KEY_EXTRA, filename);
        if (playlistId != null) intent.putExtra(PLAYLIST_SHARED_PREFERENCES_EXTRA, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent result = new Intent();
        result.setAction(PLAYLIST_SAVED_ACTION_TAG);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME_TAG, filename);

        broadcastManager.sendBroadcast(result);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so destruction does not mark a
        // saving loader cancelled. Only a running or pending load is marked.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as CANCEL arrives, not after queued work. The
        // intent is still passed to super and queued, but onHandleIntent has no branch for it, so
        // nothing more happens there.
        if (intent != null && ACTION_CANCEL_TAG.equals(intent.getAction())) {
            stopRequested = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) playlistBuilder.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

        /**
         * A helper method that checks for an expanding in
         * progress.
         *
         * @param context
         */

        static boolean isExpanding(ContextWrapper context) {
            // Reads the stored status, so any component with a context can call it without a
            // running service instance.
            return readStatus(context)==PlaylistStatus.EXPANDING;
        }


        /**
         * A helper method that checks for a loading or an expanding in
         * progress.
         *
         * @param context
         */
        static boolean isLoadingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

        /**
         * A helper method that checks for a save or an expanding in
         * progress.
         *
         * @param context
         */

        static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistStatus playlistStatus = readStatus(context);
            return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_LOAD_TAG.equals(action)) {
                    setStatus(PlaylistStatus.LOADING);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME_TAG);
                    // Intents from createLoadIntent always carry 0 here; the one-day default
                    // applies only when the extra is missing.
                    final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_TAG, DEFAULT_MAX_AGE_MILLISECS);

                    // A null or empty filename skips loading entirely. With a null name, the error
                    // broadcast has no filename extra.
                    if (filename != null && !"".equals(filename)) {
                        final Playlist playlist = loadPlaylist(filename, maxAge);

                        // Cancellation is checked after the load returns. The builder check also
                        // sees a builder left over from an earlier cancelled EXPAND on this
                        // instance, and that turns this load into CANCELLED_LOADING as well.
                        if (!stopRequested && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                            if (playlist != null) {
                                sendPlaylistLoaded(playlist, filename);
                            } else {
                                sendPlaylistNotLoaded(filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }

                } else if (ACTION_EXPAND_TAG.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    // All four ids must name string-array resources. The default 0 is not a valid
                    // id, so getStringArray would throw Resources.NotFoundException, and nothing
                    // here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_TAG, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_TAG, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_TAG, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_TAG, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME_TAG);
                    // An empty filename turns off the save. A null filename passes this check, so
                    // if the extra is true the save is attempted and savePlaylist reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_TAG, false);

                    Playlist currentPlaylist = getCurrentPlaylist();
                    if (currentPlaylist != null) {
                        Playlist expandedPlaylist = currentPlaylist;
                        // Kept so error broadcasts can still name the playlist that was being
                        // expanded.
                        final String originalPlaylistId = currentPlaylist.id;

                        // A CANCEL received before expansion starts exits here without building
                        // anything.
                        if (stopRequested) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                            return;
                        } else {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder keeps the current playlist's id and name, copies its
                                // description, author and source, and then appends the tracks read
                                // from the four parallel resource arrays.
                                playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                                if (playlistBuilder != null) {
                                    String[] files_array = resources.getStringArray(filesResId);
                                    String[] titles_array = resources.getStringArray(titlesResId);
                                    String[] descriptions_array = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes_array = resources.getStringArray(trackTypesResId);
                                    playlistBuilder.description = currentPlaylist.description;
                                    playlistBuilder.author = currentPlaylist.author;
                                    playlistBuilder.source = currentPlaylist.source;
                                    expandedPlaylist = playlistBuilder.addTracks(files_array, titles_array, descriptions_array, trackTypes_array).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        }

                        // A builder cancelled while addTracks or build was running reports
                        // CANCELLED_EXPANDING, even when build returned a playlist.
                        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, originalPlaylistId);

                        } else {
                            if (expandedPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService receives the playlist held before expansion, not
                                // expandedPlaylist.
                                AudioService.onPlaylistExpanded(currentPlaylist);

                                if (expandedPlaylist != null) {
                                    // sendPlaylistExpanded makes expandedPlaylist the current
                                    // playlist, so a later SAVE writes the expanded version.
                                    sendPlaylistExpanded(expandedPlaylist);
                                }

                                if (saveAfterExpanding) {
                                    // savePlaylist changes the status from EXPANDED to SAVING and
                                    // then to SAVED or ERROR_SAVING, so a successful
                                    // expand-and-save leaves SAVED stored and sends both an
                                    // expanded and a saved broadcast.
                                    savePlaylist(expandedPlaylist, filename);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, originalPlaylistId);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }

                } else if (ACTION_SAVE_TAG.equals(action)) {
                    // This branch reads the static currentPlaylist directly, because no local
                    // variable shadows it here as in the expand branch. If it is null,
                    // savePlaylist reports ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);

                    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME_TAG));
                }
            }
        }

        private void sendPlaylistLoaded(Playlist playlist, String filename) {
            if (playlist != null) {
                Intent result = new Intent();
                result.setAction(PLAYLIST_LOADED_ACTION_TAG);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast goes out, so receivers
                // that call getCurrentPlaylist get the newly loaded one.
                setCurrentPlaylist(playlist);
                result.putExtra(EXTRA_FILENAME_TAG, filename);
                result.putExtra(EXTRA_PLAYLIST_ID_TAG, playlist.id);

                broadcastManager.sendBroadcast(result);
            }
        }

        private void sendPlaylistNotLoaded(String filename) {
            Intent result = new Intent();
            result.setAction(PLAYLIST_NOT_LOADED_ACTION_TAG);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
            // ERROR_LOADING.
            result.putExtra(EXTRA_STATUS_TAG, status.name());
            result.putExtra(EXTRA_FILENAME_TAG, filename);

            broadcastManager.sendBroadcast(result);
        }

        private void savePlaylist(Playlist playlist, String filename) {
            // A null playlist or a null or empty filename goes straight to ERROR_SAVING without
            // creating a loader.
            boolean error = playlist == null || filename == null || "".equals(filename);

            if (!error) {

                setStatus(PlaylistStatus.SAVING);
                // Replacing the field means a later CANCEL acts on this saving loader. onDestroy
                // leaves it alone while the status is SAVING.
                playlistLoader = new Playlist.PlaylistLoader(playlist);

                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed write falls through to the shared error path below, which
                        // stores ERROR_SAVING and broadcasts it with the filename.
                        error = true;
                    }
                }
            }

            if (error) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }


        private void sendPlaylistExpanded(Playlist expandedPlaylist) {
            if (expandedPlaylist != null) {
                Intent result = new Intent();
                result.setAction(PLAYLIST_EXPANDED_ACTION_TAG);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // As in sendPlaylistLoaded, the current playlist is set before the broadcast so
                // receivers see the expanded playlist.
                setCurrentPlaylist(expandedPlaylist);
                result.putExtra(EXTRA_PLAYLIST_ID_TAG, expandedPlaylist.id);
                broadcastManager.sendBroadcast(result);
            }
        }
    }
