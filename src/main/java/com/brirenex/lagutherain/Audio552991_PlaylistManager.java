/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks from string-array resources, and saves a playlist to a file.
 * onHandleIntent dispatches on the intent action, and loadPlaylist and savePlaylist do the file
 * work through a Playlist.PlaylistLoader. Each step records a PlaylistStatus with setStatus and
 * reports the outcome as a local broadcast. Cancel requests are handled at once in onStartCommand
 * on the main thread, which sets the volatile flag and cancels the loader and builder that the
 * worker thread is using. The static currentPlaylist is shared across instances and is replaced
 * whenever a load or expand succeeds.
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

public class Audio552991_PlaylistManager extends IntentService
{

// BROADCAST ACTION Audio552991_constants & broadcast objects

  // name of the shared preferences file
  private static final String PREFS_NAME = "com.brirenex.lagutherain.Audio552991.PlaylistManager";
  /**
   * Prefix for command and broadcast action strings; for example C_LOAD becomes PREFS_NAME +
   * ".action.LOAD".
   */
  static final String NS = PREFS_NAME + ".";
  
  // unique prefix to use with shared preferences keys
  public static String getActionPrefix() {
    // Returns the same prefix that the command and broadcast actions use, so callers can recognise
    // this service's actions.
    return Audio552991_PlaylistManager.NS;
  }

  // shared preferences key of the stored status
  private static final String PREF_STATUS = "STATUS";

  // commands
  private static final String C = NS + "action.";
  /**
   * Command actions; onHandleIntent and onStartCommand match them with equals.
   */
  static final String C_LOAD = C + "LOAD";
  static final String C_SAVE = C + "SAVE";
  static final String C_EXPAND = C + "EXPAND";
  static final String C_CANCEL = C + "CANCEL";

  // prefix of all extras
  private static final String EXTRA = "com.brirenex.lagutherain.PlaylistManager.extra.";

  // extras: results & errors
  private static final String E_RESULT_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
  private static final String E_RESULT_STATUS = EXTRA + "STATUS";
  /**
   * This is the same string as EA_FILENAME, so request intents and result intents use one key for
   * the filename.
   */
  private static final String E_RESULT_FILENAME = EXTRA + "FILENAME";
  
  // extras: arguments
  private static final String EA_FILENAME = EXTRA + "FILENAME";
  /**
   * A long extra; a value of 0 or less turns off the age check in loadPlaylist.
   */
  private static final String EA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
  /**
   * Resource ids of string arrays read by the EXPAND action; an id that is absent is read as 0.
   */
  private static final String EA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
  private static final String EA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
  private static final String EA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
  private static final String EA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
  /**
   * Read only after a successful EXPAND, together with EA_FILENAME.
   */
  private static final String EA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

  // default maximum age of a loaded playlist: one day
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  // results & errors
  private static final String BC_RESULT = NS + "broadcast.";
  static final String BC_RESULT_ERROR = BC_RESULT + "ERROR";
  static final String BC_RESULT_PLAYLIST_LOADED = BC_RESULT + "PLAYLIST_LOADED";
  static final String BC_RESULT_PLAYLIST_NOT_LOADED = BC_RESULT + "PLAYLIST_NOT_LOADED";
  private static final String BC_RESULT_PLAYLIST_EXPANDED = BC_RESULT + "PLAYLIST_EXPANDED";
  private static final String BC_RESULT_PLAYLIST_SAVED = BC_RESULT + "PLAYLIST_SAVED";

  /**
   * Assigned in onCreate before any intent is handled; every broadcast helper depends on it.
   */
  private LocalBroadcastManager broadcastManager;

// THREAD COMMUNICATION

  private volatile boolean cancelled;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread. status is also the value that error and not-loaded
   * broadcasts report.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * One field holds both the loading loader and the saving loader, whichever was created last.
   */
  private volatile Playlist.PlaylistLoader fileLoader;
  private volatile Playlist.PlaylistBuilder builder;

// PERSISTENT STATE

  private static Playlist currentPlaylist;  // singleton pattern

  // methods to access persistent state

