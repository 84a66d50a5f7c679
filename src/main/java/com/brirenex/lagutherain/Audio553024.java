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

/**
 * Serves as the click listener for every player button and as the row click and context menu
 * listener for PlaylistAdapter, so onClick, onItemClick and onCreateItemContextMenu are all
 * entered from views this activity wires up in onCreate and refreshAdapter.
 */
public class Audio553024 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /* BEGIN constants */

    private static final String PLAYLIST_FILE = "Audio553024_playlist.json";
    private static final String ACTION_NEW_TRACK = "com.brirenex.lagutherain.audio.action.PLAY";
    private static final String ACTION_START = "com.brirenex.lagutherain.audio.action.START";
    /**
     * Identifier given to both playlists this activity builds, the static one in onCreate and the
     * placeholder in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio553024/playlist_31";
    /**
     * Named preferences file that holds the repeat and shuffle modes; each mode is stored as its
     * enum name and read back with valueOf in loadRepeatMode and loadShuffleMode.
     */
    private static final String SHARED_PREFS_NAME = "com.brirenex.lagutherain.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the activity's own preferences, from getPreferences(MODE_PRIVATE), written by
     * saveListPosition; SAVE_LIST is also read by restoreListPosition to scroll the list back.
     */
    private static final String SAVE_LIST = "listIndex";
    private static final String SAVE_PLAYER_STATE = "playerState";
    private static final String SAVE_CURRENT_TRACK = "currentTrack";
    /**
     * Keys of the instance state bundle, each written in onSaveInstanceState and read back in
     * onCreate when the activity is recreated.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PENDING_ITEM = "GettingTrackInfo";
    private static final String BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Extras read from the launching intent on a fresh start; AUTO_PLAY_TRACK gives the index to
     * play once both the playlist and the service are ready, or -1 for none.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * One day is 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, well inside the int range, and is
     * widened to long for the age constants below.
     */
    private static final int MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;
    private static final long AUTO_UPDATE_AGE = MILLISECONDS_PER_DAY;
    /**
     * Passed as the load age instead of AUTO_UPDATE_AGE when onCreate restores a showing track
     * info dialog or a pending info request.
     */
    private static final long NO_AUTO_UPDATE = 0;
    private static final long LOAD_PLAYLIST_TOO_OLD_MILLISECONDS = 1000 * 60 * 60 * 24; // 1 day
    /**
     * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog each
     * time showDialog is called with them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Intent extras and actions shared with AudioService, AudioCacheService and the playlist
     * manager; the services read them under these exact strings.
     */
    private static final String EXTRA_TRACK_INDEX = "com.brirenex.lagutherain.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.brirenex.lagutherain.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.brirenex.lagutherain.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.brirenex.lagutherain.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.brirenex.lagutherain.AudioCache.action.DELETE";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";

    /**
     * Local broadcast actions that onStart registers: the first five go to AudioServiceReceiver,
     * the ringtone pair to SetRingtoneReceiver, and the playlist ones to PlaylistManagerReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.brirenex.lagutherain.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.brirenex.lagutherain.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.brirenex.lagutherain.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.brirenex.lagutherain.broadcast.ERROR";
    private static final String BROADCAST_RINGTONE_SET = "com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.brirenex.lagutherain.SetRingtoneService.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lagutherain.Audio553024.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lagutherain.Audio553024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lagutherain.Audio553024.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lagutherain.Audio553024.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.brirenex.lagutherain.Audio553024.PlaylistManager.broadcast.ERROR";

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Context menu group ids: each menu entry carries its action in the group id and the list
     * position in the item id, and onContextItemSelected dispatches on the group.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * The first three request codes both start a permission request and select the RingtoneManager
     * type in setRingtoneWithPermission and onRequestPermissionsResult; REQUEST_WRITE_PERMISSION
     * marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_FIRST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_FIRST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_FIRST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_PERMISSION = 50;

    /* END CONSTANTS */

  private static boolean defaultEnabled = true;
  /**
   * Single helper shared by all instances, used by isParentReachable.
   */
  private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
  /**
   * `toolbarColor` receives the body color from onToolbarSwatchReady; `statusText` is the last
   * text given to setTrackTitle, saved across recreation and compared with the no_track string to
   * decide whether a title may be replaced.
   */
  private int toolbarColor;
  private String statusText;
  /**
   * Reference to the bound audio service player
   */
  private AudioService audioService;
  /**
   * Receivers are created and registered in onStart only while their field is null, and
   * unregistered and set back to null in onStop, so each is registered at most once per start.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop so a sync started for this activity does not outlive its
   * visible period.
   */
  private CacheSyncTask cacheTask;
  /**
   * Inflated view of the track info dialog, kept so updateTrackInfoViews can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Content of the track info dialog, held in fields rather than in the views so it can be saved
   * in onSaveInstanceState and shown again after recreation; `trackInfoScrollY` is the
   * description's scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * `pendingItem` is the track whose info is being fetched and `pendingTask` the AsyncTask doing
   * it; both are cleared when the result arrives through showTrackInfo, when the progress dialog
   * is cancelled, or in onDestroy.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * URL compared by isDifferentFromLastFailed so a live stream whose URL equals it skips the
   * stream info fetch and shows only its title; saved in state under BAD_HTML.
   */
  volatile String lastFailedUrl;
  /**
   * True if the original playlist is expandable
   */
  private boolean playlistExpandable;
  /**
   * When true, the next refreshAdapter or service connection plays track 0; it is cleared after
   * use and set false in onCreate.
   */
  private boolean playFirstOnConnect;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * `refreshMenuItem` exists only after onCreateOptionsMenu; `progressWhenReady` records a
   * showRefreshMenu call made before that, so the menu expands the item once it is built;
   * `needRefresh` decides whether the refresh item stays in the menu at all.
   */
  private MenuItem refreshMenuItem;
  private boolean progressWhenReady;
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistLoader cachedItem;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Starts at -1 and is replaced in onCreate by AppInfo.getAppNameResId, then passed to
   * AppInfo.getAppName for the share text fallback.
   */
  int defaultColor = -1;
  /**
   * A pending ringtone request spanning permission dialogs; -1 in either means none. The "type"
   * field holds the playlist position, which setRingtone later uses as its position argument.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestType = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * 0xdfffffff is white with alpha 0xdf (223 of 255); applyThemeColors replaces both with
   * theme-derived colors.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * `serviceBinding` is set as soon as bindService is called so onStart and playTrack do not bind
   * a second time before onServiceConnected sets `serviceBound`; onStop clears both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Flipped on each blinker tick to alternate the current time between visible and hidden.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation captured at the end of onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launch intent, or -1; consumed once, either in onServiceConnected or in
   * refreshAdapter, whichever finds both the playlist and the service first.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the AudioService binding: the service is taken from the binder, the UI is brought in
   * line, and the activity and service playlists are reconciled before any pending auto-play
   * starts.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
          IBinder binder) {
        // The service comes out of the binder's `serviceRef`, so `audioService` may still be null
        // here, which is why the steps below check it.
        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        serviceBound = true;
        updatePlaybackUi();
        isDebugEnabled();
        // A paused track from this playlist starts the time blinking right away, since no Paused
        // broadcast will arrive for a state that already holds.
        if (audioService != null && isCurrentPlaylistPlaying()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
        }
        if (playlist != null && audioService != null) {
            // If the service already holds a non-empty playlist that is the same playlist, the
            // activity adopts the service's object so both share one current index and player
            // state; if the service holds nothing or an empty list, it is handed the activity's
            // playlist. A different non-empty playlist in the service is left as it is.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null && currentPlaylist.size() != 0) {
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    isCacheSyncEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
            }
            isCacheSyncEnabled();
            // A launch auto-play index wins over playFirstOnConnect; both are cleared so
            // refreshAdapter will not start playback a second time.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                playTrack(0);
                playFirstOnConnect = false;
            }
        }
        // Indicators are refreshed after connecting because getShuffleMode and getRepeatMode may
        // fall back to the service when no preference is available.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the bound flag is cleared; `audioService` keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

    /**
     * Receives the AudioCacheService binding; selectCache is called with the shared cache file
     * name before mergeAndDelete is given this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553024_cache.dat");
            isCacheSyncEnabled();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The loader reference is dropped along with the binding so nothing keeps using it
            // after the cache service is gone.
            cachedItem = null;
            isCacheSyncEnabled();
        }
    };

  // Toggles the current time display while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }
  });

  /**
   * Updates the track playback position once a second while playing.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
        if (audioService == null) {
            return;
        }
        if (seekBar == null) {
            isDebugEnabled();
            return;
        }
      int position = audioService.getCurrentPosition();
      // A position of -1 from the service is shown as "0:00" rather than formatted.
      if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
      } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressRunnable, 1000);
      }
    }
  };

  /**
   * Provide a description of the given track for sharing.
   *
   * @param item The AudioItem object describing the track, or null if not available.
   */
  private String describeTrack(AudioItem item) {
      // Example: title "Song", album "Hits", artist "Band" gives "Song (Hits, Band)". Title "Song"
      // with only an artist gives "Song (Band)". With no title, the URI alone is used. A non-empty
      // result is passed through the listening_to format; otherwise the empty string is returned.
      String listeningTo = "";
      if (item != null) {
          String title = item.title;
          if (title != null && title.length() > 0) {
              String album = item.album;
              String artist = item.artist;
              String year = item.year;
              boolean haveAlbum = album != null && album.length() > 0;
              boolean haveArtist = artist != null && artist.length() > 0;
              boolean haveYear = year != null && year.length() > 0;
              if (haveAlbum || haveArtist || haveYear) {
                  String details = title + " (";
                  if (haveAlbum) {
                      details += album;
                      if (haveArtist) {
                          details += ", " + artist;
                      }
                      if (haveYear) {
                          details += ", " + year;
                      }
                  } else if (haveArtist) {
                      details += artist;
                      if (haveYear) {
                          details += ", " + year;
                      }
                  } else if (haveYear) {
                      details += year;
                  }
                  title = details + ")";
              }
              // Remote items have their URI appended after the title and a space, so the shared
              // text names the source; local items share only the title.
              if (item.isRemote()) {
                  listeningTo = (title.length() > 0 ? title + " " : title) + item.uri;
              } else {
                  listeningTo = title;
              }
          } else {
              String uri = item.uri;
              if (uri != null && uri.length() > 0) {
                  listeningTo = item.uri;
              }
          }
      }
      return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
  }

  /**
   * Stores the request so the asynchronous permission callbacks can finish it, then asks for
   * WRITE_EXTERNAL_STORAGE if needed, either after a rationale dialog or directly;
   * onRequestPermissionsResult completes those paths. With the permission already granted it calls
   * setRingtone at once, passing `type` as the playlist position. `requestCode` must be one of the
   * three REQUEST_FIRST_ codes.
   */
  private void setRingtoneWithPermission(int requestCode, int type) {
      pendingRequestCode = requestCode;
      pendingRequestType = type;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest
            .permission.WRITE_EXTERNAL_STORAGE)) {
              String rationale =
                 getString(R.string.file_save_permission_request);
              // OK on the rationale dialog requests the permission under the stored code; Cancel,
              // any other button or dismissing the dialog clears the pending request so a later
              // callback cannot act on it.
              showConfirmDialog(rationale, new DialogInterface
                 .OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int button) {
                      switch (button) {
                          case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio553024
                                .this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                      pendingRequestCode);
                              break;
                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                              pendingRequestCode = -1;
                              pendingRequestType = -1;
                      }
                  }
              }, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      pendingRequestCode = -1;
                      pendingRequestType = -1;
                  }
              });
              return;
          }
          ActivityCompat.requestPermissions(this, new String[]
              {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
          return;
      }
      // Maps the request code to the RingtoneManager type, for example
      // REQUEST_FIRST_ALARM_PERMISSION becomes TYPE_ALARM; any other code sets nothing, and the
      // pending request is cleared in every case.
      switch (requestCode) {
          case REQUEST_FIRST_RINGTONE_PERMISSION:
              setRingtone(type, RingtoneManager.TYPE_RINGTONE);
              break;
          case REQUEST_FIRST_NOTIFICATION_PERMISSION:
              setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
              break;
          case REQUEST_FIRST_ALARM_PERMISSION:
              setRingtone(type, RingtoneManager.TYPE_ALARM);
              break;
      }
      pendingRequestCode = -1;
      pendingRequestType = -1;
  }

    /**
     * Ask PlaylistManager to load the saved playlist unless it is older than a given age.
     *
     * @param maxAgeMillis Maximum age of the saved playlist in milliseconds.
     */
  private void loadPlaylistIfStale(long maxAgeMillis) {
      Intent playlistIntent = new Intent("com.brirenex.lagutherain.Audio553024.PlaylistManager.action.LOAD",
            null, this, Audio553024_PlaylistManager.class);
      playlistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
      playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
      startService(playlistIntent);
  }

  /**
     * Shows the dialog with the track's title along with some other track info.
     *
     * @param item Track to describe
     * @param metadata Server info for a stream, or null
     */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      // Clears the pending request before posting, so cancelling the progress dialog afterwards
      // finds no task to cancel.
      clearTrackInfo();
      if (handler != null) {
          handler.post(new Runnable() {
              @Override
              public void run() {
                  removeDialog(DIALOG_GETTING_INFO);
                  String trackAndStationInfo;
                  // Metadata is compared by identity with StreamMetadata.empty(), so the shared
                  // empty instance passed by onPrepareDialog shows the plain title. With metadata,
                  // a song title is added below the track title after a blank line: "Radio", two
                  // line separators, then "Tune".
                  if (metadata != null && metadata != StreamMetadata.empty()) {
                      String lineEnd = System.getProperty("line.separator");
                      if (metadata.getSongTitle().length() > 0) {
                          trackAndStationInfo = item.title + lineEnd + lineEnd +
                                metadata.getSongTitle();
                      } else {
                          trackAndStationInfo = item.title;
                      }
                      // Any non-zero status counts as online.
                      String onlineStatus =
                            getString(metadata.status != 0 ?
                                  R.string.metadata_status_online :
                                  R.string.metadata_status_offline);
                      String currentListeners =
                            getString(R.string.metadata_current_listeners,
                                  metadata.currentListeners,
                                  metadata.uniqueListeners);
                      String peakListeners =
                            getString(R.string.metadata_peak_listeners,
                                  metadata.peakListeners);
                      String maxListeners =
                            getString(R.string.metadata_max_listeners,
                                  metadata.maxListeners);
                      String bitRate = getString(R.string.metadata_bitrate,
                                  metadata.bitrate);
                      // The stream details become five lines: status, current and unique
                      // listeners, peak, maximum and bit rate.
                      String streamInfo = onlineStatus +
                            lineEnd + currentListeners +
                            lineEnd + peakListeners +
                            lineEnd + maxListeners +
                            lineEnd + bitRate;
                      trackInfoShoutcast = streamInfo;
                  } else {
                      trackAndStationInfo = item.title;
                      trackInfoShoutcast = "";
                  }
                  trackInfoTitle = trackAndStationInfo;
                  // Artist, album and year are always emptied here, so updateTrackInfoViews hides
                  // those sections and shows only the title, stream details and description.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
                  updateTrackInfoViews();
                  showingTrackInfo = true;
                  // The scroll offset is reset before the dialog appears; the scroll posted by the
                  // updateTrackInfoViews call above reads the field when it runs, so the
                  // description opens at the top.
                  prepareTrackInfoDialog();
                  showDialog(DIALOG_TRACK_INFO);
                  isDifferentFromLastFailed(item.uri);
              }
          });
      }
  }

  /**
   * Forgets the finished track info request.
   */
  void clearTrackInfo() {
      pendingTask = null;
      pendingItem = null;
  }

  /**
   * Fills the track info dialog views from the stored fields.
   */
  void updateTrackInfoViews() {
      // Nothing is filled until the dialog's view exists. Each optional field below hides its
      // heading, divider and text together when empty.
      if (trackInfoView == null) {
          return;
      }
      // An empty or missing title falls back to the track_has_no_title string, so the dialog never
      // shows a blank heading.
      TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
          String title;
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              title = trackInfoTitle;
          } else {
              title = getString(R.string.track_has_no_title);
          }
          titleText.setText(title);
      }
      View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
      View artistLineView = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeadingTextView != null) {
              artistHeadingTextView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
              artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
          }
      } else {
          if (artistHeadingTextView != null) {
              artistHeadingTextView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
              artistLineView.setVisibility(View.GONE);
          }
          if (artistText != null) {
              artistText.setVisibility(View.GONE);
          }
      }
      View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
      View albumLineView = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeadingTextView != null) {
              albumHeadingTextView.setVisibility(View.VISIBLE);
          }
          if (albumLineView != null) {
              albumLineView.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
          }
      } else {
          if (albumHeadingTextView != null) {
              albumHeadingTextView.setVisibility(View.GONE);
          }
          if (albumLineView != null) {
              albumLineView.setVisibility(View.GONE);
          }
          if (albumText != null) {
              albumText.setVisibility(View.GONE);
          }
      }
      View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
      View yearLineView = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeadingTextView != null) {
              yearHeadingTextView.setVisibility(View.VISIBLE);
          }
          if (yearLineView != null) {
              yearLineView.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
          }
      } else {
          if (yearHeadingTextView != null) {
              yearHeadingTextView.setVisibility(View.GONE);
          }
          if (yearLineView != null) {
              yearLineView.setVisibility(View.GONE);
          }
          if (yearText != null) {
              yearText.setVisibility(View.GONE);
          }
      }
      View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingTextView != null) {
              shoutcastHeadingTextView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
          }
      } else {
          if (shoutcastHeadingTextView != null) {
              shoutcastHeadingTextView.setVisibility(View.GONE);
          }
          if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
          }
      }
      View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeadingTextView != null) {
              descriptionHeadingTextView.setVisibility(View.VISIBLE);
          }
          if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the description has been laid out; it
              // restores the offset saved in onSaveInstanceState, or 0 after
              // prepareTrackInfoDialog.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                  scrollView.post(new Runnable() {
                      @Override
                      public void run() {
                          scrollView.scrollTo(0, trackInfoScrollY);
                      }
                  });
              }
          }
      } else {
          if (descriptionHeadingTextView != null) {
              descriptionHeadingTextView.setVisibility(View.GONE);
          }
          if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
          }
      }
  }

  /**
   * Readies the track info dialog to open at the top.
   */
  void prepareTrackInfoDialog() {
      trackInfoScrollY = 0;
  }

    /**
     * SHUFFLE keeps the current icon and gets the active color; SEQUENTIAL and anything else set
     * the shuffle icon in the inactive color. SRC_IN tints the icon's opaque pixels with the
     * chosen color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

  /**
   * Change the shuffle mode, update both playlists, update the UI,
   * and optionally show a toast about the change.
   *
   * @param mode New shuffle mode
   * @param toastMessage Toast message to use, or null to skip the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      if (playlist != null) {
          playlist.shuffleMode = mode;
          if (mode == Playlist.ShuffleMode.SHUFFLE) {
              playlist.shuffle();
          }
      }
      Playlist playlistFromService = null;
      if (audioService != null) {
          playlistFromService = audioService.getPlaylist();
      }
      if (playlistFromService != null) {
          playlistFromService.shuffleMode = mode;
          if (mode == Playlist.ShuffleMode.SHUFFLE) {
              // The service's list is shuffled only when there is no activity playlist or
              // hasSameOrder reports a different order from the list just shuffled, so a list
              // sharing that order is not shuffled a second time.
              if (playlist == null || !(playlistFromService.hasSameOrder(playlist))) {
                  playlistFromService.shuffle();
              }
          }
      }
      updateShuffleIndicator(mode);

      // Committed synchronously so that getShuffleMode, which reads preferences first, sees the
      // new mode immediately.
      SharedPreferences prefs = getPreferences3();
      if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putString(PREF_PLAYLIST_MODE, mode.name());
              editor.commit();
          }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
          showToast(toastMessage);
      }
  }

    /**
     * OFF and unknown modes show the repeat icon in the inactive color, ONE_TRACK the repeat-one
     * icon and ALL_TRACKS the repeat icon, both in the active color applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

  /**
   * Change the repeat mode, update the service, the playlist and the UI,
   * and optionally show a toast about the change.
   *
   * @param mode New repeat mode
   * @param toastMessage Toast message to use, or null to skip the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (audioService != null) {
          audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
          playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPreferences3();
      if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putString(PREF_REPEAT_MODE, mode.name());
              editor.commit();
          }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
          showToast(toastMessage);
      }
  }

  /**
   * One listener serves both buttons, so it must branch on the button value it receives;
   * dismissing without a button goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
          DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

    /**
     * Update the state of the play and pause buttons
     *
     * @param playing True to change the UI for the playing state,
     * false to change the UI for the paused state.
     */
  private void updatePlayPauseButtons(boolean playing) {
      boolean currentlyPlaying = false;
      if (playing && isCurrentPlaylistPlaying()) {
          currentlyPlaying = true;
      }
      if (playButton == null) {
          playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
          if (currentlyPlaying) {
              playButton.setVisibility(View.GONE);
          } else {
              playButton.setVisibility(View.VISIBLE);
          }
      }
      if (pauseButton == null) {
          pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
          if (currentlyPlaying) {
              pauseButton.setVisibility(View.VISIBLE);
          } else {
              pauseButton.setVisibility(View.GONE);
          }
      }
  }

  private static boolean isUiRefreshEnabled() {
      return true;
  }

  /**
   * True if the cached file with the given name exists.
   */
  private boolean cacheFileExists(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0
              && new File(audioCacheService.getItemPath(fileName)).exists();
  }

      /**
       * Returns true if the given URL differs from the last URL that failed.
       *
       * @param url URL to check
       */
    private boolean isDifferentFromLastFailed(String url) {
      return url != null && !url.equals(lastFailedUrl);
    }

  /**
   * Stores the request, then after the rationale dialog opens the system screen that grants
   * WRITE_SETTINGS to this package. The result returns to onActivityResult under
   * REQUEST_WRITE_PERMISSION, which continues into setRingtoneWithPermission, so a ringtone may
   * need two permission steps.
   */
  private void requestWriteSettingsPermission(int requestCode, int type) {

      pendingRequestCode = requestCode;
      pendingRequestType = type;

      String rationale = getString(R.string.write_settings_permission_request);
      showConfirmDialog(rationale, new DialogInterface
            .OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int button) {
              switch (button) {
                  case DialogInterface.BUTTON_POSITIVE:
                      Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                      // The "package:" URI points the settings screen at this application's entry.
                      settingsIntent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                      startActivityForResult(settingsIntent, REQUEST_WRITE_PERMISSION);
                      break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                      pendingRequestCode = -1;
                      pendingRequestType = -1;
              }
          }
      }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingRequestType = -1;
          }
      });
  }

  /**
   * Hand a newly loaded playlist to the audio service, carrying over the
   * current track position when the service plays the same playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService == null || newPlaylist == null) {
          return;
      }
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
          if (!currentPlaylist.isIdentical(playlist)) {
              if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
              }
              int currentIndex = currentPlaylist.getCurrentIndex();
              if (currentIndex == -1
                      || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                      currentIndex = newPlaylist.indexOf(currentItem);
                      if (currentIndex == -1) {
                          currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                      }
                  } else {
                      currentIndex = -1;
                  }
              }
              if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
              }
          }
          // The new list takes over the service's player state so rows show the same state after
          // the swap.
          newPlaylist.playerState = audioService.getState();
      }
      // Reached also when the service had no playlist, in which case the new list is handed over
      // with no index transfer.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
  }

  /**
   * Reuses one Toast and only changes its text, so a quick series of mode changes shows the latest
   * message instead of queueing several; null or empty messages are ignored.
   */
  private void showToast(String message) {
      if (message != null && message.length() > 0) {
          if (toast == null) {
              toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }
          if (toast != null) {
              toast.setText(message);
              toast.show();
          }
      }
  }

  private static boolean isDebugEnabled() {
      return false;
  }

  /**
   * Derives the active color from the toolbar theme's primary text color when `color` is -1, and
   * uses `color` otherwise; without a toolbar theme attribute and -1, `activeColor` keeps its
   * earlier value. The inactive color is computed from the active one when a toolbar theme exists
   * and equals it otherwise. Transport buttons, title and times get the active color; shuffle and
   * repeat start inactive until their indicators are updated.
   */
  private void applyThemeColors(int color) {
      if (color == -1) {
          int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
          if (toolbarTheme != 0) {
              color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
              activeColor = color;
          }
      } else {
          activeColor = color;
      }
      inactiveColor = activeColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
          inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
      }
      ImageView butt = (ImageView) findViewById(R.id.play);
      if (butt != null) {
          butt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      butt = (ImageView) findViewById(R.id.pause);
      if (butt != null) {
          butt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleText = (TextView) findViewById(R.id.track_title);
      if (titleText != null) {
          titleText.setTextColor(activeColor);
      }
      TextView currentTimeSmallText = (TextView) findViewById(R.id.time_current);
      if (currentTimeSmallText != null) {
          currentTimeSmallText.setTextColor(activeColor);
      }

      butt = (ImageView) findViewById(R.id.prev);
      if (butt != null) {
          butt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      butt = (ImageView) findViewById(R.id.next);
      if (butt != null) {
          butt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      butt = (ImageView) findViewById(R.id.indicator_shuffle);
      if (butt != null) {
          butt.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      butt = (ImageView) findViewById(R.id.indicator_repeat);
      if (butt != null) {
          butt.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeSmallText = (TextView) findViewById(R.id.time_total);
      if (totalTimeSmallText != null) {
          totalTimeSmallText.setTextColor(activeColor);
      }
  }

    /**
     * Sets the ringtone for a file.
     *
     * @param position Which track in the playlist to set
     * @param type A RingtoneManager.TYPE_ value
     */
  private void setRingtone(int position, int type) {
      if (!isExternalStorageMounted()) {
          // getRingtoneTypeName throws IllegalArgumentException for any type other than ringtone,
          // notification or alarm; every caller here passes one of those three.
          Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                  Toast.LENGTH_LONG).show();
          return;
      }
      if (playlist != null) {
          AudioItem item = null;
          if (playlist.isValidIndex(position)) {
              item = playlist.getItem(position);
          }
          if (item != null) {
              if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                          Toast.LENGTH_LONG).show();
                  return;
              }
              if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
              }
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
          } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
          }

      } else {

          Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
      }
  }

  /**
     * Sets the text for the total play time during playback
     *
     * @param text The string with the time
     */
  private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
          totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
          totalTimeView.setText(text);
      }
  }

  private static boolean isTitleUpdateEnabled() {
      return true;
  }

   /**
     * Sets the player's tracklist, then starts to play the
     * requested track.
     *
     * @param trackIndex The 0-based position of the track to play
     */
  private void playTrack(int trackIndex) {
      if (playlist != null) {
          playlist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem selectedItem = null;
      if (adapter != null) {
          selectedItem = (AudioItem) (adapter.getItem(trackIndex));
      }
      if (selectedItem == null || audioService == null) {
          return;
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
      startService(intent);
      // Dropping the cached title view makes the next setTrackTitle look it up again.
      titleView = null;
      if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
          return;
      }
      updatePlaybackUi();
  }

  /**
     * Sets the text for the current play time during playback
     *
     * @param text The string with the time
     */
  private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
          currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
          currentTimeView.setText(text);
      }
  }

  private static boolean isCacheSyncEnabled() {
      return false;
  }

  /**
   * Gives "audio_event".
   */
  private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name string for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
      int resource;
      switch (type) {
          case RingtoneManager.TYPE_RINGTONE:
              resource = R.string.ringtone;
              break;
          case RingtoneManager.TYPE_NOTIFICATION:
              resource = R.string.notification_sound;
              break;
          case RingtoneManager.TYPE_ALARM:
              resource = R.string.alarm_sound;
              break;
          default:
              throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
      return getString(resource);
  }

    /**
     * Sets the text for the current track during playback
     *
     * @param text The string with the name of the current track
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

   /**
     * Request expanding the playlist.
     */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.brirenex.lagutherain.Audio553024.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio553024_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder =
        new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = PLAYLIST_ID;
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.ownerClassName = getClass().getName();
    Audio553024_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    // Pass the resource IDs to PlaylistManager in the Intent
    expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio553024_track_files);
    expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio553024_track_titles);
    expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio553024_track_descriptions);
    expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio553024_track_types);
    expandIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
    expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshMenu();
  }

  /**
   * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
   * scroll, then starts any pending auto-play. Auto-play runs only if the service is stopped, or
   * paused on a different playlist; a service playing anything, or paused on this playlist, is
   * left alone. Example: with the service playing another playlist, neither test holds, nothing is
   * played, and `autoPlayTrack` is still reset to -1.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio553024));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist == null) {
      return;
    }
    if (audioService == null) {
      return;
    }
    if (autoPlayTrack >= 0) {
      boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() ||
          (audioService.isPaused() && !isCurrentPlaylist)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else {
      if (!playFirstOnConnect) {
        return;
      }
      boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() ||
          (audioService.isPaused() && !isCurrentPlaylist)) {
        playTrack(0);
      }
    }
    playFirstOnConnect = false;
  }

  /**
   * A named file, unlike getPreferences(MODE_PRIVATE) in restoreListPosition and saveListPosition,
   * which is tied to this activity's class; mode 0 is MODE_PRIVATE.
   */
  private SharedPreferences getPreferences3() {
    return getSharedPreferences(SHARED_PREFS_NAME, 0);
  }

