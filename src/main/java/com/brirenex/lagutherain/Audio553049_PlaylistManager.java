/*
 * Queues playlist load, expand, save and cancel intents and runs them one at a time on an
 * IntentService worker thread. A load reads a saved playlist through Playlist.PlaylistLoader and
 * may reject it as stale. An expand rebuilds the current playlist from string-array resources
 * through Playlist.PlaylistBuilder and may save it, and a save writes the current playlist to a
 * file. Each step stores a PlaylistStatus in a field and in SharedPreferences and reports outcomes
 * as local broadcasts, while the static loadedPlaylist carries the playlist between requests and
 * to receivers. Cancel intents are acted on in onStartCommand so they reach the job that is
 * running.
 */
package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553049_PlaylistManager extends IntentService {
	/**
	 * Last status set by this instance; volatile because the worker thread writes it while
	 * onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Loader for the current load or save; onStartCommand and onDestroy mark it cancelled from the
	 * main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Builder for the current expansion, which onStartCommand and onDestroy can cancel from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static so the playlist outlives this service instance. Loaded and expanded broadcasts set it
	 * before sending, so receivers can fetch it through getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Obtained in onCreate, which runs before any intent is handled, so every broadcast method can
	 * use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent and never cleared, so every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * The name passed to super names the worker thread; the status stays UNKNOWN until the first
	 * request sets it.
	 */
	public Audio553049_PlaylistManager() {
		super("Audio553049_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds an explicit intent for this service; a max age of 0 fails the maxPlaylistAge > 0 test
	 * in loadPlaylist, so a saved playlist is accepted however old it is.
	 */
	static android.content.Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio553049_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load succeeded and passed the age check, after setting
	 * FRESH and notifying AudioService; otherwise it returns null and leaves the reason in status.
	 * The new loader is stored in the field first so that a concurrent cancel can reach this load.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
    	{
        	try
        	{
        		// now is taken before the file is read, so the time spent loading does not count
        		// toward the age.
        		long now = System.currentTimeMillis();
        		playlistLoader.load(this, filename);
        		// When the loader is cancelled, the status stays LOADING and null is returned. When it
        		// has failed, the status becomes ERROR_LOADING.
        		if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        		{
        			long age = now - playlistLoader.timestamp;
        			// A negative age means timestamp is later than now, and it is treated as stale.
        			// Example: with max age 86400000 and a save 25 hours ago, the age is 90000000,
        			// so the result is STALE and nothing is read.
        			if(maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge))
        			{
        				setStatus(PlaylistStatus.STALE);
        			}
        			else
        			{
        				playlist = playlistLoader.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		AudioService.onPlaylistLoaded(playlist);
        			}
        		}
        		else if(playlistLoader.hasFailed())
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	}
        	catch(FileNotFoundException e)
        	{
        		// FileNotFoundException is a subclass of IOException, so it is caught first to
        		// report NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch(IOException e)
        	{
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
        return playlist;
	}
	
	/**
	 * Reads the status that was committed to SharedPreferences, so it reflects the last status any
	 * instance wrote; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getPrefsName(), ContextWrapper.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/* 
	 * BEGIN Action intents
	 */
	public static String getActionPrefix()
	{
		// Shared by every action and broadcast name below; for example ACTION_LOAD becomes this
		// prefix followed by action.LOAD.
		return "com.brirenex.lagutherain.Audio553049.PlaylistManager.";
	}
	/**
	 * These constants call getActionPrefix during class initialization, which works because it
	 * returns a literal and depends on no later field.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/* 
	 * BEGIN Broadcast intents.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent when a load ends without a playlist, with EXTRA_STATUS naming the reason.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	
	/*
	 * Intent extras.
	 */
	private static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
	/**
	 * Read only by expand; a save follows only when this is true and the filename is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Milliseconds; a value of 0 or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries a PlaylistStatus name, which a receiver can turn back into the enum with valueOf.
	 */
	private static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	
	/*
	 * SharedPreferences name.
	 */
	private static String getPrefsName()
	{
		// Holds only the STATUS key, which putStatus writes and readStatus reads.
		return "com.brirenex.lagutherain.Audio553049.PlaylistManager";
	}
	
	/**
	 * Returns what the last loaded or expanded broadcast, or setCurrentPlaylist, stored; it is
	 * null until one of them runs in this process.
	 */
	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Expand and save both work on this playlist, so it must be set here or by a load beforehand;
	 * otherwise they end in ERROR_EXPANDING or ERROR_SAVING.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Like isExpanding and isSavingOrExpanding, this reads the persisted status rather than the
	 * field, so it works without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio553049_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio553049_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio553049_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Rejects a null playlist, a null filename or an empty filename with ERROR_SAVING; otherwise
	 * it saves through a new loader and sets SAVED or ERROR_SAVING. Each status is set before its
	 * broadcast because broadcastError sends the current status.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so a cancel intent can mark it cancelled; onDestroy
			// leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null)
			{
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
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set before sending, so a receiver that calls getCurrentPlaylist
			// sees this playlist. A null playlist sends nothing.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			// Only the id travels in the intent; receivers fetch the playlist itself with
			// getCurrentPlaylist.
			intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with a load, the expanded playlist replaces the current one before sending, so a
			// later save writes the expanded version.
			loadedPlaylist = playlist;
			intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call setStatus first for the broadcast to carry the
		// matching error status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Updates the field and commits the same value; commit writes synchronously, so static readers
	 * see it once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE);
    	if(prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null)
    		{
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, a pending or running load is marked cancelled, and
		// a pending or running expansion is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Runs on the worker thread, one intent at a time; each branch sets a starting status and
	 * normally ends with a broadcast that describes the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even though loadPlaylist left the status at LOADING.
					if(cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist == null)
					{
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename, status);
					}
					else
					{
						broadcastPlaylistLoaded(filename, playlist);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a local copy of the reference, so a change to the static field during
				// expansion does not affect this run.
				Playlist playlist = loadedPlaylist;
				if(playlist != null)
				{
					String playlistId = playlist.id;
					int fileResourceId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleResourceId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionResourceId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a filename of songs with the extra set to true leads to a save,
					// while an empty filename never saves, whatever the extra says.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				    Playlist expandedPlaylist = null;
					
				    // A cancel that arrived before expansion began ends the request here, before
				    // any resources are read.
				    if(cancelRequested)
				    {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
				    }
				    else if(playlist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							// Stored in the field before the tracks are added, so a cancel can
							// reach it mid-build; id, name, description and author carry over from
							// the current playlist.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if(playlistExpander != null)
							{
								String[] fileUrls = res.getStringArray(fileResourceId);
								String[] titles = res.getStringArray(titleResourceId);
								String[] descriptions = res.getStringArray(descriptionResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								expandedPlaylist = playlistExpander
										.addTracks(fileUrls, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				    // Checked again after building, since a cancel can arrive while the tracks are
				    // being added.
				    if(playlistExpander != null && playlistExpander.isCancelled())
				    {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
				    }
				    else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(expandedPlaylist);
				    	if(saveAfterExpanding)
				    	{
				    		// The save runs after the expanded broadcast, so the status moves on
				    		// from EXPANDED to SAVED or ERROR_SAVING.
				    		savePlaylist(expandedPlaylist, filename);
				    	}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or the
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// long job holds the worker thread; super still queues the cancel intent, and
		// onHandleIntent does nothing with it.
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if(playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any loader or builder
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
