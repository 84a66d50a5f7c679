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
 * Intents are handled one at a time on a worker thread. CANCEL is acted on in onStartCommand so it
 * does not wait behind a running load.
 */
public class Audio552691_PlaylistManager extends IntentService
{
	/**
	 * This is mirrored into shared preferences by setStatus, so the static readStatus callers can
	 * see it without this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * 86,400,000 ms, which fits in an int. It is the default maximum age when a LOAD intent
	 * carries none.
	 */
	static final long MILLISECS_PER_DAY = (24 * 60 * 60 * 1000);


	private volatile Playlist.PlaylistLoader loader;

	
	private volatile Playlist.PlaylistBuilder expander;
	
	
	/**
	 * This is only ever set to true. After a cancel, later LOAD and EXPAND intents on this
	 * instance report as cancelled.
	 */
	private volatile boolean cancelled;
	
	
	/** The playlist that was most recently loaded. */
	private static Playlist currentPlaylist;

	
	private LocalBroadcastManager broadcastManager;
	
	
	/***************************************************************************
	 * CONSTANTS RELATING TO BROADCAST INTENTS FROM THIS SERVICE.
	 **************************************************************************/
	
	/** Name of the shared preferences and prefix of the actions of this service. */
	final static String PREFS = "com.brirenex.lagutherain.Audio552691.PlaylistManager";

	/** Prefix of the intent extras of this service. */
	private final static String EXTRA_PREFIX = "com.brirenex.lagutherain.PlaylistManager.extra.";

	/** Broadcast action all clients are interested in. */
	private final static String BROADCAST_ACTION = PREFS + ".broadcast.";
	
	/** Broadcast action sent when a playlist has been loaded from a local file. */
	final static String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION + "PLAYLIST_LOADED";

	/** Broadcast action sent when a playlist has been saved to a local file. */
	final static String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION + "PLAYLIST_SAVED";

	/** Broadcast action sent when a playlist has been expanded in memory. */
	final static String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION + "PLAYLIST_EXPANDED";

	/** Broadcast action sent when a playlist has not been loaded from a local file. */
	final static String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";

	/** Broadcast action sent when the {@link Audio552691_PlaylistManager} encounters an unexpected error. */
	final static String ACTION_ERROR = BROADCAST_ACTION + "ERROR";

	
	/***************************************************************************
	 * CONSTANTS RELATING TO INTENT ACTIONS THAT THIS SERVICE CAN RECEIVE.
	 **************************************************************************/

	/** Intent action to load a new playlist. */
	final static String ACTION_LOAD = PREFS + ".action.LOAD";
	
	/** Intent action to save the current playlist. */
	public final static String ACTION_SAVE = PREFS + ".action.SAVE";
	
	/** Intent action to cause the playlist-loading thread to exit cleanly. */
	final static String ACTION_CANCEL = PREFS + ".action.CANCEL";
	
	/** Intent action to expand the current playlist in memory. */
	final static String ACTION_EXPAND = PREFS + ".action.EXPAND";


	/***************************************************************************
	 * CONSTANTS RELATING TO INTENT EXTRAS THAT THIS SERVICE USES.
	 **************************************************************************/

	/** Intent extra that provides the full path to the local file for
	 * load and save actions. */
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/** Intent extra that indicates whether we should save a newly expanded
	 * playlist after expanding it. */
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/** Intent extra that gives the maximum age of a saved playlist that
	 * may still be loaded. */
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** Intent extra that indicates the string array resource of track files. */
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/** Intent extra that indicates the string array resource of track titles. */
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/** Intent extra that indicates the string array resource of track descriptions. */
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/** Intent extra that indicates the string array resource of track types. */
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";


	/** Intent extra that provides the current status of this service. */
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


	/** Intent extra that provides the ID of the playlist. */
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";


	/** Returns the prefix for actions defined by this service. */
	public static String getActionPrefix()
	{
		return PREFS + ".";
	}
	
	
	/***************************************************************************
	 * CONSTRUCTORS.
	 **************************************************************************/
	
	/** Constructor. */
	public Audio552691_PlaylistManager()
	{
		super(Audio552691_PlaylistManager.class.getSimpleName());
	}


	/** Creates an intent that loads the playlist from the given file, whatever its age. */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio552691_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/***************************************************************************
	 * ACCESS TO THE PLAYLISTMANAGER'S CURRENTLY LOADED PLAYLIST. 
	 **************************************************************************/
	
	/** Returns the playlist that was most recently loaded into memory. */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	
	/** Returns true if a thread is currently expanding the playlist in memory,
	 * and false if no thread is currently expanding the playlist. */
	static boolean isExpanding(ContextWrapper data)
	{
		// This reads the persisted status, so it reflects the last status written even after the
		// service has stopped.
		PlaylistStatus status = readStatus(data);

		return (status == PlaylistStatus.EXPANDING);
	}
	
