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
 * Handles LOAD, EXPAND and SAVE intents one at a time on a worker thread. The status is also
 * stored in shared preferences so the static checks below can read it from other components.
 */
public class Audio553046_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.brirenex.lagutherain.Audio553046.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions, so extra keys must be built from EXTRA_PREFIX,
	 * not ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.brirenex.lagutherain.PlaylistManager.";

	// Data members
	private volatile PlaylistStatus status;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager; // Used to broadcast status messages
	/**
	 * Static so it outlives each service instance. EXPAND and SAVE work on whatever playlist this
	 * holds when their intent is handled.
	 */
	private static Playlist currentPlaylist = null;


	public Audio553046_PlaylistManager()
	{
		super("Audio553046_PlaylistManager");

		this.status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

    	return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy for both loading and saving, since an expand can end in a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored text is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name is ACTION_PREFIX without its trailing dot. It must match the name
		// used in storeStatus.
		SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);

		if ((sp != null) && sp.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	// -------------------------------------------------------------------------
	// -------------------------------------------------------------------------
	public void onCreate()
    {
    	super.onCreate();

    	// Get an instance of the LocalBroadcastManager that can be used to send broadcast messages reflecting new status
    	this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	// -------------------------------------------------------------------------
	// -------------------------------------------------------------------------
	public void onDestroy()
    {
    	// A loader that is saving is left alone, so a write in progress is not cut off.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
    	{
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
        	expander.cancel();
    	}

    	super.onDestroy();
    }

	// -------------------------------------------------------------------------
	// -------------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio553046_PlaylistManager.class);
		result.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

		// A maximum age of zero means try to load a playlist file regardless of its age
		result.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

		return result;
	}

	// -------------------------------------------------------------------------
	// -------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		Playlist result = null;

		// Kept in a field so onStartCommand and onDestroy can cancel it.
		this.loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			boolean done = false;

			try
			{
				// The time is taken before loading, so age is measured from when the load began.
				// Example: with a limit of 86,400,000 ms (24 hours), a timestamp 90,000,000 ms
				// before now gives STALE and a null result. A negative age is also STALE unless
				// the limit is zero or less.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// A cancelled load returns null without setting a status of its own; a failed one
				// sets ERROR_LOADING.
				done = loader.isCancelled() || loader.hasFailed();

				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				if (!done)
				{
					// Check age now that load is complete
					long age = (now - loader.timestamp);

					if ((maxAgeInMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeInMilliseconds)))
					{
						// File was loaded successfully
						result = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	// -------------------------------------------------------------------------
	// -------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Cancel requests are handled here so that they take effect while an earlier intent is still being worked on
			String action = intent.getAction();
			// The CANCEL intent is still passed on to super and queued, and onHandleIntent ignores
			// it.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				this.cancelled = true;
				if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
				expander.cancel();
				stopSelf();
			}
		}

		// Queues the intent for onHandleIntent, which handles one intent at a time.
		return super.onStartCommand(intent, flags, startId);
	}

	// -------------------------------------------------------------------------
	// -------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action))
			{
				// Set before the filename is checked so callers see the service as busy straight
				// away.
				setStatus(PlaylistStatus.LOADING);

				// Intents built by createLoadIntent carry a max age of 0, which accepts a file of
				// any age.
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

				// Get maximum age of file and try loading if it is less than or equal to the max age (24 hours by default)
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400L * 1000L); // 24 hours in milliseconds

				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

					// Update load status
					if (this.cancelled || ((loader != null) && loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Broadcast a message back to the main activity to let it know that a
						// playlist file was successfully loaded

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
							broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast a message stating that there was no playlist file to be loaded, either because it
						// didn't exist or it was considered too stale to be reliable/useful any longer

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist.
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
			{
				// Set status so main activity knows that expand service is busy
				setStatus(PlaylistStatus.EXPANDING);

				// A snapshot, so the source stays fixed even after currentPlaylist is replaced
				// later in this branch.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;

				if (sourcePlaylist != null)
				{
					String currentPlaylistID = sourcePlaylist.id;

					// All four resource IDs are required. A missing extra gives 0, which is not a
					// valid resource ID, and getStringArray then throws
					// Resources.NotFoundException.
					int filesResID = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// An empty filename turns saving off. A null filename leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before this point skips the expand entirely.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = this.getResources();

						if (resources != null)
						{
							// Create manager to expand the current playlist into a new one
							this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

							if (this.expander != null)
							{
								// Get arrays from resource IDs
								String[] filesArray = resources.getStringArray(filesResID);
								String[] titlesArray = resources.getStringArray(titlesResID);
								String[] descriptionsArray = resources.getStringArray(descriptionsResID);
								String[] trackTypesArray = resources.getStringArray(trackTypesResID);

								// Set author and description to match current playlist
								this.expander.author = sourcePlaylist.author;
								this.expander.description = sourcePlaylist.description;

								// The expand runs here on the worker thread. A cancel sent through
								// onStartCommand is picked up by isCancelled() below.
								playlist = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					if ((this.expander != null) && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
					else if (playlist != null)
					{
						// AudioService is handed the source playlist, not the expanded one.
						setStatus(PlaylistStatus.EXPANDED);

						// Inform the audio service that the playlist was expanded
						AudioService.onPlaylistExpanded(sourcePlaylist);

						// Broadcast a message back to the main activity to let it know that the
						// playlist was successfully expanded
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// From here on, SAVE and any later EXPAND intents use the expanded
							// playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save playlist if indicated
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current. When none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				// Nothing to do here -- cancellation was initiated in onStartCommand(intent)
			}
		}

	}

	// -------------------------------------------------------------------------
	// -------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Save playlist if it is non-null and the filename is non-empty
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			// Set again here because EXPAND calls this method without passing through the SAVE
			// branch.
			setStatus(PlaylistStatus.SAVING);

			// Replaces the load loader so that a CANCEL during the save reaches this one.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					// File was saved successfully
					setStatus(PlaylistStatus.SAVED);

					// Broadcast a message back to the main activity to let it know that the
					// playlist file was successfully saved
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// -------------------------------------------------------------------------
	// -------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds the broadcasts from this instance, and the stored copy is for readStatus
		// callers.
		this.status = status;
		storeStatus("STATUS", status);
	}

	// -------------------------------------------------------------------------
	// -------------------------------------------------------------------------
	private void storeStatus(String name, PlaylistStatus status)
	{
		// Get preferences for this class
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();

			if (spe != null)
			{
				spe.putString(name, status.name());
				// commit() writes before returning, so the stored status is current before any
				// broadcast that follows.
				spe.commit();
			}
		}
	}

	// -------------------------------------------------------------------------
	// -------------------------------------------------------------------------
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// -------------------------------------------------------------------------
	// -------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null)
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		if (playlistID != null)
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
