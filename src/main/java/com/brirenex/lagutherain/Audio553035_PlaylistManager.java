package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving a playlist
 * in the background. Results are broadcast locally.
 */
public class Audio553035_PlaylistManager extends IntentService {
	/**
	 * Actions are matched exactly in onStartCommand and onHandleIntent, so intents must use these
	 * strings unchanged.
	 */
	private static final String ACTION_LOAD = "com.brirenex.lagutherain.Audio553035.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brirenex.lagutherain.Audio553035.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brirenex.lagutherain.Audio553035.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brirenex.lagutherain.Audio553035.PlaylistManager.action.CANCEL";
	private static final String EXTRA_PREFIX = "com.brirenex.lagutherain.PlaylistManager.extra.";

	/**
	 * Static, so it is shared by every instance of this service in the process and survives the
	 * service being stopped. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	// Whether the playlist manager has been asked to cancel.
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile. The
	 * static getters read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile so that onStartCommand and onDestroy on the main thread see the instance the worker
	 * thread created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file, whatever its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio553035_PlaylistManager.class);
		intent.putExtra(
				EXTRA_PREFIX + "FILENAME",
				playlistFilename);
		// A max age of 0 turns the age check in loadPlaylist off, so the file loads however old it
		// is.
		long playlistMaxAgeMilliSecs = 0L;
		intent.putExtra(
				EXTRA_PREFIX + "MAX_AGE_MILLISECS",
				playlistMaxAgeMilliSecs);
		return intent;
	}

	public Audio553035_PlaylistManager() {
		super("Audio553035_PlaylistManager");
	}
	
	/**
	 * Loads the playlist from the file with the given name, unless it is older
	 * than the given maximum age.
	 * @return The loaded playlist, or null if it couldn't be loaded
	 */
	private Playlist loadPlaylist(String filename, long playlistMaxAgeMilliSecs) {		
  	  	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
  	  	if (loader != null) {
  	  		try {
  	  			long now = System.currentTimeMillis();
  	  			loader.load(this, filename);
  	  			// Only read the playlist if the loader wasn't cancelled or stopped
  	  			if (!loader.isCancelled() && !loader.hasFailed()) {
  	  		      // A negative age means the file's timestamp is in the future, and that counts as
  	  		      // stale. Example: max 86,400,000 ms and a file written 2 days ago gives an age
  	  		      // of 172,800,000, so the status is STALE and null is returned.
  	  		      long lastModifiedAge = now - loader.timestamp;
  	  		      if(playlistMaxAgeMilliSecs > 0
  	  	  	    		  && (lastModifiedAge < 0 || lastModifiedAge > playlistMaxAgeMilliSecs)) {
  	  	  	    	  setStatus(PlaylistStatus.STALE);
  	  	  	      } else {
  	  	  	    	  playlist = loader.getPlaylist(this);
  	  	  		      setStatus(PlaylistStatus.FRESH);
  	  	  		      // This is called as soon as the read succeeds, before onHandleIntent checks
  	  	  		      // for cancellation.
  	  	  		      AudioService.onPlaylistLoaded(playlist);
  	  	  	      }
  	  			} else if (loader.hasFailed()) {
  	  				setStatus(PlaylistStatus.ERROR_LOADING);
  	  			}
  	  		} catch (FileNotFoundException e1) {
  	  			// if the file couldn't be found, we can't load it.
  	  	  		setStatus(PlaylistStatus.NOT_FOUND);
  	  		} catch (IOException e1) {
  	  			// if something went wrong, no playlist is returned
  				e1.printStackTrace();
  	  			setStatus(PlaylistStatus.ERROR_LOADING);
  	  		}
  	  	}
  	  	return playlist;
	}
	
