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
 * Loads, expands, and saves a playlist.
 * <p/>
 * Use the {@link #createLoadIntent} factory method to
 * create an intent to use to load a playlist; then start the IntentService
 * using startService(Intent).
 * <p/>
 */
public class Audio553052_PlaylistManager extends IntentService {
    /**
     * Fields read and written from both the main thread (onStartCommand, onDestroy) and the worker
     * thread (onHandleIntent) are volatile so each thread sees the other's latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    // Last loaded or expanded playlist, used by expand and save requests.
    private static Playlist lastPlaylist;

    private static final String ACTION_LOAD = "com.brirenex.lagutherain.Audio553052.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brirenex.lagutherain.Audio553052.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brirenex.lagutherain.Audio553052.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brirenex.lagutherain.Audio553052.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.ERROR";

	private static final String PACKAGE_PREFIX = "com.brirenex.lagutherain.Audio553052.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio553052_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio553052_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an Intent for loading a playlist.
     * The Intent will tell the IntentService to load the playlist from the
     * file whose name is given by <b>fileName</b> in the application's internal storage.
     * The intent sets no maximum age, so the loaded playlist is never considered stale.
     *
     * @param context A Context
     * @param fileName The file from which to load a playlist. This is in the application's
     *                  internal storage.
     * @return The intent that will load the playlist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio553052_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A zero maximum age turns the staleness check off. This differs from an absent extra,
        // which onHandleIntent replaces with one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempts to load a playlist from a file of a given name in the application's internal storage.
     * Depending on the values of <b>fileName</b> and <b>maxAgeMillisecs</b> the playlist load could
     * fail because of errors.
     *
     * @param fileName Name of file from which the playlist is to be loaded.
     * @param maxAgeMillisecs The maximum age of the playlist, beyond which it is considered
     *                        to be stale and should not be loaded.
     * @return The loaded playlist or null if the loading fails.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        PlaylistStatus newStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // If the loader was cancelled or failed without throwing, this returns null. A
                // failure sets ERROR_LOADING; a cancellation leaves the status to the caller.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // The check runs only for a positive maximum. A negative age, meaning the
                    // saved time is later than now, also counts as stale. Example: with a maximum
                    // of 86,400,000 and an age of 90,000,000, the status becomes STALE and null is
                    // returned.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Hands the loaded playlist to AudioService.
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            } catch (FileNotFoundException fnfe) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return result;
    }

    /**
     * Reads from shared preferences the status of the playlist manager.
     *
     * @param context A context
     * @return The status read from shared preferences, or UNKNOWN if
     *          such a status does not exist.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                // The stored string must be the name of a PlaylistStatus constant, because valueOf
                // throws IllegalArgumentException for any other name.
                result = PlaylistStatus.valueOf(preferences.getString(
                        PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

	public static String getActionPrefix() {
		// Returns the prefix with a trailing dot, for example "...PlaylistManager.".
		return PACKAGE_PREFIX + ".";
	}

    static void setCurrentPlaylist(Playlist thePlaylist) {
        lastPlaylist = thePlaylist;
    }

    /**
     * Saves the playlist in memory to a file whose name
     * is specified as a parameter.
     * @param fileName Name of file to which the playlist
     *                 is to be saved. This file is in the
     *                 application's internal storage.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        // A null playlist or a null or empty file name skips saving and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a rejected argument or on an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the status of the playlist manager.
     * @param newStatus The new status of the playlist manager
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field answers this instance's checks. The shared preferences copy lets the static
        // readStatus helpers answer callers outside the service.
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    /*
     * Broadcasts about a playlist saved into a file.
     */
    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the playlist manager's status to shared preferences.
     *
     * @param key The key under which to save the status.
     * @param status The status to save
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the following
                // step runs.
                editor.commit();
            }
        }
    }

    /*
     * Broadcasts the error that has occurred in a loading, saving or expanding operation.
     */
    private void broadcastError(String playlistFileName, String expandedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error reports the current status, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (expandedPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of saving is not marked cancelled while the status is SAVING, so
        // a save in progress is not interrupted at destroy.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Loads a playlist from a file.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // The one-day default applies only when the extra is absent: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);   // A day's worth in milliseconds.

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

                    /*
                     * Notify the requester about the result, either success
                     * or failure, of the tracklist loading.
                     */
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
						// Catches a loader or expander cancelled through onStartCommand or
						// onDestroy while the work was running.
						if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(fileName, null);
						} else {
                            if (loadedPlaylist != null) {
                                if (loadedPlaylist != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(
                                            BROADCAST_PLAYLIST_LOADED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    /*
                                     * Since we've successfully loaded a tracklist, use this
                                     * tracklist for subsequent expanding or saving operations.
                                     */
                                    lastPlaylist = loadedPlaylist;
                                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                    broadcaster.sendBroadcast(broadcastIntent);
                                }
                            } else {
                                // Sent for stale, missing or unreadable files. The status extra
                                // carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

						}
                    }
                }
			// Expands the last playlist from resource arrays.
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the last loaded or expanded playlist. Without one, the
                // request ends in ERROR_EXPANDING with neither file name nor id.
                Playlist expandedPlaylist = lastPlaylist;
                if (expandedPlaylist != null) {
                    String playlistId = expandedPlaylist.id;
                    // Each id defaults to 0 and must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException otherwise.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name disables the follow-up save. A null name passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylistData = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylist.id);
                        return;
                    } else {
                        if (expandedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
								expander = new Playlist.PlaylistBuilder(expandedPlaylist.id, expandedPlaylist.name);
                                if (expander != null) {
                                    String[] playlistFiles = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copies the original playlist's settings to the expander.
                                    expander.description = expandedPlaylist.description;
                                    expander.source = expandedPlaylist.source;
                                    expandedPlaylistData = expander.addTracks(playlistFiles, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion never
                    // reaches EXPANDED even if it produced data.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylistData != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylistData != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Use the expanded playlist for subsequent operations.
                            lastPlaylist = expandedPlaylistData;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistData.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylistData, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			// Saves the last playlist to a file.
			} else if (ACTION_SAVE.equals(action)) {
                // Set here as well so the status reads SAVING even when savePlaylist rejects its
                // arguments before setting it.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = lastPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
        }
    }

    /*
     * Handles cancel requests as they arrive, without waiting for
     * the queued intents to be processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // an earlier intent is still being handled on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The running loader and expander are flagged first, so the work in progress sees
                // the cancellation when the service stops.
                stopSelf();
            }
        }
        // The cancel intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