/**
   * Look for a repeat mode in the following places:<br>
   * <ul>
   * <li>1. SharedPreferences in this activity</li>
   * <li>2. Current playlist</li>
   * <li>3. AudioService</li>
   * <li>4. Default: {@link Playlist.RepeatMode#OFF}</li>
   * </ul>
   *
   * @return Repeat mode to use
   */
  private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * Look for a shuffle mode in the following places:<br>
     * <ul>
     * <li>1. SharedPreferences in this activity</li>
     * <li>2. Current playlist</li>
     * <li>3. AudioService</li>
     * <li>4. Default: {@link Playlist.ShuffleMode#SEQUENTIAL}</li>
     * </ul>
     *
     * @return Shuffle mode to use
     */
  private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

   /**
     * Load the repeat mode from a shared preference.
     *
     * @return null if the preferences are not available, or the stored repeat mode otherwise.
     */
  private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPreferences3();
      if (prefs != null) {
          String name = prefs.getString(PREF_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());
          // valueOf throws IllegalArgumentException if the stored name is no longer a RepeatMode
          // constant.
          mode = Playlist.RepeatMode.valueOf(name);
      }
      return mode;
  }

    /**
     * Load the shuffle mode from a shared preference.
     *
     * @return null if the preferences are not available, or the stored shuffle mode otherwise.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            String name = prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

  /**
   * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
   */
  private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
          int savePosition = prefs.getInt(SAVE_LIST, 0);
          if (layoutManager != null) {
            layoutManager.scrollToPosition(savePosition);
          }
      }
  }

  private void saveListPosition() {
      if (layoutManager == null) {
          return;
      }
      // Records the first completely visible row; with none fully visible, NO_POSITION (-1) is
      // stored as 0. The playlist's player state name and current index are written with it in one
      // commit.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
          position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putInt(SAVE_LIST, position);
              if (playlist != null) {
                  editor.putString(SAVE_PLAYER_STATE, playlist.playerState.name());
                  editor.putInt(SAVE_CURRENT_TRACK, playlist.getCurrentIndex());
              }
              editor.commit();
          }
      }
  }

  /**
   * True whenever the service holds the same playlist as the activity, whatever the playback
   * state, and false without a service or playlist.
   */
  private boolean isCurrentPlaylistPlaying() {
      boolean result = false;
      if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              result = true;
          }
      }
      return result;
  }

  /**
   * Before Android M, WRITE_SETTINGS is granted at install, so only M and later need
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
      boolean result;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          result = true;
      } else {
          result = Settings.System.canWrite(this);
      }
      return result;
  }

  /**
   * Counts the device as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE; a
   * missing manager also counts as telephony.
   */
  private boolean hasTelephony() {
      boolean result = true;
      TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telephony != null &&
              telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
          result = false;
      }
      return result;
  }

  private void startTimeBlink() {
      if (blinker != null) {
          blinker.start();
      }
  }

  private static boolean isExternalStorageMounted() {
      boolean mounted = false;
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
          mounted = true;
      }
      return mounted;
  }

  /**
   * Expands the refresh item's action view at once when the menu exists; otherwise sets
   * `progressWhenReady` so onCreateOptionsMenu expands it later.
   */
  private void showRefreshMenu() {
      boolean postpone = true;
      if (refreshMenuItem != null) {
          MenuItemCompat.expandActionView(refreshMenuItem);
          postpone = false;
      }
      progressWhenReady = postpone;
  }

  private void hideRefreshMenu() {
      if (refreshMenuItem != null) {
          MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
  }

  /**
   * Bring the seek bar, times, title and buttons in line with the audio service.
   */
  private void updatePlaybackUi() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar == null) {
          return;
      }
      if (audioService != null && isCurrentPlaylistPlaying()) {
          seekBar.setEnabled(true);
          if (audioService.isPrepared()) {
              seekBar.setMax(audioService.getDuration());
              // The service's text is used only when there is no title view yet, no status text,
              // or the no_track text, so a newer title from a broadcast is not overwritten.
              if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
              }
              int position = audioService.getCurrentPosition();
              String currentPosition;
              if (position != -1) {
                  seekBar.setProgress(position);
                  currentPosition = TimeFormatter.format(position);
              } else {
                  seekBar.setProgress(0);
                  currentPosition = "0:00";
              }
              setCurrentTimeText(currentPosition);
              int duration = audioService.getDuration();
              // A duration of -1 is shown as "0:00".
              setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
              if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
              }
          } else {
              seekBar.setProgress(0);
          }
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // User drags seek the service only while it plays this playlist, but the time
                  // text follows the thumb either way.
                  if (fromUser && audioService != null) {
                      if (isCurrentPlaylistPlaying()) {
                          audioService.seekTo(progress);
                      }
                      setCurrentTimeText(TimeFormatter.format(progress));
                  }
              }

              @Override
              public void onStartTrackingTouch(SeekBar bar) {}

              @Override
              public void onStopTrackingTouch(SeekBar bar) {}
          });
          updatePlayPauseButtons(audioService.isPlaying());
          return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      // Rows are redrawn so their playback markers match the cleared state.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
          adapter.notifyDataSetChanged();
      }
  }

    /**
     * Save the playlist items.
     */
  private void savePlaylist() {
      Intent intent = new Intent("com.brirenex.lagutherain.Audio553024.PlaylistManager.action.SAVE",
            null, this, Audio553024_PlaylistManager.class);
      intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
      Audio553024_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
  }

      /**
       * Stop the blinking time display and make the time visible.
       */
    private void stopTimeBlink() {
        // The time view is made visible again so a blink stopped mid-cycle does not leave it
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

  /**
     * Handle a click on a list item.
     *
     * @param position Index of the element in the list that was clicked.
     */
  @Override
  public final void onItemClick(int position) {
      if (position < 0) {
          return;
      }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
     * Called when the context menu for a list item is created.
     *
     * @param contextMenu Context menu to be created
     * @param position Index of the list item
     */
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
        return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(MENU_TRACK_INFO, position, Menu.NONE,
          R.string.audio_context_menu_track_info);
    } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && hasTelephony()) {
        contextMenu.add(MENU_RINGTONE, position, Menu.NONE,
                R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
        contextMenu.add(MENU_NOTIFICATION, position, Menu.NONE,
                R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
        contextMenu.add(MENU_ALARM, position, Menu.NONE,
                R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
        contextMenu.add(MENU_SHARE, position, Menu.NONE,
                R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
      return (getString(R.string.Audio553024_activity_title));
  }
  @Override
  protected String getActivityTypeForAnalytics() {
      return "Audio";
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
      return false;
  }
  @Override
  public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  @Override
  protected boolean isParentReachable() {
      // Delegates to the shared helper with the "material" argument.
      return parentChecker.isReachable(this, "material");
  }
  @Override
  protected boolean isToolbarEnabled() {
      return true;
  }

    /**
     * Called when an activity started for a result exits; used after asking
     * for permission to write system settings.
     *
     * @param requestCode The request code sent to the external activity
     * @param resultCode Result code returned by the child activity
     * @param data Optional data returned by the child activity
     */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

      if (requestCode == REQUEST_WRITE_PERMISSION) {
          if (canWriteSettings()) {
              if (pendingRequestCode != -1 && pendingRequestType != -1) {
                  setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
              }
          } else {
              // Did not get permission
              pendingRequestCode = -1;
              pendingRequestType = -1;
          }
      }
      super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

 /**
     * Called when one of the player buttons is clicked
     */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService == null) {
        return;
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX,
          playlist != null ? playlist.getCurrentIndex() : 0);
      intent.putExtra(EXTRA_PLAYER_TYPE, 0);
      startService(intent);
      getEventName();
      getActivityTitleForAnalytics();
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (id == R.id.prev) {
      if (isCurrentPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getPreviousAction(),
            null, this, audioService.getClass());
        startService(intent);
        return;
      }
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        Intent nextIntent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
        startService(nextIntent);
        return;
      }
      if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
    } else if (id == R.id.indicator_repeat) {
        // Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
        // the new mode.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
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
    }
  }

    /**
     * Handle when an item in the context menu is selected.
     *
     * @param item Menu item that was selected
     */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // `onCreateItemContextMenu` stores the list position as the item id and the action as the
    // group id.
    int position = item.getItemId(); // the list item number
    // Items without a list position are left to the base class.
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int which = item.getGroupId();
    // Only the item is recorded here; showDialog triggers onPrepareDialog, which starts the fetch
    // for `pendingItem`.
    if (which == MENU_TRACK_INFO) {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          pendingItem = audioItem;
          showDialog(DIALOG_GETTING_INFO);
        }
      }
      return true;
    }
    switch (which) {
    case MENU_RINGTONE:
        if (ringtoneEnabled) {
            // The ringtone, notification and alarm cases share one chain: WRITE_SETTINGS first,
            // then external storage inside setRingtoneWithPermission, then setRingtone; the row
            // position travels as the request "type".
            if (canWriteSettings()) {
                setRingtoneWithPermission(REQUEST_FIRST_RINGTONE_PERMISSION, position);
            } else {
                requestWriteSettingsPermission(REQUEST_FIRST_RINGTONE_PERMISSION, position);
            }
        }
        break;
    case MENU_NOTIFICATION:
        if (notificationEnabled) {
            if (canWriteSettings()) {
                setRingtoneWithPermission(REQUEST_FIRST_NOTIFICATION_PERMISSION, position);
            } else {
                requestWriteSettingsPermission(REQUEST_FIRST_NOTIFICATION_PERMISSION, position);
            }
        }
        break;
    case MENU_ALARM:
        if (alarmEnabled) {
            if (canWriteSettings()) {
                setRingtoneWithPermission(REQUEST_FIRST_ALARM_PERMISSION, position);
            } else {
                requestWriteSettingsPermission(REQUEST_FIRST_ALARM_PERMISSION, position);
            }
        }
        break;
    case MENU_SHARE: {
        if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    String listeningTo = describeTrack(audioItem);
                    // An empty description falls back to a sentence naming the app, so the share
                    // text is never empty.
                    if (listeningTo.length() == 0) {
                        listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    }
        break;
    // Builds the AudioService play intent for the row and wraps it in a PendingIntent that the
    // cache service fires once the download finishes; a second PendingIntent that reloads the
    // saved playlist is attached to the play intent. Each PendingIntent takes its own
    // RequestCodes.next() value, because PendingIntents with equal intents and request codes would
    // be treated as one.
    case MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                Intent intent = new Intent(ACTION_NEW_TRACK, null, this, AudioService.class);
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                if (currentPlaylist != null) {
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio553024_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                }
                Intent loadIntent = Audio553024_PlaylistManager.createLoadIntent(this,
                        PLAYLIST_FILE);
                intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(
                        this, requestCode, intent, 0);
                if (pendingIntent != null) {
                    // A bound cache service is called directly; otherwise an explicit download
                    // intent starts the service with the same PendingIntent and auto-play set.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true,
                                pendingIntent);
                    } else {
                        Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                        downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        break;
    case MENU_DOWNLOAD:
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Same split as download-and-play: direct call when bound, a start intent with
                // auto-play off when not.
                if (audioCacheService == null) {
                    Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                    intent.putExtra(EXTRA_AUTOPLAY, false);
                    startService(intent);
                } else {
                    audioCacheService.downloadItem(audioItem.uri);
                }
            }
        }
        break;
    case MENU_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
            }
        }
        break;
    // Group ids 14 and 15 both play the selected track.
    case 14:
    case 15:
        // Play the selected track
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
    case MENU_PAUSE:
      // Pause and stop apply only when the row is the current track of the playlist the service is
      // playing, so they never touch another playlist's playback.
      if (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass()));
      }
      break;
    case MENU_STOP:
      if (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(),
            null, this, audioService.getClass()));
      }
      break;
    // For the current track of the playing playlist the service seeks to 0 and the cache item's
    // value is set to 0; for any other row only the cache item is updated, which requires a bound
    // cache service. Rows are redrawn only if something changed.
    case MENU_REWIND:
      if (audioService != null && playlist != null) {
        boolean updateUi = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemInt(playlist.getUri(position), 0);
          }
          updateUi = true;
        } else if (audioCacheService != null) {
          audioCacheService.setItemInt(playlist.getUri(position), 0);
          updateUi = true;
        }
        if (updateUi) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the cached copy of the row's track, directly when the cache service is bound and
    // through a start intent when not.
    case MENU_DELETE:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          if (audioCacheService == null) {
            Intent intent = new Intent(ACTION_CACHE_DELETE,
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
            startService(intent);
          } else {
            audioCacheService.deleteItem(audioItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
     * Perform activity initialization.
     *
     * @param savedInstanceState Most recent saved state, or null
     */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Inflates the music controls from their stub, wires every player button, sets up the list,
    // restores dialog and menu state, then obtains the playlist by building it, loading it or
    // waiting for a manager already at work. Services are bound later in onStart, so playback
    // waits for onServiceConnected.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio553024_activity_title);
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
        musicControls.setLayoutResource(R.layout.music_controls);
        // NO_ID lets the inflated controls keep the ids from their own layout, which
        // onToolbarSwatchReady and the button lookups rely on.
        musicControls.setInflatedId(View.NO_ID);
        if (musicControls.inflate() == null) {
            musicControls.setVisibility(View.GONE);
        }
    }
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
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
        button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
        button.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // recyclerView is dereferenced without a check here and in later methods, so the layout must
    // provide R.id.recycler.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

      if (defaultColor == -1) {
          defaultColor = AppInfo.getAppNameResId(this);
      }

      boolean showingDetail = false;
    if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
        lastFailedUrl = savedInstanceState.getString(BAD_HTML);
        pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM);
        showingDetail = pendingItem != null;
        trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
        trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
        trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
        trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
        trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
        trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
        trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
        statusText = savedInstanceState.getString(STATUS_TEXT);
        if (statusText != null) {
            setTrackTitle(statusText);
        }
        progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY);
        needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
        playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
    }
      Intent intent = getIntent();
      // Launch extras are read only on a fresh start, so recreating the activity after rotation
      // does not auto-play again.
      if (intent != null && savedInstanceState == null) {
          autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
          intent.getBooleanExtra(FROM_NOTIFICATION, false);
      }
      playFirstOnConnect = false;
      // When the manager is already loading or expanding, no new request is sent; its broadcast
      // will deliver the playlist, and a running expansion shows the refresh progress meanwhile.
      boolean synced = Audio553024_PlaylistManager.isLoadingOrExpanding(this);
      if (synced == false) {
          playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio553024_track_types,
                R.array.Audio553024_track_files);
          // An expandable playlist is loaded from the saved file through the manager; a static one
          // is built directly from the four resource arrays and shown at once.
          if (playlistExpandable) {
              needRefresh = true;
              long maxAge = AUTO_UPDATE_AGE;
              // While a track info dialog or a pending info request is being restored, the load
              // age becomes NO_AUTO_UPDATE instead of one day.
              if (showingTrackInfo || showingDetail) {
                  maxAge = NO_AUTO_UPDATE;
              }
              loadPlaylistIfStale(maxAge);
          } else {
              Playlist.PlaylistBuilder playlistBuilder =
                    new Playlist.PlaylistBuilder(this);
              playlistBuilder.id = PLAYLIST_ID;
              playlistBuilder = playlistBuilder.addTracks(this,
                    R.array.Audio553024_track_files,
                    R.array.Audio553024_track_titles,
                    R.array.Audio553024_track_descriptions,
                    R.array.Audio553024_track_types);
              playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
              playlistBuilder.shuffleMode = getShuffleMode();
              playlistBuilder.repeatMode = getRepeatMode();
              playlistBuilder.ownerClassName = getClass().getName();
              playlist = playlistBuilder.build();
              refreshAdapter();
          }
      } else {
        if (savedInstanceState == null) {
          playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio553024_track_types, R.array.Audio553024_track_files);
          needRefresh = playlistExpandable;
        }
        if (Audio553024_PlaylistManager.isExpanding(this)) {
          showRefreshMenu();
        }
    }

    // Volume keys on this screen adjust the music stream.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this,
          (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
        lastRotation = display.getRotation();
    }
    // -1 asks applyThemeColors to derive the colors from the toolbar theme until
    // onToolbarSwatchReady passes real ones.
    applyThemeColors(-1);
  }

  /**
     * Create a dialog to be displayed
     *
     * @param id Identifier of the dialog to create
     */
  @Override
  protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
          case DIALOG_TRACK_INFO: {
              // The inflated view is kept in `trackInfoView` so updateTrackInfoViews and
              // onSaveInstanceState can reach its children.
              trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
              dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // Closing the dialog by OK or cancel clears the flag, so it is no longer
                      // restored or refilled.
                      showingTrackInfo = false;
                  }
              }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      showingTrackInfo = false;
                  }
              }).create();
          }
          break;
          case DIALOG_GETTING_INFO: {
              ProgressDialog gettingInfoDialog = new ProgressDialog(this);
              dialog = gettingInfoDialog;
              gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
              gettingInfoDialog.setIndeterminate(true);
              // Cancelling the progress dialog cancels the running fetch, forgets the request and
              // removes the dialog instance; without a task it does nothing else.
              gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      if (pendingTask != null) {
                          pendingTask.cancel(true);
                          pendingTask = null;
                          pendingItem = null;
                          removeDialog(DIALOG_GETTING_INFO);
                      }
                  }
              });
          }
          break;
          default: {
              dialog = super.onCreateDialog(id);
          }
          break;
      }
      return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // The share item is forced onto the toolbar with its icon, or removed when sharing is off.
      if (showShareAction) {
        MenuItem item = menu.findItem(R.id.share);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      } else {
        menu.removeItem(R.id.share);
      }
      // The refresh item is kept only when the playlist can be refreshed, and a progress request
      // made before the menu existed is honoured now.
      if (needRefresh) {
          refreshMenuItem = menu.findItem(R.id.refresh);
          if (progressWhenReady) {
            showRefreshMenu();
          }
      } else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
    }

  @Override
  public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
      // The info fetch is cancelled and the service reference dropped so neither is used after the
      // activity is destroyed.
      if (pendingTask != null) {
          pendingTask.cancel(true);
          pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
  }

   /**
     * Called when an item in the options menu is selected
     *
     * @param item Menu item that was selected
     */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Refresh saves the scroll position before asking the manager to expand again. Repeat items
    // apply only with a playlist; shuffle items change the mode but leave `handled` false, so
    // those items also reach the base class.
    boolean handled = false;
    int current = item.getItemId();
    if (current == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    } else if (current == R.id.refresh) {
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
    } else if (current == R.id.repeat_mode_all) {
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
        }
    } else if (current == R.id.repeat_mode_off) {
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
        }
    } else if (current == R.id.repeat_mode_single) {
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
        }
    } else if (current == R.id.share) {
      String listeningTo = "";
      // A prepared service supplies the now-playing text, plus the URI for remote items; otherwise
      // the playlist's selected track is described, and with neither the app name is used.
      if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
              listeningTo = getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isRemote()) {
              if (listeningTo.length() > 0) {
                  listeningTo += " ";
              }
              listeningTo += item2.uri;
          }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningTo = describeTrack(playlist.getCurrentItem());
      }
      if (listeningTo.length() == 0) {
          listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
      startActivity(shareIntent);
      handled = true;
    } else if (current == R.id.shuffle_mode_off) {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (current == R.id.shuffle_mode_on) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (current == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(),
          null, this, audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position, player state and current index are saved on every pause so they survive
    // process death.
    saveListPosition();
    retainingInstance = false;
  }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The track info dialog is filled only while `showingTrackInfo` is set.
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
            }
            break;
            case DIALOG_GETTING_INFO: {
                final AudioItem item = pendingItem;
                // With nothing pending, for example a recreated dialog whose fetch had already
                // finished, the dialog is removed and the failure reported. The removal is posted
                // so it runs after `showDialog` has returned.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    return;
                }
                // Live streams fetch stream metadata by URL, unless the URL equals the last failed
                // one, in which case only the title is shown with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastFailed(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackResultListener(this, item));
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoLoadingListener listener = new TrackInfoLoadingListener(this, item);
                // Bundled assets are opened by path, prefixed with the playlist folder when one is
                // set: folder "audio" and URI "a.mp3" give "audio/a.mp3". If opening fails, the
                // request is dropped and the basic track info is shown through a posted runnable.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    pendingTask = assetInfoTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                // Tracks that are neither live streams nor assets are read through FileInfoTask
                // with their URI.
                FileInfoTask fileInfoTask = new FileInfoTask(listener);
                pendingTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
            }
            break;
        }
    }

    /**
     * Check the current shuffle and repeat modes in the options menu.
     *
     * @param menu Menu to prepare
     */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry matching the current shuffle and repeat modes, read through the
    // same preference-first lookups the indicators use.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
        SubMenu shuffleMenu = shuffleItem.getSubMenu();
        if (shuffleMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem shufflePref = shuffleMenu.findItem(shuffleModeId);
            if (shufflePref != null) {
                shufflePref.setChecked(true);
            }
        }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
        SubMenu repeatMenu = repeatItem.getSubMenu();
        if (repeatMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int repeatModeId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatModeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            MenuItem repeatPref = repeatMenu.findItem(repeatModeId);
            if (repeatPref != null) {
                repeatPref.setChecked(true);
            }
        }
    }
    return super.onPrepareOptionsMenu(menu);
  }

