/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome through local broadcasts. The current playlist sits in a static
 * field that callers read and replace, and every status change goes both to a volatile field and
 * to private shared preferences, so the static status helpers can answer without an instance. LOAD
 * reads a file under an age limit, EXPAND builds a new playlist from the current one plus
 * string-array resources and can chain a save, and SAVE writes the current playlist. CANCEL is
 * acted on in onStartCommand on the main thread, where it flags the loader and builder the worker
 * may be using.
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

public class Audio553034_PlaylistManager extends IntentService {

	/**
	 * Each ACTION_ and BROADCAST_ string below starts with this prefix, while the EXTRA_ keys
	 * spell out their own fixed prefix.
	 */
	public static String getActionPrefix() {		
		return "com.brirenex.lagutherain.Audio553034.PlaylistManager.";
	}
	
	public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	public final static String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";	
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public final static String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";	
	public final static String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";	
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public final static String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86400000; used only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;		// one day
	private static final String PREFS_FILENAME = "com.brirenex.lagutherain.Audio553034.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Shared by every caller of the static accessors; replaced after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the in-flight loader or builder so that onStartCommand and onDestroy, on the main
	 * thread, can cancel work running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and checked by LOAD and EXPAND.
	 */
	private volatile boolean cancelled;

	public Audio553034_PlaylistManager() {
		super("Audio553034_PlaylistManager");
	}
	
	/**
	 * Create a LOAD Intent that uses the playlist on disk regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio553034_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A zero limit makes loadPlaylist skip the age test, because it accepts any maxAgeMillis
		// <= 0.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	// setCurrentPlaylist (static)
	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}
	
	// a positive maxAgeMillis rejects a playlist on disk that is older; 0 = no age limit
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Stored in the field before reading, so a CANCEL arriving mid-read can mark this loader
		// cancelled.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return playlist;

		try {
			// Captured before the read, so time spent loading does not count toward the file's
			// age.
			long now = System.currentTimeMillis();

			playlistFile.load(this, filename);

			// A cancelled or failed read returns null. A failed one sets ERROR_LOADING; a cancelled one
			// leaves the status as the caller set it.
			if (playlistFile.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.hasFailed())
				return playlist;

			long ageMillis = now - playlistFile.timestamp;
			// Example: limit 86400000 and a file stamped two hours ago gives age 7200000, which is
			// accepted as FRESH; a timestamp in the future gives a negative age and is treated as
			// STALE.
			if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text names no enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(PREFS_KEY_STATUS)) {
				String value = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(value);				
			}
		
		return result;
	}	
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any component with a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left running so the file write can finish; a builder is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {					// don't interrupt the save process!
			if (playlistFile != null)
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
		}
		
		if (playlistBuilder != null)
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		
		super.onDestroy();		
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}
	 *            .
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and produces no broadcast.
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_LOAD.equals(action)) {
				Intent loadedIntent;
				Intent notLoadedIntent;
				Playlist playlist;
				String filename;
				
				// Stored first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);				
				// A null or empty filename skips the read and reports ERROR_LOADING through the
				// error broadcast.
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillis);			
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((playlistBuilder == null) || !playlistBuilder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast is sent, so receivers calling
								// getCurrentPlaylist see the newly loaded playlist.
								Audio553034_PlaylistManager.setCurrentPlaylist(playlist);			
								loadedIntent.putExtra(Audio553034_PlaylistManager.EXTRA_FILENAME, filename);
								loadedIntent.putExtra(Audio553034_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);			
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					}
				
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				}
			} else if (ACTION_EXPAND.equals(action)) {									
				Intent expandedIntent;
				Playlist current;
				Playlist newPlaylist;
				// Stay empty in the error broadcasts only if no current playlist exists.
				String playlistId = "";				
				String filename = "";				
				
				setStatus(PlaylistStatus.EXPANDING);
				
				current = getCurrentPlaylist();
				if (current != null) {
					playlistId = current.id;
					int resourceId;
					// Resource IDs of four string arrays: file URLs, titles, descriptions and
					// track type codes.
					resourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before building starts ends the request without
					// reading any resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, current.id);
						newPlaylist = null;
						return;
					} else {
						newPlaylist = null;				
						if (current != null) {
							Resources res = getResources();
							if (res != null) {
								String[] urls;
								String[] titles;
								String[] descriptions;
								String[] trackTypeCodes;
								
								// The expanded playlist keeps the current id and name; the other
								// metadata is copied below.
								playlistBuilder = new Playlist.PlaylistBuilder(current.id, current.name); 
								if (playlistBuilder != null) {
									
									// The four arrays are handed to the builder together, which
									// pairs up their entries.
									urls = res.getStringArray(resourceId);
									titles = res.getStringArray(titlesResourceId);			
									descriptions = res.getStringArray(descriptionsResourceId);			
									trackTypeCodes = res.getStringArray(trackTypesResourceId);
									
									playlistBuilder.description = current.description;
									playlistBuilder.author = current.author;
	
									newPlaylist = playlistBuilder
											.addTracks(urls, titles, descriptions, trackTypeCodes)
											.build();					
								}							
							}
						}
					}
					
					// a cancelled builder ends the expansion without a result
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					} else {					
											
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);					
							// AudioService receives the playlist as it was before expansion,
							// because the static field is replaced only afterwards.
							AudioService.onPlaylistExpanded(current);
							if (newPlaylist != null) {
								expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio553034_PlaylistManager.setCurrentPlaylist(newPlaylist);					
								expandedIntent.putExtra(Audio553034_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							
							// The save runs on this same worker thread, so the status moves
							// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String)null, playlistId);
						}					
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(Audio553034_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before super queues the intent, so a CANCEL takes effect even
		// while the worker is busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();	
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				// Stopping triggers onDestroy, which cancels the loader and builder again unless a
				// save is running.
				stopSelf();
			}
		}
		// CANCEL is still queued here and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The field supplies EXTRA_STATUS in broadcasts, and the stored copy serves the static status
	 * readers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		storeStatus(PREFS_KEY_STATUS, newStatus);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field, so while status is SAVING, onDestroy leaves this loader alone.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);					
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path shared by bad arguments and failed writes.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);		
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is on disk before any broadcast
				// that follows it.
				edit.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent;
		savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Audio553034_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * The current status name is always included; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent;
		errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio553034_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(Audio553034_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(Audio553034_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
}
