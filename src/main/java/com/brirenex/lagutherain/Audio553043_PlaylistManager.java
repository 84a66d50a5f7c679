/*
 * Handles playlist load, expand and save requests that arrive as intents, processing them one
 * after another on the IntentService worker thread. A cancel intent is caught earlier in
 * onStartCommand, on the main thread, so it can flag a job that is already running. Loading reads
 * a file through a PlaylistLoader and rejects it when it is older than a maximum age. Expanding
 * builds a full playlist from four resource string arrays, starting from the shared
 * currentPlaylist. Each step records a PlaylistStatus in private shared preferences, and results
 * go out as local broadcasts.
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
 * Runs load, expand and save requests one at a time on a worker thread. Status is kept in shared
 * preferences so the static isLoadingOrExpanding/isSavingOrExpanding checks work from any context, even when no instance
 * is running.
 */
public class Audio553043_PlaylistManager extends IntentService 
{
	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it to
	 * callers.
	 */
	private static String prefix = "com.brirenex.lagutherain.Audio553043.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the single STATUS key read by readStatus.
	 */
	private static final String prefsName = "com.brirenex.lagutherain.Audio553043.PlaylistManager";
	private static final String extraPrefix = "com.brirenex.lagutherain.PlaylistManager.";
	private static final String keyStatus = "STATUS";

	static final String actionLoad = prefix+"action.LOAD";
	static final String actionCancel = prefix+"action.CANCEL";
	static final String broadcastPlaylistLoaded = prefix+"broadcast.PLAYLIST_LOADED";
	static final String broadcastPlaylistNotLoaded = prefix+"broadcast.PLAYLIST_NOT_LOADED";

	static final String actionExpand = prefix+"action.EXPAND";
	static final String broadcastPlaylistExpanded = prefix+"broadcast.PLAYLIST_EXPANDED";
	
	static final String actionSave = prefix+"action.SAVE";
	static final String broadcastPlaylistSaved = prefix+"broadcast.PLAYLIST_SAVED";
	
	static final String broadcastError = prefix+"broadcast.ERROR";	
	
