/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the action: load reads a file through a
 * PlaylistLoader, expand builds a larger playlist from string-array resources with a
 * PlaylistBuilder, and save writes the current playlist back out. The loaded or expanded playlist
 * is kept in a static field shared with other classes, and each status change is mirrored into
 * SharedPreferences so static helpers can query it without a service instance. Cancel requests are
 * acted on in onStartCommand, on the main thread, by flagging the volatile loader and builder the
 * worker is using.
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

public class Audio553023_PlaylistManager extends IntentService {

	public Audio553023_PlaylistManager() {
		super("Audio553023_PlaylistManager");
	}
	
	public final static String ACTION_PREFIX = "com.brirenex.lagutherain.Audio553023.PlaylistManager.";
	public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Name of the SharedPreferences file whose "STATUS" key is written by saveStatus and read by
	 * readStatus.
	 */
	final static String PrefsId = "com.brirenex.lagutherain.Audio553023.PlaylistManager";
	final static String ActionToLoadPlaylist = ACTION_PREFIX + "action.LOAD";
	final static String ActionToExpandPlaylist = ACTION_PREFIX + "action.EXPAND";
	final static String ActionToSavePlaylist = ACTION_PREFIX + "action.SAVE";
	final static String ActionToCancel = ACTION_PREFIX + "action.CANCEL";  
	public final static String BroadcastOnPlaylistLoaded = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BroadcastOnPlaylistNotLoaded = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BroadcastOnPlaylistExpanded = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BroadcastOnPlaylistSaved = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BroadcastOnError = BROADCAST_PREFIX + "ERROR";
	
