/*
 * Drives an audio playlist screen: a track list with play, pause, seek, skip, shuffle and repeat
 * controls, backed by a playback service and a cache service that are bound in onStart and unbound
 * in onStop. The playlist is either built straight from resource arrays or, when those arrays
 * describe an expandable list, loaded or expanded by a playlist manager service whose local
 * broadcasts then install it here and hand it to the player. Button clicks, row clicks, context
 * menus and the options menu become intents or direct calls to the player or cache service. The
 * `playlist` and `audioService` fields, the repeat and shuffle modes kept in shared preferences,
 * and the pending request code and track index are shared across these paths. The pending pair
 * carries a ringtone, notification or alarm request through the write-settings screen and the
 * storage permission prompt.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener, so the adapter built in refreshPlaylistView gets `this` for those
 * roles; row positions double as menu item ids and track indexes.
 */
public class Audio553015 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    // Checks whether the parent activity can be reached
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    // The services to play digital audio
    private AudioService audioService;
    /**
     * playerBinding is set when bindService is called and playerBound when the connection reports
     * the service; onStart checks both so a bind still in progress is not repeated, and onStop
     * clears both together.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;

    // Broadcast receivers
    private AudioServiceReceiver audioStateReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Track index from the launching intent, or -1 for none; whichever of onServiceConnected and
     * refreshPlaylistView first has both a playlist and the service consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    // Current playback state
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Info about track or show displayed in the status text box
    private String statusText;

    // Menu items
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Track info dialog
    private View trackInfoView;
    /**
     * Item whose info the progress dialog is fetching; context menu group 6 sets it before
     * showDialog, onPrepareDialog reads it, and it is saved in the bundle under "GettingTrackInfo"
     * so a recreated screen can resume.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * True while the track info dialog is open; its OK button and cancel clear it, and it is saved
     * so the dialog content can be restored.
     */
    boolean showingTrackInfo;
    /**
     * Text for the track info dialog sections; updateTrackInfoViews shows a section only when its
     * string is non-empty, so an empty or null value hides it.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, taken from the live view in onSaveInstanceState and
     * reapplied after layout in updateTrackInfoViews.
     */
    int trackInfoScrollY;

    // The URL of the last stream whose info lookup failed
    volatile String lastFailedHtml;

    // The user may have pending requests for external storage permission
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Menus and UI elements
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refresh options item, null until onCreateOptionsMenu finds it, and null when refreshNeeded
     * is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress is asked for before the menu exists; onCreateOptionsMenu
     * applies it once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True when the track arrays describe a playlist that the manager service must load or expand,
     * rather than one built here directly.
     */
    private boolean playlistExpandable;

    // Whether playback should start once the playlist and service are ready
    private boolean resumePlayback;
    // If true, we are bound to the cache service
    private boolean cacheBound;

    /**
     * Set in AudioCacheServiceConnection.onServiceConnected and left in place until the field is
     * reassigned.
     */
    private AudioCacheService cacheService; // Service to download and delete encoded files
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;        // Task to sync cache service with playlist
    private PlaylistLoader pendingCacheRequest;

    // Whether the activity is retaining instance state or not
    private boolean retainingInstance;
    /**
     * Last vibrant swatch color applied to the music controls background.
     */
    private int swatchColor;
    /**
     * Starting colors until applyThemeColors replaces them; iconColor tints the shuffle and repeat
     * indicators when they are off, accentColor when they are on.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * -1 means unset; onCreate fills it once from AppInfo.getAppNameResId, and it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int fallbackColor = -1;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the finished info dialog and
     * the progress dialog shown while the lookup runs.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the permission request codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Each connection object is reused for its bind and its matching unbind, which must receive
     * the same instance.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection();
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection();

    private boolean timeBlinkVisible = false;

    /**
     * Each run flips the elapsed-time view between visible and invisible, so repeated runs make it
     * blink while playback is paused; resetTimeIndicator stops it and forces the view visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio553015.this.currentTimeView != null) {
                Audio553015.this.currentTimeView.setVisibility(Audio553015.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio553015.this.timeBlinkVisible = !Audio553015.this.timeBlinkVisible;
            }
        }
    });

    /**
     * Reads the player position once, updates the seek bar and elapsed time, and posts itself
     * again one second later only while the service reports playing, so the loop ends on its own
     * after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 means the player has none; the text falls back to "0:00".
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Single toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing a second toast.
     */
    private Toast toast = null;

    /**
     * Picks the repeat mode in order of preference: saved preference, then this playlist, then the
     * player, then OFF. readSavedRepeatMode returns null only when getPlayerPrefs returns null; a
     * missing key yields OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        // Get repeat mode from preferences, if available
        Playlist.RepeatMode mode = readSavedRepeatMode();
        // If not, get repeat mode from current playlist, if available
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
                // If not, get repeat mode from audio service, if available
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
                // Otherwise, default to repeat off
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as currentRepeatMode, ending at SEQUENTIAL; a missing preference key already
     * yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // Get shuffle mode from preferences, if available
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        // If not, get shuffle mode from current playlist, if available
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
                // If not, get shuffle mode from audio service, if available
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
                // Otherwise, default to sequential
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Handles player broadcasts, but every action is ignored unless the service is playing this
     * activity's playlist, so another playlist's events leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf below requires the extra to be the exact name of a PlaybackState
                // constant; any other value throws.
                String playerState = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // Change title and time text based on current player state
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    // When changing tracks, we set the track title to track name and reset time
                    case Preparing:
                        // A new track is being prepared: show its title, show the pause button and
                        // restart the time at zero.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // When the player stops, we reset the time display to zero
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeIndicator();
                        // Blanks the title unless it already shows the no_track placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing: refreshPlayerControls also reads the duration, so the total time is
                    // filled in once the track is prepared.
                    case Playing:
                        // call refreshPlayerControls() to initialize total time
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        resetTimeIndicator();
                        break;
                    // When the player is paused, we blink the current time to indicate 'paused'
                    case Paused:
                        // Paused: shows the play button and starts the blinking elapsed time.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) timeBlinker.start();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so the playing and paused markers
                // follow the player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing extra means position 0.
                    int seekPos = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder; while the player is
                // stopped and a real title is shown, the title is blanked instead, the same as the
                // Stopped case.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitleText(message);

            } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // Shows the error text in the title line; a missing message leaves the title as it
                // is.
                String message = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitleText(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Installs playlists produced by the playlist manager service and toggles the refresh progress
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.lagutherain.Audio553015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the service has no playlist or is already using this one, it gets the new playlist
                boolean serviceRunning = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the reassignment too, so the modes come from preferences or the
                // previous playlist and carry over to the newly loaded one.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Refresh current playlist reference to the one we have just loaded
                Playlist shallowCopy = Audio553015_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen and the player unchanged.
                if (shallowCopy != null) {
                    playlist = shallowCopy;
                    // Set repeat and shuffle modes based on preferences if they are set
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the player's current index and state into the new object and hands
                    // it to the player, unless the player is busy with a different playlist.
                    syncWithServicePlaylist(playlist);
                    // Refresh playlist UI with new playlist
                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // Save updated playlist to retain changes to preferences
                    savePlaylistToFile();
                    if (serviceRunning) {
                        audioService.setPlaylist(playlist);
                        // startPosition 0 makes the next start begin at the start of the track.
                        audioService.startPosition = 0;
                    }
                    // Refresh track in list and play pause buttons
                    refreshPlayerControls();
                    // Show blinking time indicator when top playlist is paused
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) timeBlinker.start();
                    }
                }

            } else if ("com.brirenex.lagutherain.Audio553015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading produced nothing, so the playlist is rebuilt from the resource arrays;
                // expandPlaylist also asks for the result to be saved and shows the progress
                // indicator.
                expandPlaylist();
            } else if ("com.brirenex.lagutherain.Audio553015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the service has no playlist or is already using this one, it gets the new playlist
                boolean serviceRunning = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Refresh current playlist reference to the one we have just expanded
                Playlist shallowCopy = Audio553015_PlaylistManager.getCurrentPlaylist();
                if (shallowCopy != null) {
                    playlist = shallowCopy;
                    // Set repeat and shuffle modes based on preferences if they are set
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    // Refresh playlist UI with new playlist
                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (serviceRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hide progress indicator in UI
                hideRefreshMenuItem();

            } else if ("com.brirenex.lagutherain.Audio553015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.brirenex.lagutherain.Audio553015.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // refresh progress, other statuses are ignored.
                String status = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus theStatus = PlaylistStatus.valueOf(status);
                    switch (theStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Takes over the current position and player state from the audio service's playlist,
    // then hands the given playlist to the audio service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isIdentical(playlist)) {
                    // Leave the audio service alone if it is playing another playlist
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Leaving here means a player busy with another playlist never gets this
                        // one.
                        return;
                    }
                    int servicePos = servicePlaylist.getCurrentIndex();
                    // If the service's current item isn't at its index, search for it
                    if (servicePos == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePos),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            servicePos = newPlaylist.indexOf(item);
                            if (servicePos == -1) {
                                servicePos = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            servicePos = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(servicePos)) newPlaylist.setCurrentIndex(servicePos);
                }
                // Copies the player state so the rows and saveListPosition reflect what is
                // actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            // The audio service keeps a reference to the current playlist object,
            // so we need to update the audio service to point to our new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Runs when binding completes: takes the service, shares one playlist object between the
     * screen and the player, and plays any track queued by autoPlayTrack or resumePlayback.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Get the service from the binder
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            playerBound = true;
            refreshPlayerControls();
            // Show blinking time indicator when top playlist is paused
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) timeBlinker.start();
            }

            // Handle any interaction with the new service, if necessary
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A player with no or an empty playlist adopts this one without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give our playlist to the service if it has none
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the audio service is playing this list, accept its copy as our list
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The same playlist in the player is adopted as this screen's object, so
                        // index changes the player makes show up in the rows; the adapter is
                        // pointed at that object too.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter with the new list
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }

                }
                // Consumes the track requested by the launching intent, or track 0 for
                // resumePlayback, now that both service and playlist exist; both requests are
                // cleared afterwards.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlayback = false;
                } else if (resumePlayback) {
                    playTrackAt(0);
                    resumePlayback = false;
                }
            }

            // Update the shuffle and repeat icons with the new state
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            playerBound = false;
        }
    }

    /**
     * Once the cache service connects it is told, in this order, which cache file to use and then
     * given the file named after this activity; this runs again on every reconnection.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Get the service from the binder
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio553015_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A lost connection drops the queued cache request.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone menu item is only enabled for devices with a phone
            if (ringtoneMenuEnabled && isCellularDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int originalItemId = menuItem.getItemId();
        if (originalItemId == -1) return super.onContextItemSelected(menuItem);
        Intent intent = null;

        boolean isActive;

        switch (menuItem.getGroupId()) {
            case 1:
                if (!ringtoneMenuEnabled) break;
                // On Android 6 and later without write-settings access, the user first goes
                // through the settings screen, and onActivityResult continues with the storage
                // step; otherwise the storage step starts at once.
                if (canWriteSystemSettings()) {
                    requestStorageThenSet(1, originalItemId);
                } else {
                    requestWriteSettingsThen(1, originalItemId);
                }
                break;
            case 2:
                if (!notificationMenuEnabled) break;
                if (canWriteSystemSettings()) {
                    requestStorageThenSet(2, originalItemId);
                } else {
                    requestWriteSettingsThen(2, originalItemId);
                }
                break;
            case 3:
                if (!alarmMenuEnabled) break;
                if (canWriteSystemSettings()) {
                    requestStorageThenSet(3, originalItemId);
                } else {
                    requestWriteSettingsThen(3, originalItemId);
                }
                break;
            case 4:
                if (!shareMenuEnabled) break;
                String message;
                AudioItem shareItem;

                // Share: buildListeningText makes "listening to" text from the track; a missing
                // playlist or item shows an error toast and nothing is sent.
                if (playlist != null) {
                    shareItem = playlist.getItem(originalItemId);
                    if (shareItem != null) {
                        message = buildListeningText(shareItem);
                        // An empty result, which happens only when the item has neither title nor
                        // uri, falls back to text built from the app name.
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        message = null;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    message = null;
                }
                if (message != null) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                }
                if (intent != null) startActivity(intent);
                break;
            // Remembers the item and opens the progress dialog; onPrepareDialog starts the lookup
            // that leads to the track info dialog.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(originalItemId);
                    if (infoItem != null) {
                        pendingItem = infoItem;
                        showDialog(GET_INFO_DIALOG);
                    }
                }
                break;
            // Download then play: a PLAY intent for the track is wrapped in a PendingIntent and
            // given to the cache service with the uri, through the bound service or, when unbound,
            // through a DOWNLOAD start intent. Live streams and non-downloadable items are
            // skipped.
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem item = playlist.getItem(originalItemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps earlier ones for other
                        // tracks from being reused, because extras are not compared when
                        // PendingIntents are matched.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", originalItemId);
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio553015_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                        }
                        // The play intent also carries a pending load of the saved playlist file
                        // through the playlist manager, with its own request code.
                        Intent loadIntent = Audio553015_PlaylistManager.createLoadIntent(this,
                                "Audio553015_playlist.json");
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            Audio553015.this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same routing as above with AUTOPLAY false and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(originalItemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(item.uri);
                        } else {
                            intent = new Intent(
                                    "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item.uri);
                            intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; when it is unbound nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(originalItemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups start the row's track through playTrackAt.
                playTrackAt(originalItemId);
                analyticsEventName();
                Audio553015.this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause if this is the current track of the playing playlist
                if (audioService != null && playlist != null) {
                    // Only the row that is the current track of the player's playlist is paused;
                    // startPosition and auto-play are cleared before the pause action is sent.
                    isActive = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(originalItemId);
                    if (isActive) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop if this is the current track of the playing playlist
                if (audioService != null && playlist != null) {
                    isActive = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(originalItemId);
                    if (isActive) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track, seeks the player to 0 and stores 0 for the uri in the cache
            // service; for any other track only the stored value is reset, and only if the cache
            // service is bound. The rows are redrawn either way.
            case 18:
                // Clear the last playback position of the track, also in the player if it is current
                if (audioService != null && playlist != null) {
                    isActive = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(originalItemId);
                    if (isActive) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setItemInt(playlist.getUri(originalItemId), 0);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else if (cacheService != null) {
                        cacheService.setItemInt(playlist.getUri(originalItemId), 0);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE start intent
            // when unbound.
            case 19:
                // Delete the cached copy of the track
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(originalItemId);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(deleteItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.brirenex.lagutherain.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the share text. Example: title "Song", channel "Radio One", no program, details
     * "Live" gives "Song (Radio One, Live)". A link appends " " plus the URI. A non-empty result
     * is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        // Only the fields read below are used; the result never contains the track description.
        String message = "";
        if (item != null) {
            message = item.title;
            // If there is no title, use the track's URI
            if (message == null || message.length() <= 0) {
                // Without a title the uri is used verbatim, with no detail parentheses and no link
                // appended; with neither, the result is empty.
                message = item.uri;
                if (message != null && message.length() > 0) {
                    message = item.uri;
                } else {
                    message = "";
                }
            } else {
                // Otherwise, build a description from channel, program, and details fields
                String channel = item.album;
                String program = item.artist;
                String details = item.year;
                boolean hasChannel = channel != null && channel.length() > 0;
                boolean hasProgram = program != null && program.length() > 0;
                boolean hasDetails = details != null && details.length() > 0;
                /*
                    (0,0,0) Do nothing, track name is good enough
                    (0,0,1) Add " (details text)"
                    (0,1,0) Add " (program text)"
                    (0,1,1) Add " (program text, details text)"
                    (1,0,0) Add " (channel text)"
                    (1,0,1) Add " (channel text, details text)"
                    (1,1,0) Add " (channel text, program text)"
                    (1,1,1) Add " (channel text, program text, details text)"
                 */
                if (hasChannel || hasProgram || hasDetails) {
                    message += " (";
                    // Add channel if known
                    if (hasChannel) {
                        message += channel;
                        // If there is also a program, add separator, then program
                        if (hasProgram) {
                            message += ", " + program;
                        }
                        // If there are also details, add separator, then details
                        if (hasDetails) {
                            message += ", " + details;
                        }
                    }
                    // Add program, if known but no channel
                    else if (hasProgram) {
                        message += program;
                        if (hasDetails) {
                            message += ", " + details;
                        }
                    }
                    // Add details, if it is the only field set
                    else if (hasDetails) {
                        message += details;
                    }
                    // Close the info in parentheses
                    message += ")";
                }
                // If the track has a link, append its URI
                if (item.isRemote() && message.length() > 0) {
                    message += " " + item.uri;
                }
            }
        }
        // Returns an empty string rather than a placeholder so callers can substitute their own
        // fallback.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    // Sets the specified track as ringtone, notification or alarm sound once storage permission is granted
    private void requestStorageThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check for WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If the user has previously denied permission, display a confirmation dialog prior to
            // requesting the permission to describe why it is being requested
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Confirming asks the system with the stored request code; cancel, the negative
                // button or backing out clears the pending pair.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Display system request dialog
                                        ActivityCompat.requestPermissions(Audio553015.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode); // callback: onRequestPermissionsResult()
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Display system permission request dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode); // callback: onRequestPermissionsResult()
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                // Any code other than 1 to 3 does nothing, and the pending pair is cleared in
                // every case.
                case 1:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Requests that the specified track becomes the specified type of sound
    private void setRingtoneForType(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Refuse to set a live stream as a sound
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    // Specify the track
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", audioItem);

                    // Specify the folder of the track
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    // Specify the ringtone type
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);

                    // Start the service
                    startService(intent);

                } else {
                    // Otherwise display an error
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Display an error that this operation requires external storage which is currently absent
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    /**
     * Both buttons share one click handler, which tells them apart by the `which` argument;
     * dismissing by back or outside touch goes to the cancel handler.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Stores the pending pair, then explains the need; confirming opens the system write-settings
     * screen for this package, whose result returns to onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsThen(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Describe why the permission is needed before opening the system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Display system permission settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS needs a "package:" uri naming the
                                // app whose access is to be changed.
                                intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Fills the dialog fields for a live stream and shows it. The work is posted to uiHandler, so
     * it runs on the UI thread even when a lookup callback calls from elsewhere. Example: item
     * "Radio X" with song "Tune" gives the title "Radio X", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        clearTrackInfo();
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_INFO_DIALOG);
                    String shoutcast = "";
                    // Compared by identity: only the object returned by StreamMetadata.empty()
                    // counts as "no info". Then only the item's own title is shown.
                    if (result == null || result == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String delimiter = System.getProperty("line.separator");
                        // Add the song title to the track title if there is one
                        String infoTitle = result.getSongTitle();
                        // An empty song title leaves the item title on its own.
                        if (infoTitle.length() > 0) {
                            trackInfoTitle = item.title + delimiter + delimiter + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // station status
                        shoutcast = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += delimiter;
                        // current listeners out of maximum reported
                        shoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners);
                        shoutcast += delimiter;
                        // peak listeners
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        shoutcast += delimiter;
                        // maximum listeners
                        shoutcast += getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        shoutcast += delimiter;
                        shoutcast += getString(R.string.metadata_bitrate,
                                result.bitrate);

                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Start at top of info text when it opens
                    prepareTrackInfoDialog();

                    // Make the dialog appear
                    showingTrackInfo = true;
                    // The first showDialog builds the dialog in onCreateDialog; every showDialog
                    // then runs onPrepareDialog, which fills the views from the fields set above.
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * Drops the references only; a running task is not cancelled here.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Does nothing unless the info dialog is marked as showing and its view has been inflated.
     * Title, artist, album, year, trackInfoShoutcast and description each fill their section, with
     * the heading and divider shown or hidden together; an empty title shows the
     * track_has_no_title string.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            // Set the text for the title view
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

            // If there is an artist, show and populate artist info views, otherwise hide them
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }

            // If there is an album, show and populate album info views, otherwise hide them
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.GONE);
                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }

            // If there is a year, show and populate year info views, otherwise hide them
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.GONE);
                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }

            // If there is shoutcast info, show and populate shoutcast views, otherwise hide
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            // If there is description info, show and populate description views, otherwise hide
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll is restored only when there is a description, and it is
                    // posted so it runs after layout, when the content height allows the offset.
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
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null uri that differs from the last failed one. Example: with
     * lastFailedHtml "a", uri "a" gives false, so onPrepareDialog skips the lookup and shows the
     * title only.
     */
    private boolean isDifferentFromLastFailed(String string) {
        return string != null && !string.equals(lastFailedHtml);
    }

    /**
     * Before Android 6 write-settings access is granted at install, so no check is needed there.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Receives the tag lookup result for a file or asset track. A null result drops the pending
     * task and item and posts a TrackInfoUpdater; otherwise the title, description and file tags
     * fill the dialog fields.
     */
    private class TrackInfoCallback implements TrackInfoListener {
        private AudioItem item;
        private Audio553015 activity;

        private TrackInfoCallback(Audio553015 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            if (info == null) {
                activity.pendingTask = null;
                activity.pendingItem = null;
                if (activity.uiHandler != null) {
                    activity.uiHandler.post(new TrackInfoUpdater(activity, item));
                }
            } else {
                activity.removeDialog(GET_INFO_DIALOG);
                activity.clearTrackInfo();
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                // This refresh affects only a dialog that is already open; showDialog below
                // refreshes the views again through onPrepareDialog.
                activity.updateTrackInfoViews();
                activity.showingTrackInfo = true;
                activity.prepareTrackInfoDialog();
                activity.showDialog(TRACK_INFO_DIALOG);
            }
        }
    }

    /**
     * Receives the stream lookup result: null takes the same path as a missing tag result, and
     * anything else goes to showTrackInfo.
     */
    private class TrackLoadCallback implements StreamInfoTask.TrackLoadListener {
        private AudioItem item;
        private Audio553015 activity;

        private TrackLoadCallback(Audio553015 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(StreamMetadata result) {
            if (result == null) {
                activity.pendingTask = null;
                activity.pendingItem = null;

                if (uiHandler != null) uiHandler.post(new TrackInfoUpdater(activity, item));
            } else {
                activity.showTrackInfo(item, result);
            }
        }

        @Override
        public void onError(String url, int code) {
            // A stream that failed with -3 or -1 is not looked up again.
            if (code == -3 || code == -1) activity.lastFailedHtml = url;
        }
    }

    // Initial setup
    @Override
    public void onCreate(Bundle instance) {
        // Call super implementation
        super.onCreate(instance);
        // Every receiver in this screen is registered through this in-process broadcast manager,
        // so only broadcasts from the same app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio553015_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With -1 (View.NO_ID) the inflated controls keep the id from their own layout instead
            // of being given one.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set button behavior for the audio controls
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The recycler view is required, since it is used without a null check; all rows use one
        // fixed layout.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = AppInfo.getAppNameResId(this);
        }

        // Restore instance state
        boolean gotSavedList;
        // Restores the dialog text and flags. gotSavedList becomes true when the info dialog was
        // open or a lookup was pending, which makes the playlist load below accept a saved file of
        // any age.
        if (instance != null) {
            showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
            gotSavedList = showingTrackInfo;
            lastFailedHtml = instance.getString("LastBad7Html");
            pendingItem = (AudioItem) instance.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gotSavedList = true;
            }
            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
            statusText = instance.getString("StatusText");
            // Shows the previous title right away, before the player reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = instance.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = instance.getBoolean("NeedRefreshAction");
            playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
        } else {
            gotSavedList = false;
        }

        // Read the track to play automatically, if any
        Intent intent = getIntent();
        // Read only on first creation, so a rotation does not restart the requested track.
        if (intent != null && instance == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Don't resume automatically
        resumePlayback = false;

        // Complete initialization using playlist manager broadcast if it is busy, otherwise load here
        if (!Audio553015_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553015_track_types,
                    R.array.Audio553015_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Don't reload a playlist older than one day unless restoring the track info
                loadPlaylistIfStale(!showingTrackInfo && !gotSavedList ? 86400000L : 0L);
            }
            // Construct new playlist from files and titles
            else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // Manually specify the playlist ID
                expander.id = "Audio553015/playlist_25";
                // Set the playlist files, titles, descriptions and types from xml arrays
                Playlist.PlaylistBuilder printExpander = expander.addTracks(this,
                        R.array.Audio553015_track_files,
                        R.array.Audio553015_track_titles,
                        R.array.Audio553015_track_descriptions,
                        R.array.Audio553015_track_types);
                // Automatically figure out the folder to use for opening the file
                printExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Get shuffle and repeat modes from preferences or audio service
                printExpander.shuffleMode = currentShuffleMode();
                printExpander.repeatMode = currentRepeatMode();
                // Hold on to the name of this activity
                printExpander.ownerClassName = getClass().getName();
                // The built list is shown at once; the player receives it when the service
                // connects.
                playlist = printExpander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is busy its broadcast will deliver the playlist. On a fresh start
            // the expandable flags are worked out here; on recreation the restored values are
            // kept.
            if (instance == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio553015_track_types,
                        R.array.Audio553015_track_files);
            }
            // During an expansion the progress indicator is shown, or queued until the menu
            // exists.
            if (Audio553015_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }
        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        // Binds the player and cache services, registers the three receivers and refreshes the
        // controls; onStop undoes each step.
        super.onStart();

        // Launch service and bind to it - this will call back to onServiceConnected
        playerType = PodcastPreferences.getPlayerType(this);
        // Skips binding while bound or while a bind is in progress; the START intent also names
        // the player type.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent startIntent = new Intent("com.brirenex.lagutherain.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service; its connection selects the cache files
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register to receive broadcasts from music service
        if (audioStateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null)
                localBroadcastManager.registerReceiver(audioStateReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Register to receive broadcasts from playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio553015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lagutherain.Audio553015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lagutherain.Audio553015.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Check with the service if it is currently playing
        refreshPlayerControls();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio553015_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        // Call super implementation
        super.onRestoreInstanceState(instance);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu resource file into the specified menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshMenuItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // When the user clicks on a menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        Intent intent;

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist == null) break;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) break;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist == null) break;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                Audio553015.this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Get any info we have available about the current track
                text = "";
                // A prepared player supplies the title, skipping the no_track placeholder, plus
                // the link when its item is remote; either part can be missing. Example: "Tune"
                // with a remote uri gives the listening_to text for "Tune" followed by a space and
                // the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    // Ensure known track name
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    // Append the link of the current track if it has one
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += item1.uri;
                    }
                    // If nothing is playing, use the selected track of the list
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());

                }
                // With nothing known the text names the app instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog instance) {
        super.onPrepareDialog(id, instance);

        switch (id) {
            case TRACK_INFO_DIALOG:
                updateTrackInfoViews();
                break;
            case GET_INFO_DIALOG:
                AudioItem infoItem = pendingItem;
                if (infoItem != null) {
                    // For a live stream, look up the stream info online
                    if (infoItem.type.isLiveStream()) {
                        // Skip the lookup if it already failed for this stream
                        if (isDifferentFromLastFailed(infoItem.uri)) {
                            pendingItem = infoItem;
                            StreamInfoTask downloader = new StreamInfoTask(new TrackLoadCallback(this, infoItem));
                            pendingTask = downloader;
                            downloader.execute(new String[]{infoItem.uri});
                        } else {
                            showTrackInfo(infoItem, StreamMetadata.empty());
                        }
                    }
                    // Otherwise get the song info from the file
                    else {
                        pendingItem = infoItem;
                        TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, infoItem);
                        // Read info of a bundled asset in the background
                        if (infoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                            pendingTask = assetTask;
                            try {
                                String url;
                                url = infoItem.uri;
                                // Assets are opened relative to the playlist folder. Example:
                                // folder "music" with uri "a.mp3" opens "music/a.mp3"; an empty or
                                // missing folder opens the uri as it is.
                                String subfolder = playlist != null ? playlist.folder : null;
                                if (subfolder != null && !"".equals(subfolder)) {
                                    url = subfolder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoUpdater(this, infoItem));
                                }
                            }
                            // Otherwise get info from online or device file
                        } else {
                            // Any other track is read from its uri, local or remote, by
                            // FileInfoTask.
                            FileInfoTask fileTask = new FileInfoTask(trackInfoCallback);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    // Nothing to look up, so the progress dialog is closed with a message.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorNotifier(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    // Prepares menu to currently playing track before displaying it
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        MenuItem subItem;
        SubMenu subMenu;

        // Prepare shuffle menu to represent current shuffle mode
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                subItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        // Prepare repeat menu to represent current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int subItemId;
                switch (currentRepeatMode()) {
                    case ONE_TRACK: subItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: subItemId = R.id.repeat_mode_all; break;
                    case OFF: default: subItemId = R.id.repeat_mode_off; break;
                }
                subItem = subMenu.findItem(subItemId);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Triggered by requestPermissions(activity, permissions, code)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other requests fall through
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save list position in prefs
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle instance) {
        super.onSaveInstanceState(instance);

        // Save custom instance state items:
        if (pendingItem != null) {
            instance.putParcelable("GettingTrackInfo", pendingItem);
        }
        instance.putString("LastBad7Html", lastFailedHtml);
        instance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instance.putString("TrackInfoTitle", trackInfoTitle);
        instance.putString("TrackInfoAlbum", trackInfoAlbum);
        instance.putString("TrackInfoArtist", trackInfoArtist);
        instance.putString("TrackInfoYear", trackInfoYear);
        instance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instance.putString("TrackInfoDescription", trackInfoDescription);

        instance.putBoolean("StartProgressWhenActionReady", progressPending);
        instance.putBoolean("NeedRefreshAction", refreshNeeded);
        instance.putBoolean("PlaylistIsExpandable", playlistExpandable);

        instance.putString("StatusText", statusText);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is saving or expanding it
        if (playlistExpandable && !Audio553015_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Cancel the cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from music service
        if (playerBound || playerBinding) {
            // A completed or still pending binding is unbound. playerBinding is cleared in the
            // same step.
            unbindService(playerConnection);
            // Unbinding leaves audioService set, so the field stays non-null after onStop.
            playerBound = false;
            playerBinding = false;
        }
        resetTimeIndicator();
        // Unbind from the cache service
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister receivers
        if (audioStateReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references to views
        titleView = null;
        seekBar = null;
        // Collapses the progress item and drops any queued request to show it.
        hideRefreshMenuItem();
    }

    @Override
    public void onDestroy() {
        // Cancel and free pending task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    // Create and initialize dialog window
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater;
                inflater = LayoutInflater.from(this);
                // Inflate the track info view
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Construct a dialog to display the track info view
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case GET_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds a fresh one; with no task pending, the dialog is only
                // dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop retrieving track info
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GET_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Plays the track at the specified position
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the playlist item at the specified position
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Start the track at the specified index playing
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Nulling titleView lets refreshPlayerControls take the new title from the player.
            titleView = null;
            if (!playerBound) {
                // Bind to the service
                playerBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update playing track title and seek bar controls from service
                refreshPlayerControls();
            }
        }
    }

    // Refresh the list with the current playlist
    private void refreshPlaylistView() {
        // Creates the adapter on first use, or points the existing one at the current playlist,
        // then scrolls to the saved row. A pending autoplay or resume starts only when the player
        // is stopped, or is paused on another playlist. Example: with the player playing another
        // list, the request is dropped and autoPlayTrack still resets to -1.
        if (trackList == null) return;

        if (trackList.getAdapter() == null) {
            // Create new adapter for this list
            trackList.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio553015));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Start the track requested by the intent, if the player isn't busy with this list
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                // otherwise, if requested, start playing from position 0
            } else if (resumePlayback) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist))
                    playTrackAt(0);
            } else {
                // With no pending request, resumePlayback is left as it is.
                return;
            }
            resumePlayback = false;
        }
    }

    private void refreshPlayerControls() {
        // Does nothing when the seek bar is missing from the layout. When the player has this
        // playlist it fills duration, position, title and buttons and starts the one-second
        // updater while playing; otherwise every control is reset to "0:00" and the no_track
        // title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Take the title from the player unless one is already shown
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // Set current time indicator based on player's current position
                    int seekPosition = audioService.getCurrentPosition();
                    final String DEFAULT_VALUE = "0:00";
                    String text;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = DEFAULT_VALUE;
                    }
                    setCurrentTimeText(text);
                    // Set total time indicator based on player's duration
                    seekPosition = audioService.getDuration();
                    text = seekPosition != -1 ? TimeFormatter.format(seekPosition) : DEFAULT_VALUE;
                    setTotalTimeText(text);
                    // Restart continuous UI updating if player is playing
                    if (audioService.isPlaying()) {
                        // Update display every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Update the seek bar and time elapsed on SeekBar changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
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
            } else {
                // Reset text and indicators to defaults if this playlist is not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTimeIndicator();

                // Remove active indicators from other tracks if list is already displayed
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // Redrawing clears row markers left from another playlist.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Show the play or the pause button
    private void updatePlayPauseButtons(boolean pauseEnabled) {
        // Only display Pause button if this playlist is being played
        pauseEnabled = pauseEnabled && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (pauseEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pauseEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Show the progress indicator on the refresh item, or remember to once the menu exists
    private void showRefreshMenuItem() {
        // With the menu item missing the request is remembered in progressPending, so it survives
        // until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    // Load the saved playlist unless it is older than the given age
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Create an intent to load the saved playlist
        Intent intent = new Intent(
                "com.brirenex.lagutherain.Audio553015.PlaylistManager.action.LOAD",
                null,
                this,
                Audio553015_PlaylistManager.class);

        // Specify file to load playlist from
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553015_playlist.json");
        // Specify maximum age of saved playlist
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Kick off playlist loading
        startService(intent);
    }

    /**
     * Gives the manager a list with the fixed id, current modes and owner class but no tracks,
     * then starts an expansion from the four resource arrays with a save afterwards. The progress
     * indicator shows until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // Create an intent to expand the playlist
        Intent intent = new Intent(
                "com.brirenex.lagutherain.Audio553015.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio553015_PlaylistManager.class);

        // Build the playlist
        Playlist.PlaylistBuilder printExpander = new Playlist.PlaylistBuilder(this);
        // Manually specify the playlist ID
        printExpander.id = "Audio553015/playlist_25";
        // Automatically figure out the folder to use for opening the file
        printExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Get shuffle and repeat modes from preferences or audio service
        printExpander.shuffleMode = currentShuffleMode();
        printExpander.repeatMode = currentRepeatMode();
        // Hold on to the name of this activity
        printExpander.ownerClassName = getClass().getName();
        Audio553015_PlaylistManager.setCurrentPlaylist(printExpander.build());

        // Specify resource to expand playlist from and other details
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553015_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553015_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553015_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553015_track_types);
        // Specify file to save playlist to
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553015_playlist.json");
        // Save after expanding
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Kick off playlist expanding
        startService(intent);
        showRefreshMenuItem();
    }

    private void savePlaylistToFile() {
        // Create an intent to save the current playlist
        Intent intent = new Intent(
                "com.brirenex.lagutherain.Audio553015.PlaylistManager.action.SAVE",
                null,
                this,
                Audio553015_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553015_playlist.json");
        // The manager saves the list it holds as current, so this screen's list is handed over
        // before the SAVE intent starts.
        Audio553015_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A preferences file separate from getPreferences, which holds the list position; it keeps the
     * repeat and shuffle modes.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        // Make sure preferences are available
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            // A stored value that is not a RepeatMode constant name makes valueOf throw.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            return repeatMode;
        } else {
            return null;
        }

    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        // Make sure preferences are available
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            // Same rule for shuffle modes under the "PLAYLIST_MODE" key.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            return shuffleMode;
        } else {
            return null;
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only re-tints the current image with the accent color; SEQUENTIAL and others
        // reset the drawable and tint it with iconColor.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffles this list, and shuffles the player's list only when its order differs from this
        // one, so a list shared by both is not shuffled twice. The mode is saved with commit,
        // which writes before returning; a non-empty message is shown as a toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);

        // Save shuffle mode to preferences
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK and ALL_TRACKS end with the accent tint, OFF with iconColor; the drawable
        // marks single-track repeat.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the player and this list, updates the icon, saves it under
        // "REPEAT_MODE" and shows any message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save repeat mode to preferences
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    private void showToast(String message) {
        // Empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and cached; when missing, the text is dropped.
        if (currentTimeView == null) currentTimeView =
                (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView =
                (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so the title is still saved with
        // the instance state and used by the title checks.
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the player's playlist is this one by isSamePlaylist, not only when it is the
        // same object.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void restoreListPosition() {
        // Saved by saveListPosition()
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int itemNumber = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemNumber);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, and is stored as 0. The
            // player state and current index are written alongside, which needs a non-null
            // playerState.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCellularDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone; otherwise any phone type other than
        // PHONE_TYPE_NONE counts.
        return telephonyManager == null ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private void resetTimeIndicator() {
        // Stop blinking and show the current time
        if (timeBlinker == null) return;
        if (currentTimeView == null) return;
        timeBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(request, result, data);
    }

    // Brings the cache entries of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        Audio553015 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean entriesChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // With caching off every cached flag is cleared, whether or not the file exists.
                boolean flagsInUse = CacheSettings.isCacheEnabled();
                boolean syncAutoFetch = CacheSettings.isAutoDownloadEnabled();

                // If the player is available, also sync the playing state of the current item
                if (owner.audioService != null) {
                    boolean currentTrack = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // The empty item matches no track, so when the player has another playlist no
                    // row is treated as current.
                    AudioItem currentItem = currentTrack ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // For each AudioItem on the current list
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                            // Sync status of its CacheItem (if any)
                            if (owner.cacheService.hasItem(cacheUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(cacheUri);
                                boolean hasCachedFile = owner.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();

                                // A flagged entry whose file is gone, or any flagged entry when
                                // caching is off, loses the flag. A DOWNLOADED entry is flagged
                                // when its file exists and caching is on, or reset to NONE.
                                if (cacheItem.cached) {
                                    // Clear flag if it represents a cached file that is absent
                                    if (!flagsInUse || !hasCachedFile) {
                                        owner.cacheService.setItemFlag(cacheUri, false);
                                        entriesChanged = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (hasCachedFile && flagsInUse) {
                                        // Flag the item as cached
                                        owner.cacheService.setItemFlag(cacheUri, true);
                                    } else {
                                        // The file is gone
                                        owner.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    entriesChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream tracks are
                                // downloaded. An entry marked PLAYING or STREAMING that is not the
                                // player's current track is set to STOPPED.
                                if (syncAutoFetch && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentTrack || !isCurrentTrack)) {
                                    // According to audio service this track is stopped
                                    owner.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                    entriesChanged = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the player;
                            // a stopped player leaves it as it is.
                            if (currentTrack && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                    }
                                    entriesChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                    entriesChanged = true;
                                }
                            }
                        }
                    }
                    // Without the player, only check the cached files
                } else {
                    // Without the player only the cached flags are checked, and `continue` skips
                    // counting a change for entries left as they are.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (owner.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(itemUri);
                                boolean hasFile = owner.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();

                                // If item is flagged as cached
                                if (cacheItem.cached) {
                                    // Clear the flag if the file is missing
                                    if (!flagsInUse || !hasFile) {
                                        owner.cacheService.setItemFlag(itemUri, false);
                                    } else {
                                        continue;
                                    }
                                    // If item is status cached
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (hasFile && flagsInUse) {
                                        owner.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    // otherwise ignore the item
                                } else {
                                    continue;
                                }
                                entriesChanged = true;
                            }
                        }
                    }
                }
            }
            return entriesChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            Boolean contentChanged = (Boolean) result;
            if (!isCancelled() && contentChanged && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        // Play the selected track
        playTrackAt(position);

        analyticsEventName();
        Audio553015.this.getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553015_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int mVibrantDarkSwatch, int mMutedSwatch) {
        // Use the swatch color as background of the music controls
        if (mVibrantDarkSwatch != -1) {
            swatchColor = mVibrantDarkSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(mMutedSwatch);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets accentColor from the muted swatch, or from the toolbar theme's primary text color when
     * it is -1, and iconColor from the theme's inactive color for that accent. Accent tints the
     * buttons and time and title text; iconColor tints the indicators. Example: with -1 and no
     * toolbar theme, both colors keep their previous values.
     */
    private void applyThemeColors(int mutedSwatch) {
        if (mutedSwatch == -1) {
            // Without a swatch color, take the accent color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mutedSwatch = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = mutedSwatch;
            }
        } else {
            accentColor = mutedSwatch;
        }
        // iconColor starts equal to accentColor and is replaced only when the toolbar theme
        // resolves.
        iconColor = accentColor;

        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            // Find the indicator color that fits the toolbar theme
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), accentColor);
        }

        // Apply accent color to buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(accentColor,
                PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(accentColor,
                PorterDuff.Mode.SRC_IN);

        // Apply accent color to text views
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Apply icon color to the shuffle and repeat indicators
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView =
                (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) totalTimeView.setTextColor(accentColor);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        Intent startIntent;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    analyticsEventName();
                    Audio553015.this.getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    // Manually go back to previous track before starting playback
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    // Manually advance playlist to next track before starting playback
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggle shuffle mode
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycle repeat mode
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, showing a
                // toast each time.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
