/*
 * Loads, expands and saves one playlist on the IntentService worker thread, reporting each step as
 * a PlaylistStatus and each outcome as a local broadcast. The status is kept both in a field and
 * in private SharedPreferences, so other components can query it through readStatus and the is...
 * helpers without a reference to the service. The static lastPlaylist is the shared current
 * playlist: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it. A CANCEL intent
 * is handled in onStartCommand on the main thread, which flags the running loader or builder; the
 * worker then checks those flags after loading or building.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553017_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; broadcastNoPlaylist and broadcastError report
	 * its value at send time.
	 */
	private volatile PlaylistStatus			status;
	private volatile PlaylistLoader			loader;
	private volatile PlaylistBuilder		builder;
	/**
	 * Set by a CANCEL intent; nothing in this class clears it, and LOAD and EXPAND both test it.
	 */
	private volatile boolean				cancelled;
	/**
	 * Static, so it outlives each service instance; broadcastPlaylist, broadcastPlaylistExpanded
	 * and setCurrentPlaylist replace it, and getCurrentPlaylist returns it.
	 */
	private static Playlist					lastPlaylist;
	
	private				LocalBroadcastManager	broadcastManager;
	
	public Audio553017_PlaylistManager() {
		super("Audio553017_PlaylistManager");
		// Only the field starts as UNKNOWN; the stored preference keeps the previous value until
		// the first setStatus, so readStatus can still return an old status.
		status = PlaylistStatus.UNKNOWN;
	};
	
	public static String getActionPrefix() { return ("com.brirenex.lagutherain.Audio553017.PlaylistManager."); }
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness test; without this extra,
	 * onHandleIntent would fall back to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553017.PlaylistManager.action.LOAD", null, context, Audio553017_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
		// 0 disables the age check
		long maxAgeMillisecs = (long) 0;
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		return (intent);
	}

	/**
	 * Returns UNKNOWN when no STATUS key exists; valueOf throws IllegalArgumentException for a
	 * stored name that is not a constant, but persistStatus only writes name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String name; SharedPreferences prefs;
		PlaylistStatus newStatus;
		newStatus = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences("com.brirenex.lagutherain.Audio553017.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			newStatus = PlaylistStatus.valueOf(name);
		}
		return (newStatus);
	}
	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	// status helpers.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = Audio553017_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSavingOrExpanding, because an expand may
		// end with a save.
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (Audio553017_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = Audio553017_PlaylistManager.readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * onStartCommand's stopSelf leads here, so a cancelled load is flagged again harmlessly; the
	 * builder is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// cancel loading, but not saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				};
			};
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			};
		};
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	    	if ("com.brirenex.lagutherain.Audio553017.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	    		cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
	    	}

		}
		
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.brirenex.lagutherain.Audio553017.PlaylistManager.action.LOAD".equals(action)) {
				
				Playlist playlist;
				String filename; 
				long maxAgeMillisecs;

				// Set before the filename check, so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
				maxAgeMillisecs = intent.getLongExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading returns, so CANCELLED_LOADING replaces any status
				// loadPlaylist set; builder can still hold the builder of an earlier EXPAND
				// handled by this instance.
				if (cancelled || ((loader != null && loader.isCancelled())) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// broadcastPlaylist also makes this the shared current playlist.
				if (playlist != null) {
					broadcastPlaylist(playlist, filename);
				} else {
					// The broadcast's status extra tells receivers why there is no playlist:
					// STALE, NOT_FOUND or ERROR_LOADING.
					broadcastNoPlaylist(filename);
				}
			
			} else if ("com.brirenex.lagutherain.Audio553017.PlaylistManager.action.EXPAND".equals(action)) {
				
				Playlist newPlaylist; Playlist oldPlaylist; Resources res; String playlistId; int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String filename; boolean shouldSaveAfterExpand;
				
				newPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the shared playlist; without one, ERROR_EXPANDING is
				// broadcast with neither filename nor id.
				oldPlaylist = Audio553017_PlaylistManager.lastPlaylist;
				if (oldPlaylist != null) {
					
					playlistId = oldPlaylist.id;
					// get resources ids, if needed
					filesResId =			intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId =			intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId =		intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId =		intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING for it.
					shouldSaveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// expand
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						res = this.getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while addTracks runs; the new playlist keeps the old id, name,
							// description and author, and addTracks takes the four arrays in
							// parallel.
							builder = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (builder != null) {
								builder.description = oldPlaylist.description;
								builder.author = oldPlaylist.author;
								newPlaylist = builder.addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
										res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId))
										.build();
							}
						}
					}
					// Catches a cancel that arrived through onStartCommand while the tracks were
					// being built.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						// AudioService is told about the old playlist, then the broadcast makes
						// the new one current; an optional save then moves the status on to SAVED
						// or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if (shouldSaveAfterExpand) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.brirenex.lagutherain.Audio553017.PlaylistManager.action.CANCEL".equals(action)) {
				
				// when cancel requested, loader and builder are cancelled in onStartCommand
				
			} else if ("com.brirenex.lagutherain.Audio553017.PlaylistManager.action.SAVE".equals(action)) {

				String filename;

				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; if none exists, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio553017_PlaylistManager.lastPlaylist, filename);
				
			}
		}
	}
	
	/******************
	 * loading helpers
	 ******************/

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus newStatus;
		Playlist playlist = null;
		long now, age;
		
		// Kept in the field so a CANCEL or onDestroy can mark it while load runs on this thread.
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the request.
				now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					age = now - this.loader.timestamp;
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
					// age is 90000000, the status becomes STALE and null is returned. A negative
					// age, meaning a timestamp in the future, is also stale. A max age of 0 skips
					// the test.
					if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);;
						newStatus = PlaylistStatus.FRESH;
						setStatus(newStatus);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		return (playlist);
	}
	
	/*****************
	 * saving helpers
	 *****************/

	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus newStatus;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			newStatus = PlaylistStatus.ERROR_SAVING;
			setStatus(newStatus);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loading loader in the field; onDestroy leaves it alone while the status is
		// SAVING, so a save is not cancelled.
		this.loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				this.loader.save(this, filename);
				newStatus = PlaylistStatus.SAVED;
				setStatus(newStatus);
				broadcastPlaylistSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_SAVING;
				setStatus(newStatus);
				broadcastError(filename, null);
			}
		}
	}
	
	/*******************
	 * status utilities
	 *******************/
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds this instance's broadcasts; the preference feeds readStatus in other
		// components.
		this.status = newStatus;
		persistStatus("STATUS", newStatus);
	}
	
	private void persistStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		prefs = getSharedPreferences("com.brirenex.lagutherain.Audio553017.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus right after this returns sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	/*************
	 * broadcasts
	 *************/
	
	// loaded broadcasts send the filename and the playlist id
	// expanded broadcasts send only the id of the expanded playlist

	private void broadcastPlaylist(Playlist playlist, String filename) {
		Intent intent;
		
		if (playlist != null) {
			intent = new Intent();
			intent.setAction("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
			Audio553017_PlaylistManager.lastPlaylist = playlist;
			intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent;
		
		if (playlist != null) {
			intent = new Intent();
			intent.setAction("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio553017_PlaylistManager.lastPlaylist = playlist;
			intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastNoPlaylist(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
		// Extras are omitted when null: EXPAND errors carry only the playlist id, and LOAD and
		// SAVE errors carry only the filename.
		if (filename != null) {
			intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

}
