/*
 * Loads, expands and saves playlists on the IntentService worker thread, keeping the outcome of
 * each step in SharedPreferences and reporting results through LocalBroadcastManager. A load reads
 * a file through Playlist.PlaylistLoader, rejects it when it is too old, and stores the result in
 * the static currentPlaylist. An expand builds a new playlist from four string-array resources on
 * top of currentPlaylist and can then save it, while a save writes currentPlaylist to a file.
 * Cancel requests are caught in onStartCommand on the main thread and mark the running loader or
 * builder, so volatile fields carry state between the two threads. Static helpers read the stored
 * status so other components can check progress without binding to the service.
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

public class Audio553007_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX =
          "com.brirenex.lagutherain.Audio553007.PlaylistManager.";
  private static final String KEY_PREFIX = ACTION_PREFIX;
  public static String getActionPrefix() {
    return KEY_PREFIX;
  }

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String BROADCAST_PREFIX =
          "com.brirenex.lagutherain.Audio553007.PlaylistManager.broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED =
          BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED =
          BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
          BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
          BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR =
          BROADCAST_PREFIX + "ERROR";

  /**
   * Extra keys use a shorter prefix than the action and broadcast names, so receivers must use
   * these constants rather than building keys from getActionPrefix.
   */
  private static final String EXTRA_PREFIX =
          "com.brirenex.lagutherain.PlaylistManager.extra.";
  public static final String EXTRA_STATUS =
          EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_FILENAME =
          EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_PLAYLIST_ID =
          EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS =
          EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
          EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILES_RES_ID =
          EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
          EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
          EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
          EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  /**
   * The status is stored in this preferences file under KEY_STATE as the enum constant's name, and
   * readStatus turns it back with valueOf.
   */
  private static final String PREFERENCES_NAME =
          "com.brirenex.lagutherain.Audio553007.PlaylistManager";

  private static final String KEY_STATE = "STATUS";

  /**
   * Static, so it outlives one service instance within the process: a later EXPAND or SAVE intent
   * works on whatever the last successful load or expand left here.
   */
  private static Playlist currentPlaylist = null;

  private LocalBroadcastManager broadcastManager = null;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set to true, so after one cancel it stays set for the rest of this service instance.
   */
  private volatile boolean cancelling = false;

  // Used if loading a playlist.
  private volatile Playlist.PlaylistLoader playlistFile = null;

  // Used if building a playlist (expanding or saving).
  private volatile Playlist.PlaylistBuilder playlistBuilder = null;

  /**
   * Construct the Audio553007_PlaylistManager.
   */
  public Audio553007_PlaylistManager() {
    super("Audio553007_PlaylistManager");
  }

  /**
   * Set the PlaylistStatus and save in a SharedPreference.
   */
  private void setStatus(PlaylistStatus status) {
    // The field and the stored preference are both updated, and broadcastError reads the field, so
    // callers set the status before broadcasting an error.
    this.status = status;
    saveStatus(KEY_STATE, status);
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    // When nothing is stored yet the result is UNKNOWN; a stored string that names no constant
    // makes valueOf throw IllegalArgumentException.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(KEY_STATE)) {
        String stateString =
                settings.getString(KEY_STATE, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(stateString);
      }
    }
    return status;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand can go on to
   * save.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }



  /**
   * On-create.
   */
  @Override public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager, and onCreate runs before any intent reaches
    // onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * On-destroy.
   */
  @Override public void onDestroy() {
    // During a save the loader is left alone so a write already under way can finish; a pending or
    // running builder is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null) {
        if (playlistFile.isPending() || playlistFile.isRunning()) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (playlistBuilder != null) {
      if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
        playlistBuilder.cancel();
      }
    }

    super.onDestroy();
  }

  /**
   * Handle intent to load, expand, or save a playlist.
   */
  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // Stored before any work starts, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default maximum age: one day.
        long maxAge =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked first, so a cancel raised during the load reports
          // CANCELLED_LOADING even if a playlist came back.
          if (cancelling ||
                  (playlistFile != null && playlistFile.isCancelled()) ||
                  (playlistBuilder != null && playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              // Broadcast.
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced only on success, so a failed or stale load keeps the
              // previous playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        } else {
          // A null or empty filename ends here; the error broadcast then carries a filename extra
          // only when it was non-null.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding needs a playlist from an earlier load or from setCurrentPlaylist; without one
        // the intent ends in ERROR_EXPANDING with neither id nor filename.
        Playlist basePlaylist = currentPlaylist;

        if (basePlaylist != null) {
          String basePlaylistId = basePlaylist.id;
          Playlist expandedPlaylist = null;
          boolean saveAfterExpanding = false;
          // A missing extra gives 0 here, and getStringArray throws Resources.NotFoundException
          // for an id that names no array, so callers pass all four ids.
          int FILES_RES_ID =
                  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int TITLES_RES_ID =
                  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int DESCRIPTIONS_RES_ID =
                  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int TRACK_TYPES_RES_ID =
                  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename also passes this test, so saveAfterExpanding can be true with no
          // filename, and savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          // A cancel that arrived before the build starts returns without creating a builder.
          if (cancelling) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
            return;
          } else if (basePlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // Kept in a field so onStartCommand and onDestroy can cancel it while addTracks or
              // build runs.
              playlistBuilder =
                      new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
              if (playlistBuilder != null) {
                String[] files = res.getStringArray(FILES_RES_ID);
                String titles[] = res.getStringArray(TITLES_RES_ID);
                String descriptions[] = res.getStringArray(DESCRIPTIONS_RES_ID);
                String trackTypes[] = res.getStringArray(TRACK_TYPES_RES_ID);
                // The new playlist takes its id and name from the constructor and its description
                // and author from the base; the base's tracks are not handed to the builder.
                playlistBuilder.description = basePlaylist.description;
                playlistBuilder.author = basePlaylist.author;
                expandedPlaylist =
                        playlistBuilder.
                                addTracks(files, titles, descriptions, trackTypes).
                                build();
              }
            }
          }

          // The builder's cancel flag wins over a finished build, so a cancel landing after build
          // still reports CANCELLED_EXPANDING and leaves currentPlaylist unchanged.
          if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the base playlist, and is told before currentPlaylist is replaced
            // by the expanded one.
            AudioService.onPlaylistExpanded(basePlaylist);
            if (expandedPlaylist != null) {
              // Broadcast.
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(Audio553007_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }

            if (saveAfterExpanding) {
              // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the stored status no
              // longer reads EXPANDED after a save.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves the static playlist; a null playlist or a null or empty filename ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand()
      }
    }
  }

  /**
   * On start-command.
   *
   * Handle the intent cancel action.
   */
  @Override public int onStartCommand(Intent intent,
                                      int flags,
                                      int startId) {
    // Runs on the main thread for every start request before the intent is queued, so a cancel
    // reaches the running job at once instead of waiting behind it.
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelling = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        stopSelf(); // onDestroy() will also be invoked
      }
    }
    // The cancel intent is still queued by the superclass; onHandleIntent takes no action for it.
    return super.onStartCommand(intent, flags, startId);
  }

  // ---- DOMAIN METHODS ----

  /**
   * Load (or reload) the playlist.
   *
   * @return the playlist or null
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    // Kept in a field so a cancel can mark it while load runs.
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
        PlaylistStatus loadingError = null;
        try {
          // The time is taken before the file is read, so the time spent loading does not count
          // toward the age.
          long now = System.currentTimeMillis();
          playlistFile.load(this, filename);
          // When the loader was cancelled without failing, the result stays null and no status is
          // set here, leaving LOADING for onHandleIntent's cancel check to replace.
          if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
            long then = playlistFile.timestamp;
            long age = now - then;
            // A maxAge of 0 or less turns the check off. A timestamp in the future counts as
            // stale. Example: with maxAge 86400000, a file saved 25 hours ago has age 90000000 and
            // is STALE.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
              // Is old.
              setStatus(PlaylistStatus.STALE);
            } else {
              // Is fresh. Rebuild and return it.
              playlist = playlistFile.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService hears of the playlist before onHandleIntent broadcasts it.
              AudioService.onPlaylistLoaded(playlist);
            }
          } else if (playlistFile.hasFailed()) {
            loadingError = PlaylistStatus.ERROR_LOADING;
          }
        } catch (FileNotFoundException e) {
          // FileNotFoundException is a subclass of IOException, so it must be caught first for a
          // missing file to give NOT_FOUND rather than ERROR_LOADING.
          loadingError = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
          e.printStackTrace();
          loadingError = PlaylistStatus.ERROR_LOADING;
        }
        // Errors are collected and stored once here, so each failing load writes a single final
        // status.
        if (loadingError != null) {
          setStatus(loadingError);
        }
      }
    return playlist;
  }

  /**
   * Save the current playlist.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      // Set again here because on the expand path the status is EXPANDED when this runs.
      setStatus(PlaylistStatus.SAVING);
      // Stored in playlistFile, so a cancel in onStartCommand can mark this loader's state as
      // well.
      playlistFile =
              new Playlist.PlaylistLoader(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, filename);
          saved = true;
        } catch (IOException e) {
          e.printStackTrace();
        }

        if (saved) {
          // Write successful. Update status; broadcast.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
      }
    }
    // Reached for a null playlist, a null or empty filename, or an IOException from save; each
    // gives one ERROR_SAVING broadcast.
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  // --- Handily build intents ---

  static Intent createLoadIntent(Context containingPackage,
                                 String playlistFilename) {
    // An explicit intent aimed at this service class in the given context's package.
    Intent intent = new Intent(
            ACTION_LOAD, null, containingPackage, Audio553007_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so these loads return any file
    // that reads correctly.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // --- Broadcast responses ---

  private void broadcastPlaylistSaved(String filename) {
    Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedIntent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, so the extra shows whichever error or cancel status the
    // caller set just before.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  // --- Shared data ---

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences settings =
            getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so readStatus elsewhere sees the new
        // value once this returns.
        editor.commit();
      }
    }
  }
}