	public final static String ExtraOnFilesResId = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
	public final static String ExtraOnTitlesResId = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
	public final static String ExtraOnDescsResId = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String ExtraOnTrackTypesResId = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String ExtraOnFilename = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
	public final static String ExtraOnMaxAgeMillisecs = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String ExtraOnSavePlaylist = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String ExtraOnStatus = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	public final static String ExtraOnPlaylistId = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so it outlives a service instance; set by the loaded and expanded broadcast helpers
	 * and setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcaster;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			
			final String action = intent.getAction();
			// Cancel is acted on here because onHandleIntent takes intents one at a time, so a
			// queued cancel would only be seen after the running job had finished.
			if (ActionToCancel.equals(action)) {
				
				// Set cancelled flag.
				cancelled = true;
				
				if (fileStore != null) {
					// Stop loading or saving if necessary.
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					// Stop expanding if necessary.
					expander.cancel();
				}
				
				// Stop Service.
				stopSelf();
			}
			
		}

		// super still queues every intent, cancel included; onHandleIntent then does nothing for
		// cancel.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			
			final String action = intent.getAction();
			if (ActionToLoadPlaylist.equals(action)) {
				
				// Load a playlist.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(ExtraOnFilename);
				// The default maximum age is one day (24 × 60 × 60 × 1000 = 86400000 ms);
				// createLoadIntent passes 0, which turns the age check in loadPlaylist off.
				final long maxAgeMillisecs = intent.getLongExtra(ExtraOnMaxAgeMillisecs, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
				// Cancellation is checked after the load because onStartCommand can flip the
				// loader state while load runs. A null result without cancellation leaves the
				// status set by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) for the
				// not-loaded broadcast.
				if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (p != null) {
					// Successfully loaded playlist.
					if (p != null) {
						broadcastOnPlaylistLoaded(p, fileName);
					}
				} else {
					// Unable to load playlist.
					broadcastOnPlaylistNotLoaded(fileName);
				}
				
			} else if (ActionToExpandPlaylist.equals(action)) {
				
				// Expand currently loaded playlist.
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the id, name and author used below all come from the
				// same playlist.
				final Playlist current = currentPlaylist; 
				Playlist expanded = null;
				String playlistId = null;
				if (current != null) {
					playlistId = current.id;
					final int filesId = intent.getIntExtra(ExtraOnFilesResId, 0);
					final int titlesId = intent.getIntExtra(ExtraOnTitlesResId, 0);
					final int descriptionsId = intent.getIntExtra(ExtraOnDescsResId, 0);
					final int trackTypesId = intent.getIntExtra(ExtraOnTrackTypesResId, 0);
					final String saveTo = intent.getStringExtra(ExtraOnFilename);
					// An empty file name turns saving off even when the save extra is true; a null
					// name passes through here, and savePlaylist then reports ERROR_SAVING.
					final boolean shouldSave = ("".equals(saveTo)) ? false : intent.getBooleanExtra(ExtraOnSavePlaylist, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id); 
						return;
					} else {
						if (current != null) {
							final Resources res = getResources();
							if (res != null) {
								// Kept in the field rather than a local so onStartCommand and
								// onDestroy can cancel it while addTracks runs.
								expander = new Playlist.PlaylistBuilder(current.id, current.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] trackTypes = res.getStringArray(trackTypesId);
									expander.author = current.author;
									expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked before the result, so a cancelled build reports CANCELLED_EXPANDING
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// Make the expanded playlist the current one.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion;
						// broadcastOnPlaylistExpanded then makes the expanded one current.
						AudioService.onPlaylistExpanded(current);
						if (expanded != null) {
							broadcastOnPlaylistExpanded(expanded);
						}
						// Saving comes after the expanded broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(expanded, saveTo);
						}
					} else {
						// Unable to expand playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist loaded to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ActionToSavePlaylist.equals(action)) {
				
				// Save currently loaded playlist.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a null or empty file name
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(ExtraOnFilename));
				
			} else if (ActionToCancel.equals(action)) {
				// Handled in onStartCommand().
			}
		
		}
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper uses this, and IntentService calls onCreate before any intent
		// reaches onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Stop loading, expanding or saving if necessary.
		
		if (status != PlaylistStatus.SAVING && fileStore != null) {
			// While the status is SAVING the loader is not cancelled, so a write in progress is
			// left to finish.
			if (fileStore.isPending() || fileStore.isRunning()) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void broadcastError(String fileName, String playlistId) {
		// Notify (listeners) that an error occurred.
		Intent intent = new Intent();
		intent.setAction(BroadcastOnError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, such as ERROR_LOADING or CANCELLED_EXPANDING, so
		// receivers can tell which step failed.
		intent.putExtra(ExtraOnStatus, status.name());
		if (fileName != null) {
			intent.putExtra(ExtraOnFilename, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(ExtraOnPlaylistId, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ActionToLoadPlaylist, null,
				context, Audio553023_PlaylistManager.class);
		intent.putExtra(ExtraOnFilename, fileName);
		intent.putExtra(ExtraOnMaxAgeMillisecs, 0L);
		return intent;
	}
	
	/**
	 * The status read here is the last one written to preferences, so it persists after the
	 * service is destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PrefsId, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// The stored string comes from status.name() in saveStatus, so valueOf maps it back to
			// the same constant.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts and onDestroy; the preferences copy serves the static
		// readers.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy sees it; its SAVING check leaves this save
			// running.
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastOnPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist r = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// now is taken before the load, so time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				fileStore.load(this, fileName);
				// A cancelled load that did not fail leaves the status unchanged and returns null;
				// onHandleIntent then reports the cancellation.
				if (!fileStore.hasFailed() && !fileStore.isCancelled()) {
					long age = now - fileStore.timestamp;
					// With max age 86400000 and a timestamp 90000000 ms before now, the age
					// exceeds the limit and the status becomes STALE with no playlist returned; a
					// timestamp in the future gives a negative age and is stale too.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						r = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(r);
					} 
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return r;
	}
	
	private void broadcastOnPlaylistLoaded(Playlist p, String filename) {
		// Notify (listeners) that a playlist has just been loaded.
		Intent intent = new Intent();
		intent.setAction(Audio553023_PlaylistManager.BroadcastOnPlaylistLoaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist changes only on success, so a failed load leaves the previous one
		// current.
		currentPlaylist = p;
		intent.putExtra(Audio553023_PlaylistManager.ExtraOnFilename, filename);
		intent.putExtra(Audio553023_PlaylistManager.ExtraOnPlaylistId, p.id);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastOnPlaylistNotLoaded(String filename) {
		// Notify (listeners) that a playlist could not be loaded.
		Intent intent = new Intent();
		intent.setAction(Audio553023_PlaylistManager.BroadcastOnPlaylistNotLoaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio553023_PlaylistManager.ExtraOnStatus, status.name());
		intent.putExtra(Audio553023_PlaylistManager.ExtraOnFilename, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastOnPlaylistExpanded(Playlist p) {
		// Notify (listeners) that a playlist has just been expanded.
		Intent intent = new Intent();
		intent.setAction(Audio553023_PlaylistManager.BroadcastOnPlaylistExpanded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the current one, so a later save action writes the
		// expanded version.
		currentPlaylist = p;
		intent.putExtra(Audio553023_PlaylistManager.ExtraOnPlaylistId, p.id);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastOnPlaylistSaved(String filename) {
		// Notify (listeners) that a playlist has just been saved.
		Intent intent = new Intent();
		intent.setAction(BroadcastOnPlaylistSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio553023_PlaylistManager.ExtraOnFilename, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * setStatus always passes "STATUS", the key that readStatus looks up.
	 */
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PrefsId,Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(statusKey, status.name());
				preferencesEditor.commit();
			}
		}
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isSavingOrExpanding(ContextWrapper mContext) {
		final PlaylistStatus status = readStatus(mContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
