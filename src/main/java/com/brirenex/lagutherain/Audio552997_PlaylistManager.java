/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread, and reports each outcome by local broadcast. Each step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is… helpers, and broadcastError copies the current status into its intent. A
 * loaded or expanded playlist is put in a static shared slot before its success broadcast goes
 * out. Expand and save act on whatever that slot holds, so it must be filled first, by a load or
 * through setCurrentPlaylist. Cancel requests skip the queue in onStartCommand, flagging the
 * service and cancelling the active loader or expander; onDestroy cancels them the same way except
 * during a save.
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
 * A service that provides asynchronous loading, expanding and saving
 * of audio list playlists.
 */
public class Audio552997_PlaylistManager extends IntentService
{
    /**
     * Preference file that holds the status; readStatus and saveStatus must both open it by this
     * same name.
     */
    private static final String PREFS_NAME =
        "com.brirenex.lagutherain.Audio552997.PlaylistManager";
    /**
     * Matches the leading part of every action and broadcast name below, but not the extra keys,
     * which use a different prefix.
     */
    private static final String KEY_PREFIX =
        "com.brirenex.lagutherain.Audio552997.PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";

    /**
     * onHandleIntent dispatches on these action strings; ACTION_CANCEL is acted on in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD =
        "com.brirenex.lagutherain.Audio552997.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.brirenex.lagutherain.Audio552997.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.brirenex.lagutherain.Audio552997.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.brirenex.lagutherain.Audio552997.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app
     * process get them; each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME =
        "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand action, and ignored there when the filename extra is the empty
     * string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** One day. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /** The broadcast manager for this service. */
    private LocalBroadcastManager broadcastManager;
    
    /** The current status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also reuses it to wrap the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept in a field for the same reason as the loader, so a cancel arriving on the main thread
     * can reach the builder in use.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set by onStartCommand on a cancel request and checked by the load and expand actions on the
     * worker thread.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives any one service instance and is reached by other classes through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Create an intent to start this service to load a playlist.
     * 
     * @param context the context
     * @param filename the name of the playlist file
     * 
     * @return {@link Intent} for the service
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent naming this class, with no data URI, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Audio552997_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist, so a load started from here
        // accepts a file of any age; the one-day default applies only to intents that lack this
        // extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Load a playlist from a file. A playlist older than the maximum
     * age is rejected as stale; a loaded one is passed on to
     * {@link AudioService}.
     * 
     * @param maxAgeMillisecs the maximum age in milliseconds, if {@code
     *        > 0}
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // A new loader for each call; it stays in the field after the method returns so
        // onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from when the request started, not
                // from when reading finished.
                long startTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel no status is set here, so it stays LOADING and null is returned. A
                // loader error sets ERROR_LOADING. The caller decides what to report.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // For example, a start time of 90,000,000 and a loader timestamp of 89,999,000
                    // give an age of 1,000 ms, well within the one-day default, so the playlist is
                    // FRESH.
                    long ageMillisecs = startTimeMillisecs - loader.timestamp;
                    // A max age of 0 or less accepts any age; otherwise a negative age (timestamp
                    // later than the start) or one above the limit is treated as STALE.
                    if ((maxAgeMillisecs <= 0) ||
                        ((ageMillisecs >= 0) &&
                         (ageMillisecs <= maxAgeMillisecs)))
                    {
                        // Only the fresh path builds a playlist, so every other outcome returns
                        // null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent runs its
                        // cancel check and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException eFileNotFound)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to be reported as NOT_FOUND and not as ERROR_LOADING.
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
     * Read the status.
     *
     * @param context the context
     *
     * @return the current status, or UNKNOWN if never set
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, 0);
        // Checking contains first makes a status that was never written read back as UNKNOWN.
        if ((prefs != null) && prefs.contains(KEY_STATUS))
        {
            // valueOf throws IllegalArgumentException for a name that is not an enum constant;
            // saveStatus only ever writes constant names, so they round-trip.
            result = PlaylistStatus.valueOf(
                prefs.getString(KEY_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * @return the prefix of this service's keys
     */
    public static String getActionPrefix()
    {
        return KEY_PREFIX;
    }

