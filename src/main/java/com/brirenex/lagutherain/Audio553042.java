/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * with a second bound AudioCacheService handling downloads, deletions and cache records. The
 * playlist is either built directly from resource arrays in onCreate or, when it is expandable,
 * loaded and expanded by Audio553042_PlaylistManager, which hands its result over through a static
 * current playlist and a local broadcast. onStart binds both services and registers three
 * local-broadcast receivers, and onStop saves, unbinds and unregisters them; between those calls
 * the receivers keep the seek bar, time labels, title and play or pause buttons in step with the
 * service. Shuffle and repeat choices are stored in shared preferences and pushed into both the
 * activity's playlist and the service's. Context menu entries carry an action in their group id
 * and a track index in their item id, leading to ringtone setting through a permission flow,
 * sharing, track info dialogs and cache actions.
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
 * Activity to play and manage a playlist of audio tracks
 */
public class Audio553042 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Toolbar swatch color, also applied to the music controls
    private int toolbarColor;

    private static boolean layoutFlag = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent can be reached under the "material" theme name.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    @Override
    protected boolean isParentReachable() {
        // Returns true if the parent activity is reachable by navigating upwards,
        // meaning that the parent activity's theme is compatible with this one.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Returns the array containing hierarchical parent activities names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553042_activity_title);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects, so it refers to work tied to one cache
     * connection.
     */
    private PlaylistLoader pendingTask;
    /**
     * Cancelled and set back to null in onStop, so a sync never outlives the visible period that
     * started it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Index of the track waiting on a permission grant, or -1 when none; it is set together with
     * permissionRequestCode and both are reset to -1 once the request is resolved, denied or
     * cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Request code of the pending ringtone action, or -1 when none: 1 is ringtone, 2 notification
     * sound and 3 alarm sound, matching the context menu group ids and the cases in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode = -1;
    /**
     * Re-read from PodcastPreferences in each onStart, so a preference change takes effect the
     * next time the screen becomes visible.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Each of the three receivers is non-null only between its registration in onStart and its
     * unregistration in onStop; the null checks in onStart keep a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the service connection delivers the binder and cleared in onDestroy; it can be null
     * at any point before connection, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection; when it is null the context menu actions fall back to starting
     * AudioCacheService with explicit intents.
     */
    private AudioCacheService cacheService;
    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * -1 marks it as not yet filled; onCreate fills it once and the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int defaultColor = -1;
    /**
     * Starting tints only; applyToolbarTheme replaces both during onCreate and again whenever a
     * toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound means the connection callback has run; serviceBinding means bindService was
     * called and the callback may still be pending. onStart binds only when both are false, and
     * onStop unbinds when either is true so a pending bind is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set on cache connect and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * These feature switches gate both which context menu entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Cleared in onCreate; while true, the first track is started once both the playlist and the
     * service are available, and it is cleared again after that one attempt.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingConfig;
    /**
     * True when the track resources need expanding through the playlist manager; it is kept across
     * recreation and decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show the refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem has been found.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable and kept across recreation.
     */
    private boolean needRefreshAction;

    private LocalBroadcastManager localBroadcast;

    // Seek bar and related UI
    private SeekBar seekBar;
    /**
     * The label views are looked up lazily by their setters and cached; trackTitleView is also
     * cleared in onStop and by playTrackAt so the next update finds it again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing and saved across
     * recreation; several handlers compare it with the no_track string to decide whether to
     * overwrite or blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track info
    private View trackInfoView;
    /**
     * Null until the menu is created, and reset to null when the refresh item is removed;
     * showRefreshMenu and hideRefreshMenu check it before touching the action view.
     */
    private MenuItem refreshItem;
    /**
     * The info task started for dialog 3; it is cancelled in onDestroy and when the progress
     * dialog is cancelled, and cleared by clearTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewTrackInfoUrl to decide whether a live stream's metadata must be fetched
     * again; it is saved and restored across recreation.
     */
    volatile String lastTrackInfoUrl;
    /**
     * These texts fill the track info dialog through updateTrackInfoViews and are saved
     * individually in onSaveInstanceState so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, captured on save only while the dialog is
     * showing and reset to 0 before a new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is on screen; set by showTrackInfo and cleared by the dialog's OK button
     * or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info was requested through context group 6; onPrepareDialog reads it for dialog
     * 3, and it is parcelled on save so a request survives recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Flipped on each blink tick; the value applied is the one before the flip, so visible and
     * invisible alternate.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * -1 means no requested track; otherwise it is the index from the launching intent's
     * "AutoPlayTrack" extra, played once and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // On-screen display orientation
    private int displayRotation = -1;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; onReceive
     * only reads the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Service receiver that listens for the custom intents sent by the
     * AudioService when the state of the player changes, the time position changes,
     * when the track changes, and when there is an error
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts about another playlist are dropped: isPlaylistPlaying needs a bound
            // service whose playlist matches this activity's.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing, so the service must always send
                // a valid state.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(stateName);

                switch (s) {
                    case Preparing:
                    {
                        // While preparing, the title is taken from the service, the pause button
                        // is shown, and the seek bar and current time are reset to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        // refreshPlayback re-reads the duration and position and starts
                        // progressUpdater, which only reschedules itself while the service reports
                        // playing.
                        refreshPlayback();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // A paused track makes the current time label blink; Playing, Preparing
                        // and Stopped all call stopBlinking to end it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    case Stopped: {
                        // seekBar is cleared in onStop, so a broadcast arriving before
                        // refreshPlayback runs again has to look it up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Blanks the title unless it already shows the no_track placeholder, which
                        // stays visible after playback stops.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Update any visual indicators such as highlighting the current track
                RecyclerView.Adapter tempAdapterRef = recyclerView.getAdapter();
                if (tempAdapterRef != null) {
                    tempAdapterRef.notifyDataSetChanged();
                }

            } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // refreshPlayback sets from the service duration; TimeFormatter renders it for
                    // the label.
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is replaced by the no_track placeholder rather than
                // leaving the title blank.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // A non-empty text is blanked when the service is stopped and the title shows
                    // something other than the placeholder, matching what the Stopped state does.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null)  && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals((action))) {

            } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {

                // Show the error message in place of the track title
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Service receiver for broadcasts sent by the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Service receiver that listens for the custom intents sent by the
     * playlist manager when the playlist is loaded, expanded, saved or fails
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist before it is replaced: true when the service
                // has no list or holds the same list, false when the service is unbound.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the loaded list replaces playlist, so the new list
                // takes on the user's current modes rather than those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static current playlist instead of the
                // broadcast itself; a null result leaves the current list untouched.
                Playlist loadedList = Audio553042_PlaylistManager.getCurrentPlaylist();
                if ((loadedList != null)) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the service the new list while keeping its current track selected when
                    // it was already playing the same list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager so the saved file
                    // matches what is shown.
                    savePlaylist();

                    if (wasPlaying) {
                        // The service was playing, so hand it the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayback();
                    // Refreshing the UI ends blinking through refreshPlayback's paths, so a paused
                    // service needs the blink restarted afterwards.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the saved playlist could not be read, expand the list again
                expandPlaylist();
            }
            else if ("com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, but without saving, since the expand
                // request already asks the manager to save, and without refreshPlayback.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio553042_PlaylistManager.getCurrentPlaylist();
                if ((loadedList != null)) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        // The service was playing, so hand it the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not an expanded list was returned, so the refresh progress stops
                // in both cases.
                hideRefreshMenu();
            }
            else if (!"com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            // Failed to expand the playlist;  just hide "spinner"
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
     * Repeatedly refreshes the UI with the playhead position once per second
     * while the audio is playing
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Runs on the seek bar's message queue; once seekBar is cleared in onStop or the
            // service disappears, the chain ends without rescheduling.
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report; the label shows 0:00 and
                // the seek bar is given -1, which it clamps to its lower bound.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Reschedules itself one second later only while playing, so pausing or stopping
                // ends the loop and refreshPlayback starts a new one.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Toggles the visibility of the current time label while playback is paused
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each tick toggles the current time label; stopBlinking stops the timer and forces the
        // label visible so it cannot be left hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection to the audio playback service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // The binder carries the service through serviceRef. audioService can still end up
        // null, so every use below checks it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first so they match whatever the service is already doing
            // before the playlist is reconciled.
            refreshPlayback();

            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty one simply receives this activity's list,
                // without auto-play, so connecting never starts audio by itself.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // The playback service is playing a list, so make sure our list matches
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter tempAdapterRef = recyclerView.getAdapter();
                        if (tempAdapterRef != null) {
                            ((PlaylistAdapter)tempAdapterRef).setPlaylist(serviceList);
                        }
                    }
                }

                // A track requested by the launching intent takes precedence over autoPlayPending,
                // and both are cleared so the request runs only once.
                if (autoPlayTrack >= 0) {
                    // Start the track requested by the launching intent
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Play the first track in the list
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Refresh the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; serviceBinding and audioService keep their values, so
            // onStop still unbinds and later uses still null-check.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Called in this order on each cache connection: select the shared audio_cache.dat
            // store, then pass this screen's own cache file name to mergeAndDelete.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio553042_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping pendingTask on disconnect stops later code from using work tied to the old
            // connection.
            pendingTask = null;
        }
    };

    /**
     * Main dispatcher for onClick messages for buttons and images.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            // Play hands the activity's list to the service, then starts the play action for the
            // current index, or index 0 without a list; with no service the click has no effect.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio553042.this, audioService.getClass());
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go to the service as start intents rather than direct calls; with
                // no bound service these buttons do nothing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio553042.this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio553042.this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, it moves to the previous track; otherwise only
                // the local selection moves and the list is redrawn to show it.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio553042.this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null) {
                    // The playback service isn't playing the current list, so just select the previous track
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                    return;
                }
                else {
                    String toastMessage = getString(R.string.error_no_playlist);
                    Toast.makeText(Audio553042.this, toastMessage, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (id == R.id.next) {
                // Mirrors the previous button, with a MANUAL advance reason when only the local
                // selection changes.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio553042.this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null) {
                    // The playback service isn't playing the current list, so just select the next track
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                    return;
                }
                else {
                    String toastMessage = getString(R.string.error_no_playlist);
                    Toast.makeText(Audio553042.this, toastMessage, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // mode with a toast.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // announcing each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers the receivers through it.
        localBroadcast = LocalBroadcastManager.getInstance(Audio553042.this);

        setToolbarTitle(R.string.Audio553042_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it
            // instead of taking a new one.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached here and reused by updatePlayPauseButtons, which
        // shows exactly one of them.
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

        ImageButton temp = (ImageButton) findViewById(R.id.prev);
        if (temp != null) {
            temp.setOnClickListener(this);
        }
        temp = (ImageButton) findViewById(R.id.next);
        if (temp != null) {
            temp.setOnClickListener(this);
        }
        temp = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (temp != null) {
            temp.setOnClickListener(this);
        }
        temp = (ImageButton) findViewById(R.id.indicator_repeat);
        if (temp != null) {
            temp.setOnClickListener(this);
        }

        // recyclerView is assumed present in the layout; later methods such as playTrackAt and the
        // receivers dereference it without checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if you know that changes in content do not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(Audio553042.this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the field as not yet filled, so this lookup runs once per instance.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        boolean hasTrackInfo = false;
        // Restores the track info dialog state, the title text and the refresh-menu flags saved by
        // onSaveInstanceState; the keys must match those used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingTrackItem means an info request was in flight, which changes the
            // playlist load below.
            if (pendingTrackItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied immediately so the user does not see the placeholder
            // while the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, an expandable list is requested
        // from the saved file with a maximum age of 86400000 ms, which is 24 hours, or 0 when a
        // track info dialog is showing or pending.
        if (!Audio553042_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553042_track_types, R.array.Audio553042_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFromFile(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable list is built directly from the resource arrays with the same
                // id expandPlaylist uses, then shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553042/playlist_41";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio553042_track_files, R.array.Audio553042_track_titles, R.array.Audio553042_track_descriptions, R.array.Audio553042_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // The manager is busy, so its result will arrive by broadcast; on a fresh start the
            // expandable flags are computed here because no saved state supplied them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio553042_track_types, R.array.Audio553042_track_files);
            }
            // Shows the refresh progress now, or defers it through startProgressPending until the
            // menu exists.
            if (Audio553042_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Keep the player from changing the volume level unexpectedly
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adViewLayout);

        // getDefaultDisplay can return null, so displayRotation then stays -1.
        Display orientation = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (orientation != null) {
            displayRotation = orientation.getRotation();
        }
        // -1 tells applyToolbarTheme to take the active color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch so its result cannot reach a destroyed activity, and drops the
        // service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Forces a full refresh of the list and, if playing the current playlist,
     * of the current play position
     */
    private void refreshList() {
        // The adapter is created once and afterwards only given the new list, which keeps the
        // RecyclerView's adapter instance stable across reloads.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio553042.this, Audio553042.this, playlist, R.layout.audio_list_row_audio553042));
        }
        else {
            RecyclerView.Adapter tempAdapterRef = recyclerView.getAdapter();
            if (tempAdapterRef != null) {
                ((PlaylistAdapter)tempAdapterRef).setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row stored by saveListPosition, or row 0 when
        // none was stored.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Example: with autoPlayTrack 3 and a stopped service, track 3 starts; with the
            // service paused on this same list nothing starts; either way autoPlayTrack returns to
            // -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play request, refreshing the list never touches playback.
                if (!autoPlayPending) {
                    return;
                }
                // Start playing the first track
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands the specified playlist to the playback service, keeping the current
     * track selected when the service is already playing the same list
     */
    private void syncServicePlaylist(Playlist newList) {
        // Expects playlist to already be newList, as both callers assign it first; the identity
        // check below compares the service's list with that field.
        if ((audioService != null) && (newList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.isIdentical((Object) playlist)) {
                    // When the service plays a different playlist, it is left untouched and keeps
                    // its own list.
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's own index is trusted when it still points at the item being
                    // played; otherwise the played item is looked up in newList, first by item and
                    // then by its uri.
                    int serviceItemIndex = serviceList.getCurrentIndex();
                    if ((serviceItemIndex == -1) || !AudioItem.areSame(serviceList.getItem(serviceItemIndex), audioService.getCurrentItem())) {
                        AudioItem tempItem = audioService.getCurrentItem();
                        if (tempItem != null) {
                            serviceItemIndex = newList.indexOf(tempItem);
                            // Example: the service reports index -1 and plays an item whose uri
                            // sits at position 4 of newList, so newList's current index becomes 4.
                            if (serviceItemIndex == -1) {
                                serviceItemIndex = newList.indexOfUri(tempItem.uri);
                            }
                        }
                        else {
                            serviceItemIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves newList's current index as
                    // it was.
                    if (newList.isValidIndex(serviceItemIndex)) {
                        newList.setCurrentIndex(serviceItemIndex);
                    }
                }
                // Copies the service's playback state into the new list before handing it over, so
                // the list reports the same state as the service.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Returns the current repeat mode
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Returns the current shuffle mode
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key yields OFF; a stored name that RepeatMode does not define makes valueOf
        // throw IllegalArgumentException.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key yields SEQUENTIAL; a stored name that ShuffleMode does not define makes
        // valueOf throw IllegalArgumentException.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private static String getEventName() {
        // Lower-cases the fixed type label, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SHUFFLE only changes the tint and keeps whatever drawable is set, while SEQUENTIAL
            // and any other mode restore the shuffle icon with the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                // ALL_TRACKS and OFF share the plain repeat icon and differ only in tint;
                // ONE_TRACK switches to the repeat-one icon.
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Updates the audio service and the user interface with the specified shuffle mode and optionally displays
        // a brief message indicating that the shuffle mode has changed
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The activity's list is reshuffled each time SHUFFLE is chosen, even if it was
            // already shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no activity list or
                // hasSameOrder reports a different order from it, so a list already shuffled above
                // is not shuffled again.
                if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is in place before the next
                // getShuffleMode call reads it.
                prefEditor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Updates the audio service and the user interface with the specified repeat mode and optionally displays
        // a brief message indicating that the repeat mode has changed
        if (audioService != null) {
            // Unlike shuffle, repeat goes to the service through setRepeatMode rather than by
            // editing its playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the per-activity file that getPreferences uses
        // for the list position.
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaylist() {
        // Launch the service to save the playlist
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553042.PlaylistManager.action.SAVE", null, Audio553042.this, Audio553042_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553042_playlist.json");
        // The manager saves its static current playlist, so it is set before the SAVE intent is
        // started.
        Audio553042_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as row 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefModifier = prefs.edit();
                if (prefModifier != null) {
                    prefModifier.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState must be non-null here, since its name is stored alongside
                        // the current track index.
                        prefModifier.putString("playerState", playlist.playerState.name());
                        prefModifier.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefModifier.commit();
                }
            }
        }
    }

    /**
     * Builds the "listening to" text for the specified track
     */
    private String buildNowPlayingText(AudioItem track) {
        // Examples: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". Album "B"
        // alone gives "Song (B)". Year alone gives "Song (1999)". A remote track adds a space and
        // its URL. With no title only the URL is used. A non-empty result is wrapped in the
        // listening_to string; with neither, or a null track, the empty string is returned.
        String text = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Example: a remote track titled "Song (A)" becomes that title, a space and the
                // track's uri; a local track keeps the title alone.
                text = track.isRemote() ? ((title.length() > 0) ? title + " " : title) + track.uri : title;
            }
            else {
                String url = track.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = track.uri;
                }
            }
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Makes it easy to show a toast immediately
     */
    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass null when they want no toast.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void handleSettingsPermission(int requestCode, int trackIndex) {
        // The request code and track are stored first because the dialog's callbacks and
        // onActivityResult need them after this method returns.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system write-settings screen is opened for this package with request
                        // code 50, and onActivityResult picks up the flow when it returns.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void handleStoragePermission(int requestCode, int trackIndex) {
        // Stores the pending request, then either asks for storage permission or, when already
        // granted, sets the sound at once and clears the pending values.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!havePermission) {
            // When Android advises a rationale, the request is made only after the user accepts
            // the explanation dialog; otherwise it is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field at click time, so the code stored when the
                                // dialog opened is the one passed to onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio553042.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Audio553042.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
        else {
            int type;
            // Request codes 1, 2 and 3 select ringtone, notification and alarm; any other code
            // only clears the pending values.
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(pendingTrackIndex, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(pendingTrackIndex, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(pendingTrackIndex, type);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a permission request dialog with the specified message
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickCallback, DialogInterface.OnCancelListener onCancelCallback) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // back-press dismissal reaches the cancel listener instead.
        new AlertDialog.Builder(Audio553042.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickCallback).setNegativeButton(android.R.string.cancel, onClickCallback).setOnCancelListener(onCancelCallback).create().show();
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The list's current index is moved even when the item lookup below fails, so the
            // selection changes although nothing plays.
            playlist.setCurrentIndex(index);
        }
        AudioItem playItem = null;
        // Items come from the adapter rather than the list, so the adapter must already be set,
        // which refreshList does.
        PlaylistAdapter tempAdapterRef = (PlaylistAdapter) recyclerView.getAdapter();
        if (tempAdapterRef != null) {
            playItem = (AudioItem)tempAdapterRef.getItem(index);
        }
        else {
            playItem = null;
        }

        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                // The play action carries the chosen index, and the service gets the current list
                // beforehand so that index refers to it.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio553042.this, audioService.getClass());
                intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached view makes refreshPlayback take the title from the service;
                // setTrackTitle looks the view up again.
                trackTitleView = null;

                // Bind to the service if necessary
                if (!serviceBound) {
                    // If the connection has not completed, the same play intent is used to bind,
                    // and onServiceConnected refreshes the controls once bound.
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayback();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // False with no service or no list; otherwise it depends on isSamePlaylist, so another
        // activity's list playing in the service counts as not playing.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no special grant is needed, so only newer devices go through the
        // write-settings screen.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(Audio553042.this) : true;
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available, so the ringtone entry is hidden
        // only when the device reports PHONE_TYPE_NONE.
        boolean result = true;
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String fileName) {
        // Requires a connected cache service and a non-empty name; the service maps the name to a
        // path that is then checked on disk.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getItemPath(fileName)).exists();
    }

    private void showRefreshMenu() {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also drops any deferred request, so a spinner asked for before the menu existed does not
        // appear later.
        startProgressPending = false;
    }

    private void refreshPlayback() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service or another list playing, every control is reset to its idle state
            // and the list is redrawn to drop any highlight.
            if ((audioService == null) || !isPlaylistPlaying()) {
                // The playback service isn't running or a different list is playing,
                // so disable the progress bar and clear the labels
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Update any visual indicators such as highlighting the current track
                RecyclerView.Adapter tempAdapterRef = recyclerView.getAdapter();
                if (tempAdapterRef != null) {
                    tempAdapterRef.notifyDataSetChanged();
                }
            }
            else {
                // Enable the seek bar and show the time limit
                seekBar.setEnabled(true);

                // The maximum comes from the service's duration, so progress values from the
                // service and the user share its units; an unprepared player leaves the maximum
                // unchanged and the progress at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The playback service is already playing this list, so set up the UI to match
                    String name;
                    // The service's text replaces the title only when the view lookup was cleared,
                    // no title was set, or the placeholder is showing, so an error message stays
                    // until then.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        name = audioService.getNowPlayingText();
                        setTrackTitle(name);
                    }
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    time = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime((time != -1) ? TimeFormatter.format(time) : "0:00");

                    // Each call while playing posts one more progressUpdater run, which keeps
                    // rescheduling itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {}

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean changedByUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the thumb either way once a service exists.
                        if (changedByUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {}
                });

                // Passes the service's live state; updatePlayPauseButtons still shows play unless
                // this list is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTrackTitle(String text) {
        // Stored before the view lookup, so the text survives for onSaveInstanceState even when
        // the view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void stopBlinking() {
        // Does nothing until setCurrentTime has cached the label, and it leaves the label visible
        // even if the last blink tick hid it.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Updates the play and pause buttons with the specified state (i.e., playing or not) while also taking
        // into account whether we're playing the current playlist or not

        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of the two buttons is visible: pause while this list plays, play otherwise.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist
     */
    private void loadPlaylistFromFile(long maxAge) {

        Intent intent = new Intent("com.brirenex.lagutherain.Audio553042.PlaylistManager.action.LOAD", null, Audio553042.this, Audio553042_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553042_playlist.json");
        // The maximum age in milliseconds is handed to the manager along with the same file name
        // savePlaylist writes.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources
     */
    private void expandPlaylist() {

        // Uses the application context so the service start is not tied to this activity instance.
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553042.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553042_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio553042.this);
        builder.id = "Audio553042/playlist_41";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = Audio553042.this.getClass().getName();
        // An empty list with the id and modes is placed in the manager's static slot before the
        // service starts, and the resource ids below tell it which tracks to expand into it.
        Audio553042_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553042_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553042_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553042_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553042_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553042_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track so restoreListPosition can return to them.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Consult the preference and update our stream type
        streamType = PodcastPreferences.getPlayerType(this);

        // Skips binding while a bind is connected or still pending, so the connection is bound at
        // most once per start.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Make sure the media playback service is running
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, Audio553042.this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates AudioService if needed; the START action is carried by the
            // bind intent.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // The filter must list each action the receiver handles; a broadcast action missing
            // here never reaches onReceive.
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lagutherain.Audio553042.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects in most cases, so the controls start idle and
        // onServiceConnected refreshes them again.
        refreshPlayback();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the expandable list only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Audio553042_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even a bind still in progress, then clears both flags so the next onStart binds
        // afresh.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Called before the view references are cleared so blinking stops and the time label is
        // left visible.
        stopBlinking();
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes later updates look the views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After returning to the screen, an expanded status triggers a fresh expansion and a saved
        // one a reload from the file, accepting a copy up to 24 hours old.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio553042_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Always call the superclass so it can restore the view hierarchy
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when an info request is active, which onCreate uses to
        // choose a maximum age of 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // stored value is saved.
        View view = (showingTrackInfo && (trackInfoView != null)) ? trackInfoView.findViewById(R.id.scrollview) : null;
        if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // Dialog 2 shows track info; its view is kept so updateTrackInfoViews can fill it
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3: {
                // Dialog 3 is an indeterminate progress dialog shown while track info is fetched;
                // onPrepareDialog starts the fetch.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels the fetch and removes the dialog so the
                        // next request builds a fresh one, but only when a task is still running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog's views from the stored fields; does nothing until the
     * dialog's view exists. Each field's heading, divider and text are shown only when the text
     * is non-empty and hidden otherwise.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or missing title shows the track_has_no_title string, while the other
                // fields hide their rows instead.
                titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the text is laid out and reads
                        // trackInfoScrollY at that time; after showTrackInfo that value is 0,
                        // after rotation it is the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The views are refilled only while the dialog should be visible, so a stale
                // dialog is not repopulated.
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;

            case 3: {
                // Dialog 3 starts a fetch for pendingTrackItem, choosing the task by track kind:
                // live stream, asset or file.
                final AudioItem track = pendingTrackItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A live stream is fetched only when its uri differs from
                        // lastTrackInfoUrl; for the same uri the dialog opens with empty metadata
                        // and no fetch.
                        if (isNewTrackInfoUrl(track.uri)) {
                            pendingTrackItem = track;
                            StreamInfoTask dialogTask = new StreamInfoTask(new Audio553042_StreamInfoListener(this, track));
                            trackInfoTask = dialogTask;
                            dialogTask.execute(new String[]{track.uri});
                        }
                        else {
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = track;
                        Audio553042_TrackInfoListener onComplete = new Audio553042_TrackInfoListener(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask dialogTask = new AssetInfoTask(onComplete);
                            trackInfoTask = dialogTask;

                            // Open the track from the playlist's assets folder
                            try {
                                String filename = track.uri;
                                String subfolder = (playlist != null) ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder when one is
                                // set: with folder "music" and file "a.mp3" the name opened is
                                // "music/a.mp3"; with no folder, the file name alone.
                                String assetName = ((subfolder != null) && !"".equals(subfolder)) ? subfolder + "/" + filename : filename;
                                dialogTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    // Posted so dialog 3 is not removed while it is still being
                                    // prepared. An unreadable asset still opens the info dialog,
                                    // with only the item's title and description.
                                    uiHandler.post(new Audio553042_ShowTrackInfoRunnable(this, track));
                                }
                            }
                        }
                        else {
                            FileInfoTask dialogTask = new FileInfoTask(onComplete);
                            trackInfoTask = dialogTask;
                            // Other tracks are read by uri through FileInfoTask, and results
                            // arrive through the same listener as assets.
                            dialogTask.execute(new String[]{track.uri});
                        }
                    }
                }
                else {
                    // With no pending track there is nothing to fetch, so the progress dialog is
                    // closed and the failure is shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio553042_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        // Clears the finished request before posting, so a second request can start while the
        // dialog is being shown.
        clearTrackInfo();
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog rather than dismissing it, so the next request
                    // rebuilds dialog 3 and runs onPrepareDialog again.
                    removeDialog(3);
                    // Compares by reference against StreamMetadata.empty(), so only that exact
                    // instance counts as no metadata.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String separator = System.getProperty("line.separator");
                        // Example: track title "Radio" with song title "Song" gives "Radio", two
                        // line separators, then "Song"; an empty song title leaves just "Radio".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? track.title + separator + separator + metadata.getSongTitle() : track.title;
                        // A status other than 0 selects the online text, followed by one line each
                        // for current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    updateTrackInfoViews();
                    // Set before showDialog so onPrepareDialog for dialog 2 refills the views on
                    // first display too.
                    showingTrackInfo = true;
                    // Resets the scroll after updateTrackInfoViews has posted its scroll runnable;
                    // since that runnable runs later, it scrolls to 0.
                    prepareTrackInfoDialog();
                    showDialog(2);

                    isNewTrackInfoUrl(track.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished track info request.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Readies the track info dialog to open at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private boolean isNewTrackInfoUrl(String url) {
        boolean result = false;
        // A null uri never counts as new; any other value counts as new whenever it differs from
        // lastTrackInfoUrl, including when that field is null.
        if (url != null) {
            if (!url.equals(lastTrackInfoUrl)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
        // A swatch color of -1 leaves the music controls background unchanged
        if (swatchRgb != -1) {
            // The swatch is kept in toolbarColor and painted on the music controls panel when that
            // view is found.
            toolbarColor = swatchRgb;

            // If a secondary control panel exists, apply the swatch there also
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleTextRgb);
    }

    private void applyToolbarTheme(int titleTextRgb) {

        // A color of -1 means take the active color from the toolbar theme
        if (titleTextRgb == -1) {
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                titleTextRgb = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resourceId));
                activeColor = titleTextRgb;
            }
        }
        else {
            activeColor = titleTextRgb;
        }

        // inactiveColor starts equal to activeColor and is replaced by a derived color only when a
        // toolbar theme resource exists.
        inactiveColor = activeColor;

        int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            // Derive the inactive color from the toolbar theme and the active color
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resourceId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title_view = (TextView)findViewById(R.id.track_title);
        if (title_view != null) {
            title_view.setTextColor(activeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        // Both mode indicators receive the inactive tint here whatever the current mode;
        // updateShuffleIndicator and updateRepeatIndicator apply the active tint afterwards.
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Configure advertising
        super.onDelayedAdLoad();
        LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adViewLayout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean hasPermission = false;
        switch (requestCode) {
            case 1: {
                // An empty grantResults array counts as a denial; in every case the pending values
                // are cleared afterwards.
                hasPermission = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (hasPermission) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                hasPermission = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (hasPermission) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                hasPermission = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (hasPermission) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from the write settings screen
            case 50: {
                // The result code is ignored; the write-settings grant is re-checked directly
                // because the settings screen does not report it.
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    // With the grant in place, the flow continues to the storage permission step
                    // using the stored request code and track.
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        handleStoragePermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; a deferred spinner request is
        // replayed once the item has been found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshMenu();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        String message = null;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast, without looking at the playlist.
            case R.id.goto_current_track:
                result = true;
                message = getString(R.string.no_current_track);
                Toast.makeText(Audio553042.this, message, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                // Attempt to stop playback unconditionally
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio553042.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share:
                message = "";
                // Prefers the service's now-playing text, appending the track uri for remote
                // items; without a prepared service, the list's current item is described through
                // buildNowPlayingText.
                if ((audioService != null) && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, track);
                    }
                    AudioItem song = audioService.getCurrentItem();
                    if ((song != null) && song.isRemote()) {
                        // Append the track URL
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += song.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Example: with no prepared service and no current index, the message falls back
                // to the listening_to string built around the app name.
                if (message.length() == 0) {
                    // If all else fails, default to a generic "listening to" message
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.repeat_mode_off:
                // The repeat items need a list; without one, result stays false and the superclass
                // handles the selection.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items leave result false, so the superclass also receives them after
                // the mode is set.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                result = true;

                // Saves the scroll position first so the expanded list can return to it.
                saveListPosition();
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id selects the action, as set up by
        // onCreateItemContextMenu.
        if (item.getItemId() != -1) {
            int trackIndex = item.getItemId();

            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without the write-settings grant the user is sent to the settings screen
                        // first; with it, the flow goes straight to the storage permission step.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, trackIndex);
                        }
                        else {
                            handleSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, trackIndex);
                        }
                        else {
                            handleSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, trackIndex);
                        }
                        else {
                            handleSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem song = playlist.getItem(trackIndex);
                            if (song != null) {
                                // Uses the chosen item's own details, not the service's
                                // now-playing text, falling back to the app name when nothing
                                // describes it.
                                String message = buildNowPlayingText(song);
                                if (message.length() == 0) {
                                    // If all else fails, default to a generic "listening to" message
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(Audio553042.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio553042.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem song = playlist.getItem(trackIndex);
                        if (song != null) {
                            // Stores the track so onPrepareDialog can start the info fetch when
                            // dialog 3 is shown.
                            pendingTrackItem = song;
                            showDialog(3);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem song = playlist.getItem(trackIndex);
                        // Live streams and items that are not downloadable are skipped silently.
                        if ((song != null) && song.isDownloadable() && !song.type.isLiveStream()) {

                            if (cacheService == null) {
                                // The cache service isn't running, so start it up with an explicit intent for download
                                Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", song.uri);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.downloadItem(song.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem song = playlist.getItem(trackIndex);
                        if (song != null) {
                            cacheService.cancelDownload(song.uri);
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem song = playlist.getItem(trackIndex);
                        if (song != null) {

                            if (cacheService == null) {
                                // The cache service isn't running, so start it up with an explicit intent for deletion
                                Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", song.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteItem(song.uri);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both group ids play the chosen track through the same path as a row click.
                    playTrackAt(trackIndex);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 11:
                    // Download the item and play it once the download is ready
                    if (playlist != null) {
                        AudioItem song = playlist.getItem(trackIndex);
                        if ((song != null) && song.isDownloadable() && !song.type.isLiveStream()) {
                            // Two separate request codes keep the play and load PendingIntents
                            // apart; with flags 0, getService returns an existing matching
                            // PendingIntent with its old extras, and extras do not count toward
                            // matching.
                            int requestCode = RequestCodes.next();
                            Playlist currentList = playlist;
                            String title = song.title;
                            Intent baseIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, Audio553042.this, AudioService.class);
                            baseIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
                            baseIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                baseIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentList.id);
                            }
                            baseIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553042_PlaylistManager.getActionPrefix());

                            // Pass the title to display as the text in the notification
                            if ((title != null) && !title.isEmpty()) {
                                baseIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                            }

                            Intent savedIntent = Audio553042_PlaylistManager.createLoadIntent(Audio553042.this, "Audio553042_playlist.json");
                            // The load intent is wrapped as a PendingIntent so the playlist can be
                            // reloaded from the saved file when the download finishes.
                            baseIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio553042.this, RequestCodes.next(), savedIntent, 0));
                            PendingIntent replayIntent = PendingIntent.getService(Audio553042.this, requestCode, baseIntent, 0);

                            if (replayIntent != null) {
                                if (cacheService != null) {
                                    // The download is started with the replay intent so the track
                                    // plays once it is ready, whether through the bound service or
                                    // an explicit start intent.
                                    cacheService.download(song.uri, false, true, replayIntent);
                                }
                                else {
                                    // The cache service isn't running, so start it up with an explicit intent for download
                                    Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", song.uri);
                                    intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", replayIntent);
                                    startService(intent);
                                }

                                // Analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 16: {
                    // If the indicated item is the current one of the playing list, pause it
                    if ((audioService != null) && (playlist != null)) {
                        // Pausing applies only when this list is playing and the chosen row is its
                        // current track; any other row does nothing.
                        boolean needPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (needPause) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio553042.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: {
                    // If the indicated item is the current one of the playing list, stop it
                    if ((audioService != null) && (playlist != null)) {
                        boolean needStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (needStop) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, Audio553042.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18: {
                    // Rewind the indicated item to the beginning
                    boolean refresh = false;
                    if ((audioService != null) && (playlist != null)) {
                        // For the playing track the service seeks to 0 and the cache record is
                        // reset; for any other track only the cache record's stored integer is set
                        // to 0.
                        boolean needStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (needStop) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemInt(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemInt(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            // Update any visual indicators such as highlighting the current track
                            RecyclerView.Adapter tempAdapterRef = recyclerView.getAdapter();
                            if (tempAdapterRef != null) {
                                tempAdapterRef.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group reports the selection as consumed, even when its conditions
            // prevented any action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // Marks the submenu item matching the current mode as checked each time the menu
                // is prepared, so it follows changes made through the toolbar buttons.
                int menuItemId = (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Always call the superclass method last
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates and populates a Context Menu for an item in the list
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // No entries are added for an invalid index; a missing item still gets the sound and share
        // entries under a generic title.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem song = playlist.getItem(trackIndex);
            if (song != null) {
                menu.setHeaderTitle(song.title);

                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, while notification and alarm sounds need
            // only their switches.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a user-initiated selection of an item from the playlist
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without a valid adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    private String getRingtoneTypeName(int type) {
        int typeResId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String type_message = getString(typeResId);
        return type_message;
    }

    private void setAsRingtone(int trackIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for a ringtone; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedTrack = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedTrack = playlist.getItem(trackIndex);
                }

                if (selectedTrack != null) {
                    if (selectedTrack.type.isLiveStream()) {
                        // Can't create a ringtone from a live-stream, so show a brief Toast with an explanation

                        String typeName = getRingtoneTypeName(type);

                        String toastMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Audio553042.this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        String toastMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Audio553042.this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type; its outcome comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio553042.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio553042.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(type);
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Audio553042.this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles the cache service's records for each playlist track with the files on disk and
     * with the service's playback state, off the main thread; onPostExecute redraws the list when
     * a record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio553042 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean changed = false;

            // Validate local files in case they've been removed manually
            if ((currentList != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean backgroundEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list playing, currentSong only matters together with
                    // samePlaylist, which is then false, so no track here is treated as the
                    // current one.
                    AudioItem selectedSong = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i_4 = 0; i_4 < count; i_4++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem song = activity.playlist.getItem(i_4);
                        if (song != null) {
                            String songUrl = song.uri;
                            boolean currentSong = song.isSameAs(selectedSong);

                            if (activity.cacheService.hasItem(songUrl)) {

                                CacheItem temp_item = activity.cacheService.getCacheItem(songUrl);
                                if (temp_item.cached) {
                                    // A track flagged as cached loses the flag when caching is
                                    // disabled or its file is gone.
                                    if (!(cacheEnabled && activity.cachedFileExists(temp_item.fileName))) {
                                        activity.cacheService.setItemFlag(songUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (temp_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(temp_item.fileName)) {
                                        activity.cacheService.setItemFlag(songUrl, true);
                                    }
                                    else {
                                        // Remove the records for this item
                                        activity.cacheService.setItemStatus(songUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = temp_item.state;

                                // If the item was enqueued, continue downloading it
                                if (backgroundEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (song.isDownloadable() && !song.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(song.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !currentSong) {
                                        activity.cacheService.setItemStatus(songUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (samePlaylist && currentSong) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(songUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(songUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(songUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the cached flags are reconciled; play-state
                    // records are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i_4 = 0; i_4 < count; i_4++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem song = activity.playlist.getItem(i_4);
                        if (song != null) {
                            String songUrl = song.uri;
                            if (activity.cacheService.hasItem(songUrl)) {

                                CacheItem temp_item = activity.cacheService.getCacheItem(songUrl);
                                if (temp_item.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(temp_item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(songUrl, false);
                                }
                                else {
                                    if (temp_item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(temp_item.fileName)) {
                                        activity.cacheService.setItemFlag(songUrl, true);
                                    }
                                    else {
                                        // Remove the records for this item
                                        activity.cacheService.setItemStatus(songUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The background result is unboxed from the Boolean, and the adapter is refreshed only
            // when at least one record changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter tempAdapterRef = activity.recyclerView.getAdapter();
                    if (tempAdapterRef != null) {
                        tempAdapterRef.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