/**
     * Handle the outcome of requesting permissions at runtime.
     * @param requestCode Request code that was specified when requestPermissions()
     * was called.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the requested permissions.
     */
  @Override
  public void onRequestPermissionsResult(int requestCode,
        String[] permissions,
        int[] grantResults) {
      // `pendingRequestType` holds the row position stored by setRingtoneWithPermission; a denied
      // or empty result sets nothing. The pending request is cleared after every result, including
      // codes handed to the base class.
      switch (requestCode) {
          case REQUEST_FIRST_RINGTONE_PERMISSION: {
              if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
              }
          }
          break;
          case REQUEST_FIRST_NOTIFICATION_PERMISSION: {
              if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
              }
          }
          break;
          case REQUEST_FIRST_ALARM_PERMISSION: {
              if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
              }
          }
          break;
          default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingRequestCode = -1;
      pendingRequestType = -1;
  }

  @Override
  protected void onRestart() {
      super.onRestart();
      // Only an expandable playlist is refreshed when the activity returns: an EXPANDED status
      // expands again, and a SAVED status loads the file subject to the one-day age limit.
      if (playlistExpandable) {
          AdHelper.refresh();
          PlaylistStatus status = Audio553024_PlaylistManager.readStatus(this);
          if (status == PlaylistStatus.EXPANDED) {
              expandPlaylist();
          } else if (status == PlaylistStatus.SAVED) {
              loadPlaylistIfStale(LOAD_PLAYLIST_TOO_OLD_MILLISECONDS);
          }
      }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
      // Only records that a configuration change is retaining state; the value itself comes from
      // the base class.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

  @Override
  public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The info request is saved so onCreate can treat the restore as showing detail and
      // onPrepareDialog can refetch.
      if (pendingItem != null) {
          outState.putParcelable(PENDING_ITEM, pendingItem);
      }
      outState.putString(BAD_HTML, lastFailedUrl);
      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      // The scroll offset is read from the dialog only while it is showing; otherwise the last
      // stored offset is not written.
      if (showingTrackInfo && trackInfoView != null) {
          View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollViewView != null) {
              trackInfoScrollY = scrollViewView.getScrollY();
              outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
          }
      }
      outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(PROGRESS_WHEN_READY, progressWhenReady);
      outState.putBoolean(NEED_REFRESH, needRefresh);
      outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
      outState.putString(STATUS_TEXT, statusText);
  }

