/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps one shared playlist in a static field that callers read through getCurrentPlaylist.
 * Each request's action picks a branch in onHandleIntent. The load, expand and save branches
 * record a PlaylistStatus both in a volatile field and in shared preferences, so the static
 * helpers can report progress from any context. Outcomes go out as local broadcasts carrying the
 * filename, playlist id or status name. A cancel intent is handled first in onStartCommand on the
 * main thread: it flags the service, its loader and its builder, so the worker branch broadcasts
 * an error instead of a result.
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

public class Audio553025_PlaylistManager extends IntentService {
   /**
    * Used both as the shared-preferences file name and, plus a dot, as the action prefix; the
    * status itself is stored under the key "STATUS".
    */
   private static final String PREFS_NAME = "com.brirenex.lagutherain.Audio553025.PlaylistManager";
   private static final String ACTION_LOAD = "com.brirenex.lagutherain.Audio553025.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.brirenex.lagutherain.Audio553025.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.brirenex.lagutherain.Audio553025.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.brirenex.lagutherain.Audio553025.PlaylistManager.action.CANCEL";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.ERROR";
   private static final String EXTRA_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * Static, so it outlives any one service instance. Successful load and expand broadcasts
    * replace it, the expand and save branches read it, and setCurrentPlaylist can set it from
    * outside.
    */
   private static Playlist currentPlaylist = null;
   /**
    * The loader and the builder are volatile because onStartCommand and onDestroy touch them on
    * the main thread while onHandleIntent runs on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Set only by a cancel intent; the load and expand branches check it before reporting a result.
    */
   private volatile boolean cancelled;
   /**
    * Mirrors the last status passed to setStatus; the error and not-loaded broadcasts send its
    * name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;

   public static String getActionPrefix() {
      return PREFS_NAME + ".";
   }

   /**
    * A max age of 0 makes loadPlaylist skip the age check, so a saved playlist of any age is
    * accepted. Without this extra, onHandleIntent would use a one-day limit instead.
    */
   static Intent createLoadIntent(Context context, String playlistName) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio553025_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, playlistName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; a stored string that matches no constant
    * makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper cw) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(status);
      }
      return result;
   }

   /**
    * EXPANDING counts as loading here, and isSavingOrExpanding counts it as saving too, because an expand may
    * save its result afterwards.
    */
   static boolean isLoadingOrExpanding(ContextWrapper cw) {
      boolean loading = false;
      PlaylistStatus currentStatus = readStatus(cw);
      if (currentStatus == PlaylistStatus.LOADING ||
                  currentStatus == PlaylistStatus.EXPANDING) {
         loading = true;
      }
      return loading;
   }

   static boolean isExpanding(ContextWrapper cw) {
      return readStatus(cw) == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper cw) {
      boolean saving = false;
      PlaylistStatus currentStatus = readStatus(cw);
      if (currentStatus == PlaylistStatus.SAVING ||
                  currentStatus == PlaylistStatus.EXPANDING) {
         saving = true;
      }
      return saving;
   }

   public Audio553025_PlaylistManager() {
      super("Audio553025_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so a cancel reaches a request
      // that is already being handled. The cancel intent still goes to super and later reaches
      // onHandleIntent, where it does nothing.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         this.cancelled = true;
         if (this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (this.expander != null) {
            this.expander.cancel();
         }
         this.stopSelf();
      }
      int result = super.onStartCommand(intent, flags, startId);
      return result;
   }

   @Override
   public void onDestroy() {
      // While saving, the loader is the one writing the file, so it is not cancelled then.
      // Otherwise it is cancelled only if it is still running or pending.
      if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                  (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a playlist older than 86400000 ms (one day) is treated as stale.
            long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename skips loading and broadcasts an error with status
            // ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
               Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMS);
               // A cancel from any of three sources discards the result: the service flag, the
               // loader, or a builder left over from an earlier expand. By this point loadPlaylist
               // may already have set FRESH and notified AudioService; cancellation only replaces
               // the status and the broadcast.
               if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                           (this.expander == null || !this.expander.isCancelled())) {
                  if (loadedPlaylist != null) {
                     broadcastPlaylistLoaded(filename, loadedPlaylist);
                  } else {
                     // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND
                     // or ERROR_LOADING.
                     this.broadcastPlaylistNotLoaded(filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, (String) null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, (String) null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static playlist, so a load or setCurrentPlaylist must come
            // first. Otherwise the error broadcast carries neither a filename nor an id.
            Playlist original = currentPlaylist;
            if (original != null) {
               String id = original.id;
               Playlist expanded = null;
               // Each id must name an existing string-array resource. With the default 0,
               // getStringArray throws Resources.NotFoundException, and this branch does not catch
               // it.
               int streamFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int streamTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int streamDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int streamTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes the empty-string test. For example, a null filename with
               // the flag true gives save true, and savePlaylist then rejects it with
               // ERROR_SAVING.
               boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               String[] mp3s = null;
               String[] titles = null;
               String[] descriptions = null;
               String[] linkTypes = null;
               // This catches a cancel that arrived before any work started; it returns before a
               // builder is created.
               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String) null, original.id);
                  return;
               } else if (original != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     this.expander = new Playlist.PlaylistBuilder(original.id, original.name);
                     if (this.expander != null) {
                        mp3s = resources.getStringArray(streamFilesResId);
                        titles = resources.getStringArray(streamTitlesResId);
                        descriptions = resources.getStringArray(streamDescriptionsResId);
                        linkTypes = resources.getStringArray(streamTrackTypesResId);
                        this.expander.description = original.description;
                        this.expander.author = original.author;
                        // The builder gets the original's id, name, description and author, then
                        // the four parallel arrays.
                        expanded = this.expander.addTracks(mp3s, titles, descriptions, linkTypes).build();
                     }
                  }
               }
               // A cancel during addTracks or build is seen through the builder. It is checked
               // before the result, so a cancelled expand never broadcasts EXPANDED.
               if (this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String) null, id);
               } else if (expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is given the original playlist. broadcastPlaylistExpanded then
                  // replaces currentPlaylist with the expanded one, so the following save writes
                  // the expanded version.
                  AudioService.onPlaylistExpanded(original);
                  broadcastPlaylistExpanded(expanded);
                  if (save) {
                     // The save runs inline on the same worker. The status moves from EXPANDED to
                     // SAVING, then to SAVED or ERROR_SAVING, and a second broadcast follows.
                     this.savePlaylist(expanded, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError((String) null, id);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError((String) null, (String) null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static playlist holds when this intent is handled; null leads to
            // ERROR_SAVING.
            this.savePlaylist(currentPlaylist, filename);
         } else {
            if (ACTION_CANCEL.equals(action)) {
               // nothing to do
            }
         }
      }
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * The field feeds this instance's broadcasts, and the preference feeds the static readers.
    * Because commit writes synchronously, readStatus on any thread sees the new value once this
    * returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      saveStatus("STATUS", newStatus);
   }

   private void saveStatus(String id, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(id, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Returns null for every outcome other than FRESH, and the status tells which one. The clock is
    * read before load, so slow loading does not add to the age. Example: with maxAgeMS 86400000
    * and a timestamp two days old, ageMS is 172800000, which is too old, so the status is STALE. A
    * future timestamp gives a negative age and is also STALE unless maxAgeMS is 0 or less.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMS) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist loadedPlaylist = null;
      if (this.loader != null) {
         try {
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // If the loader was cancelled without failing, no status is set here. It stays LOADING
            // until onHandleIntent sets CANCELLED_LOADING.
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long ageMS = now - this.loader.timestamp;
               // a positive max age rejects playlists older than it
               if (maxAgeMS <= 0L || ((ageMS >= 0L) && (ageMS <= maxAgeMS))) {
                  loadedPlaylist = this.loader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(loadedPlaylist);
               } else {
                  this.setStatus(PlaylistStatus.STALE);
                  loadedPlaylist = null;
               }
            } else if (this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return loadedPlaylist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, (String) null);
      } else {
         this.setStatus(PlaylistStatus.SAVING);
         // The loader field is reused for saving, which is why onDestroy leaves it alone while the
         // status is SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader != null) {
            try {
               this.loader.save(this, filename);
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastPlaylistSaved(filename);
            } catch (IOException e) {
               e.printStackTrace();
               this.setStatus(PlaylistStatus.ERROR_SAVING);
               this.broadcastError(filename, (String) null);
            }
         }
      }
   }

   private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
      if (loadedPlaylist != null) {
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_LOADED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // The shared playlist changes only here, after the load has passed the cancellation check
         // in onHandleIntent.
         currentPlaylist = loadedPlaylist;
         intent.putExtra(EXTRA_FILENAME, filename);
         intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
         this.broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Receivers get the status as a name string and can turn it back with
      // PlaylistStatus.valueOf.
      intent.putExtra(EXTRA_STATUS, this.status.name());
      intent.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
      if (expandedPlaylist != null) {
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         currentPlaylist = expandedPlaylist;
         intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
         this.broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Either argument may be null, and is then left out. The status name is always included, so
    * receivers can tell a cancel from a failure by it.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      this.broadcastManager.sendBroadcast(intent);
   }
}
