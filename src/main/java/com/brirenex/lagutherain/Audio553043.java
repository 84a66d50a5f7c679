/*
 * Shows one screen's audio playlist and drives playback through a bound AudioService, with
 * downloads and cache state handled through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or requested from Audio553043_PlaylistManager through LOAD
 * and EXPAND intents; the manager's results come back as local broadcasts and are read from its
 * static current playlist. onStart binds both services and registers three receivers, and onStop
 * undoes all of this, so every service call checks for a null reference or a false bound flag
 * first. Player broadcasts drive the seek bar, time labels, title and play/pause buttons, but only
 * while the service holds the same playlist as this screen. The playlist context menu adds
 * ringtone, notification and alarm setting behind a write-settings and storage permission chain,
 * plus sharing, track info dialogs and cache actions.
 */
package com.brirenex.lagutherain;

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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu listener; refreshPlaylistAdapter passes this for those roles.
 */
public class Audio553043 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ContextMenuListener,
            PlaylistAdapter.ItemClickListener
{

    //----------------------------Variables------------------------------------

    // Dialog ids
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * These ids go to showDialog and removeDialog. onCreateDialog builds an AlertDialog for id 2
     * and a ProgressDialog for id 3, and onPrepareDialog starts the info fetch each time id 3 is
     * shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and it is passed to
     * AppInfo.getAppName when the share text falls back to the app name.
     */
    int accentColor = -1;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The Stopped and
     * now-playing handlers and updateServiceUi compare it with the no_track string. It is saved in
     * instance state as "StatusText".
     */
    private String statusText;

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    // Runtime permissions (Marshmallow and newer)
    private static final int REQUEST_CHECK_SETTINGS = 50;
    /**
     * These three codes are both the runtime permission request codes and the pending-action
     * values; onRequestPermissionsResult and checkStoragePermissionThenSet map each to a
     * RingtoneManager type.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOT_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * The pending request and its track index outlive the confirm dialog, the permission prompt
     * and the system settings screen. -1 means nothing is pending, and the two fields are always
     * set and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    // Media player
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean keepAlive = true;
    /**
     * One Toast is reused so that a new mode message replaces the text of the one shown; showToast
     * creates it lazily.
     */
    private Toast toast = null;
    /**
     * Starting icon colors only; applyThemeColors in onCreate and onToolbarSwatchReady replaces
     * both.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * Comes from the binder in onServiceConnected and is dropped only in onDestroy, so it can
     * still be set after a disconnect while serviceBound is false.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so onStart and playTrackAt do not bind a second time while
     * a connection is on its way; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context menu entries are added and acted on, and whether share is a
     * toolbar action; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by each blinker tick so the current time label flashes while playback is paused.
     */
    private boolean timeLabelVisible = false;

    /**
     * Posts the track info result and error work onto the main thread's queue.
     */
    private final Handler uiHandler = new Handler();
    /**
     * A static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();

    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Each receiver is created and registered with the LocalBroadcastManager in onStart only while
     * null, then unregistered and nulled in onStop, so one start registers each receiver once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    /**
     * True from the cache connection's onServiceConnected until its disconnect or onStop.
     */
    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheServiceState;

    /**
     * Remembers a request to show refresh progress made before onCreateOptionsMenu had found
     * refreshMenuItem; that method replays it. It is saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so showRefreshMenu has no item and
     * only records the request.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need expanding by the playlist manager; it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack holds the launch intent's "AutoPlayTrack" extra, with -1 for none. Whichever
     * of onServiceConnected and refreshPlaylistAdapter first has both a playlist and a service
     * consumes it and resets it, so the track starts once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated in onCreateDialog for the track info dialog; updateTrackInfoViews and
     * onSaveInstanceState do nothing with it while it is null.
     */
    private View trackInfoView;

    // Dialog fields
    boolean showingTrackInfo;
    /**
     * The dialog fields below are written to and read from instance state, so an open track info
     * dialog or a running fetch survives recreation with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask pendingTrackInfoTask;

    /**
     * Marked volatile for access across threads. hasNewBadHtml compares a stream URL with it, and
     * it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * These views are looked up lazily with findViewById and cached; onStop nulls trackTitleView
     * and progressBar so the next start looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The blinker repeats this runnable; the Paused state and the paused checks after loading or
     * connecting start it, and stopBlinking stops it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label when the flag is true and hides it when false, then flips
            // the flag, so the label alternates between visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    // Toolbar menu items that are needed outside onCreateOptionsMenu
    private MenuItem refreshMenuItem;

    //--------------------Inner classes--------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * Read from the background thread; it must be set before execute, because doInBackground
         * reads it without a null check.
         */
        Audio553043 activity;

        /**
         * Brings cache records in line with the files on disk and with the player's state, and
         * returns Boolean.TRUE when any record changed so onPostExecute can refresh the list. Each
         * loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            // runs in background thread
            boolean changed = false;

            // With no playlist or no cache service, nothing is checked and FALSE is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                // With no player bound, only the file checks run; the play-state step needs the
                // service.
                if (activity.audioService == null) {
                    int size = activity.playlist.size();
                    for (int integer = 0; integer < size; ++integer) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem _item = activity.playlist.getItem(integer);
                        if (_item == null) {
                            continue;
                        }
                        String uri = _item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);
                            // A record flagged as cached whose file is missing loses the flag.
                            // When caching is disabled, exists stays false, so every cached flag
                            // in the playlist is cleared.
                            if (item.cached) {
                                boolean exists = false;

                                if (cacheEnabled && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                    exists = (new File(activity.cacheService.getItemPath(item.fileName))).exists();
                                }
                                if (!exists) {
                                    // File doesn't exist - reset flag
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;

                                if (cacheEnabled && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                    exists = (new File(activity.cacheService.getItemPath(item.fileName))).exists();
                                }
                                if (exists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // shouldPlay is true only when the service holds this playlist. Otherwise the
                    // current item is AudioItem.empty(), which the isSameAs test on each track
                    // compares against.
                    boolean shouldPlay = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = shouldPlay ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int integer = 0; integer < size; ++integer) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem _item = activity.playlist.getItem(integer);
                        if (_item == null) {
                            continue;
                        }
                        String uri = _item.uri;
                        boolean isCurrent = _item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);
                            if (item.cached) {
                                boolean exists = false;

                                if (cacheEnabled && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                    exists = (new File(activity.cacheService.getItemPath(item.fileName))).exists();
                                }
                                if (!exists) {
                                    // File doesn't exist - reset flag
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;

                                if (cacheEnabled && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                    exists = (new File(activity.cacheService.getItemPath(item.fileName))).exists();
                                }
                                if (exists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state is read from the record fetched at the start of this step.
                            CacheItem.CacheState state = item.state;

                            // With auto-download on, queued items start downloading unless they
                            // are live streams or not downloadable. PLAYING and STREAMING records
                            // are reset to STOPPED when the service is not playing that item, such
                            // as when it plays another playlist.
                            if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                if (_item.isDownloadable() && !_item.type.isLiveStream()) {
                                    activity.cacheService.downloadItem(_item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Service is not playing this item
                                if (!shouldPlay || !isCurrent) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's record takes its state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service leaves the
                        // record as it was.
                        if (shouldPlay && isCurrent) {
                            // Service is playing this item
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return (changed ? Boolean.TRUE : Boolean.FALSE);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // runs in main thread (UI)
            Boolean _changed = (Boolean) changed;

            // A cancelled task or a pass with no changes leaves the list as it is; otherwise the
            // whole adapter is refreshed.
            if (!isCancelled() && _changed) {
                RecyclerView listView = activity.playlistView;
                if (listView != null) {
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts onto the controls and the list. It is registered in onStart for
     * the state, position, now-playing text, track change and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Drops every broadcast while the service holds another playlist, so playback started
            // from another screen does not move this screen's seek bar or title.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state name, so the extra must hold a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button, because the guard above makes
                    // isCurrentPlaylistPlaying true, stops the blinker and resets progress and
                    // time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // progressBar is looked up again because onStop nulls it and a broadcast
                        // can arrive before updateServiceUi runs.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(com.brirenex.lagutherain.R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);   // reset seekbar
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // if statusText contains error/warning, don't overwrite it.
                        if (statusText != null && !statusText.equals(getString(com.brirenex.lagutherain.R.string.no_track))) {
                            // Example: when statusText equals the no_track string, or is null, the
                            // title is left as it is; any other text, such as a track name or an
                            // error message, is replaced by an empty title.
                            setTrackTitle("");
                        }
                        break;
                    // updateServiceUi reads the duration and position again and schedules
                    // progressUpdater while playing.
                    case Playing:
                        updateServiceUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The play button returns and the time label starts flashing until the next
                    // state change calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so every state change refreshes the whole list.
                // playlistView is set in onCreate and used here without a null check.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is in the same units as the duration given to
                // progressBar.setMax, and TimeFormatter turns it into the label text.
                if (progressBar != null) {
                    int currentTime = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
            } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string. A stopped service whose
                // status is something other than no_track gets an empty title instead of the new
                // text.
                String title = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(com.brirenex.lagutherain.R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();

                        // if statusText contains error/warning, don't overwrite it.
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.brirenex.lagutherain.R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (!"com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED is excluded by name and has no
                // effect. A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Broadcast Receiver for communication with {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both SetRingtoneService outcomes are matched here and change nothing on screen.
            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio553043_PlaylistManager. The playlist is not in the intent; it is read from the
     * manager's static current playlist.
     */
    public class PlaylistManagerReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lagutherain.Audio553043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when a service is bound and either
                // holds no playlist or holds the same playlist as the one shown before this load.
                boolean shouldPlay = (audioService == null ? false :
                        (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read first, preferences before the old playlist, so the loaded
                // playlist takes the saved shuffle and repeat modes instead of the ones stored
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist _playlist = Audio553043_PlaylistManager.getCurrentPlaylist();

                // Set playlist to display (if any has been received)
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setServicePlaylist keeps the service's current track selected in the new
                    // instance; the shouldPlay step below then hands the same instance over again
                    // and resets the start position.
                    setServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The loaded playlist is written back through the manager after each load.
                    savePlaylist();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceUi();
                    // After a load that finds the service paused on this playlist, the time label
                    // starts flashing as it does on a Paused broadcast.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // blink when paused
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.brirenex.lagutherain.Audio553043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist file, the playlist is expanded from the resource arrays
                // instead, and refresh progress is shown.
                requestPlaylistExpand();
            } else if ("com.brirenex.lagutherain.Audio553043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except no save is sent (requestPlaylistExpand asks the
                // manager to save after expanding) and no UI resync is made. Refresh progress is
                // hidden whether or not a playlist arrived.
                boolean shouldPlay = (audioService == null ? false :
                        (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist _playlist = Audio553043_PlaylistManager.getCurrentPlaylist();

                // Set playlist to display (if any has been received)
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.brirenex.lagutherain.Audio553043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirenex.lagutherain.Audio553043.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for an unknown name. Only ERROR_EXPANDING changes
                // anything: it stops the refresh progress.
                String statusMessage = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");

                if (statusMessage != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);

                    switch (status) {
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

    /**
     * Ties this screen to the player once the bind from onStart or playTrackAt completes,
     * reconciling the two playlists and running any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read through the binder's serviceRef; the later steps check
            // audioService for null before using it.
            audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are synced first, so they reflect the service even when this screen has
            // no playlist yet.
            updateServiceUi();

            // blink when paused
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // set playlist to service
            if (playlist != null && audioService != null) {
                // An empty service takes this playlist. A service holding the same playlist keeps
                // its own instance, which this screen adopts so both share index and mode changes.
                // A service holding another playlist keeps it, and isCurrentPlaylistPlaying stays
                // false.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Service has no playlist: give it this Activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Use the service's instance of the playlist
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // The adapter must show the adopted service instance, or its rows would track
                    // a stale copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Example: launched with AutoPlayTrack 3 while the playlist already exists, the
                // connection plays track 3 once and resets the field to -1. Without a playlist,
                // refreshPlaylistAdapter consumes it later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, and playTrackAt rebinds
            // when it sees serviceBound false.
            serviceBound = false;
        }

    };

    /**
     * Selects the shared "audio_cache.dat" store, then merges the old per-screen cache file into
     * it and deletes that file; the merge needs the store selected first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Assumes the binder is a ServiceBinder wrapping an AudioCacheService; any other
            // binder throws ClassCastException.
            cacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");

            String oldCache = "Audio553043_cache.dat";
            cacheService.mergeAndDelete(oldCache);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A lost cache connection also drops cacheServiceState.
            cacheBound = false;
            cacheServiceState = null;
        }
    };

    //-----------------------Runnables--------------------

    private Runnable progressUpdater = new Runnable() {
        // Shows the service's position once per tick and posts itself again after 1000 ms only
        // while the service plays, so the chain ends by itself on pause or stop. A position of -1
        // means none is known: it goes to the bar as is and the label shows 0:00.
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int currentTime = audioService.getCurrentPosition();

                if (currentTime != -1) {
                    progressBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    progressBar.setProgress(currentTime);    // -1
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);  // 1 sec
                }
            }
        }
    };

    //----------------------------Methods--------------------------------------
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.brirenex.lagutherain.R.array.activity_000_classes);
    }

    private void checkStoragePermissionThenSet(int permissionRequest, int trackIndex) {
        // Pending values are stored before any branch, so the rationale dialog's listener and
        // onRequestPermissionsResult can read the request and track later.
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;

        // Without the storage permission the action waits for the user; it runs at once only when
        // the permission is already granted.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.
                String infoText = getString(com.brirenex.lagutherain.R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored code, so the answer returns
                        // to onRequestPermissionsResult; cancel or any other button clears the
                        // pending state.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio553043.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing with back or a tap outside also forgets the pending action.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(infoText, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // Permission has already been granted
            switch (permissionRequest) {
            // The request code picks the sound type; an unknown code does nothing, and the pending
            // state is cleared either way.
            case PERMISSION_SET_RINGTONE:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_SET_NOT_SOUND:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_SET_ALARM_SOUND:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                // do nothing
                break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the share text for one item. Example: title "Intro", no artist, album "Live", year
     * "1999" gives "Intro (Live, 1999)". A URL source is appended after a space. An item with no
     * title uses only its source. A non-empty result is wrapped in the listening_to string; an
     * empty one is returned as it is.
     */
    private String describeNowPlaying(AudioItem item) {
        // Example, traced: title "Intro", artist "Band", no album, year "2001" gives "Intro (Band,
        // 2001)"; an untitled item with an empty uri stays "" and is returned as "".
        String describe = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                describe = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    describe += " (";
                    if (hasArtist) {
                        describe += artist;
                        if (hasAlbum) {
                            describe += (", " + album);
                        }
                        if (hasYear) {
                            describe += (", " + year);
                        }
                    } else if (hasAlbum) {
                        describe += album;
                        if (hasYear) {
                            describe += (", " + year);
                        }
                    } else if (hasYear) {
                        describe += year;
                    }
                    describe += ")";
                }

                if (item.isRemote()) {
                    if (describe.length() > 0) {
                        describe += " ";
                    }
                    describe += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    describe = item.uri;
                }
            }
        }

        // The empty result lets the share callers substitute the app name text.
        return describe.length() > 0 ? getString(com.brirenex.lagutherain.R.string.listening_to, describe) : "";
    }

    /**
     * Explains why the system write-settings screen is needed, then opens it for this package on
     * OK. The return lands in onActivityResult, which resumes the stored request through
     * checkStoragePermissionThenSet once writing is allowed.
     */
    private void requestWriteSettingsPermission(int permissionRequest, final int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        String infoText = getString(com.brirenex.lagutherain.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the per-app write-settings screen; REQUEST_CHECK_SETTINGS marks the
                    // result for onActivityResult.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                    Audio553043.this.startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(infoText, confirmListener, cancelListener);
    }

    /**
     * Checks in order, with a toast and return on the first failure: storage mounted, a playlist,
     * a valid index and item, not a live stream, and, for ringtones only, a cell radio. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                // isValidIndex turns an out-of-range index, such as a cleared -1, into the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.brirenex.lagutherain.R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Example: on a device whose TelephonyManager reports PHONE_TYPE_NONE, a
                    // ringtone request is refused, while notification and alarm requests continue.
                    if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.brirenex.lagutherain.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // SetRingtoneService reports back through the RINGTONE_SET and ERROR
                    // broadcasts that SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.brirenex.lagutherain.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.brirenex.lagutherain.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.brirenex.lagutherain.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type) {
        int nameId;
        // Maps the three RingtoneManager types used by this screen to display names; any other
        // type throws IllegalArgumentException with the type number in its message.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = com.brirenex.lagutherain.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = com.brirenex.lagutherain.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameId = com.brirenex.lagutherain.R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for system settings writes, so writing always
        // counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only a reported PHONE_TYPE_NONE
        // returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshMenu() {
        // With the menu item known, the refresh action view is expanded now; otherwise the request
        // is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is always cleared, so a hide before the menu exists cancels an earlier queued
        // show.
        startProgressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean preparing) {
        // Pause shows only when the argument is true and the service holds this playlist;
        // otherwise play shows. Example: true while the service plays another screen's playlist
        // still shows play. Exactly one of the two buttons is visible afterwards.
        boolean showPause = (preparing && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.brirenex.lagutherain.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.brirenex.lagutherain.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers back and outside taps.
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.brirenex.lagutherain.R.string.Audio553043_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // getSavedRepeatMode falls back to OFF whenever preferences exist, so the playlist,
        // service and OFF fallbacks here run only when getPlaybackPrefs returns null.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // As with repeat, the saved value, defaulting to SEQUENTIAL, wins whenever preferences
        // exist.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPlaybackPrefs();
        if (preferences != null) {
            // Enum.valueOf throws if a stored name is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPlaybackPrefs();
        if (preferences != null) {
            // The key "PLAYLIST_MODE" holds the shuffle mode name; setShuffleMode writes the same
            // key.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private SharedPreferences getPlaybackPrefs() {
        // Playback modes live in their own private preferences file, separate from the list scroll
        // state kept by getPreferences.
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
    }

    private void setTrackTitle(String text) {
        // statusText is updated before the view lookup, so comparisons see the new text even when
        // the title view is not in the layout.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.brirenex.lagutherain.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.brirenex.lagutherain.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.brirenex.lagutherain.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrackAt(int position) {
        // select track in playlist
        if (playlist != null) {
            // The index is set on the playlist before the service gets it, so the service and this
            // screen agree on the current track.
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, so nothing plays when no adapter exists or the position
        // has no row there.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if (item != null && audioService != null) {
            // The playlist is handed over first; the play intent then carries only the track
            // index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            newIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
            startService(newIntent);
            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;

            // When the connection was lost but audioService is still set, this rebinds and
            // onServiceConnected syncs the controls; otherwise they sync at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceUi();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Set to Activity
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to shuffle reorders this screen's playlist at once.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set to the service's playlist
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when its order differs from this screen's,
            // so a shared instance that was just shuffled above is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save shuffle mode
        SharedPreferences preferences = getPlaybackPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Update current service
        if (audioService != null) {
            // The service's repeat mode is set first, so a track ending right now follows the new
            // mode.
            audioService.setRepeatMode(mode);
        }
        // Set to Activity
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save repeat mode
        SharedPreferences preferences = getPlaybackPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateModeIcons() {
        // Both getters put saved preferences first, so the icons show what the toggles last
        // stored.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(com.brirenex.lagutherain.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.brirenex.lagutherain.R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                // SHUFFLE keeps the current drawable and only changes the tint to the active
                // color.
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.brirenex.lagutherain.R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(com.brirenex.lagutherain.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.brirenex.lagutherain.R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.brirenex.lagutherain.R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.brirenex.lagutherain.R.drawable.ic_repeat_black_24dp));
                    // This colorPrimary filter is replaced after the switch by the active-color
                    // SRC_IN filter, so ALL_TRACKS and ONE_TRACK end with the same tint.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.brirenex.lagutherain.R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text, then reused with new text for each later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service's playlist is the same playlist as this screen's, whatever its
        // playback state; a paused or stopped service on this playlist still counts. No service or
        // no playlist gives false.
        return (audioService == null || playlist == null ? false :
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasNewBadHtml(String url) {
        // True for a non-null URL other than lastBadHtml; a null URL gives false. onPrepareDialog
        // uses it to choose between a stream fetch and empty metadata.
        return (url != null && !url.equals(lastBadHtml));
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected
    private void setServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the instance this screen shows, the index search
                // is skipped; only the player state is copied.
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    // A service playing a different playlist is left alone, and nothing is handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new playlist, first as an item
                    // and then by uri. Example: current item X at index 5 of the new list gives 5.
                    int foundTrackIndex = servicePlaylist.getCurrentIndex();
                    if (foundTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(foundTrackIndex), audioService.getCurrentItem())) {
                        // find by audio item, then by source
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            foundTrackIndex = newPlaylist.indexOf(currentItem);
                            if (foundTrackIndex == -1) {
                                foundTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            foundTrackIndex = -1;
                        }
                    }
                    // A result of -1, or one past the end, leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(foundTrackIndex)) {
                        newPlaylist.setCurrentIndex(foundTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service held no playlist, which then takes the new one as it
            // is.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both the pending task and the pending item are cleared first. The dialog work is then posted
     * to uiHandler, so it runs on the main thread's queue even when the caller is not.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        clearTrackInfo();

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed here, before the info dialog opens.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Reference equality with StreamMetadata.empty() marks missing metadata; the
                    // title is then the item title alone and the stats row stays hidden.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String NEWLINE = System.getProperty("line.separator");

                        // Example: item title "Radio" and song title "News" give "Radio", two line
                        // separators, then "News"; an empty song title leaves "Radio".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
                                item.title + NEWLINE + NEWLINE + metadata.getSongTitle() :
                                item.title);
                        // A nonzero status picks the online string, zero the offline one; listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        trackInfoShoutcast = getString(metadata.status != 0 ? com.brirenex.lagutherain.R.string.metadata_status_online :
                                com.brirenex.lagutherain.R.string.metadata_status_offline) +
                                NEWLINE + getString(com.brirenex.lagutherain.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                NEWLINE + getString(com.brirenex.lagutherain.R.string.metadata_peak_listeners, metadata.peakListeners) +
                                NEWLINE + getString(com.brirenex.lagutherain.R.string.metadata_max_listeners, metadata.maxListeners) +
                                NEWLINE + getString(com.brirenex.lagutherain.R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always blank here, so updateTrackInfoViews hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoViews();

                    // The flag is set before showDialog, so onPrepareDialog fills the views from
                    // the fields set above.
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished track info fetch.
     */
    void clearTrackInfo() {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Readies the track info dialog to open at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private void updateServiceUi() {
        // Always looked up fresh, because onStop nulls progressBar and the layout may have
        // changed.
        progressBar = (SeekBar) findViewById(com.brirenex.lagutherain.R.id.seekbar);
        if (progressBar != null) {
            // No service, or a service holding another playlist, resets every control to the idle
            // state with the no_track title and refreshes the list.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.brirenex.lagutherain.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, the status is null or the status still shows no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.brirenex.lagutherain.R.string.no_track))) {
                        String track = audioService.getNowPlayingText();
                        setTrackTitle(track);
                    }
                    // A position of -1 shows as zero on both the bar and the label.
                    int currentTime = audioService.getCurrentPosition();

                    if (currentTime != -1) {
                        progressBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, this starts the progressUpdater chain.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);  // 1 sec
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar) {
                    }

                    // Only user-initiated changes seek the player
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // A drag seeks only while the service holds this playlist, but the
                            // label follows the drag either way.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag; a prepared but paused track shows
                // play.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            // Nothing happens until the time view has been found; the label is then left visible,
            // never hidden.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void savePlaylist() {
        Intent newIntent = new Intent("com.brirenex.lagutherain.Audio553043.PlaylistManager.action.SAVE", null, this, Audio553043_PlaylistManager.class);
        newIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553043_playlist.json");
        // The manager reads the playlist from its static slot, so it is set before the SAVE intent
        // is sent.
        Audio553043_PlaylistManager.setCurrentPlaylist(playlist);
        startService(newIntent);
    }

    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // The list starts at row 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (playlistLayoutManager != null) {
            // -1 if none of the views is completely visible
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();

            // No fully visible row gives -1, which is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are saved with the scroll position, in
                        // the activity's own preferences file.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //----------------------------Public methods--------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        // Checks the submenu entries that match the current modes each time the menu opens; a
        // missing menu item or submenu is skipped.
        SubMenu subMenu;
        MenuItem item = optionsMenu.findItem(com.brirenex.lagutherain.R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        com.brirenex.lagutherain.R.id.shuffle_mode_off : com.brirenex.lagutherain.R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = optionsMenu.findItem(com.brirenex.lagutherain.R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selectedItemId = com.brirenex.lagutherain.R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    selectedItemId = com.brirenex.lagutherain.R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    selectedItemId = com.brirenex.lagutherain.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedItemId = com.brirenex.lagutherain.R.id.repeat_mode_all;
                    break;
                default:
                    // do nothing
                    break;
                }
                item = subMenu.findItem(selectedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id the action; an id of -1 goes
        // straight to the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent alarmIntent;
            switch (item.getGroupId()) {
            case 1:
                // Set Ringtone
                if (ringtoneMenuEnabled) {
                    // On API 23 and above the system write-settings permission comes first, then
                    // storage; the pending request keeps the position across both steps.
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(PERMISSION_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                    }
                }
                break;
            case 2:
                // Set Notification Sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(PERMISSION_SET_NOT_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_NOT_SOUND, position);
                    }
                }
                break;
            case 3:
                // Set Alarm Sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(PERMISSION_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                // Share "Now Playing"
                if (shareMenuEnabled) {
                    // Either a share intent or an error message id is set, never both.
                    Intent sendIntent = null;
                    int messageId = -1;

                    if (playlist != null) {
                        AudioItem _item = playlist.getItem(position);
                        if (_item != null) {
                            String text = describeNowPlaying(_item);
                            // An item with no title and no uri shares the listening_to text with
                            // the app name instead.
                            if (text.length() == 0) {
                                text = getString(com.brirenex.lagutherain.R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            messageId = com.brirenex.lagutherain.R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = com.brirenex.lagutherain.R.string.error_no_playlist;
                    }
                    if (messageId != -1) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem _item = playlist.getItem(position);
                    if (_item != null) {
                        // Showing the progress dialog starts the fetch in onPrepareDialog, which
                        // reads this pending item.
                        pendingTrackInfoItem = _item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download and play when downloaded
                if (playlist != null) {
                    AudioItem _item = playlist.getItem(position);
                    if (_item != null && _item.isDownloadable() && !_item.type.isLiveStream()) {
                        PendingIntent onPlayIntent;
                        // Each PendingIntent takes a fresh request code from RequestCodes.next, so
                        // the play and load intents do not match each other or earlier ones.
                        int requestCode = RequestCodes.next();
                        final Playlist _playlist = playlist;
                        final String title = _item.title;
                        Intent intent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",null, this, AudioService.class);
                        intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
                        intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                        if (_playlist != null) {
                            intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", _playlist.id);
                        }
                        intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553043_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that reloads the saved playlist
                        // file, along with the playlist id, manager prefix and title, so the
                        // service can start the track after the download.
                        Intent intent2 = Audio553043_PlaylistManager.createLoadIntent(this, "Audio553043_playlist.json");
                        int requestCode2 = RequestCodes.next();
                        PendingIntent intentLoadPlaylist = PendingIntent.getService(this, requestCode2, intent2, 0);
                        intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", intentLoadPlaylist);
                        // onPlayIntent is given to the cache service, which the bound service or
                        // the DOWNLOAD intent uses once the download completes.
                        onPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (onPlayIntent == null) {
                            Toast.makeText(this, com.brirenex.lagutherain.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // With no bound cache service, the same request goes through a
                            // start-service intent with the autoplay extras.
                            if (cacheService != null) {
                                cacheService.download(_item.uri, false, true, onPlayIntent);
                            } else {
                                alarmIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                alarmIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", _item.uri);
                                alarmIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                alarmIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", onPlayIntent);
                                startService(alarmIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem _item = playlist.getItem(position);
                    if (_item != null) {
                        if (_item.isDownloadable() && !_item.type.isLiveStream()) {
                            // Live streams and non-downloadable items are skipped; an unbound
                            // cache service gets the request as an intent with AUTOPLAY false.
                            if (cacheService == null) {
                                alarmIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                alarmIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", _item.uri);
                                alarmIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                                startService(alarmIntent);
                            } else {
                                cacheService.downloadItem(_item.uri);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs a bound cache service; without one, this does nothing.
                    AudioItem _item = playlist.getItem(position);
                    if (_item != null) {
                        cacheService.cancelDownload(_item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen row.
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and this row is
                    // its current track.
                    boolean shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (shouldPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        alarmIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(alarmIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (shouldPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        alarmIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(alarmIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean doRefresh = false;

                    // For the playing row, the service seeks to 0; in both branches the cache
                    // record's stored int for that uri is set to 0 when the cache service is
                    // bound, and the list refreshes.
                    if (shouldPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemInt(playlist.getUri(position), 0);
                        }
                        doRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemInt(playlist.getUri(position), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem _item = playlist.getItem(position);
                    if (_item != null) {
                        // Without a bound cache service, deletion goes through a DELETE
                        // start-service intent.
                        if (cacheService == null) {
                            alarmIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            alarmIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", _item.uri);
                            startService(alarmIntent);
                        } else {
                            cacheService.deleteItem(_item.uri);
                        }

                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every handled group returns true below.
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    // Called when an item in playlist is selected
    @Override
    public final void onItemClick(int track) {
        // Negative positions are ignored.
        if (track < 0) {
            return;
        }
        playTrackAt(track);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Long-click in playlist list
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group numbers here match the cases in onContextItemSelected, and the position becomes
        // the item id. An invalid position adds no entries and no title.
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.brirenex.lagutherain.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.brirenex.lagutherain.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a cell radio, as setAsRingtoneOrSound checks.
            if (ringtoneMenuEnabled && hasCellRadio()) {
                menu.add(1, position, 0, com.brirenex.lagutherain.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, com.brirenex.lagutherain.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, com.brirenex.lagutherain.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, com.brirenex.lagutherain.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle return from runtime permission (for WRITE_SETTINGS)
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            // Returning from the settings screen resumes the stored action only when writing is
            // now allowed and both pending values are set; a refusal clears them.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        // Play hands this playlist to the service and starts its current index, or 0 without a
        // playlist.
        if (viewId == com.brirenex.lagutherain.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == com.brirenex.lagutherain.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == com.brirenex.lagutherain.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == com.brirenex.lagutherain.R.id.prev) {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only this screen's index moves and the list is redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.brirenex.lagutherain.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == com.brirenex.lagutherain.R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.brirenex.lagutherain.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == com.brirenex.lagutherain.R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.brirenex.lagutherain.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.brirenex.lagutherain.R.string.audio_shuffle_is_off));
            }
        } else if (viewId == com.brirenex.lagutherain.R.id.indicator_repeat) {

            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
            // naming the new mode.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.brirenex.lagutherain.R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.brirenex.lagutherain.R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(com.brirenex.lagutherain.R.string.repeat_is_off));
                break;
            default:
                // do nothing
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.brirenex.lagutherain.R.string.Audio553043_activity_title);

        // The controls are inflated from the stub before any button lookup; NO_ID lets the
        // inflated root keep the id from its own layout.
        ViewStub _stub = (ViewStub) findViewById(com.brirenex.lagutherain.R.id.music_controls);
        if (_stub != null) {
            _stub.setLayoutResource(com.brirenex.lagutherain.R.layout.music_controls);
            _stub.setInflatedId(View.NO_ID);
            View inflatedLayout = _stub.inflate();
            if (inflatedLayout == null) {
                _stub.setVisibility(View.GONE);
            }
        }
        // Buttons set their click listeners here once; the view fields may be looked up again
        // later.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.brirenex.lagutherain.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.brirenex.lagutherain.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.brirenex.lagutherain.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.brirenex.lagutherain.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.brirenex.lagutherain.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.brirenex.lagutherain.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(com.brirenex.lagutherain.R.id.recycler);
        playlistView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);  // vertical orientation is default
        playlistLayoutManager = layoutManager;
        playlistView.setLayoutManager(layoutManager);

        // Only set while still -1, so a value already present is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // Restore saved instance state
        boolean loadAds = false;

        if (savedInstanceState != null) {
            // loadAds becomes true when a track info fetch or dialog was active before recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            loadAds = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation after rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If playlist is being loaded, wait for the playlist manager's broadcast
        if (!Audio553043_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is requested from the manager and arrives by broadcast;
            // otherwise it is built now from the four resource arrays with a fixed id and the
            // saved modes.
            playlistExpandable = Playlist.isExpandable(this, com.brirenex.lagutherain.R.array.Audio553043_track_types, com.brirenex.lagutherain.R.array.Audio553043_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum cache age is 86400000 ms, the same value onRestart builds as
                // 24*60*60*1000, or 0 when a track info dialog or fetch was active.
                long maxCacheAge = (!showingTrackInfo && !loadAds ? 86400000L : 0L);
                requestPlaylistLoad(maxCacheAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553043/playlist_42";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, com.brirenex.lagutherain.R.array.Audio553043_track_files, com.brirenex.lagutherain.R.array.Audio553043_track_titles,
                        com.brirenex.lagutherain.R.array.Audio553043_track_descriptions, com.brirenex.lagutherain.R.array.Audio553043_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // While the manager is busy, the refresh flags are computed only on a fresh start;
                // after recreation they come from the saved state.
                playlistExpandable = Playlist.isExpandable(this, com.brirenex.lagutherain.R.array.Audio553043_track_types, com.brirenex.lagutherain.R.array.Audio553043_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio553043_PlaylistManager.isExpanding(this)) {
                // Keep the refresh progress shown while the playlist is expanding
                showRefreshMenu();
            }
        }
        // The volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.brirenex.lagutherain.R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the icon colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

    private void requestPlaylistLoad(long maxCacheAge) {
        // The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
        Intent newIntent = new Intent("com.brirenex.lagutherain.Audio553043.PlaylistManager.action.LOAD",null, this, Audio553043_PlaylistManager.class);
        newIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553043_playlist.json");
        newIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(newIntent);
    }

    private void requestPlaylistExpand() {
        Intent newIntent = new Intent("com.brirenex.lagutherain.Audio553043.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553043_PlaylistManager.class);
        // The manager is seeded with an empty playlist that carries the id, modes and owner, then
        // gets the resource array ids to fill it from.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553043/playlist_42";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio553043_PlaylistManager.setCurrentPlaylist(builder.build());
        newIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", com.brirenex.lagutherain.R.array.Audio553043_track_files);
        newIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", com.brirenex.lagutherain.R.array.Audio553043_track_titles);
        newIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.brirenex.lagutherain.R.array.Audio553043_track_descriptions);
        newIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.brirenex.lagutherain.R.array.Audio553043_track_types);
        newIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553043_playlist.json");
        // The manager saves the expanded playlist itself; the PLAYLIST_EXPANDED handler does not
        // save again.
        newIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(newIntent);
        // Refresh progress shows until PLAYLIST_EXPANDED or an expanding error hides it.
        showRefreshMenu();
    }

    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so the list keeps its
        // layout manager and scroll.
        if (playlistView.getAdapter() == null) {
            // Create new adapter instance
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.brirenex.lagutherain.R.layout.audio_list_row_audio553043));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Auto-play needs both a playlist and a service. A requested track plays only when the
            // service is stopped, or paused on another playlist, so a track already playing here
            // is not restarted; the request is dropped either way.
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play pending, the method returns before the reset below.
                if (!autoPlayPending) {
                    return;
                }
                boolean servicePlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSame)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.brirenex.lagutherain.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled with interruption, and the service reference is
        // dropped.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        switch (itemId) {
        // This entry always shows the no-current-track toast.
        case com.brirenex.lagutherain.R.id.goto_current_track: {
            String notFound = getString(com.brirenex.lagutherain.R.string.no_current_track);
            Toast.makeText(this, notFound, Toast.LENGTH_LONG).show();
            handled = true;
            }
            break;
        case com.brirenex.lagutherain.R.id.refresh:
            // The scroll position is saved first, so restoreListScroll can return to it when the
            // expanded list arrives.
            saveListState();
            requestPlaylistExpand();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case com.brirenex.lagutherain.R.id.repeat_mode_all:
            // Without a playlist the repeat entries are not handled and reach the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case com.brirenex.lagutherain.R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case com.brirenex.lagutherain.R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case com.brirenex.lagutherain.R.id.share:
            {
                String nameAndDescription = "";
                // A prepared service supplies the now-playing text and, for remote items, the uri;
                // otherwise the current playlist item is described.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(com.brirenex.lagutherain.R.string.no_track))) {
                        nameAndDescription = getString(com.brirenex.lagutherain.R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (nameAndDescription.length() > 0) {
                            nameAndDescription += " ";
                        }
                        nameAndDescription += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nameAndDescription += describeNowPlaying(playlist.getCurrentItem());
                }
                // Every path ends with non-empty text, falling back to the app name.
                if (nameAndDescription.length() == 0) {
                    nameAndDescription = getString(com.brirenex.lagutherain.R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nameAndDescription);
                startActivity(sendIntent);
                handled = true;
            }
            break;
        case com.brirenex.lagutherain.R.id.shuffle_mode_off:
            // The shuffle entries do not set handled, so the superclass also sees them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case com.brirenex.lagutherain.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case com.brirenex.lagutherain.R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.brirenex.lagutherain.R.menu.audio_list_options_menu, optionsMenu);
        // The second null check inside repeats the first, and the share icon is set along with
        // always-show.
        if (shareActionEnabled) {
            MenuItem item = optionsMenu.findItem(com.brirenex.lagutherain.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.brirenex.lagutherain.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(com.brirenex.lagutherain.R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed, and any queued
        // progress request is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = optionsMenu.findItem(com.brirenex.lagutherain.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(com.brirenex.lagutherain.R.id.refresh);
        }
        // Calls an AndromoActivity overload that takes the inflater and a boolean.
        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause.
        saveListState();

        retainingConfig = false;
    }

    /**
     * Fills the track info dialog's views from the dialog fields; does nothing until the
     * dialog's view exists. Each field fills its row. A null or empty field hides its heading,
     * line and text.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.title_text);
            if (title != null) {
                // An empty or null title shows the track_has_no_title string.
                String text = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(com.brirenex.lagutherain.R.string.track_has_no_title));
                title.setText(text);
            }
            View artistHeading = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.album_heading);
            View albumLine = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.year_heading);
            View yearLine = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);

                    // Scrolling is posted so it runs after layout, to trackInfoScrollY: 0 after
                    // prepareTrackInfoDialog, or the value saved before recreation.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.scrollview);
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // The progress dialog id starts the fetch each time it is shown; the info dialog id only
        // refills its views while the flag says it is showing.
        switch (dialogId) {
        case DIALOG_SHOW_TRACK_INFO:
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            if (pendingTrackInfoItem != null) {
                final AudioItem trackItem = pendingTrackInfoItem;
                String fullPath = trackItem.uri;
                // A live stream is queried only when its URL differs from lastBadHtml; the same
                // URL shows the dialog with empty metadata at once.
                if (trackItem.type.isLiveStream()) {
                    if (hasNewBadHtml(fullPath)) {
                        pendingTrackInfoItem = trackItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio553043_StreamInfoListener(this, trackItem));
                        pendingTrackInfoTask = streamTask;
                        streamTask.execute(new String[]{ fullPath });
                    } else {
                        showTrackInfo(trackItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackItem;
                    Audio553043_TrackInfoListener infoOkListener = new Audio553043_TrackInfoListener(this, trackItem);
                    // Asset tracks are opened from the app's assets and read from a file
                    // descriptor; other tracks are read from their uri by FileInfoTask.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoOkListener);
                        pendingTrackInfoTask = assetTask;
                        try {
                            String stdPath = fullPath;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens the uri as given.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                stdPath = playlist.folder + "/" + fullPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(stdPath);
                            assetTask.execute(new AssetFileDescriptor[]{ afd });
                        } catch (IOException e) {
                            // A failed open clears the pending state and posts the runnable that
                            // shows the info without the fetched details.
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio553043_ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(infoOkListener);
                        pendingTrackInfoTask = fileTask;
                        fileTask.execute(new String[] { fullPath });
                    }
                }
            } else {
                // With no pending item, for example after a completed fetch, the progress dialog
                // is removed after this call returns and the failure is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Audio553043_TrackInfoErrorRunnable(this));
                }
            }
            break;
        default:
            // do nothing
            break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedinstancestate) {
        super.onRestoreInstanceState(savedinstancestate);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending track index set before the request picks the track; a refusal, or an empty
        // result array, does nothing.
        switch (requestCode) {
        case PERMISSION_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_SET_NOT_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Pending state is cleared after every result, granted or not.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed; the manager's stored status picks between a
        // new expand and a load of the saved file.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio553043_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms, as in the first load from onCreate.
                long maxCacheAge = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxCacheAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when set, since onCreate reads a missing one as null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollArea = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.scrollview);
            if (scrollArea != null) {
                trackInfoScrollY = scrollArea.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent newIntent;

        // Bind player communication channel
        if (!serviceBound && !serviceBindRequested) {
            // One player bind is made per start; onServiceConnected then syncs the UI and
            // playlists.
            serviceBindRequested = true;
            newIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            newIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the cache service
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register for player state change broadcasts
        if (audioReceiver == null) {
            // Every broadcast the player sends on this screen's behalf is routed to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Register for set ringtone state change broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Broadcasts by the playlist manager
        if (playlistReceiver == null) {
            // All five playlist manager results go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio553043.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lagutherain.Audio553043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lagutherain.Audio553043.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The controls are synced at once, before any connection is made.
        updateServiceUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio553043_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Any running cache sync is cancelled with interruption.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind player communication channel
        if (serviceBound || serviceBindRequested) {
            // Unbinding only when a bind was requested or made.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        stopBlinking();
        // The cache connection is unbound on every stop, matching the unconditional bind in
        // onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        // Unregister player state change broadcast receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister set ringtone broadcast receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister playlist manager broadcast receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        progressBar = null;

        // Refresh progress is hidden and any queued show request is cleared.
        hideRefreshMenu();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.brirenex.lagutherain.R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int coloredBackgroundColor, int whiteBackgroundColor) {
        // -1 means no colored background; otherwise the controls panel takes the toolbar color.
        if (coloredBackgroundColor != -1) {
            toolbarColor = coloredBackgroundColor;
            LinearLayout _panel = (LinearLayout) findViewById(com.brirenex.lagutherain.R.id.music_controls);
            if (_panel != null) {
                _panel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(whiteBackgroundColor);
    }

    // -1 takes the icon color from the toolbar theme
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            // With no toolbar theme, resolveResourceId gives 0 and the active color stays as it
            // was.
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeIconColor = iconColor;
        }
        // The inactive color starts equal to the active one and is derived from it only when a
        // toolbar theme exists.
        inactiveIconColor = activeIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeIconColor);
        }
        // Transport buttons, title and time labels use the active color; shuffle and repeat start
        // inactive until updateModeIcons tints them.
        ImageView _play = (ImageView) findViewById(R.id.play);
        if (_play != null) {
            _play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView _pause = (ImageView) findViewById(R.id.pause);
        if (_pause != null) {
            _pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView _title = (TextView) findViewById(R.id.track_title);
        if (_title != null) {
            _title.setTextColor(activeIconColor);
        }
        TextView _time = (TextView) findViewById(R.id.time_current);
        if (_time != null) {
            _time.setTextColor(activeIconColor);
        }
        ImageView _prev = (ImageView) findViewById(R.id.prev);
        if (_prev != null) {
            _prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView _next = (ImageView) findViewById(R.id.next);
        if (_next != null) {
            _next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView _shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (_shuffle != null) {
            _shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView _repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (_repeat != null) {
            _repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView _total = (TextView) findViewById(R.id.time_total);
        if (_total != null) {
            _total.setTextColor(activeIconColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
        // Each dialog is created once per id and reused until removeDialog; the info view is kept
        // in trackInfoView for updateTrackInfoViews.
        case DIALOG_SHOW_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(com.brirenex.lagutherain.R.layout.audio_track_info, null);
            // onPrepareDialog() is called again when showDialog() is called
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the info dialog with OK or cancel clears showingTrackInfo, so it
                        // is not shown again after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate, because fetches report no progress.
            ProgressDialog trackInfoDialog = new ProgressDialog(this);
            dialog = trackInfoDialog;
            String message = getString(com.brirenex.lagutherain.R.string.getting_track_info);
            trackInfoDialog.setMessage(message);
            trackInfoDialog.setIndeterminate(true);
            trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops and forgets the fetch and removes the dialog only while a
                    // task is pending.
                    if (pendingTrackInfoTask != null) {
                        pendingTrackInfoTask.cancel(true);
                        pendingTrackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
