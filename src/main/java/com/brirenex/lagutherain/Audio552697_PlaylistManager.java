/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping one static current playlist that callers reach through getCurrentPlaylist. Each step
 * records a PlaylistStatus both in the volatile field and in shared preferences under "STATUS", so
 * the static readStatus helpers can query progress from other components. Results go out as local
 * broadcasts whose STATUS extra is read from the field, so setStatus must run before each error or
 * not-loaded broadcast. A CANCEL intent is caught in onStartCommand on the main thread, where it
 * sets the shared cancel flag and cancels the active loader and builder while the worker may still
 * be busy.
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

public class Audio552697_PlaylistManager
  extends IntentService {
	/**
	 * Must stay equal to the literal file name used in writeStatusPreference, or readStatus reads a
	 * different preferences file from the one written.
	 */
	private static final String PREFS_NAME = "com.brirenex.lagutherain.Audio552697.PlaylistManager";
	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist, and
	 * it outlives onDestroy within the process.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set in onCreate; every broadcast helper depends on it, so no intent can be handled before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it in onHandleIntent while onDestroy and
	 * onStartCommand read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the builder of the current EXPAND request, so that a CANCEL or onDestroy on the main
	 * thread can cancel it mid-build.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Replaced by each load and save, so it always refers to the most recent storage operation,
	 * which cancellation then targets.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Set only by a CANCEL intent and read before and after work; nothing shown clears it again.
	 */
	private volatile boolean cancelled;

  public Audio552697_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio552697_PlaylistManager");
  }

  /**
   * Announces a successful save, carrying the file name that was written.
   */
  private void sendSavedBroadcast(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", paramString);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Either argument may be null and its extra is then left out; the STATUS extra comes from the
   * current field, so the caller must set the failure status first.
   */
  private void sendErrorBroadcast(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * commit() writes synchronously, so a receiver of the broadcast that follows reads the new
   * status through readStatus.
   */
  private void writeStatusPreference(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.brirenex.lagutherain.Audio552697.PlaylistManager", 0);
    if (localSharedPreferences == null) {
      return;
    }
    SharedPreferences.Editor localEditor = localSharedPreferences.edit();
    if (localEditor == null) {
      return;
    }
    // Stores the enum constant's name, which readStatus turns back into a constant with valueOf.
    localEditor.putString(paramString, paramPlaylistStatus.name());
    localEditor.commit();
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    // persisted so that other components can query the current status
    writeStatusPreference("STATUS", paramPlaylistStatus);
  }

  /**
   * Returns null when the load is cancelled, has an error, is stale or is not found. A cancel
   * reported by storage without an exception leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    // A new loader for each call, published in the field before load starts so that a cancel on
    // the main thread reaches this load.
    storage = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localStorage = storage;
    Playlist localPlaylist = null;
    if (localStorage != null) {
      PlaylistStatus localPlaylistStatus;
      try
      {
    	  long l1 = System.currentTimeMillis();
    	  storage.load(this, paramString);
    	  if ((!storage.isCancelled()) && (!storage.hasFailed()))
    	  {
    		  // Age of the stored playlist at the moment loading began; for example a timestamp
    		  // 3600000 ms before l1 gives 3600000, which passes a one-day max age of 86400000.
    		  long l2 = l1 - storage.timestamp;
    		  // a positive max age rejects playlists that are too old or dated in the future
    		  if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
    		  {
    			  setStatus(PlaylistStatus.STALE);
    			  return localPlaylist;
    		  }
    		  localPlaylist = storage.getPlaylist(this);
    		  setStatus(PlaylistStatus.FRESH);
    		  // Only the fresh path informs AudioService; stale, failed and cancelled loads return
    		  // null without telling it.
    		  AudioService.onPlaylistLoaded(localPlaylist);
    	  }
    	  else if (storage.hasFailed())
    	  {
    		  setStatus(PlaylistStatus.ERROR_LOADING);
    	  }
    	  return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
    	  // Caught ahead of IOException because FileNotFoundException is a subclass and would
    	  // otherwise be reported as ERROR_LOADING.
    	  localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
    	  localIOException.printStackTrace();
    	  localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Returns UNKNOWN when the key has never been written; a stored string that is not a constant
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREFS_NAME, 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus1;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null or empty file name skips saving and falls through to ERROR_SAVING together with an
    // error broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Wraps the given playlist in a fresh loader, so the field now refers to the save and
      // onDestroy will leave it running while the status is SAVING.
      storage = new Playlist.PlaylistLoader(paramPlaylist);
      if (storage == null) {
        return;
      }
      try
      {
      	storage.save(this, paramString);
      	setStatus(PlaylistStatus.SAVED);
      	// The return keeps the success path from reaching the error status and broadcast below.
      	sendSavedBroadcast(paramString);
      	return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(paramString, null);
  }

  /**
   * Builds a LOAD intent whose max age of 0 switches off the staleness check in loadPlaylist, so
   * an old playlist still loads.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.brirenex.lagutherain.Audio552697.PlaylistManager.action.LOAD", null, paramContext, Audio552697_PlaylistManager.class);
    localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Every action and broadcast string of this service starts with this prefix, which lets callers
   * build or match them.
   */
  public static String getActionPrefix()
  {
    return "com.brirenex.lagutherain.Audio552697.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * These checks read the persisted status rather than the field, so they work from any component
   * holding a context.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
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
    // A save is not cancelled on destroy; pending or running loads are marked CANCELLED so that
    // the worker drops their result.
    if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
      storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent) {
    // IntentService can pass a null intent, for instance on a redelivered start, and it is ignored
    // here.
    if (paramIntent == null) {
      return;
    }
    String str1 = paramIntent.getAction();

    if ("com.brirenex.lagutherain.Audio552697.PlaylistManager.action.LOAD".equals(str1))
    {
      // Set before the file name is checked, so a bad name moves the status from LOADING to
      // ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);

      String filename = paramIntent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
      // Without the extra the max age defaults to one day (86400000 ms); createLoadIntent always
      // supplies 0 instead.
      long maxAge = paramIntent.getLongExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAge);

      // A cancel from any source, whether the flag, the loader or a builder left over from an
      // earlier expand, turns this load into CANCELLED_LOADING, even when a playlist was returned.
      if ((!cancelled) && ((storage == null) || (!storage.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
      {
        if (playlist != null)
        {
        	if (playlist != null)
        	{
        		Intent localIntent4 = new Intent();
        		localIntent4.setAction("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.PLAYLIST_LOADED");
        		localIntent4.addCategory("android.intent.category.DEFAULT");
        		// Set before the broadcast so that receivers calling getCurrentPlaylist get the new
        		// playlist.
        		loadedPlaylist = playlist;
        		localIntent4.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        		localIntent4.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        		broadcastManager.sendBroadcast(localIntent4);
        	}
        	return;
        }

        // The status tells receivers why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING.
        Intent localIntent3 = new Intent();
        localIntent3.setAction("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent3.addCategory("android.intent.category.DEFAULT");
        localIntent3.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
        localIntent3.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent3);
        return;
      }
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      sendErrorBroadcast(filename, null);
      return;
    }

    if ("com.brirenex.lagutherain.Audio552697.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist = loadedPlaylist;
      if (localPlaylist == null)
      {
    	  setStatus(PlaylistStatus.ERROR_EXPANDING);
    	  sendErrorBroadcast(null, null);
    	  return;
      }
      String str8 = localPlaylist.id;
      boolean bool1 = false;
      // Each resource id defaults to 0 when its extra is missing, and getStringArray is called on
      // it later.
      int i8 = paramIntent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", 0);
      int i9 = paramIntent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", 0);
      int i10 = paramIntent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int i11 = paramIntent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str4 = paramIntent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
      // Saving after expansion needs the flag and a file name other than the empty string; a null
      // name still sets it, and savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        bool1 = true;
      }

      Playlist expandedPlaylist;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, localPlaylist.id);
        expandedPlaylist = null;
        return;
      }
      else if (localPlaylist != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          // Published in the field before the arrays are read, so a CANCEL arriving during the
          // build can reach it through expander.cancel.
          expander = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.name);
          if (expander != null)
          {
            String[] arrayOfString4 = localResources.getStringArray(i8);
            String[] arrayOfString5 = localResources.getStringArray(i9);
            String[] arrayOfString6 = localResources.getStringArray(i10);
            String[] arrayOfString7 = localResources.getStringArray(i11);
            Playlist.PlaylistBuilder localExpander = expander;
            // Copies only description and source by hand; id and name come through the
            // constructor.
            localExpander.description = localPlaylist.description;
            localExpander.source = localPlaylist.source;
            expandedPlaylist = localExpander.addTracks(arrayOfString4, arrayOfString5, arrayOfString6, arrayOfString7).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }

      // Checked after building, so a cancel during addTracks or build discards the result and
      // keeps the previous current playlist.
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, str8);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist);

        if (expandedPlaylist != null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // Replaces the current playlist before broadcasting, as with the load, so receivers see
          // the expanded one.
          loadedPlaylist = expandedPlaylist;
          localIntent2.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          broadcastManager.sendBroadcast(localIntent2);
        }
        // The save runs on this same worker call after the EXPANDED broadcast, so SAVING and then
        // SAVED or ERROR_SAVING follow EXPANDED.
        if (bool1)
        {
          savePlaylist(expandedPlaylist, str4);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, str8);
      }
      return;
    }

    // Saves whatever playlist is current; if none was loaded, savePlaylist gets null and reports
    // ERROR_SAVING.
    if ("com.brirenex.lagutherain.Audio552697.PlaylistManager.action.SAVE".equals(str1)) {
      setStatus(PlaylistStatus.SAVING);
      Playlist localPlaylist3 = loadedPlaylist;
      String str3 = paramIntent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
      savePlaylist(localPlaylist3, str3);
      return;
    }

    if ("com.brirenex.lagutherain.Audio552697.PlaylistManager.action.CANCEL".equals(str1))
    {
      // cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramFlags, int paramStartId)
  {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
    // work is still in progress instead of waiting its turn.
    if ((paramIntent != null) && ("com.brirenex.lagutherain.Audio552697.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      cancelled = true;
      if (storage != null) {
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stops the service once the cancel has been applied, which makes onDestroy run its own
      // cancellation checks.
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and reaches onHandleIntent, where it does
    // nothing.
    return super.onStartCommand(paramIntent, paramFlags, paramStartId);
  }
}
