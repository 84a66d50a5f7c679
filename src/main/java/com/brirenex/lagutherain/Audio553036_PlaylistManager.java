/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording a status name in private shared
 * preferences that other components can poll. Static helpers read that stored status and hold the
 * in-memory current playlist, which a successful load or expand replaces and which expand and save
 * read. A cancel request is seen in onStartCommand on the main thread while another request may
 * still be running: it sets a flag and marks the active loader or builder cancelled, and the
 * worker checks these after each step.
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

public class Audio553036_PlaylistManager extends IntentService {

	public Audio553036_PlaylistManager() {
		// The name passed to the superclass names the worker thread that runs onHandleIntent.
		super("Audio553036_PlaylistManager");
	}

	// A maximum age of zero accepts a saved playlist of any age.
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio553036_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save, because each call replaces it; onDestroy uses
	 * the status to tell which one it is.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;

	// Common prefix of the action and broadcast names and of the preferences name.
	public static String getActionPrefix() {
		return "com.brirenex.lagutherain.Audio553036.PlaylistManager.";
	}

	static final String ACTION_LOAD = Audio553036_PlaylistManager.getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = Audio553036_PlaylistManager.getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = Audio553036_PlaylistManager.getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = Audio553036_PlaylistManager.getActionPrefix() + "action.CANCEL";

	static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PLAYLIST_LOADED = Audio553036_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio553036_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = Audio553036_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = Audio553036_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = Audio553036_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors used
	 * by other components.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The preferences file name is the action prefix without its trailing dot, the same name
	 * writeStatus uses. A missing key gives UNKNOWN, and a stored name that matches no constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper applicationContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = applicationContext.getSharedPreferences(
				Audio553036_PlaylistManager.getActionPrefix().substring(0,
						Audio553036_PlaylistManager.getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	/**
	 * Goes by the persisted status rather than the field, so it answers even when no service
	 * instance exists.
	 */
	static boolean isExpanding(ContextWrapper applicationContext) {
		PlaylistStatus status = Audio553036_PlaylistManager.readStatus(applicationContext);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper applicationContext) {
		PlaylistStatus status = Audio553036_PlaylistManager.readStatus(applicationContext);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper applicationContext) {
		PlaylistStatus status = Audio553036_PlaylistManager.readStatus(applicationContext);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio553036_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * commit writes synchronously, so the new status is readable through readStatus before any
	 * broadcast that follows it is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				Audio553036_PlaylistManager.getActionPrefix().substring(0,
						Audio553036_PlaylistManager.getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(Audio553036_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio553036_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The current status name tells receivers which failure or cancellation happened; filename and
	 * playlist id are added only when present.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio553036_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio553036_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(Audio553036_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Audio553036_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set here because onCreate runs before onStartCommand or onHandleIntent, and every
		// broadcast helper depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running so the save can finish; the
		// expander is cancelled in any state.
		if (this.status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so the cancel reaches
			// the running request instead of waiting in the queue behind it. The intent is still
			// passed to the superclass and later reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns null when cancelled, failed, stale, not found or unreadable. On cancellation the
	 * status stays as it was; the other cases set their own status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
		Playlist playlist = null;
		// A fresh loader per call, stored in the field, is what a cancel request or onDestroy will
		// mark cancelled.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) { return playlist; }
		try {
			// The time is taken before loading, so time spent reading the file does not count
			// toward the playlist's age.
			long currentTimeMillisecs = System.currentTimeMillis();
			this.loader.load(this, fileName);

			// A cancelled load returns null without touching the status, leaving onHandleIntent to
			// report the cancellation.
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				if (!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// A saved time in the future also counts as stale.
			long ageInMillisecs = currentTimeMillisecs - this.loader.timestamp;
			// For example, with a limit of 86400000 and a playlist saved two days earlier, the age
			// is 172800000, which exceeds the limit, so it is stale.
			boolean isStale = ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs;
			// A limit of zero or less skips the age check entirely, which is what createLoadIntent
			// relies on.
			if (maxAgeInMillisecs > 0 && isStale) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = this.loader.getPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			// The audio service learns of the playlist here, before onHandleIntent sends the
			// loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Invalid input is reported without creating a loader.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// SAVING is set before this loader is stored, so onDestroy will not cancel it mid-save.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) { return; }
		try {
			this.loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(fileName, maxAgeInMillisecs);
				// Cancellation is checked before the null result, since a cancelled load also
				// returns null and must be reported as CANCELLED_LOADING.
				if (this.cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist == null) {
					Intent onLoadIntent = new Intent();
					onLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					onLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					onLoadIntent.putExtra(EXTRA_STATUS, this.status.name());
					onLoadIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(onLoadIntent);
				} else {
					if (playlist != null) {
						Intent onLoadIntent = new Intent();
						onLoadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						onLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared current playlist changes only on a successful, uncancelled
						// load.
						currentPlaylist = playlist;
						onLoadIntent.putExtra(EXTRA_FILENAME, fileName);
						onLoadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(onLoadIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; if saving is then requested, savePlaylist
				// reports ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
				}
				Playlist newPlaylist = null;

				// A cancel seen before building returns at once and leaves the current playlist as
				// it was.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				} else {
					Resources resources = this.getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistBuilder(playlist.id,
								playlist.name);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Description and author are copied because the builder is constructed
							// with only the id and name.
							expander.description = playlist.description;
							expander.author = playlist.author;
							newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A builder cancelled during addTracks or build is reported as cancelled even if a
				// playlist was built, and the current playlist is not replaced.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else {
					if (newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the playlist as it was before expansion,
						// while the broadcast below carries the new playlist's id.
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							Intent onExpandIntent = new Intent();
							onExpandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							onExpandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							onExpandIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(onExpandIntent);
						}
						// The save runs in the same request after the expanded broadcast, so
						// receivers see EXPANDED first and then SAVED or an error.
						if (saveAfterExpanding) {
							this.savePlaylist(newPlaylist, fileName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or the filename is null or empty.
				this.setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
}