  static PlaylistStatus readStatus(ContextWrapper cw) {
    // Returns UNKNOWN when no status is stored; Enum.valueOf throws IllegalArgumentException if
    // the stored string is not a constant name.
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(PREF_STATUS)) {
        playlistStatus = PlaylistStatus.valueOf(
          settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return playlistStatus;
  }

  /**
   * These read the persisted status rather than the instance field, so any component can query
   * them without a running service.
   */
  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus storedStatus = readStatus(cw);
    return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus storedStatus = readStatus(cw);
    return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist()   { return currentPlaylist; }
  static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
  
// INTENT BUILDERS CALLED BY CALLING ACTIVITY

  // create intent to load audio playlist by filename
  static Intent createLoadIntent(Context context, String filenameBase) {
    Intent intent = new Intent(C_LOAD, null, context, Audio552991_PlaylistManager.class);
    intent.putExtra(EA_FILENAME, filenameBase);
    // With 0, loadPlaylist accepts a file of any age.
    intent.putExtra(EA_MAX_AGE_MILLISECS, 0L);  // always fresh
    return intent;
  }

// CONSTRUCTOR & OVERRIDES for Android platform

  public Audio552991_PlaylistManager() {
    // Names the worker thread that IntentService creates.
    super("Audio552991_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is marked cancelled only when the status is not SAVING, because during a save
    // this field holds the saving loader.
    if (status != PlaylistStatus.SAVING) {
      if (fileLoader != null) {
        if (fileLoader.isPending() || fileLoader.isRunning())
          fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The builder is cancelled whatever the status is.
    if (builder != null) {
      if (builder.isPending() || builder.isRunning())
        builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;

    final String action = intent.getAction();
    if (C_LOAD.equals(action)) {
      // LOADING is persisted first, so isLoadingOrExpanding returns true while the load runs.
      setStatus(PlaylistStatus.LOADING);
      String filenameBase = intent.getStringExtra(EA_FILENAME);
      long maxAgeMillis = intent.getLongExtra(EA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      // A null or empty filename gives ERROR_LOADING; with null, the error broadcast carries no
      // filename extra.
      if (filenameBase == null || "".equals(filenameBase)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filenameBase, null);
        return;
      }
      // Returns a playlist only when the file is fresh; otherwise the status is already set to
      // STALE, NOT_FOUND or ERROR_LOADING.
      Playlist p = loadPlaylist(filenameBase, maxAgeMillis);
  
      // if request is cancelled, send an error broadcast
      if (cancelled || fileLoader != null && fileLoader.isCancelled() || builder != null && builder.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(filenameBase, null);
      }
      else if (p == null)
        sendNotLoadedBroadcast(filenameBase);
      else
        sendLoadedBroadcast(filenameBase, p);
    }
  
    else if (C_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // The incomplete source is the static current playlist; its id identifies the request in
      // every broadcast below.
      Playlist incompleteP = getCurrentPlaylist();
      String playlistId = null;
  
      Playlist completeP = null;
      if (incompleteP == null)
        ;
      else {
        playlistId = incompleteP.id;
        Resources resources = getResources();
        Integer fr = resources == null ? null : intent.getIntExtra(EA_FILES_RES_ID, 0);
        Integer tr = resources == null ? null : intent.getIntExtra(EA_TITLES_RES_ID, 0);
        Integer dr = resources == null ? null : intent.getIntExtra(EA_DESCRIPTIONS_RES_ID, 0);
        Integer tt = resources == null ? null : intent.getIntExtra(EA_TRACK_TYPES_RES_ID, 0);
        // The flag is checked before any resources are read, so a cancel that arrives before this
        // point skips the build.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }
        else if (incompleteP == null)
          ;
        else if (resources == null)
          ;
        else {
          // The builder is stored in the field so that onStartCommand and onDestroy can cancel it
          // while tracks are being added.
          builder = new Playlist.PlaylistBuilder(incompleteP.id, incompleteP.name);
          if (builder == null)
            ;
          else {
            // The four arrays are passed to addTracks in this order: files, titles, descriptions,
            // track types.
            String[] files = resources.getStringArray(fr);
            String[] titles = resources.getStringArray(tr);
            String[] descriptions = resources.getStringArray(dr);
            String[] trackTypes = resources.getStringArray(tt);
  
            // inherit fields from incomplete
            // Metadata is copied from the incomplete playlist; only the tracks come from the
            // resource arrays.
            builder.description = incompleteP.description;
  
            completeP = builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
  
      // if request is cancelled or no complete playlist could be created, send an error broadcast
      if (status == PlaylistStatus.CANCELLED_EXPANDING)
        ; // already reported above
      else if (incompleteP != null && builder != null && builder.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlistId);
      }
      else if (completeP != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the incomplete playlist, then sendExpandedBroadcast makes
        // completeP the current playlist.
        AudioService.onPlaylistExpanded(incompleteP); // remove incomplete from cache
        sendExpandedBroadcast(completeP);
  
        String filenameBase = intent.getStringExtra(EA_FILENAME);
        // A null filename passes the empty-string test; if the save flag is set, savePlaylist then
        // reports ERROR_SAVING with an error broadcast.
        boolean saveAfterLoading = !"".equals(filenameBase) && intent.getBooleanExtra(EA_SAVE_AFTER_EXPANDING, false);
        if (saveAfterLoading)
          savePlaylist(completeP, filenameBase);
      }
      else {
        // Reached when there is no current playlist, getResources returned null, or build returned
        // null.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, playlistId);
      }
    }
  
    else if (C_SAVE.equals(action)) {
      // savePlaylist then sets SAVING again, followed by SAVED or ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filenameBase = intent.getStringExtra(EA_FILENAME);
      // noop if playlist not found
      savePlaylist(getCurrentPlaylist(), filenameBase);
    }
    else if (C_CANCEL.equals(action)) {
      // noop since cancel was already handled by onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // if this is a request to cancel, immediately execute the cancelling code:
    //    - set flag
    //    - cancel action on background thread
    //    - stop the service
    if (intent != null) {
      final String action = intent.getAction();
      // This runs on the main thread at once and does not wait behind queued intents; stopSelf
      // ends the service after the call.
      if (C_CANCEL.equals(action)) {
        cancelled = true;
        if (fileLoader != null)
          fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null)
          builder.cancel();
        stopSelf();
      }
    }
    // super queues the intent for onHandleIntent, including CANCEL intents.
    return super.onStartCommand(intent, flags, startId);
  }

// BUSINESS LOGIC

  // loads pre-built playlist from file
  private Playlist loadPlaylist(String filenameBase, long maxAgeMillis) {
    Playlist p = null;

    // Assigning the field before the load starts lets a cancel on the main thread reach this
    // loader.
    fileLoader = new Playlist.PlaylistLoader();
    if (fileLoader != null) {
      try {
        // The time is taken before the load, so the time spent loading does not count toward the
        // playlist's age.
        long loadAttemptTimestamp = System.currentTimeMillis();
        fileLoader.load(this, filenameBase);

        // interrupted? return null
        if (fileLoader.isCancelled())
          ;
        else if (fileLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);

        // playlist must be fresh enough to be used
        else {
          long playlistTimestamp = fileLoader.timestamp;
          long playlistAge = loadAttemptTimestamp - playlistTimestamp;
          // Example: with maxAge 86400000 and a file stamped 1000 ms earlier, the age is 1000, so
          // the file is fresh. A timestamp later than the load time gives a negative age and the
          // file is stale. With maxAge 0, any file is fresh.
          boolean fresh = maxAgeMillis <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillis;
          if (fresh) {
            p = fileLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told only about fresh playlists.
            AudioService.onPlaylistLoaded(p); // active playlist
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return p;
  }

  // saves pre-built playlist to file
  private void savePlaylist(Playlist p, String filenameBase) {
    // if playlist is not found, or if filename is null,
    // or if playlist could not be saved, localStatus = ERROR
    if (p == null || filenameBase == null || "".equals(filenameBase)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filenameBase, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the field, and because the status is SAVING, onDestroy will not mark this
      // loader cancelled.
      fileLoader = new Playlist.PlaylistLoader(p);
      if (fileLoader != null) {
        try {
          fileLoader.save(this, filenameBase);
          // The status is set before the broadcast, so a receiver calling readStatus sees SAVED.
          setStatus(PlaylistStatus.SAVED);
          sendSavedBroadcast(filenameBase);
        }
        catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          sendErrorBroadcast(filenameBase, null);
        }
      }
    }
  }

// UTILITIES

  private void setStatus(PlaylistStatus newStatus) {
    // The in-memory copy serves this instance's threads; the persisted copy serves readStatus
    // callers.
    status = newStatus;
    
    // save status in the playlist manager's shared preferences
    putStoredStatus(PREF_STATUS, newStatus);
  }
  
  /**
   * commit writes synchronously on the worker thread, so readStatus on other threads sees the
   * value once this returns; its boolean result is ignored.
   */
  private void putStoredStatus(String key, PlaylistStatus playlistStatus) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

// BROADCAST UTILITIES

  private void sendErrorBroadcast(String filenameBase, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BC_RESULT_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The extra reports the last value passed to setStatus, so callers set the status before they
    // send.
    intent.putExtra(E_RESULT_STATUS, status.name());
    if (filenameBase != null)
      intent.putExtra(E_RESULT_FILENAME, filenameBase);
    if (playlistId != null)
      intent.putExtra(E_RESULT_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendNotLoadedBroadcast(String filenameBase) {
    Intent intent = new Intent();
    intent.setAction(BC_RESULT_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(E_RESULT_STATUS, status.name());
    intent.putExtra(E_RESULT_FILENAME, filenameBase);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendLoadedBroadcast(String filenameBase, Playlist p) {
    if (p == null)
      ;
    else {
      Intent intent = new Intent();
      intent.setAction(BC_RESULT_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sending this broadcast also makes p the shared current playlist.
      currentPlaylist = p;
      intent.putExtra(E_RESULT_FILENAME, filenameBase);
      intent.putExtra(E_RESULT_PLAYLIST_ID, p.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void sendExpandedBroadcast(Playlist p) {
    if (p == null)
      ;
    else {
      Intent intent = new Intent();
      intent.setAction(BC_RESULT_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Same as the loaded case: the expanded playlist becomes the shared current playlist.
      currentPlaylist = p;
      intent.putExtra(E_RESULT_PLAYLIST_ID, p.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Unlike the error broadcast, this one carries no status extra.
   */
  private void sendSavedBroadcast(String filenameBase) {
    Intent intent = new Intent();
    intent.setAction(BC_RESULT_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(E_RESULT_FILENAME, filenameBase);
    broadcastManager.sendBroadcast(intent);
  }

} // END CLASS DEFINITION Audio552991_PlaylistManager
