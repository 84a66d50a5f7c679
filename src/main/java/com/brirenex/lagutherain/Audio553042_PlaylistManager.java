package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brirenex.lagutherain.Playlist.PlaylistBuilder;
import com.brirenex.lagutherain.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each LOAD, EXPAND or SAVE intent in turn on a worker thread. The last status is also
 * written to shared preferences so other components can read it with readStatus.
 */
public class Audio553042_PlaylistManager extends IntentService {

  public static String getActionPrefix() {
    return "com.brirenex.lagutherain.Audio553042.PlaylistManager.";
  }

  private static final String STATUS = "STATUS";

  /**
   * Static so a playlist loaded by one service instance is still there for later EXPAND and SAVE
   * intents, which may run in a new instance.
   */
  static private Playlist loadedPlaylist = null;
  static Playlist getCurrentPlaylist() {
    return loadedPlaylist;
  }
  static void setCurrentPlaylist(Playlist p) {
    loadedPlaylist = p;
  }

  /** Should reflect the status across runs */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /** Should be set as soon as possible after Cancel requested */
  private volatile boolean cancelled;
  private volatile PlaylistLoader playlistLoader;
  private volatile PlaylistBuilder playlistExpander;

  private LocalBroadcastManager broadcastManager;

  public Audio553042_PlaylistManager() {
    super("Audio553042_PlaylistManager");
  }

