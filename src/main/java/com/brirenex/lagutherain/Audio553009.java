/*
 * Runs a screen that lists one fixed set of audio tracks and shows play, pause, seek, shuffle and
 * repeat controls for them. Playback commands go to AudioService as start intents, and the screen
 * follows the service's state through a binding and local broadcasts. The playlist is either built
 * straight from resource arrays or, when those tracks are expandable, obtained from
 * Audio553009_PlaylistManager through LOAD, EXPAND and SAVE requests whose results come back as
 * broadcasts. A bound AudioCacheService supplies per-track cache state for the download, delete
 * and clear-progress menu actions, and shuffle and repeat modes are kept in shared preferences and
 * pushed to both the local playlist and the service's copy. Bindings and receivers are set up in
 * onStart and torn down in onStop, so broadcast-driven updates only arrive between those two
 * calls.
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
 * Acts as its own click listener for the player buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter, so row taps and the per-track long-press menu both end up in
 * methods of this class.
 */
public class Audio553009 extends AndromoActivity
                     implements View.OnClickListener,
                                PlaylistAdapter.ItemClickListener,
                                PlaylistAdapter.ContextMenuListener {

// Private constants

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog: DIALOG_TRACK_INFO is the tag dialog and DIALOG_GETTING_TRACK_INFO
     * the indeterminate progress shown while a lookup runs; onCreateDialog and onPrepareDialog
     * switch on these two values.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the age limit sent with ordinary playlist
     * load requests from onCreate and onRestart.
     */
    private static final long ONE_DAY_MSECS = 86400000L;

// Private variables

    int appColor = -1;   // Negative to ensure we evaluate it

    private static boolean enabled = true;

    /**
     * Background color taken from the toolbar swatch and applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText; compared with the no_track string to decide whether a
     * stop, a now-playing change or a refresh may overwrite the title, and saved under StatusText.
     */
    private String statusText;
    /**
     * Local broadcast manager fetched in onCreate; onStart registers the three receivers with it
     * and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; each use is
     * null-checked, and start intents are built from the service's own action names and class.
     */
    private AudioService audioService;

    /**
     * Receivers exist only between onStart and onStop; a non-null field means that receiver is
     * currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Bound cache service, or null; while null, the download and delete menu actions start
     * AudioCacheService with intents instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation task; onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    /**
     * Root view of the track info dialog, inflated anew in onCreateDialog and read by
     * updateTrackInfoViews and onSaveInstanceState.
     */
    private View trackInfoView;
    // These hold track info while we show the dialog so we can save them across orientation changes.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text; an empty value hides the shoutcast section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; set before the progress dialog is shown, cleared by
     * clearTrackInfo, and saved across recreation under GettingTrackInfo.
     */
    AudioItem pendingTrackItem;

    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup failed (codes -1 and -3); a repeat lookup of that
     * stream is skipped. It is saved across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource tracks need expansion by the playlist manager; then the playlist is
     * loaded rather than built, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both playlist and service exist plays track 0 if the service
     * is idle, then clears the flag.
     */
    private boolean reloadPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;

    /**
     * Shared by all instances of this activity; only isParentReachable uses it.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Created in onCreate; receivers and several methods call recyclerView.getAdapter() without a
     * null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh toolbar item whose action view shows progress; null before the menu is created and
     * whenever the refresh action is not needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before refreshMenuItem existed; onCreateOptionsMenu applies
     * it and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open, so updateTrackInfoViews fills it and a recreated
     * activity knows to restore it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; after onServiceConnected it may be the very object the service
     * holds, so index and state changes are then shared between both.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    /**
     * Views looked up lazily by their setters; onStop clears titleView and progressBar so the next
     * start finds them again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Permission flow state: the menu request code (1 ringtone, 2 notification, 3 alarm) and the
     * track position, each -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Control tints until applyThemeColors replaces them: primary for buttons and text, secondary
     * for mode icons in their off state.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;

    /**
     * serviceBound is true between connect and disconnect or onStop; bindRequested marks a bind
     * call not yet undone, so onStart binds only once.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate the long-press menu entries and the toolbar share action; all five start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean textBlinkVisible = false;
    /**
     * Handler bound to the thread that constructs the activity; used to post dialog work so it
     * runs after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
     * onServiceConnected or refreshPlaylistView, whichever first finds both playlist and service.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Connection for the playback binding; onStart and playTrackAt bind it and onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service comes from its serviceRef, and if
            // that yields null, audioService stays null and the checks below skip the playlist
            // hand-over.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Reconnecting to a service that is paused on this playlist restarts the blinking time
            // display.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Playlist hand-over: when the service holds a non-empty playlist that isSamePlaylist
            // matches, the activity adopts the service's instance so list and service share one
            // current index and state; a service with no or an empty playlist receives ours; a
            // service on some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of our playlist so both share the same state
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent wins over a pending reload; either way
                // one track is played and both markers are cleared so a later reconnection does
                // not play it again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; audioService keeps its last reference until
            // onDestroy, and bindRequested stays set, so onStart does not bind again before onStop
            // resets both.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache binding, bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553009_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then inverts it: with the flag false at
            // start, the first tick hides the time, the next shows it, and so on; resetBlinkText
            // stops the ticks and forces the time visible.
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Nothing is redrawn or rescheduled once the service or seek bar is gone; onStop
            // clears progressBar, so a chain still queued at that point ends itself.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known; the text then shows
                    // 0:00 while -1 is passed on to setProgress as is.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The chain reposts itself one second later only while the service reports
                    // playing, so pausing or stopping ends it; refreshPlaybackUi starts a new
                    // chain when playback is running.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Audio553009.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

// Private classes

    /**
     * Receives broadcast messages from the {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcast messages from the {@link AudioService}: state changes,
     * position changes, now-playing text changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the bound service's playlist is this activity's
            // playlist, so events about other playlists leave this screen untouched.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

                // The extra must name an AudioService.PlaybackState constant exactly; a missing or unknown
                // name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // On Preparing, update the title, display the pause button and
                    // reset progress/current time to zero.
                    case Preparing:
                        // Preparing already shows the pause button and a zeroed position, so the
                        // controls react before the player has loaded the track.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkText();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On Stopped, reset the progress bar and clear the title.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinkText();
                        // A title showing the no_track string is kept as is; any other title is
                        // blanked when playback stops.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // On Playing, refresh the playback controls and display the pause button.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkText();
                        break;

                    // On Paused, display the play button instead of pause
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the whole list so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing position extra moves the bar and time text to 0.
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track. A non-empty text arriving while
                // the service is stopped blanks the title, unless the title already reads
                // no_track, in which case the new text is shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                           && audioService.getState() == AudioService.PlaybackState.Stopped
                           && statusText != null
                           && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitleText(nowPlaying);
                return;
            }

            // Of the remaining actions only ERROR changes the screen, and only when it carries a
            // message, which then replaces the title; TRACK_CHANGED is received but has no effect
            // here.
            if (!"com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcast messages from the {@link SetRingtoneService}.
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
     * Receives broadcast messages from the {@link Audio553009_PlaylistManager}: <ul>
     * <li>PLAYLIST_LOADED: takes over the loaded playlist and updates the service
     * <li>PLAYLIST_NOT_LOADED: starts the playlist expansion
     * <li>PLAYLIST_EXPANDED: takes over the expanded playlist and hides the refresh action
     * <li>ERROR: hides the refresh action if expanding failed
     * </ul>
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.lagutherain.Audio553009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated afterwards only when it is bound and either has no
                // playlist or holds one that isSamePlaylist matches with the playlist shown before
                // this load.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Both modes are read before the playlist is replaced; getRepeatMode and
                // getShuffleMode prefer the saved preferences, so the loaded playlist takes the
                // user's current choice rather than the modes it arrived with.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio553009_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saving happens only on this path; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // We may need to set various parts of the playing track's info
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.brirenex.lagutherain.Audio553009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the tracks are expanded from the resource
                // arrays and the refresh progress stays up until PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status hides it.
                expandPlaylist();
                return;
            }

            if ("com.brirenex.lagutherain.Audio553009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio553009_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh progress is hidden even when the manager handed back no playlist.
                hideRefreshAction();
                return;
            }

            // PLAYLIST_SAVED needs no handling. For ERROR the status extra is parsed with valueOf,
            // which throws on a name that is not a PlaylistStatus constant, and only
            // ERROR_EXPANDING has an effect.
            if (!"com.brirenex.lagutherain.Audio553009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirenex.lagutherain.Audio553009.PlaylistManager.broadcast.ERROR".equals(action)) {

                // We always get an Extra indicating the current status
                String statusString = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files on
     * storage and with what the audio service is currently playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute: doInBackground reads the activity's playlist and both
         * services on the background thread and dereferences this field without a check.
         */
        Audio553009 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // While the playlist or the cache service is missing nothing is checked and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the playback service bound, playing states are reconciled too;
                    // isCurrentPlaylist decides whether the service's current item can match a
                    // row, and otherwise rows are compared against AudioItem.empty().
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each row, so onStop's cancel(true) ends the
                    // loop between rows.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Example: an entry flagged cached whose file is gone, or with
                                // caching disabled, loses the flag; an unflagged DOWNLOADED entry
                                // gains the flag when its file exists and otherwise falls back to
                                // NONE. Both count as a change for the list redraw.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is taken from the CacheItem fetched above, before the
                                // flag and status calls just made.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on, and
                                // only for downloadable items that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this playlist is marked STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, and PAUSED while paused; in any other
                            // state continue skips it without marking a change.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the cached flags are reconciled, by the
                    // same rules as above; no row is given a playing state.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // The file is still there, so the row needs no change and
                                        // changed keeps its value.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Unflagged entries in any state but DOWNLOADED have nothing
                                    // to reconcile.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed into the Object result that onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when the task was not cancelled, at least one entry changed
            // and the RecyclerView still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

// Private static methods

    private static String getEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports a different state and counts as
     * unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

// Private methods

    /**
     * Builds the "listening to" text for the given item: its title with any
     * artist, album and year, followed by its URI for remote items.
     */
    private String describeNowPlaying(AudioItem item) {
        // Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)";
        // album "LP" and year "1999" without an artist give "Song (LP, 1999)"; a year alone gives
        // "Song (1999)"; with none of the three the title stays "Song".
        String described = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get a space and their URI appended. Without a title only the URI is
                // used. A non-empty result passes through the listening_to format.
                described = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the URI is used for local items as well; a null item or one with
                // neither title nor URI gives an empty description.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    described = item.uri;
                }
            }
        }
        // The listening_to format wraps only a non-empty description; callers test for the empty
        // string and substitute the app name.
        return described.length() > 0 ? getString(R.string.listening_to, described) : "";
    }

    /**
     * Makes sure we may write to external storage, then sets the item as a sound.
     */
    private void requestPermissionThenSet(int requestCode, int position) {
        // The request is stored before any check because the rationale dialog,
        // onRequestPermissionsResult and onActivityResult all read it back from these fields.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation dialog comes first and only its
            // OK button issues the request; Cancel, a tap outside or Back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio553009.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes straight out; the answer arrives in
            // onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held, so the action runs now. Menu codes 1, 2 and 3 map to sound
        // types 1 (ringtone), 2 (notification) and 4 (alarm), so code 3 becomes type 4.
        switch (requestCode) {
            case 1:
                setItemAsSound(position, 1);
                break;
            case 2:
                setItemAsSound(position, 2);
                break;
            case 3:
                setItemAsSound(position, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the user for the write-settings permission, then sets the item as a sound.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        // Used when canWriteSettings is false. OK opens the system write-settings screen for this
        // package with request code 50, and onActivityResult continues with
        // requestPermissionThenSet once the permission is held; any other button or cancelling
        // clears the pending request.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks Audio553009_PlaylistManager to load the playlist saved in Audio553009_playlist.json
     * with maxAgeMillis as the age limit; the answer is expected as a broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553009.PlaylistManager.action.LOAD", null, this,
                Audio553009_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553009_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        // Metadata counts only when non-null and not the object StreamMetadata.empty() returns.
        // Example: item title "Radio" with song title "Tune" gives "Radio", two line separators,
        // then "Tune"; an empty song title leaves "Radio".
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // The status block lists online or offline (status 0 means offline), current and
            // unique listeners, peak listeners, maximum listeners and bitrate, one per line.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked here, so those dialog sections stay hidden for every
        // lookup that ends in this method; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The pending lookup is dropped at once; the dialog steps are posted to the handler:
        // remove the progress dialog, fill the fields, reset the scroll and show
        // DIALOG_TRACK_INFO.
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    prepareTrackInfoDialog();
                    // The flag is set before showDialog because updateTrackInfoViews, called from
                    // onPrepareDialog, does nothing while it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * After this, onSaveInstanceState stores no pending lookup and the progress dialog's cancel
     * listener finds no task to cancel.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void prepareTrackInfoDialog() {
        // A freshly shown dialog starts at the top; only an offset restored in onCreate carries
        // into a recreated dialog.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog's views from the track info fields; does nothing until the dialog's
     * view exists.
     */
    void updateTrackInfoViews() {
        // Both the flag and the inflated view are required, so a call before onCreateDialog or
        // after the dialog was dismissed changes nothing.
        if (showingTrackInfo && trackInfoView != null) {

            TextView tv;
            View v;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty or missing title shows the track_has_no_title string; the title row
                // itself is never hidden.
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                           ? trackInfoTitle
                           : getString(R.string.track_has_no_title));
            }

            // Each optional section has a heading, a line view and a text view, all shown when its
            // field is non-empty and all set to GONE otherwise; missing views are skipped one by
            // one.
            v = trackInfoView.findViewById(R.id.artist_heading);
            View v2 = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            v = trackInfoView.findViewById(R.id.album_heading);
            v2 = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            v = trackInfoView.findViewById(R.id.year_heading);
            v2 = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // When filled by fillTrackInfo, this section is non-empty only for lookups that
            // received stream metadata.
            v = trackInfoView.findViewById(R.id.shoutcast_heading);
            v2 = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            v = trackInfoView.findViewById(R.id.description_heading);
            v2 = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // Restore the scroll position saved across orientation changes
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the views have been laid out; only
                        // a non-empty description section triggers the restore.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL resets the drawable and takes the secondary tint; SHUFFLE keeps the
            // drawable and takes the primary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;
                case SHUFFLE:
                    color = primaryTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist and the service's playlist receive the mode separately; turning shuffle
     * on reshuffles the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when hasSameOrder says its order differs from
            // the local playlist, or when there is no local playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, and getShuffleMode reads this stored value before
                // looking at any playlist.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain
            // repeat drawable, OFF with the secondary tint and the other two with the primary
            // tint.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // Unlike shuffle, repeat goes to the service through setRepeatMode rather than onto
            // its playlist object; it is stored under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // The pause button replaces play only when playing is true and the service holds this
        // activity's playlist; when both buttons exist exactly one is visible, and missing ones
        // are looked up again on each call.
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The stored file name is resolved to a full path by the cache service before the existence
     * check; a null or empty name, or no bound cache service, yields false.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * With no failed stream recorded, any non-null URL counts as different; a null URL never does.
     */
    private boolean hasDifferentHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected if it belongs to the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // An identical service playlist needs no index work. A service on a playlist that
                // isSamePlaylist does not match is left alone entirely and does not receive
                // newPlaylist.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item at it is the service's current
                    // item; otherwise the current item is searched in newPlaylist, first as an
                    // item and then by URI.
                    int currentItem = servicePlaylist.getCurrentIndex();
                    if (currentItem == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentItem), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentItem = newPlaylist.indexOf(currentTrack);
                            if (currentItem == -1) {
                                currentItem = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentItem = -1;
                        }
                    }
                    // Example: service index -1 and current URI found at position 5 of newPlaylist
                    // gives newPlaylist index 5; an index isValidIndex rejects, such as -1, leaves
                    // newPlaylist's own index.
                    if (newPlaylist.isValidIndex(currentItem)) {
                        newPlaylist.setCurrentIndex(currentItem);
                    }
                }
                // The player state is copied whenever the service has a playlist, identical or
                // matching.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist also ends up here and simply receives newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created on first use and reused, so a new message replaces the text of
            // the one on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the player controls. A color of -1 takes the text color from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // Example: color -1 with a toolbar theme takes that theme's primary text color; with no
        // toolbar theme primaryTint keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryTint = color;
            }
        } else {
            primaryTint = color;
        }
        // secondaryTint starts equal to primaryTint and becomes getInactiveColor of it when a
        // toolbar theme exists.
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryTint);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the secondary tint here; updateShuffleIcon and
        // updateRepeatIcon later switch an active mode to primaryTint.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryTint);
        }
    }

    /**
     * Starts the service that sets the given track as ringtone (1),
     * notification sound (2) or alarm sound (4).
     */
    private void setItemAsSound(int position, int soundType) {
        // Checks run in order: storage mounted, playlist present, valid index with an item, not a
        // live stream, and for ringtones a telephony device; each failure shows its own long
        // toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A passing item goes to SetRingtoneService together with the playlist folder
                    // and the sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        int nameId;
        // Type 4 is tested first; 1 and 2 are the other valid values and anything else throws
        // IllegalArgumentException, so menu code 3 has to be converted to 4 before reaching here.
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Like the other text setters, the view is looked up lazily and the text is dropped while the
     * view does not exist.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is recorded even when the view is missing, so the title still reaches
        // onSaveInstanceState.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The local index moves first, even when nothing can be played afterwards.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the position and a service is
        // bound; the service then gets this playlist with autoplay off and a play intent naming
        // the track.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next refreshPlaybackUi reload the title from the
            // service, since it only overwrites the title when titleView is null, statusText is
            // null or the title reads no_track.
            titleView = null;
            // Without a binding the play intent is reused to bind and the connection callback
            // refreshes the UI; with one, the refresh happens right here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553009.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553009_PlaylistManager.class);
        // The manager's current playlist is seeded with a track-less playlist carrying this
        // screen's id, source, modes and owner class; the tracks are named by the resource-array
        // ids in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553009/playlist_21";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio553009_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553009_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553009_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553009_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553009_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553009_playlist.json");
        // The manager is asked to save after expanding, and the refresh action shows progress
        // until the result arrives.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only hand it the new playlist, then the saved
        // list position is restored.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio553009));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // A pending auto-play track plays only when the service is stopped, or paused on
            // another playlist; the request is consumed either way. Without one, a pending reload
            // plays track 0 under the same condition.
            if (pendingAutoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!reloadPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
            }
            // reloadPending is cleared whenever playlist and service exist and a track or reload
            // was pending, whether or not anything played.
            reloadPending = false;
        }
    }

    /**
     * A fixed, named preferences file holds shuffle and repeat mode, separate from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // readRepeatMode falls back to OFF when nothing is stored, so the playlist and service
        // fallbacks apply only if no preferences object is returned; a stored name that is not a
        // RepeatMode constant makes valueOf throw.
        Playlist.RepeatMode repeatMode = readRepeatMode();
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
        // Same order as getRepeatMode: the stored preference, else the playlist, else the service,
        // else SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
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

    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Reads the position saved by saveListScroll from this activity's own preferences, 0
            // when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when no row is fully visible, is saved as
            // 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Player state and current index are stored next to the position; name()
                        // requires a non-null playerState.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again in case onStop cleared it, then zeroes both the bar and the time
     * text.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist matches this activity's;
     * AudioServiceReceiver and the prev and next buttons check it before acting.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks whether the app may write system settings.
     * @return always <b>true</b> before M (API 23); from M on, <b>true</b> only
     *         if the app has been granted the permission
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Checks to see if the device containing the app has telephony i.e. is a phone
     * @return True if the device has telephony, false otherwise
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as having telephony, so only
        // PHONE_TYPE_NONE removes the ringtone option.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetBlinkText() {
        // The blinker is stopped and the time forced visible only once currentTimeView has been
        // looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // The menu isn't ready yet; show the progress once it is
            startWhenReady = true;
        }
        // The flag survives recreation through onSaveInstanceState and is acted on in
        // onCreateOptionsMenu once refreshMenuItem exists.
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapsing the action view ends the progress display; the pending flag is cleared too, so a
     * later menu creation does not restart it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons from the audio service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on each call because onStop clears the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                // Until the service is prepared the bar stays at 0, still enabled and with the
                // seek listener attached.
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when titleView is not cached,
                    // no status text exists or the title reads no_track, so an error message shown
                    // earlier stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // Example: position 65000 and duration 180000 set the bar to 65000 of 180000
                    // with both times formatted by TimeFormatter; -1 for either shows 0:00.
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        progressBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener is attached on each refresh; only user drags act, seeking only
                // while the service still holds this playlist, while the time text follows the
                // drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not this playlist or no service: bar disabled and zeroed, play shown, both times
            // reset, the title set to no_track, blinking stopped and the list redrawn.
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetBlinkText();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist rather than in the intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553009.PlaylistManager.action.SAVE", null, this,
                Audio553009_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553009_playlist.json");
        Audio553009_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

// Public methods

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the option in its group id and the track position in its item id, the
     * pair onContextItemSelected decodes. An invalid index yields an empty menu; track info needs
     * a non-null item and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553009_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen
        if (requestCode == 50) {
            // Write-settings now held: the remembered request continues with the
            // storage-permission step; not held: it is dropped. Other request codes go straight to
            // super.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestPermissionThenSet(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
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
        // Play hands this playlist to the service and starts the play action at its current index,
        // or 0 without a playlist; play, pause and stop do nothing while no service is bound.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go to the service when it holds this playlist; otherwise only
                // the local playlist cursor moves and the list is redrawn, with a toast when there
                // is no playlist.
                if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode read from
                    // preferences.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the track context menu. The item ID is the track number and the
     * group ID tells which option was picked.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        // An item id of -1 carries no track and is passed to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int optionID = item.getGroupId();

        Intent shareIntent;

        switch (optionID) {

            // Set as ringtone
            case 1:
                if (ringtoneMenuEnabled) {
                    // Sound options first need write-settings access, which canWriteSettings
                    // reports as held below API 23, and then external-storage access; each step
                    // may leave the request waiting in pendingRequestCode and pendingPosition.
                    if (canWriteSettings()) {
                        requestPermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;

            // Set as notification sound
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;

            // Set as alarm sound
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;

            // Share track as text
            case 4:
                if (shareMenuEnabled) {
                    // A share intent is built only for an existing item; a missing item or
                    // playlist shows a toast and nothing is started.
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shared = describeNowPlaying(audioItem);
                            // If described is blank, use the app name instead
                            if (shared.length() == 0) {
                                shared = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shared);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Track info
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored in pendingTrackItem because onPrepareDialog for the
                        // progress dialog reads it from there to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download, then play
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this autoplay PendingIntent from matching one
                        // made earlier for another track, since intents that differ only in extras
                        // count as equal.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

                        // The playlist ID, manager prefix and load intent let AudioService
                        // reload the playlist if it was killed in the meantime.
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio553009_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio553009_PlaylistManager.createLoadIntent(this, "Audio553009_playlist.json");
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Get a pending intent to start playing the specified item
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // Request download
                        if (autoplayIntent != null) {
                            // A bound cache service downloads directly; otherwise the same
                            // download is requested by starting AudioCacheService with the URI,
                            // the autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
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

            // Download
            case 12:
                if (playlist != null) {
                    AudioItem targetItem = playlist.getItem(position);
                    if (targetItem != null && targetItem.isDownloadable() && !targetItem.type.isLiveStream()) {
                        // Plain download: by starting AudioCacheService with AUTOPLAY false when
                        // no cache service is bound, else through the bound service.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", targetItem.uri);
                            downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadItem(targetItem.uri);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem targetItem = playlist.getItem(position);
                    if (targetItem != null) {
                        audioCacheService.cancelDownload(targetItem.uri);
                    }
                }
                break;

            // Play
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause and stop act only on the row that is the current item of the playlist the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Clear progress
            case 18:
                // Clearing progress on the current track also seeks the player to 0; on any other
                // row only the stored integer for its URI is reset, which needs the cache service.
                // The list redraws only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemInt(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete
            case 19:
                // Delete goes through the bound cache service, or through a DELETE intent to
                // AudioCacheService when none is bound.
                if (playlist != null) {
                    AudioItem targetItem = playlist.getItem(position);
                    if (targetItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.brirenex.lagutherain.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", targetItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(targetItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true even when its checks let it do nothing, so the
        // superclass sees only id -1 and unknown groups.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers all receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553009_activity_title);

        // Set up the player controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(-1), the value of View.NO_ID, lets the inflated root keep its own layout
        // id, which onToolbarSwatchReady later looks up as R.id.music_controls.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        // The list is set up before any playlist is built below, since refreshPlaylistView needs
        // the RecyclerView and its layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appColor is filled once from AppInfo.getAppNameResId and later passed to
        // AppInfo.getAppName for share texts.
        if (appColor == -1) {
            appColor = AppInfo.getAppNameResId(this);
        }

        // These locals record whether the saved state had the info dialog open or a lookup
        // pending; either forces a load with age limit 0 below.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was still running when the state was saved.
            gettingTrackInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again at once, before any service is bound.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent mgrIntent = getIntent();
        // Only a fresh start reads the auto-play track from the launching intent, so a recreated
        // activity does not play it again.
        if (mgrIntent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = mgrIntent.getIntExtra("AutoPlayTrack", -1);
            mgrIntent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;

        // With the manager idle, an expandable playlist is loaded from its saved file and a plain
        // one is built from the resource arrays; with the manager busy, the earlier request's
        // broadcast is awaited through the receiver registered in onStart.
        if (!Audio553009_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio553009_track_types, R.array.Audio553009_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with the info dialog restored the age limit is 0L, otherwise
                // ONE_DAY_MSECS, 86,400,000 ms.
                requestPlaylistLoad(showingTrackInfo || gettingTrackInfo
                                    ? 0L : ONE_DAY_MSECS);
            } else {
                // Build the playlist straight from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553009/playlist_21";
                builder = builder.addTracks(this,
                        R.array.Audio553009_track_files,
                        R.array.Audio553009_track_titles,
                        R.array.Audio553009_track_descriptions,
                        R.array.Audio553009_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                // No service is bound yet at this point, so a pending auto-play track waits for
                // onServiceConnected.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A playlist is still loading or expanding from an earlier instance
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability here; a recreated activity keeps its
                // restored flags.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio553009_track_types, R.array.Audio553009_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh progress; if the menu does not exist yet, the
            // flag carries it over.
            if (Audio553009_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make this volume control work for MediaPlayer streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start the dynamic ad layout
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initial tint from the toolbar theme; onToolbarSwatchReady may apply another color later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A new view is inflated each time the dialog is created and kept in trackInfoView
                // for updateTrackInfoViews and onSaveInstanceState.
                trackInfoView = LayoutInflater
                    .from(this)
                    .inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is no
                                // longer saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                // Cancelling cancels a running lookup and removes the dialog so a later showDialog
                // recreates it; with no task running the cancel only dismisses it.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return loadingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is forced into the toolbar with its icon; otherwise
        // it is removed.
        if (shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only while needRefreshAction holds; a progress request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /* (non-Javadoc)
     * Clears any other objects to allow quick garbage collection.
     */
    @Override
    public void onDestroy() {

        // A running info lookup is cancelled with interruption allowed before the service
        // reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selectionHandled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so refreshPlaylistView can restore
                // it when the expanded playlist arrives.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                selectionHandled = true;
                break;

            // Repeat items count as handled only with a playlist; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectionHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectionHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectionHandled = true;
                }
                break;

            case R.id.share: {
                String shared = "";
                // We want the current title plus the URL for the stream
                if (audioService != null && audioService.isPrepared()) {
                    // Share text: with a prepared service, its now-playing text in the
                    // listening_to format unless it is no_track, plus a space and the URI of a
                    // remote current item; otherwise the description of the playlist's current
                    // item; if both are empty, the app name.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shared = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem selection = audioService.getCurrentItem();
                    if (selection != null && selection.isRemote()) {
                        if (shared.length() > 0) {
                            shared += " ";
                        }
                        shared += selection.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shared = describeNowPlaying(playlist.getCurrentItem());
                }

                // If described is blank, use the app name instead
                if (shared.length() == 0) {
                    shared = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shared);
                startActivity(shareIntent);
                selectionHandled = true;
                break;
            }

            // Shuffle items leave selectionHandled false, so the superclass is also called for
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                selectionHandled = true;
                break;

            default:
                break;
        }
        return selectionHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        // The list position is saved on each pause; retainingInstance is reset here and set again
        // by onRetainCustomNonConfigurationInstance.
        super.onPause();

        // Store the list scroll position
        saveListScroll();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on each showDialog, so each display of the progress dialog starts a fresh lookup
        // for pendingTrackItem.
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams go to StreamInfoTask, except the one recorded in lastBadHtml, which
                // shows the dialog at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    final String html = audioItem.uri;
                    // Skip the lookup for a stream that already failed to give metadata
                    if (hasDifferentHtml(html)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio553009_StreamInfoListener(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(html);
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                Audio553009_TrackInfoListener callback = new Audio553009_TrackInfoListener(this, audioItem);
                // Assets are opened through the AssetManager as a file descriptor; other items are
                // looked up by FileInfoTask from their URI.
                if (audioItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String file = audioItem.uri;
                        String dir = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder uses "a.mp3" alone.
                        String path = dir != null && !"".equals(dir) ? dir + "/" + file : file;
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        assetTask.execute(fd);
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still gets a dialog, with empty tags.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio553009_ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                final FileInfoTask fileTask = new FileInfoTask(callback);
                trackInfoTask = fileTask;
                fileTask.execute(audioItem.uri);
                return;
            }
            // With no item pending, the progress dialog is removed and an error toast shown. The
            // removal is posted so it runs after onPrepareDialog returns.
            if (handler != null) {
                handler.post(new Audio553009_TrackInfoErrorRunnable(this));
            }
        }
    }

    /* (non-Javadoc)
     * Checks the current shuffle and repeat modes in their submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks SHUFFLE unless the stored mode is SEQUENTIAL; repeat maps ONE_TRACK and
                // ALL_TRACKS to their items and anything else to off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleID = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleID = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(shuffleID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(repeatID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Code 3 is the alarm request and maps to sound type 4; a denied or empty result
                // does nothing, and unknown codes go to super.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: EXPANDED status triggers a new expansion and SAVED a
        // load with the one-day limit; other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status =
                Audio553009_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(ONE_DAY_MSECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a non-null pending item is stored, so a missing key restores as null and means no
        // lookup was running.
        final AudioItem pending = pendingTrackItem;
        if (pending != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pending);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is shown and its ScrollView exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All info fields are saved regardless of the dialog; null fields restore as null.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service so we can follow its state and position
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding so onStart does not bind again while the first
            // bind is pending.
            bindRequested = true;
            Intent playIntent =
                    new Intent("com.brirenex.lagutherain.audio.action.START",
                            null, this, AudioService.class);
            // The start intent carries player type 0, the same value the play actions send.
            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service; cacheConnection sets its cache files on connect
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register our Audio Service Receiver
        if (audioServiceReceiver == null) {
            // Each receiver is registered once per start; the null checks prevent a second
            // registration, and onStop unregisters and clears it.
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register our Set Ringtone Receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register our Playlist Manager Receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brirenex.lagutherain.Audio553009.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553009.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Binding completes later, and onServiceConnected refreshes the controls again once the
        // service arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist so its cache status can be reloaded
        if (playlistExpandable && !Audio553009_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved only when it is expandable and the manager is not already
            // saving or expanding.
            savePlaylist();
        }

        // Cancelling lets the sync loop stop between rows and keeps onPostExecute from redrawing
        // the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the playback service
        if (serviceBound || bindRequested) {
            // A completed or still pending bind is unbound, and bindRequested is reset with it.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Stops blinking and forces the time visible while the screen is stopped.
        resetBlinkText();
        // Unbind from the cache service
        unbindService(cacheConnection);
        // The cache binding is undone on each stop, matching the unconditional bind in onStart.
        cacheBound = false;

        // Unregister our broadcast receivers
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

        // Cached views are dropped so the next refresh looks them up again.
        titleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 keeps the controls' background; the text color is applied either way, and
        // -1 there falls back to the toolbar theme in applyThemeColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
