/*
 * Drives a screen for one audio playlist. It builds or loads the playlist, lists it in a
 * RecyclerView, and controls playback by binding to AudioService and sending it intents, while a
 * bound AudioCacheService handles downloads and cached files. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it, so service references
 * are only live between those calls. The playlist comes from string-array resources, either
 * directly in onCreate or through Audio553056_PlaylistManager, whose LOADED and EXPANDED
 * broadcasts replace the local list, push it to the player and refresh the rows. Player broadcasts
 * then drive the seek bar, time texts, play and pause buttons, and a blinking time shown while
 * paused.
 */
package com.brirenex.lagutherain;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio553056 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
  /**
   * Options menu ids; onPrepareOptionsMenu uses the two parent ids, shuffle_mode and repeat_mode,
   * to reach their submenus and check the entry that matches the current mode.
   */
  private static final int SHUFFLE_MODE_MENU_ITEM = R.id.shuffle_mode;
  private static final int SHUFFLE_MODE_OFF_MENU_ITEM = R.id.shuffle_mode_off;
  private static final int SHUFFLE_MODE_ON_MENU_ITEM = R.id.shuffle_mode_on;
  private static final int REPEAT_MODE_MENU_ITEM = R.id.repeat_mode;
  private static final int REPEAT_MODE_OFF_MENU_ITEM = R.id.repeat_mode_off;
  private static final int REPEAT_MODE_SINGLE_MENU_ITEM = R.id.repeat_mode_single;
  private static final int REPEAT_MODE_ALL_MENU_ITEM = R.id.repeat_mode_all;
  private static final int GOTO_CURRENT_TRACK_MENU_ITEM = R.id.goto_current_track;
  private static final int SHARE_MENU_ITEM = R.id.share;
  private static final int STOP_MENU_ITEM = R.id.stop;
  private static final int REFRESH_MENU_ITEM = R.id.refresh;

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate; a key missing from the
   * bundle reads as null, false or the given default, and the scroll key is written only while the
   * info dialog shows.
   */
  private static final String SAVED_STATE_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String SAVED_STATE_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String SAVED_STATE_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String SAVED_STATE_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String SAVED_STATE_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String SAVED_STATE_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String SAVED_STATE_LAST_BAD_HTML_KEY = "LastBad7Html";
  private static final String SAVED_STATE_START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
  private static final String SAVED_STATE_STATUS_TEXT_KEY = "StatusText";
  private static final String SAVED_STATE_NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Keys in the getPrefs file that hold the enum name of the last chosen shuffle and repeat modes;
   * loadSavedShuffleMode and loadSavedRepeatMode turn them back into constants with valueOf.
   */
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

  /**
   * Id set on every playlist this class builds, both from resources in onCreate and in
   * expandPlaylist.
   */
  private static final String PLAYLIST_NAME = "Audio553056/playlist_54";

  /**
   * File name given to the playlist manager for load, save and expand, and to createLoadIntent on
   * the download-and-play path.
   */
  private static final String PLAYLIST_FILENAME = "Audio553056_playlist.json";

  /**
   * Ids for the activity-managed showDialog and onCreateDialog calls: 2 is the track info view, 3
   * the indeterminate progress shown while info is being fetched.
   */
  private static final int VIEW_WRAPPER_TRACK_INFO_DIALOG = 2;
  private static final int VIEW_WRAPPER_DIALOG_GET_STREAM_INFO = 3;

  /**
   * Request codes used both for runtime permission requests and for pendingRequestCode;
   * checkStoragePermissionAndSet and onRequestPermissionsResult each map them to a RingtoneManager
   * type.
   */
  private static final int SET_RINGTONE_REQUEST = 1;
  private static final int SET_NOTIFICATION_REQUEST = 2;
  private static final int SET_ALARM_REQUEST = 3;

  /**
   * Starts at -1 and is replaced in onCreate by AppInfo.getAppNameResId, then passed to
   * AppInfo.getAppName when a share text has no track to name.
   */
  int themeColor = -1;

  /**
   * Last text given to setTrackTitle; saved across recreation and compared with the no_track
   * string to decide whether the title may be replaced or cleared.
   */
  private String statusText;

  /**
   * Contents of the track info dialog, set by showTrackInfo on the main thread, rendered by
   * updateTrackInfoViews and kept in the saved instance state.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;

  /**
   * Root of the track info dialog layout, inflated in onCreateDialog; null until that dialog is
   * first created, so updateTrackInfoViews does nothing before then.
   */
  private View trackInfoView;
  int trackInfoScrollY;           // amount scrolled, when saved or shown next time
  /**
   * True while the track info dialog is open; set by showTrackInfo and cleared by the dialog's OK
   * button or cancel.
   */
  boolean showingTrackInfo;

  /**
   * Lookup started from onPrepareDialog; cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and cleared by clearTrackInfo when a result is shown.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Item whose info is being fetched; it goes into the saved state only when non-null, and its
   * presence tells onCreate that a lookup was running.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * isNewBadHtml compares a stream uri with this value and, when they match, onPrepareDialog skips
   * the network lookup and shows empty metadata. volatile makes a write on one thread visible to
   * reads on another.
   */
  volatile String lastBadHtml;


  private static boolean firstRun = true;
  /**
   * One instance for all screens of this class; isParentReachable asks it with the theme name
   * "material".
   */
  private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

  private PlayerType playerType = PlayerType.STREAM;   // will reset in onStart

  /**
   * Set only when onToolbarSwatchReady gets a value other than -1, then used as the background of
   * the controls bar.
   */
  private int toolbarColor;

  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;

  /**
   * One Toast is created lazily and reused by showToast, which replaces its text on each call.
   */
  private Toast toast = null;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Tints for the controls and indicators; applyThemeColors overwrites both from the theme in
   * onCreate, and inactiveColor is derived from activeColor there.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * Player service, usable only while bound; serviceBinding marks a bind in flight so onStart and
   * playTrack do not bind again, and onStop unbinds when either flag is set.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private AudioServiceReceiver audioServiceReceiver;

  private boolean cacheBound;   // is our connection to the AudioCacheService current?
  /**
   * Null until cacheConnection connects; the context menu actions fall back to startService
   * intents when it is null.
   */
  private AudioCacheService cacheService;

  /**
   * Each flag both adds its entry in onCreateItemContextMenu and lets the matching branch of
   * onContextItemSelected run; all start true.
   */
  private boolean ringtoneMenuEnabled = true;
  private SetRingtoneReceiver ringtoneReceiver;

  private boolean notificationMenuEnabled = true;

  private boolean alarmMenuEnabled = true;

  private boolean shareMenuEnabled = true;

  /**
   * When true the share option is shown as an always-visible action with an icon; when false it is
   * removed from the options menu.
   */
  private boolean shareActionEnabled = true;
  /**
   * Keeps the refresh option in the options menu; set when the playlist is expandable and saved
   * across recreation.
   */
  private boolean needRefreshAction;
  private PlaylistManagerReceiver playlistReceiver;
  private boolean playlistExpandable; // does the playlist need expanding?

  /**
   * List shown here and handed to the player on play. It can be null until a load or expansion
   * broadcast arrives, and the receivers replace it with the manager's instance.
   */
  private Playlist playlist;

  /**
   * Request to play track 0 once both the player and the playlist are ready; reset in onCreate and
   * cleared once acted on.
   */
  private boolean startPlaybackPending;

  /**
   * State of the permission chain: the request code and the playlist position waiting for an
   * answer, or -1 for none; pendingTrackType is passed to setRingtone as its position argument.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackType = -1;

  /**
   * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu then expands
   * the refresh item, and hideRefreshItem clears it.
   */
  private boolean startProgressWhenReady;
  /**
   * Found in onCreateOptionsMenu only when the refresh action is needed; null otherwise, which
   * makes showRefreshItem defer.
   */
  private MenuItem refreshMenuItem;

  private LocalBroadcastManager localBroadcastManager;

  private boolean retainingInstance;

  private PlaylistLoader cacheLoader;
  /**
   * Background cache reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;

  /**
   * Track from the launch extra AutoPlayTrack, played once the player and the list are ready and
   * then reset to -1; -1 means no request.
   */
  private int autoPlayTrackIndex = -1;
  private int lastRotationIndex = -1;

  /**
   * On connect the player's list is compared with the local one: an empty player receives the
   * local list, a player on the same playlist lends its own instance to this screen, and a player
   * on another playlist is left as it is.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The service comes from the binder's serviceRef, and the code below tests audioService for
      // null before each use.
      ServiceBinder binder = (ServiceBinder) iBinder;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // Runs before any playlist is handed over so the controls reflect what the player is already
      // doing.
      updateSeekBar();

      // A paused player on this playlist makes the time text blink, as the Paused state broadcast
      // does.
      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlinking();
      }

      if ((playlist != null) && (audioService != null)) { // we have a playlist waiting to be played
        Playlist servicePlaylist = audioService.getPlaylist();

        // An empty player takes this list with autoplay off, so nothing starts until a play
        // request below or from the user.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else { // new playlist may be an update of what is running
          // Same playlist: this screen adopts the player's instance and gives it to the adapter,
          // so index and state changes made by the player show in the rows.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // A launch-requested track wins over a pending start of track 0, and both requests are
        // cleared so a reconnect does not replay them. This runs only when a playlist exists;
        // otherwise refreshPlaylistView acts on the requests once the list arrives.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          startPlaybackPending = false;
        } else if (startPlaybackPending) {
          playTrack(0);
          startPlaybackPending = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Once connected the service is pointed at audio_cache.dat, then mergeAndDelete is called with
   * this screen's own cache file name; both calls need the live service, so they run only here.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder) iBinder;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio553056_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      // A lost cache connection also drops cacheLoader.
      cacheLoader = null;
    }
  };


  /**
   * Each run flips the current time view between visible and hidden while Blinker drives it;
   * stopBlinking restores visibility afterwards.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  private boolean blinkState = false;

  /**
   * Created on the main thread with the activity, so runnables posted to it run there and may
   * change views.
   */
  private final Handler handler = new Handler();

  /**
   * Polls the player once a second while it plays, moving the seek bar and time text. It reposts
   * itself only while isPlaying is true, so a pause ends the loop and updateSeekBar starts it
   * again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar == null) {
        return;
      }

      int position = audioService.getCurrentPosition();

      // -1 means the player has no position; the bar still receives -1, which ProgressBar clamps
      // to 0, and the text shows 0:00.
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }

    }
  };

  /**
   * Reconciles each playlist item's cache entry with the files on disk and with what the player is
   * doing, off the main thread, and returns a Boolean saying whether anything changed. The
   * activity field must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio553056 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean updated = false;

      // Without a playlist or a connected cache service there is nothing to reconcile and the
      // result is false.
      if ((activity.playlist == null) || (activity.cacheService == null)) {
        if (activity.playlist != null) {
          AudioCacheService cache = activity.cacheService;
        }

        return updated;
      }

      // Settings are read once per run. wifiEnabled holds isCacheEnabled, and when it is false
      // every cached flag met below is cleared.
      boolean wifiEnabled = CacheSettings.isCacheEnabled();
      boolean autoFetch = CacheSettings.isAutoDownloadEnabled();

      if (activity.audioService != null) {
        boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        // When the player runs another playlist, audioItem is AudioItem.empty(), so no item in
        // this list counts as playing.
        AudioItem audioItem = (isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

        int count = activity.playlist.size();

        // isCancelled is checked before each item so a cancel from onStop ends a long pass early.
        for (int i = 0; (i < count) && (!isCancelled()); i++) {
          AudioItem item = activity.playlist.getItem(i);

          if (item == null)
            continue;

          String id = item.uri;
          boolean itemIsPlaying = item.isSameAs(audioItem);

          if (activity.cacheService.hasItem(id)) {
            CacheItem cacheItem = activity.cacheService.getCacheItem(id);

            // A cached item loses its flag when caching is off or its file is gone; a DOWNLOADED
            // item gains the flag if caching is on and the file exists, else goes back to NONE.
            // Example: DOWNLOADED, cache on, file present becomes cached and updated turns true.
            if (cacheItem.cached) {
              if (!wifiEnabled || !activity.cachedFileExists(cacheItem.fileName)) {
                activity.cacheService.setItemFlag(id, false);

                updated = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              if (wifiEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                activity.cacheService.setItemFlag(id, true);
              } else {
                activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
              }

              updated = true;
            }

            CacheItem.CacheState state = cacheItem.state;

            // With auto download on, a QUEUED downloadable item that is not a live stream is
            // started. A PLAYING or STREAMING mark left on an item the player is not on becomes
            // STOPPED.
            if ((autoFetch) && (state == CacheItem.CacheState.QUEUED)) {
              if (item.isDownloadable() && !item.type.isLiveStream()) {
                activity.cacheService.downloadItem(item.uri);
              }
            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                !((isPlaylist) && (itemIsPlaying))) {
              activity.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);

              updated = true;
            }
          }

          // The item the player is on gets STREAMING or PLAYING while it plays and PAUSED while
          // paused; a stopped player leaves its mark unchanged.
          if ((isPlaylist) && (itemIsPlaying)) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.cacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
              } else {
                activity.cacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
              }

              updated = true;
            } else if (activity.audioService.isPaused()) {
              activity.cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);

              updated = true;
            }
          }
        }
      } else {
        // No player bound: only the cached flag and the DOWNLOADED state are reconciled, and each
        // continue skips an item needing no change, so updated is set only after a real change.
        int count = activity.playlist.size();

        for (int i = 0; (i < count) && (!isCancelled()); i++) {
          AudioItem item = activity.playlist.getItem(i);

          if (item == null)
            continue;

          String id = item.uri;

          if (!activity.cacheService.hasItem(id))
            continue;

          CacheItem cacheItem = activity.cacheService.getCacheItem(id);

          if (cacheItem.cached) {
            if (!wifiEnabled || !activity.cachedFileExists(cacheItem.fileName)) {
              activity.cacheService.setItemFlag(id, false);
            } else {
              continue;
            }
          } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
            if (wifiEnabled && activity.cachedFileExists(cacheItem.fileName)) {
              activity.cacheService.setItemFlag(id, true);
            } else {
              activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
            }
          } else {
            continue;
          }

          updated = true;
        }
      }

      return updated;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The result is the Boolean boxed by doInBackground; a cancelled task or a false result
      // leaves the rows as they are.
      Boolean boolResult = (Boolean) result;

      if (!isCancelled()) {
        if (boolResult) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }


    @Override
    protected final void onCancelled() {

    }
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName() {
    String activityName = "Audio";

    return activityName.toLowerCase() + "_event";
  }

  /**
   * False for a null or empty name or with no cache service; otherwise true only if the path the
   * service builds for the name exists on disk.
   */
  private boolean cachedFileExists(String fileName) {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(cacheService.getItemPath(fileName)).exists();
  }

  /**
   * Maps a RingtoneManager type to its display label; any other value throws
   * IllegalArgumentException, so callers pass only the three types.
   */
  private String getRingtoneTypeName(int type) {
    int id;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    return getString(id);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      // The view is looked up on first use and kept; unlike titleView and seekBar, onStop does not
      // clear it.
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setTrackTitle(String title) {
    // statusText is set even when the view is missing, so the text still reaches the saved state.
    statusText = title;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setRingtone(int position, int type) {
    // Checks run in order, storage mounted, playlist present, valid position, not a live stream,
    // telephony for ringtones, and the first failure shows a toast and returns. Otherwise the
    // item, folder and type go to SetRingtoneService, which reports back to SetRingtoneReceiver.
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();

      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

      return;
    }

    AudioItem audioItem = null;

    if (playlist.isValidIndex(position)) {
      audioItem = playlist.getItem(position);
    }

    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();

      return;
    }

    if (audioItem.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();

      return;
    }

    // Devices without a phone radio may still set notification and alarm sounds; only the ringtone
    // type is refused.
    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

      return;
    }

    Intent msgIntent = new Intent(this, SetRingtoneService.class);

    msgIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", audioItem);
    msgIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    msgIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
    startService(msgIntent);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem;
    SubMenu subMenu;

    // Only the entry matching the current mode is set checked; the other entries are not touched
    // here.
    menuItem = menu.findItem(SHUFFLE_MODE_MENU_ITEM);

    if (menuItem != null) {
      subMenu = menuItem.getSubMenu();

      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? SHUFFLE_MODE_OFF_MENU_ITEM : SHUFFLE_MODE_ON_MENU_ITEM);

        menuItem = subMenu.findItem(id);

        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(REPEAT_MODE_MENU_ITEM);

    if (menuItem != null) {
      subMenu = menuItem.getSubMenu();

      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = REPEAT_MODE_OFF_MENU_ITEM;

        // A mode outside the three keeps the OFF entry checked, as id starts as
        // REPEAT_MODE_OFF_MENU_ITEM.
        switch (repeatMode) {
          case OFF:
            id = REPEAT_MODE_OFF_MENU_ITEM;
            break;
          case ONE_TRACK:
            id = REPEAT_MODE_SINGLE_MENU_ITEM;
            break;
          case ALL_TRACKS:
            id = REPEAT_MODE_ALL_MENU_ITEM;
            break;
          default:
            break;
        }

        menuItem = subMenu.findItem(id);

        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Every entry uses the playlist position as its item id, which onContextItemSelected reads
    // back; the group id picks the action.
    if (playlist == null) {
      return;
    }

    if (!playlist.isValidIndex(position)) {
      return;
    }

    AudioItem audioItem = playlist.getItem(position);

    // A null item still gets a generic header but no track info entry.
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(MAIN_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry appears only on devices with telephony, the same test setRingtone
    // applies.
    if (ringtoneMenuEnabled) {
      if (hasTelephony()) {
        menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
      }
    }

    if (notificationMenuEnabled) {
      menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmMenuEnabled) {
      menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareMenuEnabled) {
      menu.add(SHARE_GROUP_ID, position, 0, com.brirenex.lagutherain.R.string.audio_context_menu_share);
    }
  }

  private String buildListeningText(AudioItem audioItem) {
    // Builds the title followed by album, artist and year in brackets with absent parts dropped,
    // then appends the uri for remote items; with no title only the uri is used. Example: title T,
    // no album, artist A, year Y gives "T (A, Y)".
    String trackDef = "";

    if (audioItem != null) {
      String title = audioItem.title;

      if ((title != null) && (title.length() > 0)) {
        trackDef = title;
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if (hasAlbum || hasArtist || hasYear) {
          trackDef += " (";
        }

        if (hasAlbum) {
          trackDef += album;

          if (hasArtist) {
            trackDef += ", " + artist;
          }

          if (hasYear) {
            trackDef += ", " + year;
          }
        } else if (hasArtist) {
          trackDef += artist;

          if (hasYear) {
            trackDef += ", " + year;
          }
        } else if (hasYear) {
          trackDef += year;
        }

        if (hasAlbum || hasArtist || hasYear) {
          trackDef += ")";
        }

        if (audioItem.isRemote()) {
          if (trackDef.length() > 0) {
            trackDef += " ";
          }

          trackDef += audioItem.uri;
        }
      } else {
        String uri = audioItem.uri;

        if ((uri != null) && (uri.length() > 0)) {
          trackDef = audioItem.uri;
        }
      }
    }

    // listening_to is a format string taking the track text; an empty result returns "" so callers
    // can fall back to the app name.
    return (trackDef.length() > 0) ? getString(com.brirenex.lagutherain.R.string.listening_to, trackDef) : "";
  }

  /**
   * The item id is the playlist position set in onCreateItemContextMenu. An id of -1 is treated as a
   * menu item this class did not add.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId;
    int groupId = 0;

    itemId = item.getItemId();

    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    // Groups 1 to 4 and 6 are added by onCreateItemContextMenu; the numbered cases below handle
    // further groups with the same rule that the item id is the playlist position.
    groupId = item.getGroupId();

    switch (groupId) {
      // Ringtone, notification and alarm share one chain: the write-settings permission first,
      // through the system settings screen, then the storage permission, then setRingtone.
      case RINGTONE_GROUP_ID:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            checkStoragePermissionAndSet(SET_RINGTONE_REQUEST, itemId);
          } else {
            requestWriteSettingsPermission(SET_RINGTONE_REQUEST, itemId);
          }
        }
        break;
      case NOTIFICATION_GROUP_ID:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            checkStoragePermissionAndSet(SET_NOTIFICATION_REQUEST, itemId);
          } else {
            requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, itemId);
          }
        }
        break;
      case ALARM_GROUP_ID:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            checkStoragePermissionAndSet(SET_ALARM_REQUEST, itemId);
          } else {
            requestWriteSettingsPermission(SET_ALARM_REQUEST, itemId);
          }
        }
        break;
      case SHARE_GROUP_ID:
        if (shareMenuEnabled) {
          Intent intent = null;

          // Shares the built text for the selected row, falling back to the app name when that
          // text is empty; a missing playlist or item shows a toast and sends nothing.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);

            if (audioItem != null) {
              String listeningTo = buildListeningText(audioItem);

              if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case MAIN_GROUP_ID:    // Track Info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);

          if (audioItem != null) {
            // The item is stored before showDialog so onPrepareDialog can start the lookup for it;
            // the progress dialog stays until showTrackInfo or the fallback removes it.
            pendingTrackInfoItem = audioItem;

            showDialog(VIEW_WRAPPER_DIALOG_GET_STREAM_INFO);
          }
        }
        break;
      // Download and play. The PLAY intent is wrapped in a PendingIntent that the cache service
      // fires when the download finishes. A second PendingIntent lets the service reload the saved
      // playlist file first. Each gets a fresh request code from RequestCodes. Without that,
      // PendingIntents for equal intents would be reused and keep the extras of the first one.
      case 11:  // Download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);

          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
            final int REQUEST_CODE_PLAY = RequestCodes.next();
            Playlist playlist = this.playlist;
            Intent msgIntent = null;
            String title = audioItem.title;

            msgIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService
                .class);
            msgIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", itemId);
            msgIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

            if (playlist != null) {
              msgIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", playlist.id);
            }

            msgIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                Audio553056_PlaylistManager.getActionPrefix());

            if ((title != null) && (!title.isEmpty())) {
              msgIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
            }

            Intent loadIntent = Audio553056_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            msgIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent pendingIntent = PendingIntent.getService(this, REQUEST_CODE_PLAY, msgIntent, 0);

            // With a bound cache service the download is asked for directly; otherwise the same
            // request goes through startService, which starts the service if it is not running.
            if (pendingIntent != null) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, pendingIntent);
              } else {
                msgIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                msgIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                msgIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                msgIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(msgIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Deletes the cached copy through the bound service, or by intent when it is not bound.
      case 19: // Delete
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);

          if (audioItem != null) {
            Intent msgIntent = null;

            if (cacheService != null) {
              cacheService.deleteItem(audioItem.uri);
            } else {
              msgIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              msgIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
              startService(msgIntent);
            }
          }
        }
        break;
      // Queues a download with autoplay off; live streams and items that are not downloadable are
      // ignored.
      case 12:  // Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);

          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
            Intent msgIntent = null;

            if (cacheService == null) {
              msgIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              msgIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
              msgIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
              startService(msgIntent);
            } else {
              cacheService.downloadItem(audioItem.uri);
            }
          }
        }
        break;
      // Cancel works only with a bound cache service; there is no intent fallback for this action.
      case 13: // Cancel Download
        if (playlist != null) {
          if (cacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);

            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;
      // Groups 14 and 15 both play the selected position.
      case 14:
      case 15:  // Play
        playTrack(itemId);

        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: // Pause
        // Pause and stop act only when the selected row is the player's current track on this same
        // playlist; any other row is ignored.
        if ((audioService != null) && (playlist != null) && (
            ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))))) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(msgIntent);
        }
        break;
      case 17: // Stop
        if ((audioService != null) && (playlist != null) && (
            ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))))) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass
              ());
          startService(msgIntent);
        }
        break;
      case 18: // Reset position
        // For the player's current track the player also seeks to 0; for any other track only the
        // cache entry's int is set to 0, and only with a bound cache service.
        if ((audioService != null) && (playlist != null)) {
          boolean change = false;

          if (((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.setItemInt(playlist.getUri(itemId), 0);
            }

            change = true;
          } else if (cacheService != null) {
            cacheService.setItemInt(playlist.getUri(itemId), 0);

            change = true;
          }

          // Rows are redrawn only when something actually changed.
          if (change) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    // true marks the selection as consumed; unknown groups were already passed to super above.
    return true;
  }

  private void checkStoragePermissionAndSet(int requestCode, int trackType) {
    // The request is stored first so the rationale dialog and onRequestPermissionsResult can
    // complete it later.
    pendingRequestCode = requestCode;
    pendingTrackType = trackType;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // If the user declined before, a confirm dialog explains why; OK requests the permission
      // with the stored code, while Cancel or back clears the pending state.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Audio553056.this, new
                    String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                return;
              }

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackType = -1;

                break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackType = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);

        showConfirmDialog(message, listener, cancelListener);
      } else {
        // the result arrives in onRequestPermissionsResult
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }

      return;
    }

    // Permission already held: the matching setRingtone runs at once and the pending state is
    // cleared; an unknown request code does nothing.
    int type;

    switch (requestCode) {
      case SET_RINGTONE_REQUEST:
        type = RingtoneManager.TYPE_RINGTONE;
        setRingtone(trackType, type);
        break;
      case SET_NOTIFICATION_REQUEST:
        type = RingtoneManager.TYPE_NOTIFICATION;
        setRingtone(trackType, type);
        break;
      case SET_ALARM_REQUEST:
        type = RingtoneManager.TYPE_ALARM;
        setRingtone(trackType, type);
        break;
      default:
        break;
    }

    pendingRequestCode = -1;
    pendingTrackType = -1;
  }

  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    // The mode goes to the local list and then to the player's list, each shuffled only when
    // needed; the indicator is updated, the choice persisted and any toast shown.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The player's list is reshuffled only if its order differs from the local list just
        // shuffled; with no local list it is always reshuffled.
        boolean differentList = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);

        if (differentList) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences sharedPrefs = getPrefs();

    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();

      if (editor != null) {
        editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
        // commit writes synchronously, so the value is stored before the toast appears.
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share one click listener that switches on the button; the cancel listener
    // covers back presses and outside taps.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);

    builder.create().show();
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // Unlike shuffle, repeat is set on the service itself rather than on the service's playlist.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences sharedPrefs = getPrefs();

    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();

      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, repeatMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    int color;
    // SHUFFLE keeps whatever icon is set and tints it with activeColor; every other mode resets
    // the icon and tints it with inactiveColor.
    ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (view != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
      }

      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    int color;
    // ONE_TRACK switches to the repeat-one icon; the SRC_IN filter applied last, with activeColor
    // or inactiveColor, is the tint that stays.
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

    if (view != null) {
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
      }

      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void requestWriteSettingsPermission(int requestCode, int trackType) {
    // Stores the request, then asks the user to confirm opening the system write-settings screen
    // for this package; onActivityResult resumes the chain, and Cancel or back clears the pending
    // state.
    pendingRequestCode = requestCode;
    pendingTrackType = trackType;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int button) {
        switch (button) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
            // Returns before the reset below so the pending request survives until
            // onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);

            return;
          }

          case DialogInterface.BUTTON_NEGATIVE: {
            break;
          }

          default:
            break;
        }

        pendingRequestCode = -1;
        pendingTrackType = -1;
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackType = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);

    showConfirmDialog(message, listener, cancelListener);
  }

  @Override
  public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
        // The permission is read again with canWriteSettings rather than from responseCode; when
        // granted, the stored request moves on to the storage check.
        if (canWriteSettings()) {
          if ((pendingRequestCode != -1) && (pendingTrackType != -1)) {
            checkStoragePermissionAndSet(pendingRequestCode, pendingTrackType);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackType = -1;
        }
        break;
      default:
        break;
    }

    super.onActivityResult(requestCode, responseCode, intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Each of the three codes calls setRingtone with the stored position when the first result is
    // granted; every path, the default included, then clears the pending state.
    switch (requestCode) {
      case SET_RINGTONE_REQUEST: {
        // grantResults is empty if the request was cancelled
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case SET_NOTIFICATION_REQUEST: {
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case SET_ALARM_REQUEST: {
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackType = -1;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // handled stays false for shuffle entries so super also sees them; repeat entries count as
    // handled only when a playlist exists.
    boolean handled = true;
    Playlist.RepeatMode repeatMode = null;
    Playlist.ShuffleMode shuffleMode = null;

    switch (id) {
      case GOTO_CURRENT_TRACK_MENU_ITEM:
        // This entry always answers with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case SHUFFLE_MODE_ON_MENU_ITEM:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        handled = false;
        break;
      case SHUFFLE_MODE_OFF_MENU_ITEM:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        handled = false;
        break;
      case REPEAT_MODE_OFF_MENU_ITEM:
        repeatMode = Playlist.RepeatMode.OFF;
        break;
      case REPEAT_MODE_ALL_MENU_ITEM:
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        break;
      case REPEAT_MODE_SINGLE_MENU_ITEM:
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        break;
      case com.brirenex.lagutherain.R.id.share: {
        AudioItem audioItem = null;
        String listeningTo = "";

        // With a prepared player the text comes from its now-playing text, skipped when it equals
        // no_track, plus the uri of a remote item; otherwise it comes from the local current item.
        if ((audioService != null) && (audioService.isPrepared())) {
          String streamTitle = audioService.getNowPlayingText();

          if ((streamTitle != null) && (streamTitle.length() > 0) &&
              (!streamTitle.equals(getString(R.string.no_track)))) {
            listeningTo = getString(R.string.listening_to, streamTitle);
          }

          audioItem = audioService.getCurrentItem();

          if ((audioItem != null) && (audioItem.isRemote())) {
            if (listeningTo.length() > 0) {
              listeningTo += " ";
            }

            listeningTo += audioItem.uri;
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            listeningTo = buildListeningText(playlist.getCurrentItem());
          }
        }

        // An empty text falls back to listening to the app name, so a share always has content.
        if (listeningTo.length() == 0) {
          listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

        startActivity(intent);
        break;
      }
      case STOP_MENU_ITEM:
        if (audioService != null) {
          Intent msgIntent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());

          startService(msgIntent);
        }
        break;
      case REFRESH_MENU_ITEM:
        // Refresh saves the scroll position, then rebuilds the playlist through the manager and
        // expands the refresh action.
        saveScrollState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      default:
        handled = false;
        break;
    }

    if (shuffleMode != null) {
      setPlaylistMode(shuffleMode, null);
    }

    if (repeatMode != null) {
      if (playlist != null) {
        setRepeatMode(repeatMode, null);
      } else {
        handled = false;
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(SHARE_MENU_ITEM);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(SHARE_MENU_ITEM);
    }

    // refreshMenuItem is kept for showRefreshItem and hideRefreshItem; an expansion requested
    // before the menu existed is replayed here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(REFRESH_MENU_ITEM);

      if (startProgressWhenReady) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(REFRESH_MENU_ITEM);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }


  @Override
  protected String getActivityTypeForAnalytics() {
    // Type and title reported to the base class for analytics.
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.brirenex.lagutherain.R.string.Audio553056_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of parent screens, read from a string-array resource.
    return getResources().getStringArray(com.brirenex.lagutherain.R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared checker with the theme name "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
    // -1 means no toolbar colour, so the controls bar keeps its background; the theme colours are
    // applied either way.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }

    applyThemeColors(themeColor);
  }

  private void applyThemeColors(int themeColor) {
    int color;

    // activeColor comes from the argument or, with -1, from the primary text colour of the toolbar
    // theme. inactiveColor is derived from it by ThemeUtils. Play, pause, prev, next and the texts
    // get activeColor, and both indicators get inactiveColor until they are retinted.
    if (themeColor == -1) {
      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (resId != 0) {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
        this.activeColor = color;
      }
    } else {
      this.activeColor = themeColor;
    }

    // Default when no toolbar theme resolves: both colours are equal.
    this.inactiveColor = this.activeColor;

    int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (resId != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), this.activeColor);
    }

    ImageView controlView = (ImageView) findViewById(R.id.play);

    if (controlView != null) {
      controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    controlView = (ImageView) findViewById(R.id.pause);

    if (controlView != null) {
      controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);

    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }

    textView = (TextView) findViewById(R.id.time_current);

    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }

    controlView = (ImageView) findViewById(R.id.prev);

    if (controlView != null) {
      controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    controlView = (ImageView) findViewById(R.id.next);

    if (controlView != null) {
      controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    controlView = (ImageView) findViewById(R.id.indicator_shuffle);

    if (controlView != null) {
      controlView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    controlView = (ImageView) findViewById(R.id.indicator_repeat);

    if (controlView != null) {
      controlView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);

    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }
  }

  @Override protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item is stored only while a lookup runs; onCreate treats its presence as a lookup to
    // resume.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
    }

    outState.putString(SAVED_STATE_LAST_BAD_HTML_KEY, lastBadHtml);
    outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO_KEY, showingTrackInfo);

    // The offset is read from the live dialog so the description reopens at the same place after
    // recreation.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View view = trackInfoView.findViewById(R.id.scrollview);

      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }

    outState.putString(SAVED_STATE_TRACK_INFO_TITLE_KEY, trackTitle);
    outState.putString(SAVED_STATE_TRACK_INFO_ALBUM_KEY, trackAlbum);
    outState.putString(SAVED_STATE_TRACK_INFO_ARTIST_KEY, trackArtist);
    outState.putString(SAVED_STATE_TRACK_INFO_YEAR_KEY, trackYear);
    outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
    outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION_KEY, trackDescription);
    outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
    outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION_KEY, needRefreshAction);
    outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(SAVED_STATE_STATUS_TEXT_KEY, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio553056_activity_title);

    // The controls stub is inflated with inflated id -1, so the new view keeps its layout's own
    // id; if inflation yields nothing the stub is hidden.
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(-1);

      View view = controls.inflate();

      if (view == null) {
        controls.setVisibility(View.GONE);
      }
    }

    // Every control routes to onClick, which switches on the view id.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton previousButton = (ImageButton) findViewById(R.id.prev);

    if (previousButton != null) {
      previousButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Declares that the RecyclerView's own size does not depend on its contents.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppInfo.getAppNameResId(this);
    }

    boolean getTrackInfo = false;

    // Restores track info, status text and playlist flags; a non-null pending item marks an
    // interrupted lookup.
    if (savedInstanceState != null) {

      showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO_KEY);
      lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML_KEY);
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO_KEY);

      if (pendingTrackInfoItem != null) {
        getTrackInfo = true;
      }

      trackTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE_KEY);
      trackAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM_KEY);
      trackArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST_KEY);
      trackYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR_KEY);
      trackShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST_KEY);
      trackDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y_KEY, 0);

      statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT_KEY);

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY_KEY);
      needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();

    // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
    // again.
    if ((intent != null) && (savedInstanceState == null)) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    startPlaybackPending = false;

    // With the manager idle, an expandable playlist is loaded from its file and a fixed one is
    // built from resources at once; while the manager is busy, this screen waits for its
    // broadcasts.
    if (!Audio553056_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio553056_track_types, R.array.Audio553056_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        boolean firstPlaylistLoad = (!(showingTrackInfo || getTrackInfo));

        // A first open passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, as the maximum age; with
        // track info showing or pending it passes 0.
        loadPlaylistIfStale(firstPlaylistLoad ? DateUtils.DAY_IN_MILLIS : 0);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_NAME;

        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array
            .Audio553056_track_files, R.array.Audio553056_track_titles, R.array.Audio553056_track_descriptions, R
            .array.Audio553056_track_types);

        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        // This uses the same owner as expandPlaylist, so lists from either path carry one owner.
        resourceBuilder.ownerClassName = this.getClass().getName();

        playlist = resourceBuilder.build();

        refreshPlaylistView();
      }
    } else {
      // The expandable flag is recomputed only on a fresh start; a recreated activity keeps its
      // saved value.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio553056_track_types, R.array.Audio553056_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio553056_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdHelper.loadContentAd(this, adLayout);

    final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      // Rotation is recorded only when the default display is available.
      lastRotationIndex = display.getRotation();
    }

    // Tints from the theme first; onToolbarSwatchReady may apply a specific colour later.
    applyThemeColors(-1);
  }

  private void showRefreshItem() {
    // Expands the refresh item's action view; before the menu exists the request is deferred
    // through startProgressWhenReady.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);

      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshItem() {
    // Collapses the action view if present and drops any deferred expansion.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Scroll position is saved on every pause so restoreScrollPosition can return to it.
    saveScrollState();
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists react on restart: an EXPANDED status expands again, a SAVED status
    // reloads with a one-day age limit, and any other status does nothing.
    if (playlistExpandable) {
      AdHelper.refresh();

      PlaylistStatus status = Audio553056_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Read on every start, as the field's own comment says.
    playerType = PodcastPreferences.getPlayerType(this);

    // Skipped when already bound or binding; the START action and player type 0 travel in the bind
    // intent.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this,
          AudioService.class);

      intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound on every start and unbound on every stop.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Receivers are created only when absent and are unregistered and nulled in onStop, so each is
    // registered at most once per start.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");

      filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
      filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
      filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.brirenex.lagutherain.Audio553056.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.brirenex.lagutherain.Audio553056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.brirenex.lagutherain.Audio553056.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.brirenex.lagutherain.Audio553056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.brirenex.lagutherain.Audio553056.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Refreshes the controls from what is bound; before the player connects this shows the idle
    // state.
    updateSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable list is saved unless the manager is already saving or expanding.
    if ((playlistExpandable) && (!Audio553056_PlaylistManager.isSavingOrExpanding((this)))) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Flags are cleared so the next onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);

      serviceBound = false;
      serviceBinding = false;
    }

    unbindService(cacheConnection);
    cacheBound = false;

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cleared so these views are looked up again after a restart.
    titleView = null;
    seekBar = null;

    hideRefreshItem();

    // onServiceConnected starts the blinker again after the next onStart binds.
    stopBlinking();
  }

  private void loadPlaylistIfStale(long maxAgeMillis) {
    // Asks the manager service to load the playlist file with a maximum age; the receiver adopts
    // the list on PLAYLIST_LOADED and expands on PLAYLIST_NOT_LOADED.
    Intent intent = new Intent("com.brirenex.lagutherain.Audio553056.PlaylistManager.action.LOAD", null, this,
        Audio553056_PlaylistManager.class);

    intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.brirenex.lagutherain.Audio553056.PlaylistManager.action.SAVE", null, this,
        Audio553056_PlaylistManager.class);

    intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    // The list is handed over through setCurrentPlaylist, not the intent; only the file name
    // travels as an extra.
    Audio553056_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  private void expandPlaylist() {
    Context context = getApplicationContext();
    Intent intent = new Intent("com.brirenex.lagutherain.Audio553056.PlaylistManager.action.EXPAND", null, context,
        Audio553056_PlaylistManager.class);
    // A playlist with no tracks but with id, source, modes and owner is registered with the
    // manager, and the resource array ids are passed so the service fills it, with
    // SAVE_AFTER_EXPANDING true. The refresh action stays expanded until EXPANDED or an
    // ERROR_EXPANDING status arrives.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.id = PLAYLIST_NAME;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = this.getClass().getName();

    Playlist playlist = builder.build();

    Audio553056_PlaylistManager.setCurrentPlaylist(playlist);

    intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553056_track_files);
    intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553056_track_titles);
    intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio553056_track_descriptions);
    intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio553056_track_types);

    intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshItem();
  }

  /**
   * The adapter is created on the first call only. Later calls swap in the new playlist. An
   * auto-play or pending start fires only when the service is stopped, or paused on a different
   * playlist. A paused player on this same list is left paused.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout
          .audio_list_row_audio553056);

      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll is restored after the adapter has its list, so the saved index refers to rows that
    // exist.
    restoreScrollPosition();

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrackIndex >= 0) {
        boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if ((audioService.isStopped()) || (audioService.isPaused() && !isPlaylist)) {
          playTrack(autoPlayTrackIndex);
        }

        autoPlayTrackIndex = -1;
      } else if (startPlaybackPending) {
        boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if ((audioService.isStopped()) || (audioService.isPaused() && !isPlaylist)) {
          playTrack(0);
        }
      } else {
        return;
      }

      // Cleared whether or not playTrack ran, so each request is tried only once.
      startPlaybackPending = false;
    }
  }

  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands the new list to the player while keeping it on the same track. When the player's list
    // is another instance of the same playlist, its current index is used if it still points at
    // the player's item, else the item is found by value, then by uri. Example: player at index 5
    // of the old list, same item at 7 in the new one gives 7.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        if (!servicePlaylist.isIdentical(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();

          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
            AudioItem audioItem = audioService.getCurrentItem();

            if (audioItem != null) {
              index = newPlaylist.indexOf(audioItem);

              if (index == -1) {
                index = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new list inherits the player's playback state before the player receives it.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private SharedPreferences getPrefs() {
    // Named file for the shuffle and repeat modes; scroll state uses getPreferences, which is
    // private to this activity.
    return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", 0);
  }

  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // The saved preference wins; since the loader defaults to SEQUENTIAL, the fallbacks apply only
    // when no preferences object is returned.
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }


  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences sharedPrefs = getPrefs();

    if (sharedPrefs != null) {
      // valueOf throws IllegalArgumentException for a stored name that is not a constant of the
      // enum.
      String name = sharedPrefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());

      shuffleMode = Playlist.ShuffleMode.valueOf(name);
    }

    return shuffleMode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences sharedPrefs = getPrefs();

    if (sharedPrefs != null) {
      String name = sharedPrefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());

      repeatMode = Playlist.RepeatMode.valueOf(name);
    }

    return repeatMode;
  }


  private void restoreScrollPosition() {
    // Index 0 when nothing was saved, so a first open starts at the top.
    SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

    if (sharedPrefs != null) {
      int listIndex = sharedPrefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveScrollState() {
    if (layoutManager != null) {
      // Stores the first fully visible row, or 0 when none is, plus the list's player state and
      // current index.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

      if (sharedPrefs != null) {
        SharedPreferences.Editor editor = sharedPrefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * If the player is not running this playlist, the controls are reset to an idle look and the
   * method returns. Otherwise the bar's maximum is the track duration in the same units as
   * getCurrentPosition. A new seek listener is set on every call.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if ((audioService == null) || (!isPlayingThisPlaylist())) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

        return;
      }

      seekBar.setEnabled(true);

      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());

        // The title is taken from the player only when no title is shown or it shows no_track, so
        // an error text set by a broadcast is kept.
        if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getCurrentPosition();
        String timeText = "0:00";

        if (position != -1) {
          seekBar.setProgress(position);
          timeText = TimeFormatter.format(position);
        } else {
          seekBar.setProgress(0);
        }

        setCurrentTimeText(timeText);

        int duration = audioService.getDuration();
        timeText = "0:00";

        if (duration != -1) {
          timeText = TimeFormatter.format(duration);
        }

        setTotalTimeText(timeText);

        // The poll loop starts only while playing; progressUpdater stops reposting once playback
        // ends.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }

      // A user drag seeks only when the player runs this playlist, but the time text follows the
      // thumb in either case.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && (audioService != null)) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }

            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void updatePlayPauseButtons(boolean playPauseVisible) {
    // Pause shows only when asked for and the player runs this playlist; otherwise play shows.
    // Exactly one of the two ends up visible.
    boolean playing = ((playPauseVisible) && (isPlayingThisPlaylist()));

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    // Needs the time view; it is made visible so a stop during the hidden phase does not leave it
    // hidden.
    if ((blinker != null) && (currentTimeView != null)) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      // Null or empty messages are ignored.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private boolean canWriteSettings() {
    // Before Android 6.0, API 23, the permission is granted at install, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  private boolean hasTelephony() {
    // No TelephonyManager counts as having telephony; otherwise any phone type but NONE does.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return ((telephonyManager == null) ? true : (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Handles the manager's broadcasts: LOADED and EXPANDED adopt the manager's current list with
   * the user's saved modes, sync it into the player and refresh the views; NOT_LOADED falls back
   * to expansion; an ERROR_EXPANDING status ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.brirenex.lagutherain.Audio553056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field changes: true when the player has no list or holds
        // the same playlist as the old local one, and then the new list is pushed to the player
        // below.
        boolean courseplayerRunning = ((audioService == null) ? false : ((audioService.getPlaylist() == null) ? true : audioService
            .getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio553056_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
          Audio553056.this.playlist = playlist;

          Audio553056.this.playlist.repeatMode = repeatMode;
          Audio553056.this.playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(Audio553056.this.playlist);

          refreshPlaylistView();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Only the loaded branch saves the list here.
          savePlaylist();

          if (courseplayerRunning) {
            audioService.setPlaylist(Audio553056.this.playlist);
            audioService.startPosition = 0;
          }

          // Reloading may change which track is current, so controls and blinking are refreshed.
          updateSeekBar();

          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
      } else if ("com.brirenex.lagutherain.Audio553056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.brirenex.lagutherain.Audio553056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean courseplayerRunning = ((audioService == null) ? false : ((audioService.getPlaylist() == null) ? true : audioService
            .getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio553056_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
          Audio553056.this.playlist = playlist;

          Audio553056.this.playlist.repeatMode = repeatMode;
          Audio553056.this.playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(Audio553056.this.playlist);

          refreshPlaylistView();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (courseplayerRunning) {
            audioService.setPlaylist(Audio553056.this.playlist);
            audioService.startPosition = 0;
          }
        }

        // The progress ends even when the manager had no list to give.
        hideRefreshItem();
      } else if ("com.brirenex.lagutherain.Audio553056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      } else if ("com.brirenex.lagutherain.Audio553056.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistStatus = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");

        if (playlistStatus != null) {
          // valueOf throws for a status string that is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Both the success and the error broadcast are received, and neither branch takes any
      // action.
      String action = intent.getAction();

      if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    switch (view.getId()) {
      case R.id.play: {
        // Play hands the local list to the player and starts at the list's current index, or at 0
        // with no list.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass
              ());

          int startIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

          msgIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", startIndex);
          msgIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

          startService(msgIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      }
      case R.id.pause: {
        if (audioService != null) {
          Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(msgIntent);
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass
              ());

          startService(msgIntent);
        }
        break;
      }
      // Prev and next go to the player when it runs this playlist; otherwise they only move the
      // local current index and redraw the rows.
      case R.id.prev: {
        if (isPlayingThisPlaylist()) {
          Intent msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass
              ());

          startService(msgIntent);
        } else if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.next: {
        if (isPlayingThisPlaylist()) {
          Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass
              ());

          startService(msgIntent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.indicator_shuffle: {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF, each step with a toast.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      }
      case R.id.indicator_repeat: {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
      }
      default:
        break;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdHelper.loadContentAd(this, adLayout);
  }

  @Override
  public void onDestroy() {
    // Cancels an info lookup still running and drops the player reference.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  private void playTrack(int index) {
    // The index moves even when nothing is played. Playback needs an item at that position in the
    // adapter and a known player; when the player is not bound, the PLAY intent also serves as the
    // bind intent, otherwise the controls update at once.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService
            .getClass());

        msgIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);

        startService(msgIntent);

        // Cleared so updateSeekBar looks the view up again and refreshes the title.
        titleView = null;

        if (!serviceBound) {
          serviceBinding = true;

          bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      // Both close paths clear showingTrackInfo, so the saved state and onPrepareDialog treat the
      // dialog as closed.
      case VIEW_WRAPPER_TRACK_INFO_DIALOG:
        LayoutInflater inflater = LayoutInflater.from(this);

        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            });

        dialog = builder.create();

        break;
      case VIEW_WRAPPER_DIALOG_GET_STREAM_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        String getTrackInfoMessage = getString(R.string.getting_track_info);

        progressDialog.setMessage(getTrackInfoMessage);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel stops the lookup and removes the progress dialog, so the next showDialog
            // builds and prepares a new one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);

              trackInfoTask = null;
              pendingTrackInfoItem = null;

              removeDialog(VIEW_WRAPPER_DIALOG_GET_STREAM_INFO);
            }
          }
        });

        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  private boolean isNewBadHtml(String page) {
    // True for any non-null page that differs from lastBadHtml; null never counts as new.
    return ((page != null) && (!page.equals(lastBadHtml)));
  }

  /**
   * The track-info dialog is filled from the track fields. The progress dialog starts a lookup
   * that matches the item type: stream, asset or file.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case VIEW_WRAPPER_TRACK_INFO_DIALOG: {
        // Views are refilled only while the dialog is meant to be showing.
        if (showingTrackInfo) {
          updateTrackInfoViews();
        }

        break;
      }
      case VIEW_WRAPPER_DIALOG_GET_STREAM_INFO:
        if (pendingTrackInfoItem != null) {
          final AudioItem item = pendingTrackInfoItem;

          // A live stream fetches metadata unless its uri equals lastBadHtml, in which case empty
          // metadata is shown at once.
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(((item.uri)))) {
              pendingTrackInfoItem = item;

              StreamInfoTask streamInfoTask = new StreamInfoTask(new AudioResultListener(this, item));
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          } else {
            pendingTrackInfoItem = item;

            AudioTrackInfoListener listener = new AudioTrackInfoListener(this, item);

            // Asset paths are prefixed with the playlist folder when it is set, so "a.mp3" in
            // folder "music" opens "music/a.mp3". openFd throws IOException for a missing asset or
            // one stored compressed, and then the item is shown without tags.
            if (item.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
              trackInfoTask = assetInfoTask;

              String resource;

              try {
                resource = item.uri;

                if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                  resource = playlist.folder + "/" + resource;
                }

                AssetFileDescriptor afd = getAssets().openFd(resource);

                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException ex) {
                ex.printStackTrace();

                trackInfoTask = null;
                pendingTrackInfoItem = null;

                // The fallback is posted rather than run directly, so it runs after
                // onPrepareDialog returns.
                if (handler != null) {
                  handler.post(new FallbackInfoRunnable(this, item));
                }
              }
            } else {
              FileInfoTask fileInfoTask = new FileInfoTask(listener);
              trackInfoTask = fileInfoTask;
              fileInfoTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no pending item, the unable-to-get-info runnable is posted instead.
          if (handler != null) {
            handler.post(new UnableToGetInfoRunnable(this));
          }
        }

        break;
    }
  }

  /**
   * Hides each heading, line and text of the track-info dialog whose value is null or empty.
   * Nothing happens until the dialog's view exists.
   */
  void updateTrackInfoViews() {
    View view;
    TextView titleTextView;
    View lineView;
    TextView detailsTextView;

    if (trackInfoView == null) {
      return;
    }

    // A missing title shows track_has_no_title instead.
    titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

    if (titleTextView != null) {
      String info = "";

      if ((trackTitle != null) && (trackTitle.length() > 0)) {
        info = trackTitle;
      } else {
        info = getString(R.string.track_has_no_title);
      }

      titleTextView.setText(info);
    }

    // Each section, artist, album, year, the trackShoutcast details and the description, shows its
    // heading, line and text only when its value is non-empty.
    view = trackInfoView.findViewById(R.id.artist_heading);
    lineView = trackInfoView.findViewById(R.id.artist_line);
    detailsTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

    if ((trackArtist != null) && (trackArtist.length() > 0)) {
      if (view != null) {
        view.setVisibility(View.VISIBLE);
      }

      if (lineView != null) {
        lineView.setVisibility(View.VISIBLE);
      }

      if (detailsTextView != null) {
        detailsTextView.setText(trackArtist);
        detailsTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (view != null) {
        view.setVisibility(View.GONE);
      }

      if (lineView != null) {
        lineView.setVisibility(View.GONE);
      }

      if (detailsTextView != null) {
        detailsTextView.setVisibility(View.GONE);
      }
    }

    view = trackInfoView.findViewById(R.id.album_heading);
    lineView = trackInfoView.findViewById(R.id.album_line);
    detailsTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
      if (view != null) {
        view.setVisibility(View.VISIBLE);
      }

      if (lineView != null) {
        lineView.setVisibility(View.VISIBLE);
      }

      if (detailsTextView != null) {
        detailsTextView.setText(trackAlbum);
        detailsTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (view != null) {
        view.setVisibility(View.GONE);
      }

      if (lineView != null) {
        lineView.setVisibility(View.GONE);
      }

      if (detailsTextView != null) {
        detailsTextView.setVisibility(View.GONE);
      }
    }

    view = trackInfoView.findViewById(R.id.year_heading);
    lineView = trackInfoView.findViewById(R.id.year_line);
    detailsTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

    if ((trackYear != null) && (trackYear.length() > 0)) {
      if (view != null) {
        view.setVisibility(View.VISIBLE);
      }

      if (lineView != null) {
        lineView.setVisibility(View.VISIBLE);
      }

      if (detailsTextView != null) {
        detailsTextView.setText(trackYear);
        detailsTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (view != null) {
        view.setVisibility(View.GONE);
      }

      if (lineView != null) {
        lineView.setVisibility(View.GONE);
      }

      if (detailsTextView != null) {
        detailsTextView.setVisibility(View.GONE);
      }
    }

    view = trackInfoView.findViewById(R.id.shoutcast_heading);
    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
    detailsTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
      if (view != null) {
        view.setVisibility(View.VISIBLE);
      }

      if (lineView != null) {
        lineView.setVisibility(View.VISIBLE);
      }

      if (detailsTextView != null) {
        detailsTextView.setText(trackShoutcast);
        detailsTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (view != null) {
        view.setVisibility(View.GONE);
      }

      if (lineView != null) {
        lineView.setVisibility(View.GONE);
      }

      if (detailsTextView != null) {
        detailsTextView.setVisibility(View.GONE);
      }
    }

    view = trackInfoView.findViewById(R.id.description_heading);
    lineView = trackInfoView.findViewById(R.id.description_line);
    detailsTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

    if ((trackDescription != null) && (trackDescription.length() > 0)) {
      if (view != null) {
        view.setVisibility(View.VISIBLE);
      }

      if (lineView != null) {
        lineView.setVisibility(View.VISIBLE);
      }

      if (detailsTextView != null) {
        detailsTextView.setText(trackDescription);
        detailsTextView.setVisibility(View.VISIBLE);

        // The scroll is posted because the new text has not been laid out yet, and an immediate
        // scrollTo would be limited to the old height.
        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

        if (scroll != null) {
          scroll.post(new Runnable() {
            @Override
            public void run() {
              scroll.scrollTo(0, trackInfoScrollY);
            }
          });
        }
      }
    } else {
      if (view != null) {
        view.setVisibility(View.GONE);
      }

      if (lineView != null) {
        lineView.setVisibility(View.GONE);
      }

      if (detailsTextView != null) {
        detailsTextView.setVisibility(View.GONE);
      }
    }
  }

  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    // Clearing the task and pending item first means a recreation after this point does not
    // restart the lookup.
    clearTrackInfo();

    if (handler != null) {
      // Posted to the handler so the work is done on the main thread whatever thread calls this
      // method.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(VIEW_WRAPPER_DIALOG_GET_STREAM_INFO);

          trackTitle = item.title;
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackShoutcast = "";
          trackDescription = item.description;

          // With metadata the song title is appended after two line separators, and trackShoutcast
          // gets status, current and unique listeners, peak, maximum and bitrate, one per line.
          if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String delim = System.getProperty("line.separator");
            String details = "";

            trackTitle = item.title;

            if (metadata.getSongTitle().length() > 0) {
              trackTitle += delim + delim + metadata.getSongTitle();
            }

            // A status of 0 reads as offline, any other value as online.
            details = getString((metadata.status != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline));
            details += delim + getString(R.string.metadata_current_listeners, metadata
                .currentListeners, metadata.uniqueListeners);
            details += delim + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            details += delim + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            details += delim + getString(R.string.metadata_bitrate, metadata.bitrate);

            trackShoutcast = details;
          }

          updateTrackInfoViews();
          showingTrackInfo = true;
          // Zeroes the offset before any scroll posted by updateTrackInfoViews runs, so a newly
          // shown item opens at the top.
          prepareTrackInfoDialog();

          showDialog(VIEW_WRAPPER_TRACK_INFO_DIALOG);

          isNewBadHtml(item.uri);

        }
      });
    }

  }

  /**
   * Forgets the finished lookup.
   */
  void clearTrackInfo() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /**
   * Readies the track-info dialog to open at the top.
   */
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }


  /**
   * Request code for the write-settings screen, distinct from the permission codes 1 to 3.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

  /**
   * Context menu group ids read back in onContextItemSelected; the numbered cases 11 to 19 there
   * are further groups.
   */
  private static final int MAIN_GROUP_ID = 6;
  private static final int RINGTONE_GROUP_ID = 1;
  private static final int NOTIFICATION_GROUP_ID = 2;
  private static final int ALARM_GROUP_ID = 3;
  private static final int SHARE_GROUP_ID = 4;


  /**
   * Ignores every broadcast unless the player runs this playlist. State changes then drive the
   * buttons, seek bar, blinking and title, while position, now-playing and error broadcasts update
   * the matching views.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String title = "";
      String message = null;

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
        intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
        // valueOf throws NullPointerException when the STATE extra is missing and
        // IllegalArgumentException for an unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          // Preparing shows pause at once and zeroes the time, so the request shows as taken
          // before playback begins.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            break;
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);

            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          // The title is cleared unless it already shows no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();

            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }

            break;
          default:
            break;
        }

        // Rows are redrawn on every state change so they can reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String streamTitle = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");

        title = streamTitle;

        // An empty text becomes no_track; a non-empty text that arrives while the player is
        // stopped is blanked if a title other than no_track is shown.
        if ((title == null) || (title.length() == 0)) {
          title = getString(R.string.no_track);
        } else {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              title = "";
            }
          }
        }

        setTrackTitle(title);

      } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
        message = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");

        // The error text replaces the title only when the extra is present.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }


}
