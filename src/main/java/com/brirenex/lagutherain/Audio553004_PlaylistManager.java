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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate
 * handler thread and reports the results with local broadcasts.
 */
public class Audio553004_PlaylistManager extends IntentService
{
	// Local variables
	private	volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 * Nothing here resets it to false, so once set, every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile		boolean 	cancelled;
	private volatile Playlist.PlaylistLoader 	store;
	private volatile Playlist.PlaylistBuilder 	expander;
	private 				LocalBroadcastManager 	broadcaster;
	/**
	 * Static so it outlives each service instance. An IntentService is destroyed when its queue
	 * empties, so a later SAVE or EXPAND still finds the last loaded or expanded playlist.
	 */
	private static			Playlist	currentPlaylist;

	/**
	 * These are built from getActionPrefix() during class initialisation, so that method must not
	 * depend on instance state or on static fields declared below.
	 */
	public final static String			ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public final static String			ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public final static String			ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public final static String			ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public final static String			ARG_FILE_NAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
	public final static String			ARG_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
	public final static String			ARG_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
	public final static String			ARG_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String			ARG_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String			ARG_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	public final static String			ARG_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
	public final static String			ARG_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String			ARG_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String			BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String			BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String			BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String			BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String			BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private final static String			PREFERENCES_NAME = "com.brirenex.lagutherain.Audio553004.PlaylistManager";
	private final static String			PREFERENCE_STATUS = "STATUS";

