/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, reporting each
 * outcome through local broadcasts. Each step also writes its status name into private
 * SharedPreferences, and the static readStatus and is... helpers read that back. A load reads a
 * file through Playlist.PlaylistLoader. An expand rebuilds the current playlist with extra tracks
 * from string-array resources through Playlist.PlaylistBuilder, and a save writes the current
 * playlist out. The static currentPlaylist carries state between these steps, so expanding and
 * saving act on whatever the last successful load or expansion stored. A cancel intent is acted on
 * in onStartCommand on the main thread, which flags the loader or builder the worker is running.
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

public class Audio553024_PlaylistManager extends IntentService {
	/**
	 * Last value passed to setStatus; volatile because the worker thread writes it and onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by onStartCommand on the main thread and read by the worker after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives any one service instance between intents; getCurrentPlaylist and
	 * setCurrentPlaylist share it.
	 */
	static private Playlist currentPlaylist = null;
	/**
	 * Hold the operation in progress so onStartCommand and onDestroy can cancel it from the main
	 * thread; savePlaylist also stores its loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	static final private String ACTION_PREFIX = "com.brirenex.lagutherain.Audio553024.PlaylistManager.";
	/**
	 * ACTION_PREFIX without its trailing dot, used as the SharedPreferences file name.
	 */
	static final private String PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	static final private String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final private String EXTRA_PREFIX = "com.brirenex.lagutherain.PlaylistManager.extra.";
	static final private String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final private String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final private String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final private String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final private String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final private String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final private String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final private String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final private String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final private String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final private String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final private String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final private String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final private String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final private String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Preferences key under which the PlaylistStatus name is stored.
	 */
	static final private String STATUS_SERVICE_KEY = "STATUS";
	static final private String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final private String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final private String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public Audio553024_PlaylistManager() {
		super("Audio553024_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		final String prefix = ACTION_PREFIX;
		return prefix;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age; a load intent without
	 * this extra gets the one-day default (86400000 ms = 24 × 60 × 60 × 1000) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio553024_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. On
	 * cancellation it leaves the status unchanged. Example: maxAgeMillis 86400000 and a timestamp
	 * two days old give loadedAge 172800000, which exceeds the limit, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus newStatus = null;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long before = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the time before loading started; a timestamp later than
					// that gives a negative age, which is rejected unless maxAgeMillis is
					// non-positive.
					final long loadedAge = before - loader.timestamp;
					// a non-positive maximum age accepts a saved playlist of any age
					if (maxAgeMillis <= 0L || (loadedAge >= 0L && loadedAge <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Status is set to FRESH before AudioService is told about the playlist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						newStatus = PlaylistStatus.STALE;
					}
				} else if (!loader.isCancelled()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last value any instance wrote, even after the
	 * service is gone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus priorStatus = readStatus(context);
		return priorStatus == PlaylistStatus.LOADING || priorStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus priorStatus = readStatus(context);
		return priorStatus == PlaylistStatus.SAVING || priorStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus priorStatus = readStatus(context);
		return priorStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_SERVICE_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_SERVICE_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would only reach it after the current work finishes.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any builder, and any loader
				// that is not saving, that is still pending or running.
				stopSelf();
			}
		}
		// The cancel intent still goes to super, so it is also queued for onHandleIntent, where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The expander field may still hold a builder from an earlier expansion, so
					// its cancelled state also counts here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only by a successful, fresh load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last load or expansion stored; if that is null, the request
				// ends as ERROR_EXPANDING with no filename or id.
				final Playlist playlist = Audio553024_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int expanderFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int expanderTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int expanderDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int expanderTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both a non-empty name and the flag; a null filename passes this test,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the resources are read, so a cancel
							// arriving during addTracks reaches this builder.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(expanderFilesId);
								final String[] titles = resources.getStringArray(expanderTitlesId);
								final String[] descriptions = resources.getStringArray(expanderDescriptionsId);
								final String[] trackTypeStrings = resources.getStringArray(expanderTrackTypesId);
								// The expanded playlist keeps the original source.
								expander.source = playlist.source;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the pre-expansion playlist, while currentPlaylist
						// becomes expandedPlaylist just below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs after EXPANDED is broadcast, so listeners see the expansion
							// before the save result.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and reports its own errors.
				savePlaylist(Audio553024_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is not cancelled and the
		// write can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio553024_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio553024_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so readStatus called elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_SERVICE_KEY, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name plus whichever of filename and playlistId are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so the cancel paths can reach it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