	/**
	 * Extras use extraPrefix, which differs from prefix, so senders and receivers must use these
	 * constants rather than building names from getActionPrefix.
	 */
	static final String extraStatus = extraPrefix+"extra.STATUS";
	static final String extraFileName = extraPrefix+"extra.FILENAME";
	static final String extraPLaylistId = extraPrefix+"extra.PLAYLIST_ID";	
	static final String extraFilesResId = extraPrefix+"extra.FILES_RES_ID";	
	static final String extraTitlesResId = extraPrefix+"extra.TITLES_RES_ID";	
	static final String extraDescriptionsResId = extraPrefix+"extra.DESCRIPTIONS_RES_ID";	
	static final String extraTrackTypesResId = extraPrefix+"extra.TRACK_TYPES_RES_ID";	
	static final String extraMaxAgeMillisecs = extraPrefix+"extra.MAX_AGE_MILLISECS";	
	static final String extraSaveAfterExpanding = extraPrefix+"extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so a playlist made current by one service instance is still there for a later expand
	 * or save request after the service has stopped.
	 */
	private static Playlist currentPlaylist = null;		
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;	
	/**
	 * Set by a cancel intent on the main thread and checked by the worker between steps of a load
	 * or expand.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	/**
	 * Reads the persisted value, so the answer reflects the last status written even when no
	 * service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * A max age of 0 turns off the 24-hour default check in onHandleIntent, so a load started from
	 * here accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(actionLoad, null, context, Audio553043_PlaylistManager.class);
        intent.putExtra(Audio553043_PlaylistManager.extraFileName, filename);
        intent.putExtra(Audio553043_PlaylistManager.extraMaxAgeMillisecs, 0L); //0 means no limit
        return intent;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{		
		// While a save runs, loader holds the playlist being written, so its state is left
		// untouched here.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) {
			final String action = intent.getAction();

			//command to cancel whatever's going on
			if (actionCancel.equals(action)) {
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

	public Audio553043_PlaylistManager() {
		super("Audio553043_PlaylistManager");		
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();

			//command to load the playlist
			if (actionLoad.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(extraFileName);
				// 1000*60*60*24 = 86,400,000 ms, which fits in an int and is widened to long by
				// getLongExtra.
				int maxAgeDefault = 1000*60*60*24; //default is 24 hours
				//the caller can override the default maxAge. 0 means no limit.
				final long maxAge = intent.getLongExtra(extraMaxAgeMillisecs, maxAgeDefault);

				Playlist playlist = null;				
				// A missing or empty name ends the request with ERROR_LOADING; a null name means
				// the error broadcast carries no file name extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					//invalid filename to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}				

				// Checked after the load finishes, so a cancel that arrives mid-load turns even a
				// successfully read playlist into CANCELLED_LOADING, and currentPlaylist is not
				// replaced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}							

				// A null result covers stale, missing and failed files; loadPlaylist has already
				// set the matching status, which the not-loaded broadcast reports.
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}

			} //actionLoad if

			//command to expand the current generic playlist
			else if (actionExpand.equals(action)) 
			{
				Playlist playlist = null;						
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through the expansion.
				final Playlist genericPlaylist = currentPlaylist;
				if (genericPlaylist == null) {
					//there is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String genericPlaylistId = genericPlaylist.id;

				// A missing id defaults to 0, which is not a valid resource id, so callers must
				// supply all four arrays.
				final int filesResId = intent.getIntExtra(extraFilesResId, 0);
				final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
				final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
				final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
				final String filename = intent.getStringExtra(extraFileName);
				// A null file name passes this test, but savePlaylist later rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpanding, false);	

				if (cancelled) {					
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, genericPlaylistId);
					return;
				}				
				else
				{				
					Resources resources = getResources();
					if (resources != null) 
					{
						expander = new Playlist.PlaylistBuilder(genericPlaylistId, genericPlaylist.name);

						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							//PlaylistBuilder created. We can now start expanding!
							expander.name = genericPlaylist.name;

							//expand playlist using the resource arrays
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}					
				}

				// If the build was cancelled, nothing is saved and currentPlaylist keeps the
				// generic playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, genericPlaylistId);
					return; //cancel immediately, without saving
				}

				if (playlist != null)
				{
					// Order matters: EXPANDED is written first, the broadcast makes the result
					// current, and an optional save then moves the status on to SAVING and SAVED,
					// or to ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(genericPlaylist); //allow playback of such playlist since it is fully expanded

					//notify listeners about the expanded playlist
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}

					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, genericPlaylistId);
					return;
				}				
			}

			//command to save currently loaded/expanded playlist
			else if (actionSave.equals(action)) 
			{
				// savePlaylist writes SAVING again when its inputs are valid; a null
				// currentPlaylist or an empty name falls through to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename =	intent.getStringExtra(extraFileName);
				savePlaylist(currentPlaylist, filename);				
			}
		}
	}	
	
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		//this class will load the file, parse its contents and build the Playlist object		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist playlist = null;
		try 
		{
			// Taken before the load, so time spent reading the file is not counted in the
			// playlist's age.
			long now = System.currentTimeMillis();

			//load the playlist file
			loader.load(Audio553043_PlaylistManager.this, filename);

			// A cancelled load returns without changing status; onHandleIntent then records
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			} else {

				//playlist was loaded, compute its age
				long playlistAge = now - loader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the
				// age exceeds the limit and the result is STALE. A timestamp in the future gives a
				// negative age and is also stale, while maxAge 0 skips the check.
				boolean latestLoadHasExpired = (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs));
				if (latestLoadHasExpired) 
				{				
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				//playlist wasn't cancelled and has not expired - start playlist parsing
				playlist = loader.getPlaylist(Audio553043_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist); //allow playback of such playlist since it is fully loaded
				return playlist;						
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}	

	private void savePlaylist(Playlist playlist, String filename)
	{		
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel intent can reach it; the SAVING status keeps
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(Audio553043_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}		

		// Reached on invalid input or after an IOException, because only a successful save returns
		// early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(keyStatus)) 
		{				
			String statusStr = prefs.getString(keyStatus, PlaylistStatus.UNKNOWN.name());
			PlaylistStatus status = PlaylistStatus.valueOf(statusStr); 
			ret = status;
		}
		return ret;
	}		
	
	private void setStatus(PlaylistStatus value)
	{
		status = value;		
		writeStatus(keyStatus, status);
	}

	private void writeStatus(String key, PlaylistStatus value) 
	{
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(key, value.name());
				// commit writes synchronously, so a readStatus call from another component right
				// afterwards sees the new value.
				prefsEd.commit();
			}
		}		
	}
	
	public static String getActionPrefix()
	{
		return prefix;
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) 
	{	
		if (playlist != null) {
			//send a broadcast to anyone who's interested
			Intent broadcast = new Intent();		
			broadcast.setAction(broadcastPlaylistLoaded);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			// A loaded playlist becomes current only here, just before receivers are notified, so
			// listeners can read it through getCurrentPlaylist.
			currentPlaylist = playlist;

			broadcast.putExtra(extraFileName, filename); 
			broadcast.putExtra(extraPLaylistId, playlist.id); 
			broadcastManager.sendBroadcast(broadcast);		
		}				
	}	

	private void broadcastPlaylistNotLoaded(String filename) 
	{
		Intent broadcast = new Intent();		
		broadcast.setAction(broadcastPlaylistNotLoaded);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells the receiver why nothing was loaded, for example STALE, NOT_FOUND or
		// ERROR_LOADING.
		broadcast.putExtra(extraStatus, status.name()); 
		broadcast.putExtra(extraFileName, filename); 
		broadcastManager.sendBroadcast(broadcast);		
	}

	private void broadcastPlaylistExpanded(Playlist playlist) 
	{	
		if (playlist != null) {
			//send a broadcast to anyone who's interested
			Intent broadcast = new Intent();		
			broadcast.setAction(broadcastPlaylistExpanded);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// An expanded playlist replaces the generic one as current before the broadcast goes
			// out.
			currentPlaylist = playlist;

			broadcast.putExtra(extraPLaylistId, playlist.id); 
			broadcastManager.sendBroadcast(broadcast);	
		}
	}

	private void broadcastPlaylistSaved(String filename) 
	{
		Intent broadcast = new Intent();		
		broadcast.setAction(broadcastPlaylistSaved);		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(extraFileName, filename); 
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Error broadcasts always carry the status name; the file name and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String genericPlaylistId) 
	{		
		//send a broadcast to anyone who's interested
		Intent broadcast = new Intent();		
		broadcast.setAction(broadcastError);		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(extraStatus, status.name()); 
		
		if (filename != null) {
			broadcast.putExtra(extraFileName, filename); 
		}
		
		if (genericPlaylistId != null) {
			broadcast.putExtra(extraPLaylistId, genericPlaylistId); 	
		}		
		
		broadcastManager.sendBroadcast(broadcast);		
	}

	
}
