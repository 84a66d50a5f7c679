package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.brirenex.lagutherain.Playlist.PlaylistBuilder;
import com.brirenex.lagutherain.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs heavy IO tasks to load, save or expand playlists. To call these tasks,
 * start a service through {@link #startService(Intent)} using the intent
 * created by {@link #createLoadIntent(Context, String)} and so forth.
 * 
 * This service runs on a separate thread.
 */
public class Audio553045_PlaylistManager extends IntentService {

    /** The {@link Intent#action} prefix used in all intents handled by this service. */
    private static final String ACTION_PREFIX = "com.brirenex.lagutherain.Audio553045.PlaylistManager.";
    
    /** Extras / parameters */
    private static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
    /** Extra / parameter - maximum age of a playlist in milliseconds */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Extra / parameter - whether to save the expanded playlist to a file */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Extra / parameter - resource id of a string array of track files */
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";

    /** Extra / parameter - resource id of a string array of track titles */
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra / parameter - resource id of a string array of track descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra / parameter - resource id of a string array of track types */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Name of the preferences holding the persistent status */
    private static final String PREFS_NAME = "com.brirenex.lagutherain.Audio553045.PlaylistManager";

    /** Current playlist */
    private static Playlist currentPlaylist;

    /** Batch status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Whether this service was cancelled */
    private volatile boolean cancelled;

    /** Loader task */
    private volatile PlaylistLoader loader;

    /** Builder (expander) task */
    private volatile PlaylistBuilder builder;

    /** Local instance of a broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /** Maximum default age of a playlist in milliseconds */
    private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Every action string is the shared prefix plus a suffix. Receivers can match the broadcast
     * actions built below by using getActionPrefix().
     */
    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND;
    private static final String ACTION_SAVE;
    private static final String ACTION_CANCEL;

    /*
     * Static initializer.
     */
    static {
        ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    }

    /** Constructor */
    public Audio553045_PlaylistManager() {
        // This names the worker thread that runs onHandleIntent.
        super("Audio553045_PlaylistManager");
    }

    /** Creates a suitable intent for the loading action. */
    static Intent createLoadIntent(Context context, String filename) {
        // This is an explicit intent, so only this service receives it.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio553045_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is. The one-day
        // default applies only when this extra is missing.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /** Loads a playlist. May be quite expensive. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // make sure the starting time is set prior to loading the playlist
                long sysTime1 = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled read, no status is set here and null is returned. A failed read
                // sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check if file found / read
                    long plAgeMillis = sysTime1 - loader.timestamp;
                    // A non-positive maxAgeMillis skips the age check. Otherwise a timestamp later
                    // than sysTime1 gives a negative age, which counts as stale. With the one-day
                    // default (86,400,000 ms), a file written 2 hours earlier has an age of
                    // 7,200,000 and is fresh.
                    if (maxAgeMillis <= 0l || (plAgeMillis >= 0l && plAgeMillis <= maxAgeMillis)) {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        // the file was stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Reads the persistent status that was set from within the service. This is needed to see
     * when the service finishes its job, since the {@link #status} variable can only be accessed
     * from within the service itself. Use this method in activities, fragments etc. to determine
     * whether the service has finished, (un)successfully, or what happened during the process.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String sta = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored text must be a PlaylistStatus constant name, or valueOf throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(sta);
        }
        return status;
    }

    /** Returns the action prefix. */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** Sets the current playlist. */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Tells if the playlist manager is expanding some playlist. This should be quite accurate,
     * as the equivalent status is persistently saved via preferences, rather than via a static
     * variable.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /** Tells if the playlist manager is loading or expanding some playlist. */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Tells if the playlist manager is saving or expanding some playlist. */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // use the support library's local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop the loader, if needed
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        // stop the builder, if needed
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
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
                final long maxAge =
                                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                // sanity check ---
                if (filename != null && !"".equals(filename)) {
                    // launch the actual loading operation
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // A cancel request can land during loadPlaylist, so the flags are checked
                    // again afterwards before any result is announced.
                    if (cancelled == false && !(loader != null && loader.isCancelled())
                        && !(builder != null && builder.isCancelled())) {
                        if (pl != null) {
                            // notify the playlist is now ready for using
                            if (pl != null) {
                                Intent bi = new Intent();
                                bi.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                bi.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers can
                                // read it through getCurrentPlaylist().
                                currentPlaylist = pl;
                                bi.putExtra(EXTRA_FILENAME, filename);
                                bi.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID",
                                    pl.id);
                                broadcastManager.sendBroadcast(bi);
                            }
                        } else {
                            // warn that the playlist could not be built
                            Intent bi = new Intent();
                            bi.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            bi.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
                            bi.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bi);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected before any IO happens.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy is taken so that a concurrent setCurrentPlaylist does not change
                // the playlist during expansion.
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    String playlistId = pl.id;

                    Playlist builtPlaylist = null;
                    // All four ids have to be supplied. The default 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename still reads the save flag. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            builder = new PlaylistBuilder(pl.id, pl.name);

                            if (builder != null) {

                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);

                                builder.description = pl.description;
                                builder.source = pl.source;

                                builtPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (builtPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The old playlist is released only after expansion succeeded. It is then
                        // replaced by builtPlaylist below.
                        AudioService.onPlaylistExpanded(pl);

                        // notify the playlist is now ready for use
                        if (builtPlaylist != null) {
                            Intent bi = new Intent();
                            bi.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = builtPlaylist;
                            bi.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID",
                                builtPlaylist.id);
                            broadcastManager.sendBroadcast(bi);
                        }

                        // Saving comes after the EXPANDED broadcast, so receivers get that
                        // broadcast before the SAVED or ERROR broadcast.
                        if (save) {
                            savePlaylist(builtPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If currentPlaylist is null or the filename is missing, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(pl, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle cancellation, in case the service has been started to cancel
        // other operation
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This flag is never reset on this instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued. onHandleIntent has no branch for it, so nothing more
        // happens with it there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status ends as SAVED only after write returns without an exception. Every other path
     * ends as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept in the field for this service and in preferences for activities, which
     * can only see it through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /** Sends a broadcast intent with one single extra item, with the name FILENAME. */
    private void broadcastPlaylistSaved(String filename) {
        Intent bi = new Intent();
        bi.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bi);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() writes synchronously, so a receiver calling readStatus after the
                // following broadcast sees the new status.
                edit.commit();
            }
        }
    }

    /**
     * Broadcasts an error during processing, with the current status and, when known,
     * the filename and the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(ACTION_PREFIX + "broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status as set just before the call.
        bi.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * This returns null until some playlist has been loaded or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
