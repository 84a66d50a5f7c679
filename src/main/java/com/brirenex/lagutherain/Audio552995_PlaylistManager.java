/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the loaded playlist with tracks taken from string-array resources, and SAVE writes the
 * current playlist to a file. Each outcome is reported as a local broadcast, and the latest
 * PlaylistStatus is also stored in private SharedPreferences so that other components can poll it
 * through readStatus and the isXxx helpers. The static currentPlaylist links the steps: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so EXPAND only succeeds
 * after a LOAD or setCurrentPlaylist. A CANCEL start is handled on the main thread in
 * onStartCommand, which flags the loader and builder held in volatile fields while onHandleIntent
 * is still running.
 */
package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552995_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts share this prefix, and getActionPrefix exposes it so receivers can
	 * build filters; extras use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.brirenex.lagutherain.Audio552995.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.brirenex.lagutherain.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so it
	 * stays inside the app's process.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is missing,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file; the last status is stored in it under KEY_STATUS as an
	 * enum name.
	 */
	private static final String PREFS_KEY = "com.brirenex.lagutherain.Audio552995.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Loader and builder are kept in fields so that onStartCommand and onDestroy, which run on the
	 * main thread, can cancel work running on the worker thread; volatile makes the new reference
	 * visible across threads.
	 */
	private volatile   Playlist.PlaylistBuilder   expander;
	private volatile   boolean            cancelled;
	private volatile   Playlist.PlaylistLoader     loader;
	private            LocalBroadcastManager       broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private     static Playlist           currentPlaylist;
	private volatile   PlaylistStatus     status = PlaylistStatus.UNKNOWN;

	/**
	 * Perform on the first creation of this service
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before any broadcast is sent; onCreate runs before the first onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Create an Intent that asks the service to load the given playlist file
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio552995_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist accept the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}


	/**
	 * Load the given playlist file unless it is older than maxAgeMillisecs
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		long loaderSaveVersion;
		long ageOfPlaylistFileMillisecs;
		Playlist playlist = null;

		// A new loader replaces the previous one each call, so a cancel targets the load that is
		// in progress.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Time captured before loading. For example, with a start of 100000 and a file
				// timestamp of 40000 the age is 60000 ms: fresh with the one-day default, stale
				// with a maxAge of 30000.
				loaderSaveVersion = System.currentTimeMillis();

				loader.load(this, filename);

				// If the loader was cancelled, no status is set here and null is returned. If it
				// failed without throwing, ERROR_LOADING is set.
				if ( !loader.isCancelled() && !loader.hasFailed())
				{
					ageOfPlaylistFileMillisecs = loaderSaveVersion - loader.timestamp;

					// A negative age (file timestamp after the start time) counts as stale unless
					// the check is turned off.
					if (maxAgeMillisecs <= 0
					|| (ageOfPlaylistFileMillisecs >= 0 && ageOfPlaylistFileMillisecs <= maxAgeMillisecs))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the method returns; onHandleIntent sends the
						// broadcast afterwards.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// A stale file yields null, so onHandleIntent sends PLAYLIST_NOT_LOADED
						// carrying STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Return a PlaylistStatus from SharedPreferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Takes any ContextWrapper so callers can check the status without binding to or starting
		// the service.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

		if (sharedPreferences != null)
			if (sharedPreferences.contains(KEY_STATUS))
				status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}


	/**
	 * Return the String to prefix to actions sent to this service
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}


	/**
	 * Save the current playlist in the service
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio552995_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * Save a playlist to file
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename is rejected without touching any file.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// The saving loader replaces any earlier one; onDestroy leaves it alone while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * Set the current status and store it in SharedPreferences
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set before persisting so that broadcastError, which reads the field,
		// reports the same value.
		this.status = status;
		putStatus(KEY_STATUS, status);
	}


	/**
	 * Send a broadcast indicating the playlist was saved successfully
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * Put the name of the given status into SharedPreferences under the given key
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences   sharedPreferences   = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		SharedPreferences.Editor    editor      = null;

		if (sharedPreferences != null)
		{
			editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}


	/**
	 * Broadcast an error and attach extras indicating what went wrong
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell the cases apart, for example CANCELLED_LOADING
		// versus ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * Return the current playlist to the caller
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted value, not the instance field, so they need no reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy both for the loading check here and for the saving check below.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return (   status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return (   status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	public Audio552995_PlaylistManager()
	{
		// Name given to the worker thread.
		super("Audio552995_PlaylistManager");
	}


	/**
	 * Cancel loading still in progress unless saving, and cancel any expanding still in progress
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled, so the file write can finish.
		if (status != PlaylistStatus.SAVING)
		{
			if (   loader != null
				&& (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (   expander != null
			&& (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Entry point when starting this service
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Persisted before the filename is checked, so pollers see the service as busy at
				// once.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (    filename == null
					|| "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel observed after loading overrides whatever status loadPlaylist set
					// and reports CANCELLED_LOADING.
					if (    cancelled
						|| (    loader   != null
							&& loader.isCancelled())
						|| (    expander != null
							&& expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else if (   playlist == null )
					{
						// Reached for NOT_FOUND, STALE or ERROR_LOADING; the status extra tells
						// which.
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so a receiver that calls getCurrentPlaylist
							// gets the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// Local copy, so a setCurrentPlaylist call from another thread cannot change the
				// source partway through the expansion.
				Playlist storedPlaylist = currentPlaylist;

				String playlistId;
				int filesResourceId;
				int titlesResourceId;
				int descriptionsResourceId;
				int trackTypesResourceId;
				String filename;
				boolean saveAfterExpanding;

				if (storedPlaylist != null)
				{
					playlistId = storedPlaylist.id;
					// When an extra is missing, its resource id stays 0.
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty filename turns off saving; a null filename still attempts the
					// save, and savePlaylist then reports ERROR_SAVING.
					if ( "".equals(filename))
						saveAfterExpanding = false;
					else
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before building returns early, without creating a builder.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, storedPlaylist.id);
						playlist = null;
						return;
					}
					else if (   storedPlaylist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// The builder keeps the stored id and name, copies the description and
							// author, and adds tracks from the four parallel resource arrays.
							expander = new Playlist.PlaylistBuilder(storedPlaylist.id, storedPlaylist.name);

							if (expander != null)
							{
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);

								expander.description = storedPlaylist.description;
								expander.author = storedPlaylist.author;

								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during the build wins even when build() returned a playlist.
					if (    expander != null
							&& expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before currentPlaylist is replaced and before
						// the broadcast is sent.
						AudioService.onPlaylistExpanded(storedPlaylist);

						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding)
						{
							// Runs within the same intent, so the status goes from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);	// Will broadcast PLAYLIST_SAVED_BROADCAST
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
					// Nothing is loaded, so the error broadcast carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
				// missing.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}


	/**
	 * Cancel in a timely fashion any loading and expanding the service may be busy with
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while a worker is busy instead of waiting its turn.
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (   loader   != null)
				{
					// The loader is cancelled by setting its state directly; the builder has its
					// own cancel().
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (   expander != null)
				{
					expander.cancel();
				}

				// Stopping leads to onDestroy, which checks the loader and builder again.
				stopSelf();
			}
		}

		// The superclass still queues the intent for onHandleIntent, CANCEL included.
		return super.onStartCommand(intent, flags, startId);
	}
}
