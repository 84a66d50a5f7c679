/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in the volatile status field and in private SharedPreferences, so the static helpers such as
 * isLoadingOrExpanding can answer from any component without a running instance. The current
 * playlist lives in a static field that is set just before a loaded or expanded broadcast is sent.
 * Expand and save work on that playlist, so a successful load or a setCurrentPlaylist call has to
 * come first. Cancel intents are acted on in onStartCommand on the main thread, which marks the
 * running loader or builder as cancelled.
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
 * This class helps to load playlists from and to save playlists to storage
 * on an independent thread to the 'main' thread. It also expands playlists
 * on that same thread.
 */
public class Audio553027_PlaylistManager extends IntentService {

	/**
	 * Holds the loader for loading and, after savePlaylist replaces it, for saving; volatile
	 * because onStartCommand and onDestroy read and cancel it from the main thread while the
	 * worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so the playlist outlives this service instance. It is set only when a load or expand
	 * succeeds (or through setCurrentPlaylist), and ACTION_SAVE and ACTION_EXPAND read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set by a cancel intent and never cleared, so any later load or expand handled by this same
	 * instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; onDestroy checks it, and the not-loaded and
	 * error broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	
	/**
	 * Sends a max age of 0, which loadPlaylist treats as no age limit, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audio553027_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	public Audio553027_PlaylistManager() {
		super("Audio553027_PlaylistManager");
	}


	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
	 * loader with no exception leaves the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		// Stored in the field rather than a local so that a cancel arriving on the main thread can
		// reach the running loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age is measured from the loader's timestamp to the moment loading began; a
					// timestamp 2 hours old gives 7,200,000 ms, which passes the default
					// 86,400,000 limit, while a future timestamp gives a negative age that is
					// rejected unless maxAgeMillis is 0 or less.
					long age = startTime - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						pl = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(pl);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}


	/**
	 * Falls back to UNKNOWN when no status has been stored yet; the stored string always comes
	 * from saveStatus, which writes an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (p != null) {
			if (p.contains(PREFERENCES_STATUS))
				status = PlaylistStatus.valueOf(p.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	public static String getActionPrefix() {
		return "com.brirenex.lagutherain.Audio553027.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	
	static final Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}


	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any context and whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Whatever this thread is doing should really be interrupted.
		if (status != PlaylistStatus.SAVING) {	// Don't interrupt if we're saving the playlist
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default to a maximum acceptable age of 1 day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, maxAge);
				// Checked after loading returns, so a cancel that arrived mid-load replaces
				// whatever status loadPlaylist set with CANCELLED_LOADING and sends an error
				// broadcast rather than not-loaded.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (pl != null) {
					// On success the playlist becomes current; a null result instead sends
					// not-loaded carrying the status, such as STALE, NOT_FOUND or ERROR_LOADING.
					broadcastPlaylistLoaded(pl, filename);
				} else broadcastPlaylistNotLoaded(filename);

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured up front so every error broadcast in this branch can name the
				// playlist that failed to expand.
				String oldPlaylistId = oldPlaylist.id;
				Playlist newPlaylist = null;
				// The caller must supply all four string-array resource ids; each defaults to 0
				// when its extra is absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCS_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TYPES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename passes this check, but
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				// 1. EXPAND
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// The builder is seeded with the old id and name, and is given the old
						// description and author, so the expanded playlist keeps the same
						// identity.
						playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (playlistExpander != null) {
							String[] filenames = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descs = r.getStringArray(descsResId);
							String[] types = r.getStringArray(typesResId);
							playlistExpander.description = oldPlaylist.description;
							playlistExpander.author = oldPlaylist.author;
							newPlaylist = playlistExpander.addTracks(filenames, titles, descs, types).build();
						}
					}
				}
				// 2. BROADCAST ERROR IF CANCELLED OR BUILDER ERROR
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (newPlaylist != null) {
					// Order matters here: AudioService receives the old playlist, then the
					// broadcast makes the new playlist current, and only then is it optionally
					// saved.
					setStatus(PlaylistStatus.EXPANDED);
					// 3a. PASS THE OLD PLAYLIST TO THE SERVICE
					AudioService.onPlaylistExpanded(oldPlaylist);
					// 3b. BROADCAST NEWLY EXPANDED PLAYLIST
					broadcastPlaylistExpanded(newPlaylist);
					// 4. SAVE THE PLAYLIST IF REQUESTED
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so cancellation does not wait
		// behind queued work; super still queues the intent, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Saving reuses the playlistLoader field with a loader that wraps the playlist, so the status
	 * check in onDestroy lets it run to completion.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Each status goes to both the field and preferences, so readStatus callers in other
	 * components see every transition.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCES_STATUS, status);
	}


	private void broadcastPlaylistLoaded(Playlist pl, String filename) {
		if (pl != null) {
			Intent playlistBroadcast = new Intent();
			playlistBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers can call getCurrentPlaylist as soon as they get the
			// broadcast.
			setCurrentPlaylist(pl);
			playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
			playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			// Only the id and filename travel in the intent; receivers fetch the playlist itself
			// through getCurrentPlaylist.
			broadcaster.sendBroadcast(playlistBroadcast);
		}
	}


	private void broadcastPlaylistNotLoaded(String filename) {
		Intent playlistBroadcast = new Intent();
		playlistBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
		playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playlistBroadcast);
	}


	private void broadcastPlaylistExpanded(Playlist pl) {
		if (pl != null) {
			Intent playlistBroadcast = new Intent();
			playlistBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(pl);
			playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcaster.sendBroadcast(playlistBroadcast);
		}
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent playlistBroadcast = new Intent();
		playlistBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playlistBroadcast);
	}


	/**
	 * The filename and playlist id are added only when they are non-null, so receivers must allow
	 * for either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistBroadcast = new Intent();
		playlistBroadcast.setAction(BROADCAST_ERROR);
		playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(playlistBroadcast);
	}


	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(name, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the following broadcast goes out.
				e.commit();
			}
		}
	}


	/**
	 * Name of the private preferences file that holds the persisted status under
	 * PREFERENCES_STATUS.
	 */
	private static final String PREFERENCES = "com.brirenex.lagutherain.Audio553027.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_ID =
			"com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ID =
			"com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_ID =
			"com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_ID =
			"com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String ACTION_LOAD =
			"com.brirenex.lagutherain.Audio553027.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.brirenex.lagutherain.Audio553027.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
			"com.brirenex.lagutherain.Audio553027.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE =
			"com.brirenex.lagutherain.Audio553027.PlaylistManager.action.SAVE";
	protected static final String BROADCAST_PLAYLIST_LOADED =
			"com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED =
			"com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String BROADCAST_ERROR =
			"com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.ERROR";
	protected static final String EXTRA_PLAYLIST_ID =
			"com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_FILENAME =
			"com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";

}
