/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent picks a branch
 * by action: LOAD reads a file through loadPlaylist, EXPAND rebuilds the current playlist from
 * four string-array resources, and SAVE writes the current playlist through savePlaylist. The
 * static currentPlaylist is the shared state: LOAD and EXPAND replace it, and EXPAND and SAVE read
 * it. Every step goes through setStatus, which keeps the status both in a field and in
 * SharedPreferences, so the static readStatus helpers can query it from other components. CANCEL
 * is handled in onStartCommand on the calling thread, which is why the fields it touches are
 * volatile.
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

public class Audio553050_PlaylistManager extends IntentService
{
	/**
	 * Read by the broadcasts that carry EXTRA_STATUS, so it must be set before they are sent;
	 * onDestroy also reads it from another thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save; onStartCommand and onDestroy may cancel it from the main
	 * thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent; it is checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives a single service instance; other code can also replace it through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final String INTENT_ACTION_PREFIX = 
		"com.brirenex.lagutherain.Audio553050.PlaylistManager.";
	public static final String INTENT_ACTION_LOAD = 
		INTENT_ACTION_PREFIX + "action.LOAD";
	public static final String INTENT_ACTION_SAVE = 
		INTENT_ACTION_PREFIX + "action.SAVE";
	public static final String INTENT_ACTION_EXPAND = 
		INTENT_ACTION_PREFIX + "action.EXPAND";
	public static final String INTENT_ACTION_CANCEL = 
		INTENT_ACTION_PREFIX + "action.CANCEL";

	private static final String INTENT_BC_ACTION_PREFIX = 
		INTENT_ACTION_PREFIX + "broadcast.";
	public static final String INTENT_BC_ACTION_PLAYLIST_LOADED = 
		INTENT_BC_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String INTENT_BC_ACTION_PLAYLIST_NOT_LOADED = 
		INTENT_BC_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String INTENT_BC_ACTION_PLAYLIST_SAVED = 
		INTENT_BC_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String INTENT_BC_ACTION_PLAYLIST_EXPANDED = 
		INTENT_BC_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String INTENT_BC_ACTION_ERROR = 
		INTENT_BC_ACTION_PREFIX + "ERROR";

	// Intent data:
	static final String EXTRA_FILENAME = 
		"com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
	/**
	 * A long in milliseconds; a LOAD intent without it gets 86400000 (24 × 60 × 60 × 1000, one
	 * day).
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource id extras default to 0 when absent, and 0 is not a valid resource id, so
	 * getStringArray then throws Resources.NotFoundException.
	 */
	static final String EXTRA_FILES_RES_ID = 
		"com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		"com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_STATUS = 
		"com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_PLAYLIST_ID = 
		"com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Returns null unless the playlist loaded and is fresh. The status is then NOT_FOUND, STALE or
	 * ERROR_LOADING. It stays LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The age is measured from the moment the load starts. For example, now = 10000
				// and timestamp = 8000 give age 2000, which is STALE for maxAge 1000. A timestamp
				// later than now gives a negative age, which is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// a non-positive maxAge disables the staleness check
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file and key that writeStatus fills, and returns UNKNOWN when
	 * nothing was stored yet. valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.brirenex.lagutherain.Audio553050.PlaylistManager",
				                                               Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Any failure, whether a null playlist, a null or empty filename, or an IOException, falls
	 * through to ERROR_SAVING and an error broadcast. Only a completed save returns early with
	 * SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves the loader running, so a write in
			// progress is not cut short.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.brirenex.lagutherain.Audio553050.PlaylistManager",
                Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers must call setStatus first. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(INTENT_BC_ACTION_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcIntent);
	}

	private void broadcastSaved(String filename)
	{
		final Intent bcIntent = new Intent();
		bcIntent.setAction(INTENT_BC_ACTION_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcIntent);
	}

	/**
	 * A max age of 0 turns the staleness check off, so any playlist that reads successfully counts
	 * as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent i = new Intent(
				INTENT_ACTION_LOAD, null, context, Audio553050_PlaylistManager.class
				);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getActionPrefix()
	{
		return INTENT_ACTION_PREFIX;
	}

	// CONSTRUCTOR:
	public Audio553050_PlaylistManager()
	{
		super("Audio553050_PlaylistManager");
	}

	// CONTEXT:
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run before any intent is handled, because every branch of onHandleIntent may
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running load is cancelled by setting its state directly, unless a save is
		// in progress.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();
		if (INTENT_ACTION_LOAD.equals(action)) {
			// Set first, so isLoadingOrExpanding reports true while the load runs.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation takes priority over a loaded playlist, so a cancelled request yields
			// CANCELLED_LOADING and an error broadcast even if loading finished.
			if (cancelled || (loader != null && loader.isCancelled()) ||
			    (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					final Intent bcIntent = new Intent();
					bcIntent.setAction(INTENT_BC_ACTION_PLAYLIST_LOADED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only after a successful, fresh load.
					currentPlaylist = playlist;
					bcIntent.putExtra(EXTRA_FILENAME, filename);
					bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcIntent);
				}
			}
			else {
				final Intent bcIntent = new Intent();
				bcIntent.setAction(INTENT_BC_ACTION_PLAYLIST_NOT_LOADED);
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status explains why: NOT_FOUND, STALE or ERROR_LOADING.
				bcIntent.putExtra(EXTRA_STATUS, status.name());
				bcIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcIntent);
			}
		}
		else if (INTENT_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on whatever playlist LOAD or setCurrentPlaylist left here; with none it
			// fails at once with ERROR_EXPANDING.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			final int filesResId = 
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = 
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = 
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = 
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename disables saving here. A null filename with the flag set still
			// reaches savePlaylist, which then reports ERROR_SAVING.
			final boolean saveAfterExpanding = 
				!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder keeps the source playlist's id and name, so the expanded
					// playlist broadcast below carries the same id.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The shuffle mode is copied so the expanded playlist keeps its order.
						expander.shuffleMode = playlist.shuffleMode;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancellation made while the tracks were being built wins over the built result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} 
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					final Intent bcIntent = new Intent();
					bcIntent.setAction(INTENT_BC_ACTION_PLAYLIST_EXPANDED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist becomes the expanded playlist before the optional save, so a
					// later SAVE intent writes the expanded version.
					currentPlaylist = expandedPlaylist;
					bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(bcIntent);
				}
				// The save comes after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
				// first and then either PLAYLIST_SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} 
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} 
		else if (INTENT_ACTION_SAVE.equals(action)) {
			// SAVING is set before the arguments are checked, so an invalid filename still moves
			// from SAVING to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = Audio553050_PlaylistManager.getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} 
		else if (INTENT_ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL reaches a load or
	 * expansion that is already running on the worker. The CANCEL intent itself is still passed to
	 * super and later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The three helpers below read the persisted status, so they work from any component without
	 * binding to the service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