  /**
   * Creates an intent that loads the given playlist file without an age limit.
   *
   * @return the intent
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.brirenex.lagutherain.Audio553042.PlaylistManager.action.LOAD", null, context,
        Audio553042_PlaylistManager.class);
    intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the age check, because loadPlaylist only checks age when
    // maxAgeMillis is above 0.
    intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
    return intent;
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    playlistLoader = new PlaylistLoader();
    if (playlistLoader == null) {
      return playlist;
    }
    try {
      // The current time is taken before opening, so time spent in open does not count toward the
      // age.
      long currentMillis = System.currentTimeMillis();
      playlistLoader.load(this, filename);
      // Returns null; a failure sets ERROR_LOADING first. The caller then decides between
      // cancelled and not loaded.
      if (playlistLoader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        return playlist;
      }
      // A negative age means the stored timestamp is in the future. Example: now 1,090,000 and
      // timestamp 1,000,000 give an age of 90,000, which is stale for a max age of 60,000.
      long age = currentMillis - playlistLoader.timestamp;
      // If we have a valid maxAge and the playlist is too old (or has an
      // unusable date), cancel the loading process.
      if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = playlistLoader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Only reading what is being written to SharedPreferences,
   * so no normal 'using the latest' issues.
   *
   * @param contextWrapper the wrapper (e.g., activity)
   * @return the status from the last run
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    // Returns UNKNOWN when no status has been written yet. valueOf throws if the stored text is
    // not a PlaylistStatus name, and only saveStatus writes names here.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        ((ContextWrapper)contextWrapper).getSharedPreferences(
            "com.brirenex.lagutherain.Audio553042.PlaylistManager", 0);
    if (prefs != null && prefs.contains(STATUS)) {
      result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts as loading and also as saving (see isSavingOrExpanding), since an expansion may save
    // afterwards.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    /* If we aren't saving, mark a running load or save as cancelled.
     * Cancel any expansion that is still running.
     */
    if (status != PlaylistStatus.SAVING && playlistLoader != null
        && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handle a load, expand or save intent. Will use the current Playlist
   * object if a save is requested.
   *
   * @param intent the load, expand, save or cancel intent
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();

    if ("com.brirenex.lagutherain.Audio553042.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
      // Without the extra, the max age is 86,400,000 ms (24 hours). createLoadIntent always sets
      // 0.
      long maxAgeMillis = intent.getLongExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);

      // An empty file name is still put in the error broadcast, but a null one is left out.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMillis);

      // Cancellation wins over a loaded result. The playlist is dropped and loadedPlaylist keeps
      // its old value.
      if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
          playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if (playlist != null) {
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction("com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before broadcasting so receivers can read it through getCurrentPlaylist.
          loadedPlaylist = playlist;
          broadcast.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
      } else {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
        broadcast.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
      }
    } else if ("com.brirenex.lagutherain.Audio553042.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the playlist from an earlier LOAD. If there is none, the result is
      // ERROR_EXPANDING with no file name or id.
      Playlist pl = loadedPlaylist;
      String playlistId = null;
      Playlist playlist = null;
      if (pl != null) {
        playlistId = pl.id;
        // All four array ids must be supplied, since the default 0 is not a valid resource id for
        // getStringArray.
        int filesId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesId = intent.getIntExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsId = intent.getIntExtra(
            "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesId = intent.getIntExtra(
            "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
        // Saving needs a non-empty file name and the flag. A null name passes this check, but
        // savePlaylist then reports ERROR_SAVING.
        boolean save = !"".equals(filename) &&
            intent.getBooleanExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        // Skip the expansion if we are cancelling.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, pl.id);
          return;
        } else if (pl != null) {
          Resources res = getResources();
          if (res != null) {
            // Kept in a field so onStartCommand and onDestroy can cancel it from another thread.
            this.playlistExpander = new PlaylistBuilder(pl.id, pl.name);
            if (this.playlistExpander != null) {
              String[] files = res.getStringArray(filesId);
              String[] titles = res.getStringArray(titlesId);
              String[] descriptions = res.getStringArray(descriptionsId);
              String[] trackTypes = res.getStringArray(trackTypesId);
              // Carry over header fields.
              this.playlistExpander.description = pl.description;
              this.playlistExpander.author = pl.author;
              PlaylistBuilder tracks = this.playlistExpander.addTracks(files, titles,
                  descriptions, trackTypes);
              playlist = tracks.build();
            }
          }
        }
        // A cancelled builder wins over any built playlist.
        if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // Passes the playlist as it was before expansion. The expanded one replaces
          // loadedPlaylist just below.
          AudioService.onPlaylistExpanded(pl);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcast.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          // Saving comes after the EXPANDED broadcast, so the status then moves to SAVING and then
          // to SAVED or ERROR_SAVING.
          if (save) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
    } else if ("com.brirenex.lagutherain.Audio553042.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever was last loaded or expanded. If that is null, savePlaylist reports
      // ERROR_SAVING.
      Playlist playlist = loadedPlaylist;
      String filename = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
    } else if ("com.brirenex.lagutherain.Audio553042.PlaylistManager.action.CANCEL".equals(action)) {
      // Already handled in onStartCommand.
    }
  }

  /**
   * Save a playlist.
   *
   * @param playlist the playlist to save
   * @param filename the name of the saved file
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Kept in a field so a CANCEL can reach it. onDestroy leaves it alone while the status is
    // SAVING.
    playlistLoader = new PlaylistLoader(playlist);

    if (playlistLoader == null) {
      return;
    }

    try {
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Set our status field and update the counterpart in the shared
   * preferences.
   *
   * @param status the current status of the playlist manager
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set first because broadcasts read the status from it, not from preferences.
    this.status = status;

    saveStatus(STATUS, status);
  }

  /**
   * Intent indicating a playlist has been successfully saved.
   *
   * @param filename the saved file name
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Save a single value from the status field.
   *
   * @param key the key of the preference
   * @param value the status to save
   */
  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences p = getSharedPreferences("com.brirenex.lagutherain.Audio553042.PlaylistManager", 0);
    if (p != null) {
      SharedPreferences.Editor editor = p.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so readStatus sees the new value once setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * Intent for indicating an error. Carries the current status.
   *
   * @param filename the file name, if relevant; otherwise null
   * @param playlistId the playlist ID, if relevant; otherwise null
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers must call setStatus before this method so the status sent matches the error.
    intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so it can flag a job running on the
    // worker thread; this is why those fields are volatile. cancelled is never reset, so every
    // later LOAD or EXPAND in this instance reports cancelled.
    if (intent != null && "com.brirenex.lagutherain.Audio553042.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      // Cancel any running load, save or expansion.
      if (playlistLoader != null) {
        playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued, but it does nothing in onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

}
