/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread,
 * persisting each step's PlaylistStatus to private SharedPreferences and reporting outcomes as
 * local broadcasts. ACTION_LOAD reads a file through Playlist.PlaylistLoader into the static
 * currentPlaylist. ACTION_EXPAND rebuilds that playlist with tracks from four string-array
 * resources through Playlist.PlaylistBuilder, and can then save it. ACTION_SAVE writes
 * currentPlaylist to a file. ACTION_CANCEL is acted on in onStartCommand on the main thread, where
 * it flags the service and cancels the live loader or builder so the worker notices. Other
 * components ask about progress through the static is…() helpers, which read the persisted status
 * rather than any instance field.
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

public class Audio553048_PlaylistManager
    extends
        IntentService
{
    private static final String PREFIX = "com.brirenex.lagutherain.Audio553048.PlaylistManager.";

    /**
     * Name of the SharedPreferences file that saveStatus writes and readStatus reads; both sides
     * must use it for the static status queries to see the worker's progress.
     */
    private static final String PREFERENCES_NAME = "com.brirenex.lagutherain.Audio553048.PlaylistManager";

    private static final String ACTION_PREFIX = PREFIX + "action.";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * The single preferences key holding the latest status, stored as the enum constant's name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Extras use a different prefix from actions and broadcasts, and getActionPrefix() returns only
     * the action/broadcast prefix. Senders and receivers must use these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.brirenex.lagutherain.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it to
     * decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on the main thread and checked by the worker in onHandleIntent;
     * nothing in this class clears it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance. It is read and replaced by both the worker
     * thread and callers of getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the most recent loader, for loading or saving, so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the builder from the most recent expand, so a cancel from the main thread can reach it
     * while it adds tracks.
     */
    private volatile Playlist.PlaylistBuilder builder;

    public static String getActionPrefix()
    {
        return PREFIX;
    }

    /**
     * Replaces the shared playlist directly, with no status change and no broadcast.
     */
    static void setCurrentPlaylist(Playlist nNewPlaylist)
    {
        currentPlaylist = nNewPlaylist;
    }

    public Audio553048_PlaylistManager()
    {
        super(Audio553048_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context nContext, String nFileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, nContext, Audio553048_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, nFileName);
        // A max age of 0 disables the staleness check in loadPlaylist, so a load started from this
        // intent never ends STALE; without this extra onHandleIntent would apply the one-day
        // default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper nContextWrapper)
    {
        // Stays UNKNOWN when nothing has been saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = nContextWrapper.getSharedPreferences(PREFERENCES_NAME,
            ContextWrapper.MODE_PRIVATE);

        if (sharedPref != null) {
            if (sharedPref.contains(PREF_STATUS)) {
                // The stored string must be a PlaylistStatus constant name, as saveStatus writes
                // it; valueOf throws IllegalArgumentException for any other string.
                status = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Loads the Playlist from the specified file.
     */
    private Playlist loadPlaylist(String nFileName, long nMaxAgeMs)
    {
        Playlist playlist = null;

        // Stored in the field before load() runs, so a cancel arriving during the read can set
        // this loader's state.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long ageMs;
                // Taken before reading, so the age is measured from the moment the load started.
                long now = System.currentTimeMillis();

                // A missing file surfaces as FileNotFoundException and ends NOT_FOUND; any other
                // IOException ends ERROR_LOADING.
                loader.load(this, nFileName);

                if ((loader.isCancelled()) || (loader.hasFailed())) {
                    // A cancel returns null without setting a status, so the caller's LOADING
                    // stays in effect. A failure sets ERROR_LOADING.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                ageMs = now - loader.timestamp;

                // Example: with a max age of 86400000 and a file timestamp 25 hours old, ageMs is
                // 90000000, so the status is STALE and null is returned. A negative age (timestamp
                // after now) is also STALE. A max age of 0 or less skips this check entirely.
                if ((nMaxAgeMs > 0) && ((ageMs < 0) || (ageMs > nMaxAgeMs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, but currentPlaylist is assigned
                    // only later in onHandleIntent, and only if no cancel is seen.
                    AudioService.onPlaylistLoaded(playlist);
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
     * Writes a playlist to a file.
     */
    private void savePlaylist(Playlist nPlaylist, String nFileName)
    {
        boolean success = false;

        // A null playlist, or a null or empty file name, skips saving and falls through to
        // ERROR_SAVING plus an error broadcast.
        if ((nPlaylist != null) && (nFileName != null) && !("".equals(nFileName))) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
            // alone.
            loader = new Playlist.PlaylistLoader(nPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, nFileName);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(nFileName);

                success = true;

                // don't broadcast an error
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or when save() throws IOException; the file name in the error
        // broadcast may be null.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(nFileName, null);
        }
    }

    /**
     * Sets and saves the status of the PlaylistManager.
     */
    private void setStatus(PlaylistStatus nStatus)
    {
        this.status = nStatus;

        // commit() writes synchronously, so readStatus elsewhere sees the new value once this
        // returns.
        saveStatus(PREF_STATUS, nStatus);
    }

    /**
     * Broadcast a PLAYLIST_SAVED event.
     */
    private void broadcastPlaylistSaved(String nFilename)
    {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);

        result.addCategory(Intent.CATEGORY_DEFAULT);

        result.putExtra(EXTRA_FILENAME, nFilename);

        this.broadcastManager.sendBroadcast(result);
    }

    /**
     * Saves the status of the PlaylistManager.
     */
    private void saveStatus(String nKey, PlaylistStatus nStatus)
    {
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME,
            ContextWrapper.MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(nKey, nStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error event.
     */
    private void broadcastError(String nFilename, String nPlaylistId)
    {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);

        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status is current at this moment, so every caller sets the final status
        // before calling this.
        result.putExtra(EXTRA_STATUS, this.status.name());

        if (nFilename != null) {
            result.putExtra(EXTRA_FILENAME, nFilename);
        }

        if (nPlaylistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, nPlaylistId);
        }

        this.broadcastManager.sendBroadcast(result);
    }

    /**
     * Gets the current Playlist that was loaded.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns true if a Playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper nContextWrapper)
    {
        boolean expanding = false;

        // Reads the persisted value, so it works from any ContextWrapper without a running service
        // instance.
        if (readStatus(nContextWrapper) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    /**
     * Returns true if a Playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper nContextWrapper)
    {
        boolean loading = false;

        PlaylistStatus status = readStatus(nContextWrapper);
        if (status == PlaylistStatus.LOADING) {
            loading = true;
        } else if (status == PlaylistStatus.EXPANDING) {
            loading = true;
        }

        return loading;
    }

    /**
     * Returns true if a Playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper nContextWrapper)
    {
        boolean saving = false;

        PlaylistStatus status = readStatus(nContextWrapper);
        if (status == PlaylistStatus.SAVING) {
            saving = true;
        } else if (status == PlaylistStatus.EXPANDING) {
            saving = true;
        }

        return saving;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get an instance of the support library local broadcast manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Interrupt the loader unless a save is in progress.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
            // Cancelling works by writing the loader's state; the worker finds it through
            // isCancelled() after load() returns.
            if (loader.isPending()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            } else if (loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancels the builder only while it is pending or adding tracks. A finished builder is
        // left alone.
        if (this.builder != null) {
            // Cancelling only a pending or running builder.
            if (this.builder.isRunning()) {
                this.builder.cancel();
            } else if (this.builder.isPending()) {
                this.builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent nIntent)
    {
        String filename;

        if (nIntent != null) {
            String action = nIntent.getAction();
            // Each branch below ends by setting a final status and sending exactly one broadcast,
            // except where a load finishes without any cancel flag set.
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding() reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                filename = nIntent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMs = nIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

                // An absent or empty file name fails at once with ERROR_LOADING, without creating
                // a loader.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Any of three signals counts as a cancel: the service flag, the loader's
                    // state, or the builder's state. The builder can be left over from an earlier
                    // expand handled by this same instance.
                    if (!this.cancelled) {
                        if ((this.loader == null) ||
                            (!this.loader.isCancelled())) {
                            if ((this.builder == null) || (!this.builder.isCancelled())) {
                                if (playlist != null) {
                                    Intent result = new Intent();

                                    result.setAction(BROADCAST_PLAYLIST_LOADED);
                                    result.addCategory(Intent.CATEGORY_DEFAULT);

                                    // Assigned before sending, because LocalBroadcastManager
                                    // delivers later on the main thread and receivers may call
                                    // getCurrentPlaylist().
                                    currentPlaylist = playlist;

                                    result.putExtra(EXTRA_FILENAME, filename);
                                    // Receivers can compare this id with getCurrentPlaylist().id
                                    // to confirm which playlist arrived.
                                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                    this.broadcastManager.sendBroadcast(result);
                                } else {
                                    Intent result = new Intent();

                                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                    result.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Carries why nothing loaded: STALE, NOT_FOUND or
                                    // ERROR_LOADING.
                                    result.putExtra(EXTRA_STATUS, this.status.name());
                                    result.putExtra(EXTRA_FILENAME, filename);

                                    this.broadcastManager.sendBroadcast(result);
                                }
                            } else {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(filename, null);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist newPlaylist;
                String playlistId;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Resources resources;
                boolean saveAfterExpanding;

                // EXPANDING makes both isLoadingOrExpanding() and isSavingOrExpanding() true until a final status is
                // set.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a concurrent setCurrentPlaylist cannot change which
                // playlist this expand works on.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    newPlaylist = null;

                    // All four resource ids must be supplied; 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = nIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = nIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = nIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = nIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = nIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a file name that is not "". A null name
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding =
                        ((!("".equals(filename))) &&
                            nIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel seen before building stops here with CANCELLED_EXPANDING and keeps
                    // the current playlist.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the current playlist's id and name, and
                                // the next two assignments carry over its description and author.
                                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (builder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    builder.description = playlist.description;
                                    builder.author = playlist.author;
                                    newPlaylist =
                                        builder.addTracks(files, titles,
                                                descriptions, trackTypes)
                                            .build();
                                }
                            }

                        }
                    }

                    // Checked after build(), so a cancel that arrives during addTracks wins even
                    // if build() returned a playlist.
                    if ((builder != null) && (this.builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (newPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers reading getCurrentPlaylist() get
                            // the expanded playlist.
                            currentPlaylist = newPlaylist;

                            result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(result);
                        }

                        // Runs after the EXPANDED broadcast, so the status moves on to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a loaded playlist; without one the error broadcast carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist, so the status reads SAVING from the
                // moment the intent is handled.
                setStatus(PlaylistStatus.SAVING);

                filename = nIntent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent nIntent, int nFlags, int nStartId)
    {
        if (nIntent != null) {
            String action = nIntent.getAction();

            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent may still be busy with an earlier intent, so the cancel reaches
            // running work without waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // After the loader and builder are marked cancelled, the service is asked to stop,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        // The intent, cancels included, still goes to the IntentService queue; a CANCEL intent
        // later reaches onHandleIntent and does nothing there.
        return super.onStartCommand(nIntent, nFlags, nStartId);
    }
}