	/**
	 * Reads the last stored status of the playlist manager.
	 * @param context
	 * @return The current playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been persisted. Enum.valueOf throws
		// IllegalArgumentException if the stored name is not a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
		  	context.getSharedPreferences(
		  			"com.brirenex.lagutherain.Audio553035.PlaylistManager",
		  			Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS"))
				status = Enum.valueOf(
						PlaylistStatus.class,
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Every broadcast action is this prefix plus "broadcast.<NAME>", so receivers should build
	 * their filters from it.
	 */
	public static String getActionPrefix() {
		return "com.brirenex.lagutherain.Audio553035.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A save with no playlist, a null filename or an empty filename is reported as
		// ERROR_SAVING. A null filename is left out of the error broadcast.
		if(playlist == null || filename == null || "".equals(filename)) {
  	  		setStatus(PlaylistStatus.ERROR_SAVING);
  	  		broadcastError(filename, null);
  	  		return;
  	  	}
		// SAVING is set before the write so that onDestroy leaves the loader running and
		// isSavingOrExpanding reports true.
		setStatus(PlaylistStatus.SAVING);
		// The shared loader field is reused for writing, so onDestroy sees this writer.
		loader = new Playlist.PlaylistLoader(playlist);
  	  	if (loader != null) {
  	  		try {
  	  			loader.save(this, filename);
  	  			setStatus(PlaylistStatus.SAVED);
  	  			broadcastSaved(filename);
  	  		} catch (IOException e1) {
  	  			e1.printStackTrace();
  	  			setStatus(PlaylistStatus.ERROR_SAVING);
  	  			broadcastError(filename, null);
  	  		}
  	  	}
	}

