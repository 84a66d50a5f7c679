/*
 * Loads, expands and saves a playlist one intent at a time on the IntentService worker thread, and
 * reports results as local broadcasts whose action names all start with the shared prefix. Every
 * step goes through setStatus, which keeps the PlaylistStatus in a field and also writes it to
 * private SharedPreferences, so the static readStatus helpers can answer without a running
 * service. A loaded or expanded playlist is kept in the static currentPlaylist, which the expand
 * and save actions read, so a load or setCurrentPlaylist must come before them. Cancel intents are
 * acted on in onStartCommand on the main thread, which flags the loader and expander that the
 * worker checks.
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

public class Audio553016_PlaylistManager extends IntentService
{
	private static final String action_Load_context = "com.brirenex.lagutherain.Audio553016.PlaylistManager.action.LOAD";
	private static final String action_expand_context = "com.brirenex.lagutherain.Audio553016.PlaylistManager.action.EXPAND";
	private static final String action_save_context = "com.brirenex.lagutherain.Audio553016.PlaylistManager.action.SAVE";
	/**
	 * getActionPrefix returns this value, and every broadcast action built below is this prefix
	 * plus a "broadcast.*" suffix.
	 */
	private static final String action_save_prefix_context = "com.brirenex.lagutherain.Audio553016.PlaylistManager.";
	private static final String action_cancel_context = "com.brirenex.lagutherain.Audio553016.PlaylistManager.action.CANCEL";
	private static final String PREFERENCES = "com.brirenex.lagutherain.Audio553016.PlaylistManager";

	private static final class Constants
	{
		private static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
		private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
		/**
		 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a load intent has no
		 * EXTRA_MAX_AGE_MILLISECS; createLoadIntent always puts 0 there.
		 */
		private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 24 hours
		private static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
		/**
		 * Key for the status name inside the PREFERENCES file, not the broadcast extra
		 * (EXTRA_STATUS).
		 */
		private static final String STATUS = "STATUS";
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	// Set in onCreate()
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	// Static methods

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent result= new Intent(action_Load_context, null, context,
				Audio553016_PlaylistManager.class);
		result.putExtra(Constants.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		result.putExtra(Constants.EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet. Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result= PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences= context.getSharedPreferences(
			PREFERENCES, Context.MODE_PRIVATE);

		if(preferences != null && preferences.contains(Constants.STATUS))
		{
			final String statusName= preferences
					.getString(Constants.STATUS, PlaylistStatus.UNKNOWN.name());
			result= PlaylistStatus.valueOf(statusName);
		}

		return result;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status= readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status= readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix()
	{
		return action_save_prefix_context;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// Instance methods

	public Audio553016_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio553016_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set here because the service context is only usable once onCreate runs.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(action_Load_context.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename= intent
					.getStringExtra(Constants.EXTRA_FILENAME);
				final long maxAgeMillisecs= intent.getLongExtra(
					Constants.EXTRA_MAX_AGE_MILLISECS,
					Constants.DEFAULT_MAX_AGE_MILLISECS);				
				
				if(filename == null || filename.equals(""))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				// Load the current playlist
				Playlist makeLocalPlaylistObject = loadPlaylist(filename,
						maxAgeMillisecs);

				// Cancellation is checked only after loadPlaylist returns. A cancelled expander
				// left over from an earlier expand in this same instance also counts here.
				if (this.cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);					
				}
				else
				{
					if (makeLocalPlaylistObject == null)
					{
						
						// The status carried here tells receivers why nothing was loaded: STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent localIntent = new Intent();
						localIntent.setAction(action_save_prefix_context
								+ "broadcast.PLAYLIST_NOT_LOADED");
						localIntent
								.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(Constants.EXTRA_STATUS, this.status.name());
						localIntent.putExtra(Constants.EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(localIntent);
						return;
					}
					
					if (makeLocalPlaylistObject != null)
					{
						Intent localIntent = new Intent();
						localIntent.setAction(action_save_prefix_context
								+ "broadcast.PLAYLIST_LOADED");
						localIntent
								.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// currentPlaylist is replaced only on success, and before the broadcast is
						// sent, so receivers calling getCurrentPlaylist see the new playlist.
						currentPlaylist = makeLocalPlaylistObject;
						
						localIntent.putExtra(Constants.EXTRA_FILENAME, filename);
						localIntent.putExtra(Constants.EXTRA_PLAYLIST_ID,
								makeLocalPlaylistObject.id);
						
						this.broadcaster.sendBroadcast(localIntent);
					}
				}				
			}
			else if(action_expand_context.equals(action))
			{
				// While EXPANDING is persisted, isExpanding, isLoadingOrExpanding and
				// isSavingOrExpanding all return true.
				this.setStatus(PlaylistStatus.EXPANDING);

				final Playlist oldPlaylist= currentPlaylist;

				if(oldPlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String oldPlaylistId= oldPlaylist.id;

				Playlist newPlaylist= null;

				// Any missing resource-id extra defaults to 0 and is passed to getStringArray as
				// it is.
				final int filesResId= intent.getIntExtra(
					Constants.EXTRA_FILES_RES_ID, 0);
				final int titlesResId= intent.getIntExtra(
					Constants.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId= intent.getIntExtra(
					Constants.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId= intent.getIntExtra(
					Constants.EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename= intent
					.getStringExtra(Constants.EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still passes
				// ("".equals(null) is false), and savePlaylist then ends with ERROR_SAVING.
				final boolean saveAfterExpanding= !"".equals(filename)
						&& intent
							.getBooleanExtra(
								Constants.EXTRA_SAVE_AFTER_EXPANDING,
								false);

				if(this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				else if(oldPlaylist != null)
				{
					final Resources resources= getResources();

					if(resources != null)
					{
						// The builder is kept in the field so onStartCommand and onDestroy can
						// cancel it while addTracks or build runs.
						this.expander= new Playlist.PlaylistBuilder(oldPlaylist.id,
									oldPlaylist.name);

						if(this.expander != null)
						{
							final String[] files= resources
								.getStringArray(filesResId);
							final String[] titles= resources
								.getStringArray(titlesResId);
							final String[] descriptions= resources
								.getStringArray(descriptionsResId);
							final String[] types= resources
								.getStringArray(typesResId);
							newPlaylist= this.expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				// This check comes after build, so a cancel that arrives during building gives
				// CANCELLED_EXPANDING even when newPlaylist is not null.
				if(this.expander != null && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					
					return;
				}
				else if(newPlaylist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);

					// AudioService is handed the old playlist before currentPlaylist is swapped
					// for the new one.
					AudioService.onPlaylistExpanded(oldPlaylist);
					
					if (newPlaylist != null)
					{
						Intent localIntent = new Intent();
						localIntent.setAction(action_save_prefix_context
								+ "broadcast.PLAYLIST_EXPANDED");
						localIntent
								.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						currentPlaylist = newPlaylist;
						
						localIntent.putExtra(Constants.EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						this.broadcaster.sendBroadcast(localIntent);
					}
					
					// With saving, the status goes EXPANDED, then SAVING, then SAVED or
					// ERROR_SAVING.
					if(saveAfterExpanding)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					// Reached when getResources returned null or build returned null.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else if(action_save_context.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds at this moment; when it is null,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist= currentPlaylist;
				final String filename= intent
					.getStringExtra(Constants.EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if(action_cancel_context.equals(action))
			{
				// A cancel reaches this queue only because onStartCommand passes it on to super.
				// All its work has already been done on the main thread.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags,
	            int startId)
	{
		// Runs on the main thread, so a cancel takes effect while an earlier intent is still being
		// handled instead of waiting its turn in the queue.
		if(intent != null)
		{
			String action= intent.getAction();
			if(action_cancel_context.equals(action))
			{
				this.cancelled= true;

				final Playlist.PlaylistLoader loader = this.loader;
				if(loader != null)
				{
					// The loader is cancelled by setting its state directly, while the builder is
					// cancelled through cancel().
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				final Playlist.PlaylistBuilder expander = this.expander;
				if(expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		final Playlist.PlaylistLoader loader = this.loader;

		// While the status is SAVING, the field holds the loader that savePlaylist created, and it
		// is left to finish.
		if(this.status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		final Playlist.PlaylistBuilder expander = this.expander;
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	

	private Playlist loadPlaylist(final String filename,
	            final long maxAgeMillisecs)
	{
		// A new loader is made for each load and stored in the field so that a cancel can reach
		// it. The local copy reads the volatile field only once.
		loader = new Playlist.PlaylistLoader();

		final Playlist.PlaylistLoader loader = this.loader;
		if(loader != null)
		{
			Playlist result= null;

			try
			{
				// The time is taken before load. With maxAge 86,400,000 and a timestamp 90,000,000
				// ms in the past, the age exceeds the limit and gives STALE. A negative age,
				// meaning a timestamp in the future, is also STALE unless maxAge <= 0.
				final long nowMillisecs= System.currentTimeMillis();	
						
				loader.load(this, filename);
				
				// If the loader was cancelled without failing, no status is set here and null is
				// returned. The caller then reports CANCELLED_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					final long playlistAgeMillisecs= nowMillisecs
							- loader.timestamp;

					if(maxAgeMillisecs <= 0
							|| (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs))
					{
						result= loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before the caller stores it in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
						
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if(loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(final FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
			return result;
		}
		else
		{
			return null;
		}
	}

	private void savePlaylist(final Playlist playlist,
	            final String filename)
	{
		// The same checks apply to a save after expanding, so a null or empty filename ends here
		// as well.
		if(playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		// This replaces the loader field with one that wraps the playlist. onDestroy leaves it
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		final Playlist.PlaylistLoader loader = this.loader;
		if(loader != null)
		{
			try
			{
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);				
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	

	/**
	 * The status extra is the current status name, so callers set the error status first. The
	 * filename and playlist-id extras are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(action_save_prefix_context + "broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(Constants.EXTRA_STATUS, this.status.name());

		if (filename != null)
		{
			intent.putExtra(Constants.EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * The field serves this instance, while the stored copy is read through the static readStatus
	 * helpers.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		this.status= newStatus;
		persistStatus(Constants.STATUS, newStatus);
	}

	private void persistStatus(final String key,
	            final PlaylistStatus newStatus)
	{
		final SharedPreferences preferences= getSharedPreferences(PREFERENCES,
					Context.MODE_PRIVATE);

		if(preferences != null)
		{
			final SharedPreferences.Editor editor= preferences.edit();

			if(editor != null)
			{
				editor.putString(key, newStatus.name());
				// commit() writes to disk synchronously on the worker thread, so readStatus sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(action_save_prefix_context + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(Constants.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);		
	}

}