    /**
     * @param playlist the shared playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Replaces the slot that the expand and save actions read as their input.
        sharedPlaylist = playlist;
    }

    /**
     * Save the current playlist to a specified file.
     * 
     * @param playlist the playlist to save
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING tail.
        if ((playlist != null) && (filename != null) &&
            !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field with one that wraps the playlist. Because the status is
            // SAVING, onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }
            
            try
            {
                loader.save(this, filename);

                // On success the method returns early, so the error tail below runs only for bad
                // input or an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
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

    public Audio552997_PlaylistManager()
    {
        super("Audio552997_PlaylistManager");
    }
    
    /**
     * Called when the service is created. 
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Every broadcast helper uses this manager; IntentService calls onCreate before it
        // delivers any intent, so the manager is ready in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Set the status and save it to a {@link SharedPreferences} so it
     * can be read by {@link #readStatus}.
     * 
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Persisting on each change lets readStatus, which runs in other components, see the same
        // value as the field.
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Broadcast that a playlist has been saved to a specified file.
     * 
     * @param filename the filename 
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save a playlist status.
     *
     * @param key the key
     * @param value the value
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // Stores the enum name so readStatus can turn it back into a constant with
                // valueOf.
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so a readStatus right after this returns the new
                // value.
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Broadcast an error status.
     * 
     * @param filename the filename (can be {@code null})
     * @param sharedPlaylist the shared playlist ID (can be {@code
     *            null})
     */
    private void broadcastError(String filename, String sharedPlaylist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before they call this.
        intent.putExtra(EXTRA_STATUS,
                        status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME,
                            filename);
        }
        if (sharedPlaylist != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                            sharedPlaylist);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the current shared playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return sharedPlaylist;
    }
    
    /**
     * @param context the context
     * 
     * @return true if expanding is in progress
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @param context the context
     * 
     * @return true if loading or expanding is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // Both calls read the persisted status, so the answers reflect the last value committed by
        // the worker thread.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * @param context the context
     * 
     * @return true if saving or expanding is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Called when the service is being destroyed. Cancels the loader
     * or expander if appropriate.
     */
    @Override
    public void onDestroy()
    {
        // While SAVING, the loader holds the playlist being written, so a save is left running
        // when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning()))
        {
            // Cancels by writing the loader state directly, the same way onStartCommand does.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) &&
            (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Handle load, expand, save or cancel Intents.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                String filename;
                long maxAgeMillisecs;
                
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; intents from createLoadIntent
                // always carry 0.
                maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Checked even if a playlist came back, so a cancel that lands during or after
                // loading overrides the result and is reported as CANCELLED_LOADING.
                if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast so receivers can fetch
                        // it with getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME,
                                                 filename);
                        // The ID lets receivers match the playlist they fetch from
                        // getCurrentPlaylist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                 playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING. The status extra tells them
                    // apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra carries the value that loadPlaylist left behind.
                    broadcastIntent.putExtra(EXTRA_STATUS,
                                             status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME,
                                             filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is set even when there is nothing to expand, and the error branch at
                // the end then overwrites it.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = getCurrentPlaylist();
                Playlist playlist = null;
                if (playlistToExpand != null)
                {
                    // Captured before the builder runs so the cancel and error broadcasts can
                    // still name the playlist.
                    String playlistId = playlistToExpand.id;

                    // Missing resource-ID extras default to 0, which is not a valid resource ID,
                    // so getStringArray would throw Resources.NotFoundException; callers must
                    // supply all four IDs.
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A filename of "" forces this to false. A missing filename (null) passes the
                    // empty test, so the boolean extra alone decides, and savePlaylist then
                    // rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = 
                        (!"".equals(filename) && 
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                false));

                    // A cancel that arrived before expansion began ends the request here, before
                    // any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The builder gets the same ID and name, so the built playlist keeps
                            // the identity of the playlist it expands.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
                                                                    playlistToExpand.name);
                            if (expander != null)
                            {
                                String[] files =
                                    res.getStringArray(filesResId);
                                String[] titles =
                                    res.getStringArray(titlesResId);
                                String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                                playlist = expander.addTracks(files, titles, descriptions,
                                                              trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked after build, so a cancel during expansion wins over a built
                    // playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist that was expanded, while the shared
                        // slot is replaced below by the newly built one.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast for the same reason as in the load branch:
                            // receivers read it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                     playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // The save runs after the expanded broadcast, so receivers see
                            // EXPANDED first, followed by a SAVED or ERROR broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // Reached when getResources returned null, since no playlist was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // The shared slot was empty, so there is no playlist ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                String filename;
                Playlist playlistToSave;
                
                // SAVING is set before the slot is read, so isSavingOrExpanding reports true
                // during the request even if savePlaylist then fails.
                setStatus(PlaylistStatus.SAVING);
                playlistToSave = getCurrentPlaylist();
                filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Handles a cancel request at once, before the queued intents are
     * processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction()))
        {
            // onStartCommand runs on the main thread while the worker may be in the middle of a
            // request; the flag and the direct cancels let that request notice at its next check.
            cancelled = true;
            
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (expander != null)
            {
                expander.cancel();
            }
            
            // Stopping the service leads to onDestroy, which repeats the cancellation for anything
            // still pending or running.
            stopSelf();
        }

        // The super call still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