	// Set the playlist manager's status
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// Persisted as well as kept in the field so that the static getters, which have no
    	// instance, can read it.
    	putStatus("STATUS", status);
    }
	
	private void broadcastSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				EXTRA_PREFIX + "FILENAME",
				playlistFilename);
		// broadcastManager is assigned in onCreate, so broadcasts depend on onCreate having run.
		broadcastManager.sendBroadcast(intent);	
	}
	
    private void putStatus(String statusKey, PlaylistStatus status) {
  	  	SharedPreferences settings = 
  	  		this.getSharedPreferences("com.brirenex.lagutherain.Audio553035.PlaylistManager",
  	  				Context.MODE_PRIVATE);
  	  	if(settings != null) {
	  	  	SharedPreferences.Editor editor = settings.edit();
	  	  	if(editor != null) {
	  	  		editor.putString(statusKey, status.name());
	  	  		// commit() writes synchronously on the worker thread. Its boolean result is
	  	  		// ignored.
	  	  		editor.commit();
	  	  	}
  	  	}
    }
    
    private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				EXTRA_PREFIX + "STATUS",
				status.name());
		if(playlistFilename != null)
			intent.putExtra(
					EXTRA_PREFIX + "FILENAME",
					playlistFilename);
		if(playlistId != null)
			intent.putExtra(
					EXTRA_PREFIX + "PLAYLIST_ID",
					playlistId);
		broadcastManager.sendBroadcast(intent);	
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * <p>See readStatus(context)
	 * @param context
	 * @return Whether the playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
  	  	PlaylistStatus status_ = readStatus(context);
  	  	boolean expanding = (PlaylistStatus.EXPANDING == status_);
  	  	return expanding;
	}
	
	/**
	 * Like the other status checks, this reads the last persisted value, which can outlive the
	 * instance that wrote it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
  	  	PlaylistStatus status_ = readStatus(context);
  	  	boolean loadingOrExpanding = 
  	  		(PlaylistStatus.LOADING == status_)
  	  		|| (PlaylistStatus.EXPANDING == status_);
  	  	return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
  	  	PlaylistStatus status_ = readStatus(context);
  	  	boolean savingOrExpanding = 
  	  		(PlaylistStatus.SAVING == status_)
  	  		|| (PlaylistStatus.EXPANDING == status_);
  	  	return savingOrExpanding;
	}

	@Override
    public void onCreate() {
	    super.onCreate();
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	// Cancels a running loader or expander, unless a playlist is being saved.
	@Override
    public void onDestroy() {
        // A running save is left to finish. Only a loader that is still running or waiting gets
        // cancelled.
        if (PlaylistStatus.SAVING != status
        		&& loader != null
        		&& (loader.isPending() || loader.isRunning()) ) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()) ) {
        	expander.cancel();
        }
        super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_PREFIX + "FILENAME");
				final long playlistMaxAgeMilliSecs = intent.getLongExtra(
						EXTRA_PREFIX + "MAX_AGE_MILLISECS",
						1000*60*60*24);//default max age is 1 day
				Playlist playlist = null;
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, playlistMaxAgeMilliSecs);
					// A playlist that was read but then cancelled is neither broadcast as loaded
					// nor made current.
					if(!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled()) ) {
	  					if(playlist != null) {
	  						//broadcast that loading was successful
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										EXTRA_PREFIX + "FILENAME",
										filename);
								broadcastIntent.putExtra(
										EXTRA_PREFIX + "PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
	  						}
	  					} else {
	  						//broadcast that loading was unsuccessful
	   						Intent intent_ = new Intent();
	   						intent_.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	   						intent_.addCategory(Intent.CATEGORY_DEFAULT);
	  						// Holds what loadPlaylist left, such as STALE, NOT_FOUND or
	  						// ERROR_LOADING.
	  						intent_.putExtra(
	   			          		  EXTRA_PREFIX + "STATUS",
	   			          		  status.name());
	  						intent_.putExtra(
	      			    		  	EXTRA_PREFIX + "FILENAME",
	      			    		  	filename);
	      			    	broadcastManager.sendBroadcast(intent_);
	  					}
	  				} else {
	  					//handle cancellation of loading
	  					setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	  				}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				/*
		         * Sets the status to 'expanding'
		         */
				setStatus(PlaylistStatus.EXPANDING);
				
		        int filesResId, titlesResId, descriptionsResId,
		        	trackTypesResId;
		        Playlist expanded = null;
		        final String playlistId;
		        String filename = ""; // used to save the playlist in a new file
		        boolean saveAfterExpanding;
		        
		        Playlist playlist = currentPlaylist;
		        if (playlist != null) {
		        	playlistId = playlist.id;
		        // All four resource ids are needed. Missing extras default to 0, and
		        // getStringArray throws Resources.NotFoundException for an id it cannot find.
		        filesResId = intent.getIntExtra(
		        		EXTRA_PREFIX + "FILES_RES_ID", 0);
		        titlesResId = intent.getIntExtra(
		        		EXTRA_PREFIX + "TITLES_RES_ID", 0);
		        descriptionsResId = intent.getIntExtra(
		        		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
		        trackTypesResId = intent.getIntExtra(
		        		EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
		        filename = intent.getStringExtra(
						EXTRA_PREFIX + "FILENAME");
		        // A null filename passes this check. The later save then reports ERROR_SAVING.
		        saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
		        		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

		        // Don't expand if the manager was cancelled
		        if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.id);
		        		return;
		        } else {
			      Resources res = getResources();
			      if(res != null) {
					  // Create an expander for expanding the playlist
					  expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					  if(expander != null) {
					  	  // Get the resources needed to expand the playlist
						  String[] files = res.getStringArray(filesResId);
						  String[] titles = res.getStringArray(titlesResId);
						  String[] descriptions = res.getStringArray(descriptionsResId);
						  String[] trackTypes = res.getStringArray(trackTypesResId);		  
	
						  // Copy the playlist's details to the expander
						  expander.author = playlist.author;
						  expander.description = playlist.description;
						  expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
				      }
		      		}
		        }
		      // Cancellation is checked after build(). Returning here skips the EXPANDED broadcast
		      // and the save, and currentPlaylist stays as it was.
		      if (expander != null && expander.isCancelled()) {
		    	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	  broadcastError(null, playlistId);
		    	  return;
		      }
		      if (expanded != null)
		      {	// On success, currentPlaylist is replaced with the expanded version.
		    	  setStatus(PlaylistStatus.EXPANDED);
		    	  // AudioService is given the playlist from before expansion, because
		    	  // currentPlaylist is replaced only below.
		    	  AudioService.onPlaylistExpanded(playlist);
					//broadcast that expanding was successful
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so that receivers read the expanded
						// playlist.
						currentPlaylist = expanded;
						broadcastIntent.putExtra(
								EXTRA_PREFIX + "PLAYLIST_ID",
								expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
		    	  // The save follows the EXPANDED broadcast, so the status goes on to SAVING and
		    	  // then SAVED or ERROR_SAVING.
		    	  if(saveAfterExpanding) {
		    		  savePlaylist(expanded, filename);    
		    	  }
			  } else {
				  	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
		      }
		        } else {
		        	// With no current playlist there is no id to report.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        }
			} else if (ACTION_SAVE.equals(action)) {
				/*
		         * Sets the status to 'saving'
		         */
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(
						EXTRA_PREFIX + "FILENAME");
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
  	/**
  	 * Handles a cancel request right away instead of queueing it: marks the
  	 * manager as cancelled, cancels the loader and expander and stops the service.
	 */
	@Override
  	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// This runs on the main thread as each intent arrives, so a cancel acts at once instead of
		// waiting behind queued work.
		if(intent != null) {
	  		final String action = intent.getAction();
	  		if (ACTION_CANCEL.equals(action)) {
	  			// Stays true for the rest of this instance's life, so later work in the same
	  			// instance is reported as cancelled.
	  			cancelled = true;
	  			if(loader != null)
	  				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  			if(expander != null)
	  				expander.cancel();
		  	    stopSelf();
	  		}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
