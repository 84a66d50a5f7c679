/*
 * Loads, expands and saves playlists on an IntentService worker thread, reports each outcome as a
 * local broadcast, and stores its current status in shared preferences so other components can
 * check it. Cancel intents are handled at once in onStartCommand on the main thread by flagging
 * the running loader or builder, while onHandleIntent works through load, expand and save intents
 * one at a time. A loaded or expanded playlist is kept in a static field that outlives each
 * service instance, and expand and save both act on whatever that field holds, so a successful
 * load must come first. Every status change goes through setStatus, which updates the volatile
 * field and commits the preference together, and error broadcasts carry that status name.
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

public class Audio552989_PlaylistManager extends IntentService
{
	/**
	 * Names the shared preferences file that holds the status and also serves as the prefix
	 * returned by getActionPrefix.
	 */
	public static final String PREFS = "com.brirenex.lagutherain.Audio552989.PlaylistManager";
	public static final String KEY_STATUS = "STATUS";
	
	// Actions
	public static final String ACTION_LOAD		= "com.brirenex.lagutherain.Audio552989.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND	= "com.brirenex.lagutherain.Audio552989.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE		= "com.brirenex.lagutherain.Audio552989.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL	= "com.brirenex.lagutherain.Audio552989.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED		= "com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= "com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED			= "com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR					= "com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.ERROR";
	
	// Extras
	public static final String EXTRA_FILENAME				= "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID			= "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			= "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		= "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID			= "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS					= "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS		= "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static so the playlist survives after the IntentService stops itself on an empty queue; load
	 * and expand set it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so any later load or expand handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the running job from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcaster;
	
	public Audio552989_PlaylistManager()
	{
		super("Audio552989_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context ctxt, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctxt, Audio552989_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
		// this extra gets the one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix()
	{
		return PREFS + ".";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper)
	{
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS, 0);
		if (prefs != null && prefs.contains(KEY_STATUS))
			rval = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return rval;
	}
	
	/**
	 * These helpers read the persisted status rather than the instance field, so they work even
	 * when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper ctxWrapper)
	{
		return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent runs queued intents in order, so a
			// cancel queued there would only run after the job it should stop.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a saved playlist older than one day (86,400,000 ms)
				// counts as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns because a cancel can arrive from the main
					// thread while the loader is running.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				// Captured up front so every error broadcast below can name the playlist.
				final String playlistId = (playlistToExpand != null) ? playlistToExpand.id : null;
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// All four ids must be supplied; the default 0 is not a valid resource id, so
					// getStringArray would throw on it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test but is then rejected by savePlaylist, which
					// reports ERROR_SAVING; for example, filename null with the flag true leads to
					// EXPANDED followed by ERROR_SAVING.
					final boolean saveExpanded = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expanded = null;
					// A cancel that arrived before expansion started ends here without creating a
					// builder.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (this.expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copied from the source so the expanded playlist keeps its
								// author and description.
								this.expander.author = playlistToExpand.author;
								this.expander.description = playlistToExpand.description;
								expanded = this.expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					
					// Covers a cancel that reached the builder while addTracks or build was
					// running.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the source playlist; currentPlaylist is switched
						// to the expanded one only below.
						AudioService.onPlaylistExpanded(playlistToExpand);
						
						if (expanded != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
						
						// Runs after the expanded broadcast, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveExpanded)
							savePlaylist(expanded, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set even when there is no current playlist; savePlaylist then turns that case
				// into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when the status ends as FRESH; otherwise it returns null with the
	 * status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// Taken before the load, so the time the load itself takes does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					final long loadAgeMillisecs = now - this.loader.timestamp;
					// Example: with a max of 86,400,000 ms and a timestamp 90,000,000 ms before
					// now, the age exceeds the max and the result is STALE; a timestamp later than
					// now gives a negative age, which is also STALE unless the max is 0 or less.
					if (maxAgeMillisecs <= 0 ||	(loadAgeMillisecs >= 0 && loadAgeMillisecs <= maxAgeMillisecs))
					{
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success returns early; bad input or an IOException falls through to the single ERROR_SAVING
	 * exit and its error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader to reuse its save; replacing this.loader means a
			// cancel now targets this save.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is left alone while the status is SAVING, so a save in progress is not marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();

		super.onDestroy();
	}

	/**
	 * Keeps the field and the persisted preference in step; readStatus elsewhere sees only the
	 * preference.
	 */
	private void setStatus(PlaylistStatus s)
	{
		this.status = s;
		putStatus(KEY_STATUS, s);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcast);
	}
	
	private void putStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus that follows already sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name; filename and playlist id are added
		// only when they are known.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(broadcast);
	}
}
