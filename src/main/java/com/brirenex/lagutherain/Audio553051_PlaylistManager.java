/*
 * Runs playlist jobs (load from a file, expand with tracks from resource string arrays, save to a
 * file) one intent at a time on the IntentService worker thread, and reports each outcome as a
 * local broadcast. Every step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so static helpers such as isLoadingOrExpanding can query progress from other
 * components without a service instance. A static current playlist links the jobs: load sets it,
 * expand reads and replaces it, and save writes it out. A cancel intent is caught in
 * onStartCommand on the main thread and flips flags that the running job checks.
 */
package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553051_PlaylistManager extends IntentService {
  private static final String PACKAGE_PREFIX = "com.brirenex.lagutherain.Audio553051.PlaylistManager.";
  private static final String STATUS_SHAREDPREF = "STATUS";
  public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
  private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
  private static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
  public static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
  /**
   * Static, so it outlives a single service instance and is what getCurrentPlaylist, expansion and
   * ACTION_SAVE all share.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand writes these from the main thread while onHandleIntent reads
   * them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * In-memory copy of the last status; setStatus keeps it equal to the persisted value, and
   * broadcasts read it for EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader fileHandler;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  
  public static String getActionPrefix() {
    return com.brirenex.lagutherain.Audio553051_PlaylistManager.PACKAGE_PREFIX;
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    SharedPreferences sharedPrefs;
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences name is PACKAGE_PREFIX without its trailing dot, because lastIndexOf finds
    // that final '.', e.g. "...Audio553051.PlaylistManager." becomes
    // "...Audio553051.PlaylistManager"; putStatus must use the same name. The stored text must be
    // a PlaylistStatus constant name, as putStatus writes it.
    sharedPrefs = contextWrapper.getSharedPreferences(com.brirenex.lagutherain.Audio553051_PlaylistManager.PACKAGE_PREFIX.substring(0, com.brirenex.lagutherain.Audio553051_PlaylistManager.PACKAGE_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains(STATUS_SHAREDPREF))
      status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_SHAREDPREF, PlaylistStatus.UNKNOWN.name()));
    
    // UNKNOWN when no status has been stored yet.
    return status;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * These checks read the persisted status rather than the field, so they reflect the last job of
   * any instance.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  static Intent createLoadIntent(Context packageContext, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, packageContext, com.brirenex.lagutherain.Audio553051_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check in loadPlaylist, so a load started through this
    // intent accepts a file of any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus(STATUS_SHAREDPREF, newStatus);
  }
  
  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;
    sharedPrefs = getSharedPreferences(com.brirenex.lagutherain.Audio553051_PlaylistManager.PACKAGE_PREFIX.substring(0, com.brirenex.lagutherain.Audio553051_PlaylistManager.PACKAGE_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
    if (sharedPrefs != null) {
      editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit is synchronous, so readStatus called from another component sees the new value
        // once this returns.
        editor.commit();
      }
    }
  }
  
  /**
   * Returns the playlist only when the file loaded without failure or cancellation and is fresh
   * enough; every other path returns null and leaves the reason in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    long fileAge;
    Playlist result = null;
    fileHandler = new Playlist.PlaylistLoader();
    
    if (fileHandler != null) {
      try {
        // Time is taken before the load, so a slow read does not make the file look older.
        long now = System.currentTimeMillis();
        fileHandler.load(this, filename);
        if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
          fileAge = now - fileHandler.timestamp;
          // A negative age means the file timestamp lies in the future, which counts as stale too.
          // Example: maxAgeMillis 86400000 (24 h) and a file written 90000000 ms ago gives fileAge
          // 90000000 > 86400000, so STALE and null.
          if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = fileHandler.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Status becomes FRESH before AudioService is told, so a status read during that call
            // already sees FRESH.
            AudioService.onPlaylistLoaded(result);
          }
        } else if (fileHandler.hasFailed()) {
          // A cancelled load that did not fail sets no status here; onHandleIntent then marks it
          // CANCELLED_LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return result;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    boolean error = false;
    boolean saved = false;
    
    // A null playlist or a null or empty filename skips the save and falls through to
    // ERROR_SAVING.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      fileHandler = new Playlist.PlaylistLoader(playlist);
      if (fileHandler != null) {
        try {
          fileHandler.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          saved = true;
        } catch (IOException e) {
          // On an IOException the status is still SAVING until the error branch below sets
          // ERROR_SAVING.
          e.printStackTrace();
        }
        if (saved) {
          broadcastPlaylistSaved(filename);
        } else {
          error = true;
        }
      }
    } else {
      error = true;
    }
    
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // The error broadcast carries the filename but never a playlist id on this path.
      broadcastError(filename, (String)null);
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    // Receivers tell which step failed from this status name, e.g. ERROR_SAVING or
    // CANCELLED_LOADING.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  public Audio553051_PlaylistManager() {
    super("Audio553051_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Android calls onStartCommand on the main thread before the intent is queued, so a cancel
    // reaches the job already running on the worker thread instead of waiting behind it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (fileHandler != null)
        fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      stopSelf();
    }
    // The cancel intent is still passed on and queued, but onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Stop any load or expansion still in progress; a running save is left alone.
    if (status != PlaylistStatus.SAVING && fileHandler != null
        && (fileHandler.isPending() || fileHandler.isRunning())) {
      fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // Expansion is cancelled whatever the status, unlike the loader check above.
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
      playlistExpander.cancel();
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist newPlaylist = null;
    Playlist expandedPlaylist = null;
    if (intent != null) {
      String action = intent.getAction();
      // Loading
      if (ACTION_LOAD.equals(action)) {
        // LOADING is recorded before the filename is checked, so readers see it even for an empty
        // request.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, the default is 86400000 ms, i.e. one day.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          newPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked first, so a cancelled load reports an error even if a playlist
          // came back.
          if (cancelled || fileHandler != null && fileHandler.isCancelled() || (playlistExpander != null && playlistExpander.isCancelled())) {
        	  setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, (String)null);
          } else if (newPlaylist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            if (newPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              // The current playlist is set before the broadcast, so a receiver calling
              // getCurrentPlaylist gets the new one.
              setCurrentPlaylist(newPlaylist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, (String)null);
        }
      // Expanding
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion needs a loaded current playlist; without one it ends in ERROR_EXPANDING with
        // no ids.
        Playlist playlistToExpand = getCurrentPlaylist();
        if (playlistToExpand != null) {
          // The id is kept before any work, so error broadcasts below can still name the playlist.
          String playlistToExpandId = playlistToExpand.id;
          // A missing resource id stays 0, and Resources.getStringArray throws NotFoundException
          // for it, so callers must supply all four arrays.
          int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns saving off; with a null filename and the flag set, save
          // is true and savePlaylist ends in ERROR_SAVING.
          boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that arrived before building starts ends the job without reading any
          // resources.
          if (cancelled) {
            expandedPlaylist = null;
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlistToExpand.id);
            return;
          } else if (playlistToExpand != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, 
            		  playlistToExpand.name);
              if (playlistExpander != null) {
            	String[] files = resources.getStringArray(filesArrayId);
            	String[] titles = resources.getStringArray(titlesArrayId);
            	String[] descriptions = resources.getStringArray(descriptionsArrayId);
            	String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                // Description and author are copied from the source playlist, since the builder is
                // created with only its id and name.
                playlistExpander.description = playlistToExpand.description;
                playlistExpander.author = playlistToExpand.author;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // Cancellation during building takes priority over any built result.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlistToExpandId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion, and is called before
            // the current playlist is replaced.
            AudioService.onPlaylistExpanded(playlistToExpand);
            
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced before the broadcast, for the same reason as after a load.
              setCurrentPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            
            // Saving follows the EXPANDED broadcast, so the status goes on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (save)
              savePlaylist(expandedPlaylist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, playlistToExpandId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
        }
      // Saving
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the shared current playlist, so it writes whatever the last load or expansion
        // produced; savePlaylist reports a null one as ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      // Canceling
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }

  }

}
