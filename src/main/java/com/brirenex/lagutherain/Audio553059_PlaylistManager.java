/*
 * Runs playlist work (loading a playlist file, expanding the current playlist with tracks from
 * string-array resources, and saving it) one request at a time on the worker thread of an
 * IntentService. Callers send intents whose action is ACTION_PREFIX plus LOAD, EXPAND, SAVE or
 * CANCEL. Each step records a PlaylistStatus in shared preferences so other components can poll it
 * through readStatus and the is…() helpers. Results go out as local broadcasts named with
 * BROADCAST_PREFIX. The static shared playlist is the hand-off point: loading or expanding
 * replaces it, and saving and expanding read it. CANCEL is acted on in onStartCommand, on the main
 * thread, so it can interrupt work already running on the worker.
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
 */
public class Audio553059_PlaylistManager
        extends IntentService
{
    private static final String PREFERENCES_NAME = "com.brirenex.lagutherain.Audio553059.PlaylistManager";
    private static final String ACTION_PREFIX = "com.brirenex.lagutherain.Audio553059.PlaylistManager.action.";
    static final String BROADCAST_PREFIX = "com.brirenex.lagutherain.Audio553059.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.brirenex.lagutherain.PlaylistManager.extra.";

    /**
     * Static, so it outlives any single service instance and is read by EXPAND and SAVE requests.
     * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist replace it.
     */
    private static Playlist sharedPlaylist;

    /**
     * The fields below are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set only by a CANCEL intent and never cleared, so it holds for every later request handled
     * by this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager localBroadcaster;

    public static String getActionPrefix()
    {
        return PREFERENCES_NAME + ".";
    }

    /**
     * Returns UNKNOWN when no status has been saved yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
        if (sharedPreferences != null)
        {
            String key = "STATUS";
            if (sharedPreferences.contains(key))
            {
                String statusString = sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Creates an intent that makes this service load the indicated playlist in the background.
     * @param context the context the service is started from
     * @param filename the name of the playlist's file
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        String action = ACTION_PREFIX + "LOAD";
        Intent intent = new Intent(action, null, context, Audio553059_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // For indefinite loading, use 0.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist, if fresh enough.
     */
    private Playlist loadPlaylist(String filename, @SuppressWarnings("SameParameterValue") long maxAgeInMilliseconds)
    {
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark this loader
        // cancelled while it is still reading.
        playlistIo = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistIo != null)
        {
            try
            {
                // The time is taken before reading, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistIo.load(this, filename);
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed())
                {
                    long lastModified = playlistIo.timestamp;
                    long age = now - lastModified;
                    // Example: with a one-day limit of 86,400,000 ms, a file last modified
                    // 90,000,000 ms ago is STALE. A timestamp in the future also gives a negative
                    // age and counts as STALE. A limit of 0 accepts any age.
                    if (maxAgeInMilliseconds > 0L && (age < 0L || age > maxAgeInMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playlist is returned here but not yet made shared; onHandleIntent
                        // does that through broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistIo.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException err)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException err)
            {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, so a readStatus call made
     * after setStatus returns sees the new value.
     */
    private void persistStatus(String id, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_NAME, 0);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(id, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets the current playlist manager's activity status and saves it to Shared Preferences.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Every status change goes through here, so the in-memory field and the stored copy stay
        // in step.
        persistStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist()
    {
        return sharedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * These helpers read the stored status, not a live service, so they work from any component
     * even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Audio553059_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates the playlist manager intent service.
     */
    public Audio553059_PlaylistManager() {
        super("Audio553059_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is not interrupted.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (playlistIo != null)
            {
                if (playlistIo.isPending() || playlistIo.isRunning())
                {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expandTask != null)
        {
            if (expandTask.isPending() || expandTask.isRunning())
            {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intentIn)
    {
        if (intentIn != null)
        {
            // Requests arrive one at a time on the worker thread, so only one of these branches
            // runs at once.
            final String action = intentIn.getAction();
            String actionLoadPlaylist = ACTION_PREFIX + "LOAD";
            if (actionLoadPlaylist.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intentIn.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // This one day in milliseconds (86,400,000) is used only when the intent lacks the
                // max-age extra.
                long milliSecondsOnePlaylist = 1000L * 3600L * 24L;
                long maxAgeInMilliseconds = intentIn.getLongExtra(
                        EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                        milliSecondsOnePlaylist);
                // An empty filename is rejected before any I/O. The error broadcast then carries
                // ERROR_LOADING as its status.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation is checked before the result, because a load stopped by CANCEL
                    // may still have produced a playlist.
                    if (cancelled ||
                            playlistIo != null && playlistIo.isCancelled() ||
                            expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else
                    {
                        // The status is STALE, NOT_FOUND or ERROR_LOADING here. It is also
                        // ERROR_LOADING if the reader failed without throwing.
                        broadcastPlaylistNotLoaded(filename, status.name());
                    }
                }
            }
            else if ((ACTION_PREFIX + "EXPAND").equals(action))
            {
                // The status is persisted first, so isExpanding and the combined helpers report
                // true for the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String referenceID = null;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    referenceID = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent, and the ids are
                    // passed unchanged to getStringArray.
                    int albumImageFilesResourceId = intentIn.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int albumImageTitlesResourceId = intentIn.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int albumImageDescriptionsResourceId = intentIn.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intentIn.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intentIn.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // Saving after expansion needs the flag set and a filename that is not the
                    // empty string.
                    boolean saveAfter = !"".equals(filename)
                            && intentIn.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL handled before this point stops the request before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in a field so a CANCEL arriving during addTracks or build can
                            // call cancel() on it.
                            expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expandTask != null)
                            {
                                String[] albumImages = resources.getStringArray(albumImageFilesResourceId);
                                String[] albumImageTitles = resources.getStringArray(albumImageTitlesResourceId);
                                String[] albumImageDescriptions = resources.getStringArray(albumImageDescriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expandTask.description = playlist.description;
                                expandTask.author = playlist.author;
                                // The builder starts from the current playlist's id and name and
                                // copies its description and author. The four arrays supply the
                                // added tracks.
                                expandedPlaylist = expandTask
                                        .addTracks(albumImages, albumImageTitles, albumImageDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if (expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, referenceID);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Order matters: status first, then AudioService is told about the
                        // original playlist, then the broadcast makes the expanded playlist the
                        // shared one, then the optional save. After a save the stored status ends
                        // as SAVED or ERROR_SAVING, not EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null)
                        {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        if (saveAfter)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, referenceID);
                    }
                }
            }
            else if ((ACTION_PREFIX + "SAVE").equals(action))
            {
                // Saves whatever playlist is shared at this moment, which is the last one loaded,
                // expanded or set.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intentIn.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ((ACTION_PREFIX + "CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean savedSuccessfully = false;
        // A null playlist or a null or empty filename skips writing and goes straight to the
        // ERROR_SAVING path.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saving replaces the field with a loader wrapping this playlist. Any later cancel or
            // onDestroy therefore acts on the save loader.
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null)
            {
                try
                {
                    playlistIo.save(this, filename);
                    savedSuccessfully = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Status is SAVED before the broadcast, so a receiver that calls readStatus
                    // sees the finished state.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException err)
                {
                    err.printStackTrace();
                }
            }
        }
        if (!savedSuccessfully)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcast intent signalling: load complete: playlist, filename.
     * @param loadedPlaylist - the loaded {@link Playlist}, which becomes the shared playlist.
     * @param loadedFilename - the name of the playlist's file that has been loaded by
     *                   Playlist Manager.
     */
    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String loadedFilename)
    {
        if (loadedPlaylist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is assigned before sending, so receivers calling
            // getCurrentPlaylist() see the new one.
            sharedPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(
                    EXTRA_PREFIX + "FILENAME",
                    loadedFilename);
            broadcastIntent.putExtra(
                    EXTRA_PREFIX + "PLAYLIST_ID",
                    loadedPlaylist.id);
            localBroadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sent when no playlist came back without cancellation. The status extra tells receivers
     * whether the file was stale, missing or unreadable.
     */
    private void broadcastPlaylistNotLoaded(String failedFilename, String status)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                EXTRA_PREFIX + "STATUS",
                status);
        broadcastIntent.putExtra(
                EXTRA_PREFIX + "FILENAME",
                failedFilename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The broadcast carries the filename only, so receivers take the saved playlist from
     * getCurrentPlaylist().
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                EXTRA_PREFIX + "FILENAME",
                filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
    {
        if (expandedPlaylist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Like the load broadcast, the shared playlist is replaced before sending, so
            // receivers read the expanded version.
            sharedPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(
                    EXTRA_PREFIX + "PLAYLIST_ID",
                    expandedPlaylist.id);
            localBroadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The status extra comes from the current field, so callers must set the failure status before
     * calling this. Filename and id extras are added only when non-null, so receivers should treat
     * both as optional.
     */
    private void broadcastError(String affectedFilename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                EXTRA_PREFIX + "STATUS",
                status.name());
        if (affectedFilename != null)
        {
            broadcastIntent.putExtra(
                    EXTRA_PREFIX + "FILENAME",
                    affectedFilename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(
                    EXTRA_PREFIX + "PLAYLIST_ID",
                    playlistId);
        }
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action;
        if (intent != null)
        {
            action = intent.getAction();
            if ((ACTION_PREFIX + "CANCEL").equals(action))
            {
                cancelled = true;
                if (playlistIo != null)
                {
                    // A loader running a save is cancelled here as well, unlike in onDestroy,
                    // which leaves saves alone.
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null)
                {
                    expandTask.cancel();
                }
                // Stops the service once the running request ends; IntentService then destroys it,
                // and onDestroy cancels anything still pending.
                stopSelf();
            }
        }
        // The superclass queues the intent, so a CANCEL also reaches onHandleIntent, where it does
        // nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
