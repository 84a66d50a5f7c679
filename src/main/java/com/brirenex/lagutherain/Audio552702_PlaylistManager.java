/*
 * Loads, expands and saves one shared playlist in the background, and reports each outcome as a
 * local broadcast. Every request runs on the IntentService worker thread in onHandleIntent, which
 * dispatches by action. Successful loads and expansions replace the static currentPlaylist, and
 * save writes that playlist out. Each step records a PlaylistStatus both in a volatile field and
 * in SharedPreferences, so the static helpers such as readStatus and isExpanding can report
 * progress from any context. A cancel request is caught in onStartCommand on the main thread,
 * which flags the loader or expander that the worker may be running.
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
import com.brirenex.lagutherain.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552702_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.brirenex.lagutherain.Audio552702.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.brirenex.lagutherain.Audio552702.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.brirenex.lagutherain.Audio552702.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.brirenex.lagutherain.Audio552702.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	private static final String PREFS_NAME = "com.brirenex.lagutherain.Audio552702.PlaylistManager";

	/**
	 * 1000*60*60*24 = 86,400,000 ms, one day; it applies only when a load intent carries no
	 * max-age extra.
	 */
	private static final int DEFAULT_EXPIRY_TIME_MILLIS = 1000*60*60*24;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written from onStartCommand on the main thread and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service within the
	 * process; load, expand and setCurrentPlaylist write it, and save and expand read it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistBuilder expander;

	public Audio552702_PlaylistManager() {
		super("Audio552702_PlaylistManager");
	}

	/**
	 * The max age of 0 turns the staleness check in loadPlaylist off, so intents built here never
	 * get the one-day default.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio552702_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. The loader is kept in a
	 * field so a cancel request can reach it. A cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAllowedAgeMilliseconds) {
		Playlist p = null;

		loader = new PlaylistLoader();
		if(loader == null)return p;

		try {
			// The time is taken before the load, so the time spent reading the file does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled())return p;
			if(loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return p;
			}

			// Example: a timestamp 1,000 ms before now with a max age of 500 gives age 1000 > 500,
			// so the result is STALE; a timestamp in the future gives a negative age, which is
			// STALE too.
			long age = now - loader.timestamp;
			if(maxAllowedAgeMilliseconds > 0 && (age < 0 || age > maxAllowedAgeMilliseconds)){
				setStatus(PlaylistStatus.STALE);

				return p;
			}

			// AudioService is told about the new playlist before onHandleIntent broadcasts it and
			// stores it in currentPlaylist.
			p = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}

	/**
	 * Returns the last persisted status, or UNKNOWN if none was ever written; valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp1 = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp1 != null){
			if(sp1.contains("STATUS")){
				status = PlaylistStatus.valueOf(sp1.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * The prefix matches the action and broadcast names but not the extra names, which lack the
	 * Audio552702 segment.
	 */
	public static String getActionPrefix() {
		return "com.brirenex.lagutherain.Audio552702.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or a null playlist, gives ERROR_SAVING. A successful save gives
	 * SAVED and a saved broadcast, and an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The save loader replaces the loader field; onDestroy leaves it alone while the status is
		// SAVING.
		loader = new PlaylistLoader(playlist);
		if(loader == null)return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the broadcasts of this instance, and the preference feeds readStatus in
	 * other contexts.
	 */
	private void setStatus(PlaylistStatus loadStatus) {
		status = loadStatus;
		savePreference("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void savePreference(String key, PlaylistStatus status) {

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp == null)return;

		SharedPreferences.Editor spe = sp.edit();
		if(spe == null)return;

		spe.putString(key, status.name());
		// commit writes synchronously, so the status is persisted before setStatus returns on the
		// worker thread.
		spe.commit();
	}

	/**
	 * The status extra comes from the field, so each caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(null != filename)i.putExtra(EXTRA_FILENAME, filename);
		if(null != playlistId)i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading and, in isSavingOrExpanding, as saving too, because an expansion can end in
	 * a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, while the expander is cancelled whatever the
		// status.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}

		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored.
		if (intent == null) return;

		final String action = intent.getAction();
		String filename;
		String[] files = null;
		String[] titles = null;
		String[] descriptions = null;
		String[] tracks = null;

		if (ACTION_LOAD.equals(action) ) {
			// Set before the filename is checked, so isLoadingOrExpanding is true for the whole request.
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An intent without this extra gets the one-day default.
			long maxAllowedAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY_TIME_MILLIS);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAllowedAgeMilliseconds);

			// Any of these turns the request into CANCELLED_LOADING even if a playlist was loaded,
			// including a cancelled expander left over from an earlier expand request.
			if(cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if(null == playlist) {
				// load failed; the current playlist is left unchanged
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}

			if(null != playlist) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only on this successful path.
				currentPlaylist = playlist;
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Resources resources = null;
			Playlist playlist = null;

			// The snapshot lets the expansion work on one playlist even if setCurrentPlaylist runs
			// in the meantime.
			Playlist originalPlaylist = currentPlaylist;
			if(null == originalPlaylist) {
				// nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String originalPlaylistId = originalPlaylist.id;

			int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int tracksRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off even when the extra asks for it; a null filename
			// passes here and is then rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else if(null != originalPlaylist) { // can't expand non-existent playlist
				resources = getResources();
				if(resources != null) {
					// The builder keeps the original id and name, and the copied description and
					// source carry the rest of the original metadata next to the added tracks.
					expander = new PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
					if(expander != null) {
						files = resources.getStringArray(filesRes);
						titles = resources.getStringArray(titlesRes);
						descriptions = resources.getStringArray(descriptionsRes);
						tracks = resources.getStringArray(tracksRes);
						expander.description = originalPlaylist.description;
						expander.source = originalPlaylist.source;
						playlist = expander.addTracks(files, titles, descriptions, tracks).build();
					}
				}
			}

			if(null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}

			if(null != playlist) {
				// expansion succeeded
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the original playlist, before currentPlaylist is replaced by
				// the expanded one.
				AudioService.onPlaylistExpanded(originalPlaylist);
				if(null != playlist) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				// expansion failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return; // no point saving if we're not expanded
			}

			// The expanded playlist is saved, so the final status becomes SAVED or ERROR_SAVING
			// instead of EXPANDED.
			if(saveAfterExpanding) {
				savePlaylist(playlist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again on valid input, or replaces it with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker is still busy with an earlier request.
		if(null != intent) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if(null != loader) {
					// The state is set directly; loadPlaylist checks loader.isCancelled once load
					// returns.
					loader.state = LoaderState.CANCELLED;
				}

				if(null != expander) {
					expander.cancel();
				}

				this.stopSelf();
			}
		}

		// The cancel intent is still passed on to the queue, where onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