	// Name the handler thread
	public Audio553004_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio553004_PlaylistManager");
	}

	/**
	 * Utility method for creating playlist loading intents
	 * @param context - the main {@link android.content.Context}
	 * @param fileName - the path name of the playlist file
	 * @return the playlist loading {@link android.content.Intent}
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio553004_PlaylistManager.class);
		i.putExtra(ARG_FILE_NAME, fileName);
		// A max age of 0 turns off the expiry check in loadPlaylist, so a stored playlist of any
		// age is accepted.
		i.putExtra(ARG_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads the playlist file contents
	 * @param fileName the file to load
	 * @param maxAge the maximum age of the file contents in millisecs
	 * @return the loaded/reloaded playlist or <code>null</code> if there was a problem
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		store = new Playlist.PlaylistLoader();
		if (store == null)
			return null;

		Playlist playlist = null;
		try
		{
			// Taken before loading so the time spent reading the file does not count toward the
			// playlist's age.
			long dateNow = System.currentTimeMillis();

			// Use the playlist store to load in the playlist
			store.load(this, fileName);

			// If we're told to cancel then don't bother.
			if (!store.isCancelled() && !store.hasFailed())
			{
				// Check the age of the stored playlist
				long age = dateNow - store.timestamp;
				// With maxAge 86,400,000 (24h) and a timestamp 90,000,000 ms old, this is STALE
				// and null is returned. A negative age (timestamp in the future) is also STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					// Our stored copy has expired
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Tell the service the playlist has been loaded
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (store.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			// NOT_FOUND is kept apart from ERROR_LOADING, and the NOT_LOADED broadcast carries it
			// in ARG_STATUS.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Null when stale, missing, unreadable, cancelled or failed. If the loader was cancelled
		// without an exception, the status is left at LOADING.
		return playlist;
	}

	/**
	 * Get the status value reflecting its internal state
	 * @param cw the {@link android.content.ContextWrapper} responsible for handling the relevant
	 *           {@link android.content.SharedPreferences} setting
	 * @return the {@link PlaylistStatus}
	 */
	static  PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get the shared preferences for this service.
		SharedPreferences settings = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(PREFERENCE_STATUS))
			{
				// Read the status from the preferences
				status = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS,
																   PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Get the {@link com.brirenex.lagutherain.Audio553004_PlaylistManager} action string prefix {@link String}
	 * @return the {@link String} containing the constant prefix of all
	 * {@link com.brirenex.lagutherain.Audio553004_PlaylistManager} actions.
	 */
	public static String getActionPrefix()
	{
		return "com.brirenex.lagutherain.Audio553004.PlaylistManager.";
	}

	/**
	 * Set the loaded/expanded {@link com.brirenex.lagutherain.Playlist} instance to the internal
	 * local variable
	 * @param playlist the {@link Playlist} instance
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Save the current {@link com.brirenex.lagutherain.Playlist} instance to the specified file.
	 * @param playlist the {@link Playlist} instance to save.
	 * @param fileName the path name of the file.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist, or a null or empty file name, skips the save and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			// Update status
			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistLoader(playlist);
			if (store == null)
				return;

			try
			{
				store.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(fileName);

				// Returning here keeps a successful save from reaching the error tail below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or on an IOException from the store.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Set the current {@link com.brirenex.lagutherain.PlaylistStatus}
	 * @param status the {@link PlaylistStatus}
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set before persisting because broadcastError reads this.status when it
		// builds its intent.
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}

	private void broadcastSaved(String fileName)
	{
		Intent i = new Intent();

		// Setup the intent for broadcasting
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(ARG_FILE_NAME, fileName);

		// broadcaster is set in onCreate, so the broadcast helpers may only run after the service
		// is created.
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Save the settings to persistent memory
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		// Get the preferences for this service and open an edit session
		SharedPreferences settings = getSharedPreferences(
				PREFERENCES_NAME,
				MODE_PRIVATE);
		if (settings != null)
		{
			// We need an editor object to change preferences
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Set the current value of the variable
				editor.putString(key, status.name());

				// Apply the change
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent i = new Intent();

		// Setup the intent for broadcasting
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// This carries whatever status was set last, so setStatus must be called before
		// broadcastError.
		i.putExtra(ARG_STATUS, status.name());

		if (fileName != null)
			i.putExtra(ARG_FILE_NAME, fileName);

		if (playlistId != null)
			i.putExtra(ARG_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		// These read the persisted value rather than the field, so other components can ask
		// without an instance of this service.
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get an instance of the local broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// We need to cancel any store or builder
		if (status != PlaylistStatus.SAVING && store != null &&
				(store.isPending() || store.isRunning()))
		{
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Intent i = new Intent();
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Update status
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(ARG_FILE_NAME);
				// 24*60*60*1000 = 86,400,000 ms (one day). It applies only when the extra is
				// absent; createLoadIntent always sets 0.
				final long maxAge = intent.getLongExtra(ARG_MAX_AGE_MILLISECS, 24*60*60*1000);

				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName))
				{
					playlist = loadPlaylist(fileName, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// See if we have been cancelled
				if (cancelled ||
						(store != null && store.isCancelled()) ||
						(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						// Setup the intent for broadcasting
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						// Get the loaded playlist
						i.putExtra(ARG_FILE_NAME, fileName);
						i.putExtra(ARG_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(i);
					}
				}
				else
				{
					// Setup the intent for broadcasting
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);

					// Get the load variables back
					i.putExtra(ARG_STATUS, status.name());
					i.putExtra(ARG_FILE_NAME, fileName);

					broadcaster.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Update status
				setStatus(PlaylistStatus.EXPANDING);

				// Is there a base playlist?
				Playlist keepPlaylist = currentPlaylist;		// Keep a reference for later
				Playlist playlist = null;
				String playlistId = null;
				if (keepPlaylist != null)
				{
					playlistId = keepPlaylist.id;

					// All four resource ids are needed. A missing extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(ARG_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(ARG_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(ARG_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(ARG_TRACK_TYPES_RES_ID, 0);

					final String fileName = intent.getStringExtra(ARG_FILE_NAME);
					// "".equals(null) is false, so a null file name still allows a save;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveExpanded = !"".equals(fileName) &&
							intent.getBooleanExtra(ARG_SAVE_AFTER_EXPANDING, false);

					// See if we have been cancelled
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, keepPlaylist.id);
						return;
					}
					else
					{
						if (keepPlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								expander = new Playlist.PlaylistBuilder(keepPlaylist.id, keepPlaylist.name);
								if (expander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descResId);
									String[] types = res.getStringArray(typesResId);

									// Copy the base attributes into the builder
									expander.description = keepPlaylist.description;
									expander.author = keepPlaylist.author;

									playlist = expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// The builder can be cancelled from onStartCommand during build, so this check
					// comes before anything is published.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the audio service about the base playlist that was expanded
						AudioService.onPlaylistExpanded(keepPlaylist);

						if (playlist != null)
						{
							// Setup the intent for broadcasting
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							// Get the expanded playlist id
							i.putExtra(ARG_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(i);
						}

						// The save runs after the EXPANDED broadcast, so the status moves
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveExpanded)
							savePlaylist(playlist, fileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}

				// Reached only when there was no base playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Update status
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist to the file name supplied
				savePlaylist(currentPlaylist, intent.getStringExtra(ARG_FILE_NAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would only see it
			// after the current request finished.
			if (ACTION_CANCEL.equals(action))
			{
				// Stop the loader
				cancelled = true;

				if (store != null)
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Stop the builder
				if (expander != null)
					expander.cancel();

				// Stop the service
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by super and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
