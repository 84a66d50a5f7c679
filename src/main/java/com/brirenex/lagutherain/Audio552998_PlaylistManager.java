/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * handling LOAD, EXPAND, SAVE and CANCEL intents. Each step's status is kept in a field and also
 * written to private SharedPreferences, so other components can poll it through the static
 * readStatus helpers. Outcomes go out through LocalBroadcastManager, carrying filename, playlist
 * id or status extras. The playlist lives in a static field, so EXPAND and SAVE work on whatever
 * the last LOAD or EXPAND left there. CANCEL is caught in onStartCommand on the main thread, which
 * flags the loader, builder and cancelled field that the worker checks.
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

public class Audio552998_PlaylistManager extends IntentService {

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives a single service instance and the next LOAD, EXPAND or SAVE intent
	 * can still reach it, even in a fresh instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; setStatus keeps it and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel whatever loader is held here while the
	 * worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Set only by a CANCEL intent and not cleared in this class, so later LOAD or EXPAND work
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
			"com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
			"com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
			"com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = 
			"com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.ERROR";

	public Audio552998_PlaylistManager() {
		super("Audio552998_PlaylistManager");
	}
	
	/**
	 * Every action and broadcast string in this class begins with this prefix, so receivers can
	 * match on it.
	 */
	public static String getActionPrefix() {
		return "com.brirenex.lagutherain.Audio552998.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, unlike the 24-hour default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		
		Intent i = new Intent("com.brirenex.lagutherain.Audio552998.PlaylistManager.action.LOAD", null, context, Audio552998_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * loader leaves the status as the caller's LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist playlist = null;
		
		// Stored in the field before loading starts so that a CANCEL or onDestroy arriving
		// mid-load can mark this same loader cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = loadTime - playlistLoader.timestamp;
					// A maxAge of 0 or less skips the age check. Otherwise, with maxAge 86,400,000
					// and a file stamped 90,000,000 ms before loadTime, age exceeds maxAge and the
					// status becomes STALE. A timestamp later than loadTime gives a negative age
					// and is also STALE.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent sends its PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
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
	 * A missing STATUS key yields UNKNOWN. A stored string that is not an enum constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pmPrefs = 
    	        cw.getSharedPreferences(
    	        		"com.brirenex.lagutherain.Audio552998.PlaylistManager", 
    	        		Context.MODE_PRIVATE);
        
        if (pmPrefs != null) {
        	if (pmPrefs.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(pmPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
        	}
        }

        
        return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename leads to ERROR_SAVING, and the error broadcast
	 * carries that status.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, and onDestroy leaves it uncancelled while the status
			// is SAVING, so a save in progress can finish.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(playlistFilename);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * Always go through here rather than assigning the field, so the polled preference matches the
	 * in-memory value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastError(String playlistFilename, String playlistId) {

		final Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers must call setStatus before
		// broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		
		if (playlistFilename != null) {
			i.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String playlistFilename) {

		final Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, playlistFilename);

		broadcaster.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences pmPrefs =
    	        getSharedPreferences(
    	        		"com.brirenex.lagutherain.Audio552998.PlaylistManager", 
    	        		Context.MODE_PRIVATE);
        
        if (pmPrefs != null) {
        	SharedPreferences.Editor editor= pmPrefs.edit();
        	if (editor != null) {
        		editor.putString(key, value.name());
        		// commit writes synchronously, so a readStatus call right after setStatus returns
        		// sees the new value.
        		editor.commit();
			}
        }
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		
		// Interrupt loading (unless saving) or expanding
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by setting its state directly, and only while pending or
			// running; the builder has its own cancel method.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.brirenex.lagutherain.Audio552998.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The default applies only when the extra is missing: 1000 × 60 × 60 × 24 =
				// 86,400,000 ms.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); //24 hours
				
				// An empty filename is rejected before any loader is created, so the error
				// broadcast goes out with status ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
								
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

				// if loading or expanding has been cancelled we quit
				// and broadcast cancelled status to the activity 

				if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())	) {
					// This overwrites whatever status loadPlaylist set. Both cancel paths are
					// checked because one CANCEL flags the cancelled field, the loader and the
					// builder together.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// if Playlist still hasn't been loaded
					if (loadedPlaylist == null) {
			 			// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
			 			final Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					} else { // Playlist not null
		 				if (loadedPlaylist != null) {
		 					final Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before broadcasting, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							currentPlaylist = loadedPlaylist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(i);
		 				}
					}
				}
			} else if ("com.brirenex.lagutherain.Audio552998.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Taken once into a local, so a later change to the static field during expansion
				// does not change the source used here.
				Playlist sourcePlaylist = currentPlaylist;
				String sourcePlaylistId = null;

				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;	// for error broadcast

					// A missing extra reads as 0, which is not a valid resource id, so callers
					// must supply all four array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME); // for saving after expanding
					
					// A null filename passes this check, so saving can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources res = null;
	
						res = sourcePlaylist != null ? getResources() : null;
	
						if (res != null && sourcePlaylist != null) {
		
							// The builder starts from the source playlist's id and name, so the
							// expanded playlist is broadcast under the same id.
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
	
							if (playlistExpander != null) {
								String[] tagArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								playlistExpander.description = sourcePlaylist.description;
								
								// The four arrays are passed in this order: files, titles,
								// descriptions, track types.
								expandedPlaylist = playlistExpander.addTracks(tagArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// if expanding has been cancelled quit
					// and broadcast cancelled status to the activity 
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						if (expandedPlaylist != null) {
	
							setStatus(PlaylistStatus.EXPANDED);
	
							AudioService.onPlaylistExpanded(sourcePlaylist);

							if (expandedPlaylist != null) {
								final Intent i = new Intent();
								i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the static one before the
								// broadcast, so a later SAVE writes the expanded version.
								currentPlaylist = expandedPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(i);
							}

							// save the expanded playlist if requested
							if (saveAfterExpanding) {
								// Saving runs after the EXPANDED broadcast, so receivers see
								// EXPANDED first, then PLAYLIST_SAVED or an ERROR_SAVING error.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				} else {
					// Without a current playlist there is neither a filename nor an id to report,
					// so both extras are left out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.brirenex.lagutherain.Audio552998.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if its inputs are invalid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));			
			} else if ("com.brirenex.lagutherain.Audio552998.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}

	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// CANCEL is handled here because onHandleIntent only sees intents after earlier queued
			// work finishes. The intent is still passed to super and reaches the empty CANCEL
			// branch there.
			if ("com.brirenex.lagutherain.Audio552998.PlaylistManager.action.CANCEL".equals(action)) {
				
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or builder
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
