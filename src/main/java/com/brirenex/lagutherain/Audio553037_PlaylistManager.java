/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each phase is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can query it through the static readStatus helpers. Outcomes go out as local
 * broadcasts carrying the file name, playlist id or status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later expand and save requests read, so a load or
 * setCurrentPlaylist must come first. Cancel requests are acted on in onStartCommand, which sets a
 * flag and cancels the active loader or builder.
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

public class Audio553037_PlaylistManager extends IntentService {
    
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives,
	 * even after the service stops between requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_PREFIX = "com.brirenex.lagutherain.Audio553037.PlaylistManager.";
	
	/**
	 * In-memory copy of the last status set; its name is what the broadcasts put in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Extras use a different prefix from actions, so receivers must use these constants rather
	 * than building keys from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.brirenex.lagutherain.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	
	private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.brirenex.lagutherain.Audio553037.PlaylistManager";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age, because the
	 * maxPlaylistAgeMillis <= 0 test short-circuits.
	 */
	static Intent createLoadIntent(Context context, String uri) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
								   Audio553037_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, uri);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The status is persisted as well, so readStatus gives the same answer from any context, even
	 * after the service has stopped.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs == null) return result;
		String status = prefs.contains("STATUS") ?
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) :
					null;
		return status != null ? PlaylistStatus.valueOf(status) : result;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		// commit() writes synchronously, so the new status is readable before the broadcast that
		// follows it is sent.
		editor.commit();
	}
	
	public Audio553037_PlaylistManager() {
		super("Audio553037_PlaylistManager");
	}

	private void broadcastPlaylistSaved(String uri) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, uri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String uri, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error kinds apart by this status name, for example ERROR_SAVING versus
		// CANCELLED_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (uri != null) broadcastIntent.putExtra(EXTRA_FILENAME, uri);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null unless the load succeeds and is young enough. The age is measured from a time
	 * taken before the load: with a max age of 86400000 and a timestamp two hours old, the age is
	 * 7200000, the playlist is FRESH and AudioService is told. A timestamp in the future gives a
	 * negative age and STALE. A cancelled load sets no status here.
	 */
	private Playlist loadPlaylist(String uri, long maxPlaylistAgeMillis) {
        loader = new PlaylistLoader();
    	Playlist playlist = null;
    	if (loader != null) {
    		try {
    			long now = System.currentTimeMillis();
    			loader.load(this, uri);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				long age = now - loader.timestamp;
    				if (maxPlaylistAgeMillis <= 0 ||
    						(0 <= age && age <= maxPlaylistAgeMillis)) {
    					playlist = loader.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(playlist);
    				} else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			} else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Wraps the playlist in a new loader, replacing the loader field. A null playlist, a null or
	 * empty uri, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String uri) {
		boolean ok = false;
		if (playlist != null && uri != null && !"".equals(uri)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, uri);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(uri);
	    		ok = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(uri, null);
		}
	}
	
	@Override
	public void onCreate() {
	  super.onCreate();
	  // Every broadcast relies on this being set before onHandleIntent runs.
	  broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// The loader is left untouched while status is SAVING, since during a save it holds the
		// playlist being written.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
	}
	
	// Called in the context of an Intent service worker thread:
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
	      	
			final String uri = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// createLoadIntent always passes 0, so the one-day default only applies to intents
			// built some other way.
			if (uri == null || "".equals(uri)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(uri, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(uri, maxAgeMillis);
			
	        // Any cancellation seen after loading overrides the result, so CANCELLED_LOADING is
	        // reported even when a playlist was read.
	        if (cancelled || (loader != null && loader.isCancelled()) ||
			    (expander != null && expander.isCancelled())) {
	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(uri, null);
	        	return;
	        }
			
			// Status here is NOT_FOUND, STALE, ERROR_LOADING or still LOADING, which tells
			// receivers why nothing arrived.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, uri);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist == null) return;
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before broadcasting so receivers that call getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, uri);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
	      	
			Playlist inputPlaylist = currentPlaylist;
			if (inputPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist outputPlaylist = null;
			String playlistId = inputPlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String uri = intent.getStringExtra(EXTRA_FILENAME);
			// A null uri still passes this test, and savePlaylist then ends it in ERROR_SAVING.
			final boolean saveExpandedPlaylist =
					!"".equals(uri) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylist.id);
				return;
			} else if (inputPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The builder constructor takes only id and name, so description and
						// source are copied over separately.
						expander.description = inputPlaylist.description;
						expander.source = inputPlaylist.source;
						outputPlaylist = expander.addTracks(
								files, titles,
								descriptions, trackTypes)
								.build();
					}
				}
			}
			
			// A cancel arriving through onStartCommand during addTracks or build is only noticed
			// here, after building.
			if (expander != null && expander.isCancelled()) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
	        	return;			
			}
			
			if (outputPlaylist != null) {
	        	// Status becomes EXPANDED before the notification and broadcast, and
	        	// currentPlaylist is replaced by the expanded playlist.
	        	setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(inputPlaylist);
					
				if (outputPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = outputPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Saving runs on the same worker thread, moving status on from EXPANDED to SAVING,
				// then SAVED or ERROR_SAVING.
				if (saveExpandedPlaylist) {
					savePlaylist(outputPlaylist, uri);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist outPlaylist = currentPlaylist;
			final String uri = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(outPlaylist, uri);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}	  
	  
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so it can cancel work already running on the
		// worker thread. stopSelf() with no start id stops the service whatever requests are still
		// queued.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// A cancel intent is still handed to super and queued, but it reaches onHandleIntent only
		// as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