/**
     * Called when the activity is becoming visible to the user.
     */
  @Override
  public void onStart() {
    // Binds the player service unless a binding exists or is in progress, always binds the cache
    // service, and registers each receiver once. updatePlaybackUi runs now with whatever service
    // is known and runs again from onServiceConnected.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
        serviceBinding = true;
        Intent bindIntent = new Intent(ACTION_START,
                null, this, AudioService.class);
        bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
        bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      if (audioServiceReceiver == null) {
          IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
          intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
          intentFilter.addAction(BROADCAST_POSITION_CHANGED);
          intentFilter.addAction(BROADCAST_TRACK_CHANGED);
          intentFilter.addAction(BROADCAST_ERROR);
          intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          audioServiceReceiver = new AudioServiceReceiver();
          if (audioServiceReceiver != null) {
              broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
          }
      }
      if (setRingtoneReceiver == null) {
          IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
          intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
          intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          setRingtoneReceiver = new SetRingtoneReceiver();
          if (setRingtoneReceiver != null) {
              broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
          }
      }
      if (playlistManagerReceiver == null) {
          IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
          intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
          intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
          intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
          intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
          intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          playlistManagerReceiver = new PlaylistManagerReceiver();
          if (playlistManagerReceiver != null) {
              broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
          }
      }
    updatePlaybackUi();
  }

    /**
     * Called when the activity is no longer visible to the user.
     */
  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved on stop unless the manager is already saving or expanding, which would
    // write the same file.
    if (playlistExpandable && !Audio553024_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
    }
    if (cacheTask != null) {
        cacheTask.cancel(true);
        cacheTask = null;
    }
    // The player is unbound whenever a bind was requested, including one still pending, so onStart
    // can bind afresh.
    if (serviceBound || serviceBinding) {
        unbindService(playerConnection);
        serviceBound = false;
        serviceBinding = false;
    }
    stopTimeBlink();
    // The cache service is unbound unconditionally, matching the unconditional bind in onStart.
    unbindService(cacheConnection);
    cacheServiceBound = false;
      if (audioServiceReceiver != null) {
          broadcastManager.unregisterReceiver(audioServiceReceiver);
          audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
          broadcastManager.unregisterReceiver(setRingtoneReceiver);
          setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
          broadcastManager.unregisterReceiver(playlistManagerReceiver);
          playlistManagerReceiver = null;
      }
      // Views cached by lookups are dropped so the next start finds them again.
      titleView = null;
      seekBar = null;
      hideRefreshMenu();
  }

  @Override
  protected void onToolbarSwatchReady(int bodyColor, int toolbarColor) {
      // The body color becomes the controls background and is stored in `toolbarColor`; the
      // toolbar color goes to applyThemeColors, where -1 means derive from the theme.
      if (bodyColor != -1) {
          this.toolbarColor = bodyColor;
          LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
          if (musicControls != null) {
              musicControls.setBackgroundColor(this.toolbarColor);
          }
      }
      applyThemeColors(toolbarColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

    /**
     * SetRingtoneService receiver
     */
  public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (BROADCAST_RINGTONE_SET.equals(action)) {
              // Nothing to do
          } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
              // Nothing to do
          }
      }
  }

    /**
     * PlaylistManager receiver
     */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
          boolean currentlyPlaying = audioService != null
              && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));
          Playlist.RepeatMode newRepeatMode = getRepeatMode();
          Playlist.ShuffleMode newShuffleMode = getShuffleMode();
          Playlist newPlaylist = Audio553024_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null) {
            playlist = newPlaylist;
            playlist.repeatMode = newRepeatMode;
            playlist.shuffleMode = newShuffleMode;
            syncServicePlaylist(playlist);
            refreshAdapter();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            savePlaylist();
            if (currentlyPlaying) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
            }
            isUiRefreshEnabled();
            updatePlaybackUi();
            isDebugEnabled();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
              startTimeBlink();
            }
            isCacheSyncEnabled();
          }
        } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
          // No saved playlist could be loaded, so one is built by expanding the track resources.
          expandPlaylist();
        } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
          boolean currentlyPlaying = audioService != null
              && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));
          Playlist.RepeatMode newRepeatMode = getRepeatMode();
          Playlist.ShuffleMode newShuffleMode = getShuffleMode();
          Playlist newPlaylist = Audio553024_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null) {
            playlist = newPlaylist;
            playlist.repeatMode = newRepeatMode;
            playlist.shuffleMode = newShuffleMode;
            syncServicePlaylist(playlist);
            refreshAdapter();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            if (currentlyPlaying) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
            }
            isCacheSyncEnabled();
          }
          hideRefreshMenu();
        } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
          // Nothing to do
        } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
          // The status extra is the name of a PlaylistStatus constant; only ERROR_EXPANDING
          // changes the screen, by hiding the refresh progress.
          String status = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
          if (status != null) {
            PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
            switch (statusValue) {
              case ERROR_EXPANDING:
                hideRefreshMenu();
                break;
              default:
                break;
            }
          }
        }
    }
  }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        isCacheSyncEnabled();
    }
  }

    /**
     * Handle AudioService broadcasts
     */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!isCurrentPlaylistPlaying()) {
            return;
        }
        if (BROADCAST_STATE_CHANGED.equals(action)) {
          String stateChangeValue = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
          intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
          // valueOf throws if the state extra is missing or not a PlaybackState name.
          AudioService.PlaybackState stateChange = AudioService.PlaybackState.valueOf(stateChangeValue);
          switch (stateChange) {
            // While preparing, the pause button shows at once and the time resets to "0:00",
            // before any position arrives.
            case Preparing:
              if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopTimeBlink();
              if (seekBar != null) {
                  seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              if (seekBar == null) {
                  seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              stopTimeBlink();
              // A stopped player clears the title unless it already shows the no_track text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
              }
              break;
            case Playing:
              isUiRefreshEnabled();
              // A full refresh restarts the once-a-second progress loop, which ended when playback
              // last paused.
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              stopTimeBlink();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              startTimeBlink();
              break;
            default:
              break;
          }
          // Rows are redrawn after every state change so their playback markers follow it.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
            if (seekBar == null) {
                isDebugEnabled();
                return;
            }
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
          isTitleUpdateEnabled();
          String now_playing_text = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
          // An empty title becomes the no_track text; a non-empty one is blanked while the service
          // is stopped and the status is not no_track.
          if (now_playing_text == null || now_playing_text.length() == 0) {
            now_playing_text = getString(R.string.no_track);
          } else if (audioService != null
                  && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
              now_playing_text = "";
          }
          setTrackTitle(now_playing_text);
        } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
          // Nothing to do
        } else if (BROADCAST_ERROR.equals(action)) {
          String errorMessage =
            intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
              setTrackTitle(errorMessage);
          }
        }
    }
  }

    /**
     * Synchronize playlist status with cache status.
     */
    final class CacheSyncTask extends AsyncTask {
      Audio553024 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean wasChanged = false;
            // With both a playlist and a cache service, one of two passes runs: with the service
            // also playing states are reconciled, without it only the cached flag is.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatches
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled() == true) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached is unflagged when caching is off or its
                                // file is gone. A DOWNLOADED record that is not flagged becomes
                                // cached if its file exists, and otherwise returns to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        wasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // The item was downloaded, but the file is not there
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable non-live item is
                                // downloaded now; a PLAYING or STREAMING record that is not the
                                // service's current item is set to STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    wasChanged = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if (playlistMatches && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    wasChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled() == true) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(uri);
                                // Without a service, a cached record whose file exists and caching
                                // is on is skipped; any other cached record is unflagged, and only
                                // DOWNLOADED records among the uncached are flagged or reset.
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // The item was downloaded, but the file is not there
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                wasChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return wasChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object args) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            Boolean wasChanged = (Boolean) args;
            if (!isCancelled() && wasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
