/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, driven by the ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents that onHandleIntent
 * dispatches on. Each phase writes a PlaylistStatus both to a field and to private
 * SharedPreferences, so the static query methods can report progress from anywhere in the app
 * without a service instance. Results go out as local broadcasts, and the static currentPlaylist
 * carries a loaded or expanded playlist into later expand and save requests. Cancellation arrives
 * through onStartCommand on the main thread and reaches the worker through the volatile fields.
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

public class Audio553021_PlaylistManager
        extends IntentService
{
    /**
     * Serves as the prefix of every action and broadcast name and as the SharedPreferences file
     * name. Extras use a different prefix, so receivers must match each string exactly.
     */
    private static final String PLAYLISTMANAGER = "com.brirenex.lagutherain.Audio553021.PlaylistManager";

    private static final String ACTION_LOAD = PLAYLISTMANAGER + ".action.LOAD";
    protected static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String KEY_STATUS = "STATUS";

    /**
     * These four fields are volatile because onStartCommand and onDestroy read or set them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance: expand and save read it, and a load, an
     * expand or setCurrentPlaylist must have set it first.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio553021_PlaylistManager()
    {
        super("Audio553021_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, because that check runs only when
     * maxAge > 0. An intent built without this extra gets the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio553021_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancellation or failure and the
     * source passed the age check. Every other path returns null after recording why in the
     * status; a cancelled load sets no status here and is left for onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the load's own duration does not count
                // toward the source's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Reject the playlist when its source is older than the allowed maximum age
                    long sourceAge = currentTimeMillis - loader.timestamp;
                    // Example: maxAge 86400000 and a source timestamp 90000000 ms before the start
                    // gives sourceAge 90000000 > maxAge, so the result is STALE. A timestamp in
                    // the future gives a negative age and is also treated as stale.
                    if (maxAge > 0
                        && (sourceAge < 0 || sourceAge > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last status stored in this service's preferences.
     * @param context
     * @return the stored status, or UNKNOWN if none was stored
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS))
        {
            String savedState = prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(savedState);
        }
        return status;
    }

    /**
     * Every ACTION_* constant and every broadcast action sent here begins with this prefix.
     */
    public static String getActionPrefix()
    {
        return PLAYLISTMANAGER + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Persisting the status matters because readStatus and the is* helpers read the preferences,
     * not this field.
     */
    private void setStatus(PlaylistStatus aStatus)
    {
        status = aStatus;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistLoaded(String filename, String foundTitle)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLISTMANAGER + ".broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", foundTitle);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLISTMANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist left, normally STALE, NOT_FOUND or ERROR_LOADING,
        // so receivers can tell why no playlist came back.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS",
                status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLISTMANAGER + ".broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Replacing currentPlaylist here means a later SAVE or EXPAND request works on the
        // expanded playlist rather than the one that was loaded.
        currentPlaylist = playlist;

        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLISTMANAGER + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus aStatus)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, aStatus.name());
                // commit writes synchronously, so a status query made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename,
                                String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLISTMANAGER + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS",
                status.name());
        // Null arguments are left out entirely, so receivers see an absent extra rather than a
        // null one.
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers reflect the last persisted status, which may come from an earlier run, because
     * preferences survive the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // A load in progress is cancelled, but a save in progress is left to finish. An expansion
        // in progress is cancelled either way.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null)
                    && (loader.isPending() || loader.isRunning()))
            {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename, or a missing playlist, fails at once with ERROR_SAVING and an
        // error broadcast, and no loader is created.
        if ( (playlist == null) || (filename == null) || "".equals(filename) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The early return on success is what keeps the ERROR_SAVING lines below from
                    // running. They are reached only when save throws.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            Playlist playlist = null;
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded first so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                boolean loadFailed = false;
                if ( (filename == null) || "".equals(filename) )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // && binds tighter than ||, so this reads as cancelled, or loader cancelled,
                    // or expander cancelled. Cancellation is checked before the playlist, so a
                    // cancelled load is reported as an error even if a playlist came back.
                    loadFailed = cancelled || (loader != null) && (loader.isCancelled())
                                 || (expander != null) && (expander.isCancelled());

                    if (loadFailed)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        currentPlaylist = playlist;
                        broadcastPlaylistLoaded(filename, playlist.id);
                    }
                    else
                    {
                        // Reached when loadPlaylist returned null without cancellation; the status
                        // it set travels in the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist, so it fails with ERROR_EXPANDING and
                // no IDs if nothing has been loaded or set yet.
                Playlist playlistOrig = currentPlaylist;
                if (playlistOrig != null)
                {
                    final String filenameOrig = playlistOrig.id;
                    // All four IDs must name string-array resources. A missing extra yields 0,
                    // which is not a valid resource ID, so getStringArray throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving here. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                                                       && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistOrig.id);
                        return;
                    }
                    else
                    {
                        // playlistOrig is known to be non-null here, so res is always
                        // getResources().
                        Resources res = playlistOrig != null ? getResources() : null;
                        if (res != null)
                        {
                            // The builder keeps the original id and name and copies description
                            // and author below, so the expanded playlist replaces the original
                            // under the same id.
                            expander = new PlaylistBuilder(playlistOrig.id, playlistOrig.name);
                            if (expander != null)
                            {
                                String[] staticTitles = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlistOrig.description;
                                expander.author = playlistOrig.author;
                                playlist = expander.addTracks(staticTitles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist, matching the load branch.
                    boolean expandFailed = (expander != null) && (expander.isCancelled());
                    if (expandFailed)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, filenameOrig);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while the
                        // broadcast that follows carries the expanded one and makes it current.
                        AudioService.onPlaylistExpanded(playlistOrig);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding)
                        {
                            // The status moves on from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, filenameOrig);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again once its argument checks pass. Setting it here as
                // well makes isSavingOrExpanding true from the start of the request.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Service calls this on the main thread before the superclass queues the intent for the
        // worker. That lets a CANCEL request interrupt work already running, instead of waiting
        // behind it in the queue.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // Setting the loader's state marks a running load as cancelled. loadPlaylist
                    // and onHandleIntent detect this through isCancelled.
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy then cancels any loader or
                // builder that is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and it arrives at onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    static final String ACTION_BASE = PLAYLISTMANAGER;
    static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    /**
     * Shares its prefix with EXTRA_FILENAME, so every extra key in this class has the same stem.
     */
    static final String EXTRA_BASE = "com.brirenex.lagutherain.PlaylistManager.extra";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
}