	/** Returns true if a thread is currently loading or expanding the playlist in memory,
	 * and false if no thread is currently loading or expanding the playlist. */
	static boolean isLoadingOrExpanding(ContextWrapper data)
	{
		PlaylistStatus status = readStatus(data);

		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	/** Returns true if a thread is currently saving or expanding the playlist in memory,
	 * and false if no thread is currently saving or expanding the playlist. */
	static boolean isSavingOrExpanding(ContextWrapper data)
	{
		PlaylistStatus status = readStatus(data);

		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	
	/** Sets the most recently loaded playlist. */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
		// If the loader is running and it isn't saving, then cancel it.
		// If you are saving, you should keep going until you are done saving.
		
		if (status != PlaylistStatus.SAVING)
		{
			// The loader is cancelled by setting its state directly.
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	
	/** Loads, expands or saves the playlist. */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is written before the filename check so readers see it at once.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day. createLoadIntent passes 0, meaning no limit.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						MILLISECS_PER_DAY);

				if ((filename == null) ||
					("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					}
				else
				{
					Playlist playlist = loadPlaylist(
							filename,
							maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was loaded. An expander left from an earlier EXPAND also counts.
					if (cancelled ||
						((loader != null) &&
						loader.isCancelled()) ||
						((expander != null) &&
						expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist() get the new playlist.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Broadcast the playlist that was loaded.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(
									EXTRA_FILENAME,
									filename);
								
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							
							// Notify anyone who's interested that the playlist has been loaded.
							broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						// A loader failure without an exception also ends in ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
						}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Only the static current playlist is expanded. With none, ERROR_EXPANDING is
				// broadcast with neither filename nor id.
				Playlist target = currentPlaylist;
				Playlist expanded = null;
				String playlistIdTarget = null;
				
				// Get the parameters from this intent.
				
				if (target != null)
				{
					playlistIdTarget = target.id;
					
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String filename = "";
					boolean saveAfterExpanding = false;
					
					filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0);
					
					titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0);
					
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this step, because "".equals(null) is false.
					// savePlaylist then rejects it.
					saveAfterExpanding = (!"".equals(filename));
					
					saveAfterExpanding = saveAfterExpanding &&
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdTarget);
						return;
					}
					else if (target == null)
					{
						expanded = null;
					}
					else
					{
						// Build an expanded copy of the target playlist
						// from the string array resources.
						
						Resources res = getResources();
						
						if (res == null)
						{
							expanded = null;
						}
						else
						{
							expander = new Playlist.PlaylistBuilder(
								target.id,
								target.name);
						
							if (expander == null)
							{
								expanded = null;
							}
							else
							{
								// A missing resource extra leaves id 0. getStringArray throws
								// Resources.NotFoundException for an unknown id, and it is not
								// caught here.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copy properties from the target playlist to the copy.
								expander.description = target.description;

								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// This is checked again after building, because a cancel can arrive while
					// addTracks runs.
					if (((expander != null) &&
						 expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdTarget);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// This receives the original target, and it is called before
						// currentPlaylist is replaced by the expanded copy.
						AudioService.onPlaylistExpanded(target);
						
						if (expanded != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Return the expanded copy as the new current playlist.
							currentPlaylist = expanded;
							
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									expanded.id);
							
							// Notify anyone who's interested that the playlist has been expanded.
							broadcastManager.sendBroadcast(broadcastIntent);
							}
							
						// Saving overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
						
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);	
							broadcastError(null, playlistIdTarget);
							}
						}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, null);
					}
				}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null playlist or a null or empty filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	
	/** Handles cancel requests at once instead of queueing them. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			// This runs on the calling thread while the worker may be busy. That is why cancelled,
			// loader and expander are volatile.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// super.onStartCommand still queues this intent, and onHandleIntent then ignores
				// CANCEL.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/** Loads the playlist from a local file, but only if the file was not
	 * updated too long ago. */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The start time is taken before loading, so the load duration does not count
				// toward the age. For example, with a one-day maximum, a save 86,400,001 ms before
				// the start is stale.
				long localSystemTimeAtStartOfLoading =
						System.currentTimeMillis();
			
				loader.load(this, filename);

				if (!(loader.isCancelled() ||
						loader.hasFailed()))
				{
					// Successfully loaded.
					// Stop if the playlist was saved too long ago.
					// A negative age also counts as too old.
					
					long ageMillisecs = localSystemTimeAtStartOfLoading -
							loader.timestamp;

					if ((maxAgeMillisecs > 0) &&
						((ageMillisecs < 0) ||
						 (ageMillisecs > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);

						// STALE is returned as null without an error broadcast. The caller then
						// sends PLAYLIST_NOT_LOADED carrying the status.
						return null;
						}

					// Get the loaded playlist.
					loadedPlaylist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}
		

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			if ((filename != null) &&
				(!("".equals(filename))))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// This replaces any loading loader, so onDestroy and a cancel now act on the
				// saving one. onDestroy leaves it alone while the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);

				if (loader == null)
					return;

				try
				{
					loader.save(
							this,
							filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// The return skips the error path below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
					
		// This is reached for a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/** Reads the status from storage and returns it. */
	static PlaylistStatus readStatus(ContextWrapper data)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = data.getSharedPreferences(
				PREFS,
				Context.MODE_PRIVATE);
	    
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws on an unknown name. Every value written in this class comes from
				// name().
				status = PlaylistStatus.valueOf(
						prefs.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	

	/** Writes a status to storage for this class. */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				PREFS,
				Context.MODE_PRIVATE);
	    
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio552691_PlaylistManager.EXTRA_FILENAME, filename);
		
		// Notify anyone who's interested that the playlist has been saved.
		broadcastManager.sendBroadcast(broadcastIntent);
		}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which failure occurred.
		broadcastIntent.putExtra(Audio552691_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(Audio552691_PlaylistManager.EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra(
				Audio552691_PlaylistManager.EXTRA_PLAYLIST_ID,
				playlistId);

		// Notify anyone who's interested that an error has occurred.
		broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
