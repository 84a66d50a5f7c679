/*
 * Runs a music-player screen that lists one fixed playlist and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download records. The playlist
 * comes from one of two places. It is either built at once from resource arrays, or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio553052_PlaylistManager, which hands
 * the result back through its static current playlist and a local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop saves, unbinds and unregisters them again, so every callback must allow for a missing
 * service. Commands reach the service as started intents built from its action strings, and
 * service broadcasts plus a one-second seek bar poll keep the controls in step. Row context menus
 * open a metadata dialog, set sounds after permission prompts, share text and queue cache work.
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
import android.content.res.Resources;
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
 * Implements the button click, row click and row context-menu listeners itself, so PlaylistAdapter
 * and the control buttons call straight back into this class; the adapter is constructed with this
 * activity in all three listener roles.
 */
public class Audio553052 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this screen; only isParentReachable queries it, with the fixed
     * "material" key.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * File name given to the playlist manager for loading, saving and expanding; it is also
     * wrapped into the load PendingIntent sent with autoplay-after-download requests, so all of
     * these paths must use the same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio553052_playlist.json";
    /**
     * Stays -1 until onCreate stores AppInfo.getAppNameResId in it. The share texts pass it to
     * AppInfo.getAppName.
     */
    int fallbackColor = -1;
    /**
     * Last text passed to setTrackTitle. It is kept even while the title view is detached, so it
     * can go into the saved state and be compared with the no-track string by updateSeekBar and
     * the receivers.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Request code (one of the PERMISSION_ constants) and track index waiting on a write-settings
     * or storage grant. Both return to -1 whenever the request completes, is declined or is
     * cancelled, and both must be set before either grant flow can finish.
     */
    private int pendingRequestCode = -1;
    private int pendingAction = -1;

    /**
     * Filled in onServiceConnected from the binder and set to null only in onDestroy, so between
     * onStop and the next connection it can still point at a service this screen has unbound from.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart only when null, and unregistered
     * and nulled in onStop, which keeps each registered at most once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start at the same fixed constant and are replaced by applyToolbarColors.
     * primaryColor tints the active controls and the active shuffle and repeat states;
     * secondaryColor tints the inactive states.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Muted palette colour reported through onToolbarSwatchReady and used as the background of the
     * music controls strip.
     */
    private int swatchColor;
    /**
     * Becomes true only in onServiceConnected. serviceBindRequested marks a bindService call made
     * but not yet connected, so onStart does not bind twice and onStop still unbinds a request
     * that never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the row context menu and the toolbar share action;
     * onCreateItemContextMenu and onCreateOptionsMenu consult them, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    /**
     * Visibility the next blinker tick applies to the time label; each tick flips it, so the label
     * alternates between shown and hidden while paused.
     */
    private boolean blinkVisible = false;

    // Toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time view is found lazily by setCurrentTime, so ticks that arrive before the
            // first time update leave everything unchanged.
            if (currentTimeView != null) {
                int vis;
                if (blinkVisible) {
                    vis = View.VISIBLE;
                }
                else {
                    vis = View.INVISIBLE;
                }
                currentTimeView.setVisibility(vis);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Builds the analytics event name by lower-casing the type word and appending "_event", which
     * gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for the fully mounted read-write state; read-only, shared or removed media make
     * setRingtone refuse with a toast naming the sound type.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Created during construction on the main thread, so runnables posted to it, such as those in
     * showTrackInfo and onPrepareDialog, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Redraws the control strip from the service. With no service, or with the service holding
     * another playlist, it resets to the idle state. Otherwise it copies position, duration and
     * title, and while playing schedules progressRunnable, which keeps rescheduling itself.
     */
    private void updateSeekBar() {
        // Looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The rows are rebound so the list redraws with the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is rewritten only when no title view has been found yet (onStop and
            // playTrackAt clear it), no text was ever set, or the no-track text is showing, so a
            // status or error text set by a broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String s;
            int pos = audioService.getCurrentPosition();
            // -1 from the service means no position is known, and the label falls back to 0:00;
            // the same rule applies to the duration below.
            if (pos != -1) {
                seekBar.setProgress(pos);
                s = TimeFormatter.format(pos);
            }
            else {
                seekBar.setProgress(0);
                s = "0:00";
            }
            setCurrentTime(s);
            int duration = audioService.getDuration();
            if (duration != -1) {
                s = TimeFormatter.format(duration);
            }
            else {
                s = "0:00";
            }
            setTotalTime(s);
            if (audioService.isPlaying()) {
                // Starts the one-second progress chain only while playing; a paused or preparing
                // service gets a static snapshot instead.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }
        // The listener is replaced on each call. Only drags by the user count, and the service is
        // told to seek only when it holds this playlist; otherwise just the label follows the
        // thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar slider, int value, boolean byUser) {
                if (byUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(value);
                    }
                    setCurrentTime(TimeFormatter.format(value));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar slider) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar slider) {
            }
        });
        // updatePlayPauseButtons also checks that the service holds this playlist before it shows
        // pause.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Once-a-second poll that copies the service position into the seek bar and label, then
     * reposts itself only while playing, so a pause or stop ends the chain. After onStop has set
     * seekBar to null it returns without rescheduling.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();
            String s;
            if (pos != -1) {
                seekBar.setProgress(pos);
                s = TimeFormatter.format(pos);
                setCurrentTime(s);
            }
            else {
                // pos is -1 here; ProgressBar clamps the value into its range, so the bar shows 0,
                // matching the 0:00 label.
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Halts the pause blink and forces the time label visible, so the label is never left hidden
     * partway through a blink; it does nothing before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service that can yield null, so audioService
            // may stay null here; every step below checks it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the seek bar first reflects whatever
            // the service is already doing.
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist()) {
                // Restarts the blink for a paused track, because stopBlinking in onStop ended it
                // while the screen was hidden.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Reconciles playlists. A service with no or an empty playlist takes this one without
            // autoplay. A service already holding the same playlist lends its instance, with its
            // current index, to this screen and to the adapter. A service holding a different
            // playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An AutoPlayTrack index from the launching intent is played once and cleared;
                // otherwise a pending autoplay starts track 0. Both run only after the playlist
                // hand-over above, so playTrackAt sends the service the reconciled list.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn once the service is known, since the mode getters can fall
            // back on it.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio service: the cache service is reached through the
            // binder's reference.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected before mergeAndDelete is called with this screen's
            // own cache file name, so that call runs against the selected cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553052_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * All three receivers register with this manager, so only broadcasts sent within this app's
     * process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Display rotation captured at the end of onCreate; stays -1 when the window manager returns
     * no display.
     */
    private int initialRotation = -1;
    /**
     * Held only while the options menu includes the refresh item; null when needRefresh was false
     * or before the menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu then
     * starts it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True for expandable playlists; decides whether the refresh item stays in the options menu.
     * Saved and restored with the instance state.
     */
    private boolean needRefresh;
    /**
     * Set when the activity is being kept across a configuration change; onPause resets it to
     * false.
     */
    private boolean configChanging;
    /**
     * Whether the playlist has to go through the playlist manager; it is decided in onCreate and
     * controls saving in onStop and re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent, -1 for none. onServiceConnected or refreshAdapter
     * consumes it, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    ///////// BEGIN ACTION METHODS /////////

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * mutedColor -1 means no swatch was found, so the strip keeps its background and only the
     * tints are recomputed. The primaryColor parameter shadows the field of the same name, and it
     * is the parameter that is passed on.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int primaryColor) {
        if (mutedColor != -1) {
            swatchColor = mutedColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    /**
     * Inflates the control strip and wires the buttons, restores dialog, title and refresh state,
     * then obtains a playlist. A non-expandable list is built here at once; an expandable one is
     * requested from the playlist manager, which answers later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553052_activity_title);

        boolean wasShowingTrackInfo = false;
        // The stub swaps in the music_controls layout; NO_ID leaves the inflated root with the id
        // from its own layout rather than renaming it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so they are looked up only when null; a button
        // missing from the layout is simply not wired.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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
        // Fixed size lets the list skip re-measuring itself when rows change. The layout manager
        // is stored in a field so saveListIndex and restoreListIndex can read and set the scroll
        // row.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = AppInfo.getAppNameResId(this);
        }

        // Restores the track info state. A saved pending item means a fetch was running, which
        // counts as showing track info when the playlist max age is chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState exactly, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes the value back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay index, so a rotation does not restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track always starts off here.
        autoPlayPending = false;
        // With the manager idle, an expandable playlist is requested from the saved file with a
        // one-day age limit (86400000 ms is 24 hours); a PLAYLIST_NOT_LOADED reply makes the
        // receiver expand it instead. With the manager busy, the screen waits for that job's
        // broadcast rather than starting another.
        if (! Audio553052_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553052_track_types, R.array.Audio553052_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 86400000L;
                // When the track info dialog is involved, a max age of 0 is passed instead of one
                // day.
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes, then handed to the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as in expandPlaylist.
                builder.id = "Audio553052/playlist_51";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio553052_track_files, R.array.Audio553052_track_titles, R.array.Audio553052_track_descriptions, R.array.Audio553052_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // On recreation the restored flags are kept; only a fresh launch recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553052_track_types, R.array.Audio553052_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is shown only while an expansion, not a plain load, is running.
            if (Audio553052_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies a palette colour.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout when the delayed ad load fires.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Contents of the track info dialog. They are written to and read from the saved state so a
     * recreated screen can reopen the dialog with the same text and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched; set before dialog 3 is shown and cleared when the
     * fetch finishes or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch, cancelled by the spinner's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Declared volatile so a write made on another thread is seen by the UI thread. isNewBadHtml
     * compares a live stream's uri against it.
     */
    volatile String lastBadHtml;
    /**
     * Root of dialog 2's content, kept so updateTrackInfoViews and onSaveInstanceState can reach
     * its child views.
     */
    private View trackInfoView;

    /**
     * Managed dialogs for track info: id 2 shows the metadata and id 3 is an indeterminate spinner
     * shown while it is fetched. The ids equal DIALOG_TRACK_INFO and DIALOG_TRACK_INFO_PROGRESS.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                // Inflated afresh each time dialog 2 is created; because it is stored in
                // trackInfoView, a new creation replaces the view the updates target.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated screen does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                result = trackInfoDialogBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner aborts the running fetch through trackInfoDialogCanceler.
                progressDialog.setOnCancelListener(trackInfoDialogCanceler);
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Cancels the fetch with interruption allowed and removes dialog 3, so the next request builds
     * a fresh spinner. It does nothing when no task is set.
     */
    private DialogInterface.OnCancelListener trackInfoDialogCanceler = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(3);
            }
        }
    };

    /**
     * Runs each time a managed dialog is shown, so dialog 3 starts a new fetch on every showing
     * and dialog 2 is refilled from the fields.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;
            case 3:
                // Without a pending item there is nothing to fetch, and the progress dialog is
                // removed at the end of this case with an error toast.
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    // Live streams query stream metadata unless the uri equals lastBadHtml, in
                    // which case the dialog opens at once with empty metadata. For example, with
                    // lastBadHtml null and a non-null uri, a StreamInfoTask starts.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio553052_StreamInfoListener(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                        break;
                    }
                    else {
                        pendingTrackItem = item;
                        Audio553052_TrackInfoListener listener = new Audio553052_TrackInfoListener(this, item);
                        // Packaged assets are opened as a file descriptor, under the playlist
                        // folder when one is set: folder "a" and uri "b.mp3" give the path
                        // "a/b.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                assetInfoTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio553052_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Items that are neither live nor packaged assets are read by
                            // FileInfoTask from their uri.
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(item.uri);
                        }
                        break;
                    }
                }
                // Reached only when no item is pending, since every branch above ends with break;
                // the posted runnable handles the error case.
                if (handler != null) {
                    handler.post(new Audio553052_TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Each metadata section moves heading, rule and text together: all visible with a non-empty
     * value, all gone otherwise. Nothing is filled while the dialog's view was never inflated.
     */
    void updateTrackInfoViews() {
        final View view = trackInfoView;
        if (view == null) {
            return;
        }
        // An empty or missing title is replaced by the no-title text instead of hiding the row;
        // the other sections below are hidden when empty.
        TextView titleText = (TextView)view.findViewById(R.id.title_text);
        if (titleText != null) {
            String title = trackInfoTitle;
            if (title == null || title.length() == 0) {
                title = getString(R.string.track_has_no_title);
            }
            titleText.setText(title);
        }
        View heading = view.findViewById(R.id.artist_heading);
        View line = view.findViewById(R.id.artist_line);
        TextView text = (TextView)view.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoArtist);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        heading = view.findViewById(R.id.album_heading);
        line = view.findViewById(R.id.album_line);
        text = (TextView)view.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoAlbum);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        heading = view.findViewById(R.id.year_heading);
        line = view.findViewById(R.id.year_line);
        text = (TextView)view.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoYear);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        heading = view.findViewById(R.id.shoutcast_heading);
        line = view.findViewById(R.id.shoutcast_line);
        text = (TextView)view.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoShoutcast);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        heading = view.findViewById(R.id.description_heading);
        line = view.findViewById(R.id.description_line);
        text = (TextView)view.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoDescription);
                text.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after layout has measured the new text.
                // trackInfoScrollY is 0 for new content and the saved offset after recreation.
                final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                if (scrollView != null) {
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
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Clears the request state at once, then on the handler swaps the spinner for dialog 2 filled
     * from the item and metadata. Posting lets the listeners call it from a background thread, and
     * removeDialog runs first so the spinner is gone before the result opens.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // Fields are filled and the scroll reset before showDialog, whose
                    // onPrepareDialog pass for id 2 redraws the views from them.
                    setTrackInfoFields(item, metadata);
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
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
     * Resets the scroll offset so dialog 2 opens at the top of the new content.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Metadata is compared by identity with the shared empty instance. With real metadata, the
     * title gains the current song after a blank line, and the shoutcast section lists status,
     * listeners, peak, maximum and bitrate one per line. Otherwise that section is blanked.
     * Artist, album and year are always cleared on this path, and the description comes from the
     * item.
     */
    private void setTrackInfoFields(AudioItem item, StreamMetadata metadata) {
        final String lineSeparator = System.getProperty("line.separator");
        if (metadata != null && metadata != StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            // Any non-zero status reads as online; only 0 reads as offline.
            String status = (metadata.status != 0 ? getString(R.string.metadata_status_online)
                                                  : getString(R.string.metadata_status_offline));
            StringBuilder sb = new StringBuilder(status);
            sb.append(lineSeparator)
              .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = sb.toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item is pinned to the toolbar with its own icon; with
        // sharing disabled it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists, and a spinner requested before
        // the menu existed is started here; without refresh, the item is removed and the field
        // cleared.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            menu.removeItem(R.id.refresh);
            refreshMenuItem = null;
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entries matching the current modes are checked. Any
     * repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem item = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // The scroll row is saved first, so the rebuilt list can reopen at the same
                // position.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so they are also passed on to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries count as handled only when a playlist exists; without one, the
            // superclass receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text, with the uri appended for remote items.
                // Without a prepared service, it describes the playlist's current item. When both
                // give nothing, it falls back to the app name, resolved with the id stored in
                // fallbackColor.
                String text = "";
                if (audioService == null || ! audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }
                else {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && ! name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                // Stop goes to the service as a started STOP intent; without a service, the tap is
                // still consumed.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the row index and group ids carry the action, which onContextItemSelected
     * decodes. Rows outside the playlist get no menu, the ringtone entry also needs telephony, and
     * the other entries follow their enable flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM_SOUND, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index; -1 means no track and goes to the superclass.
        int id = menuItem.getItemId();
        if (id != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // Setting the pending item before showDialog matters, because
                            // onPrepareDialog for id 3 starts the fetch from it.
                            pendingTrackItem = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // The three sound entries first need system write-settings access (only checked
                // from API level M on) and then storage permission. Each path ends in setRingtone
                // with the matching RingtoneManager type.
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_RINGTONE, id);
                        }
                        else {
                            handleSettingsPermission(PERMISSION_RINGTONE, id);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_NOTIFICATION_SOUND, id);
                        }
                        else {
                            handleSettingsPermission(PERMISSION_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_ALARM_SOUND, id);
                        }
                        else {
                            handleSettingsPermission(PERMISSION_ALARM_SOUND, id);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String text = describeTrack(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Start and play both replay the row through playTrackAt, which also updates the
                // local current index.
                case GROUP_START:
                case GROUP_PLAY:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; other rows are ignored.
                    if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewinds the row to 0 if it is the current track, and stores 0 as the cache
                // service's integer for its uri. The list is redrawn when either happened.
                case GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(id);
                        if (isPlayingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }
                        if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getUri(id), 0);
                            isPlayingThisTrack = true;
                        }
                        if (isPlayingThisTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        // Only downloadable, non-live items are queued for download.
                        if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri);
                            }
                            else {
                                // Without a bound cache service, the same download is requested
                                // through a started DOWNLOAD intent with autoplay off.
                                Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item.uri);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_UNCACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Builds a PendingIntent for the service's PLAY action carrying the index, player
                // type, playlist id, manager prefix and title. A second PendingIntent, which asks
                // the manager to load PLAYLIST_FILENAME, rides inside it. The first is then
                // attached to the download. Each PendingIntent gets its own request code from
                // RequestCodes.next, so neither replaces the other.
                case GROUP_AUTOPLAY_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            final Intent autoPlayIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", id);
                            autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553052_PlaylistManager.getActionPrefix());
                            String title = item.title;
                            if (title != null && ! title.isEmpty()) {
                                autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio553052_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent,0);
                            // A null PendingIntent means no download is started; a toast reports
                            // that the service could not be reached.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // Deletion goes straight to a bound cache service, or otherwise
                            // through a started DELETE intent for the same uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            }
                            else {
                                Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every handled group falls through to
                    // return true.
                    return super.onContextItemSelected(menuItem);
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds share text from an item. A titled item yields its title plus a bracketed,
     * comma-joined artist, album and year list, with the uri appended for remote items. An
     * untitled one yields just its uri. For example, title "T", artist "A", no album and year "Y"
     * give "T (A, Y)" inside the listening_to string. Returns "" for a null item or when nothing
     * is known.
     */
    private String describeTrack(AudioItem item) {
        String typeString = "";
        if (item != null) {
            typeString = item.title;
            if (typeString == null || typeString.length() <= 0) {
                typeString = "";
                if (item.uri != null && item.uri.length() > 0) {
                    typeString = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    typeString += " (";
                    if (hasArtist) {
                        typeString += artist;
                        if (hasAlbum) {
                            typeString += ", " + album;
                        }
                        if (hasYear) {
                            typeString += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        typeString += album;
                        if (hasYear) {
                            typeString += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        typeString += year;
                    }
                    typeString += ")";
                }
                if (item.isRemote()) {
                    if (typeString.length() > 0) {
                        typeString += " ";
                    }
                    typeString += item.uri;
                }
            }
        }
        String description = typeString.length() > 0 ? getString(R.string.listening_to, typeString) : "";
        return description;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands the service this playlist and starts at its current index, or
                // at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Prev and next go to the service only while it holds this playlist; otherwise they
            // just move the local selection and redraw the rows.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Each tap toggles between sequential and shuffle, confirming with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Coming back from the background, an expandable playlist is re-synced from the manager's
     * status. EXPANDED triggers a fresh expansion, SAVED reloads the file with the one-day limit,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio553052_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the dialog only while it is showing; otherwise the key is
     * left out and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * BIND_AUTO_CREATE creates either service if needed, and the audio bind carries the START
     * action. updateSeekBar runs before this start's connection callback, using whatever
     * audioService still holds.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind is made on every start and undone on every stop, keeping the two
        // balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            // Only this screen's own process can send to these receivers, since they register with
            // LocalBroadcastManager; the default category lets intents without categories match.
            IntentFilter stateIntentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");

            stateIntentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateIntentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            stateIntentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");

            stateIntentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It then unbinds both services, unregisters the receivers and drops cached
     * views, so they are found again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio553052_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but has not connected yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling these makes updateSeekBar and setTrackTitle look the views up again, and ends
        // progressRunnable's chain at its next tick.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        stopBlinking();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll row, player state and current index are written on every pause.
        saveListIndex();
        this.configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled so its listener no longer acts on this instance; the service
        // reference is dropped last.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The permission request codes double as context-menu group ids for the three sound types, so
     * one number routes both the menu choice and the permission result.
     */
    private final static int PERMISSION_RINGTONE = 1;
    private final static int PERMISSION_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private final static int RC_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;
    private final static int GROUP_TRACK_INFO = 6;
    private final static int GROUP_RINGTONE = PERMISSION_RINGTONE;
    private final static int GROUP_NOTIFICATION_SOUND = PERMISSION_NOTIFICATION_SOUND;
    private final static int GROUP_ALARM_SOUND = PERMISSION_ALARM_SOUND;
    private final static int GROUP_SHARE = 4;
    /**
     * Group ids handled in onContextItemSelected alongside those added by onCreateItemContextMenu.
     */
    private final static int GROUP_START = 14;
    private final static int GROUP_PLAY = 15;
    private final static int GROUP_PAUSE = 16;
    private final static int GROUP_STOP = 17;
    private final static int GROUP_RESET = 18;
    private final static int GROUP_CACHE = 12;
    private final static int GROUP_UNCACHE = 13;
    private final static int GROUP_REMOVE_FROM_CACHE = 19;
    private final static int GROUP_AUTOPLAY_CACHE = 11;

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live item and, for
     * ringtones, telephony. It then starts SetRingtoneService with the item, folder and type. Each
     * failed check shows its own toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three supported RingtoneManager types to their names. TYPE_ALL or any other value
     * throws IllegalArgumentException, so callers must pass only ringtone, notification or alarm.
     */
    private String getTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALL:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
        }
        return getString(stringResId);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // false.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private boolean canWriteSettings() {
        // Below API level M the check always passes; from M on, Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Remembers the request and index, then asks the user. OK opens the system write-settings
     * screen for this package, whose return arrives in onActivityResult under RC_WRITE_SETTINGS.
     * Cancel, back or dismissal clears the pending pair.
     */
    private void handleSettingsPermission(int requestCode, int itemPosition) {
        this.pendingRequestCode = requestCode;
        this.pendingAction = itemPosition;
        confirmRequest(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingAction = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument;
     * dismissal goes to the cancel listener.
     */
    private void confirmRequest(String message, DialogInterface.OnClickListener okClick, DialogInterface.OnCancelListener cancelClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClick)
                .setNegativeButton(android.R.string.cancel, okClick)
                .setOnCancelListener(cancelClick);
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Access is re-checked with canWriteSettings rather than taken from resultCode. When it is
        // granted and a request is still pending, the storage step continues with the remembered
        // code and index.
        if (requestCode == RC_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingAction != -1) {
                    handleStoragePermission(pendingRequestCode, pendingAction);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With storage permission already granted, the sound is set at once. Otherwise permission is
     * requested, behind a rationale dialog when the platform recommends one. The request code is
     * the PERMISSION_ constant, which onRequestPermissionsResult uses to pick the sound type.
     */
    private void handleStoragePermission(int requestCode, int itemPosition) {
        this.pendingRequestCode = requestCode;
        this.pendingAction = itemPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                confirmRequest(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio553052.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingAction = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // pendingAction was set to itemPosition at the top of this method, so it names the
            // chosen row.
            switch (requestCode) {
                case PERMISSION_RINGTONE:
                    setRingtone(pendingAction, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_SOUND:
                    setRingtone(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_SOUND:
                    setRingtone(pendingAction, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingAction = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                // Only a non-empty result whose first entry is granted sets the sound; a denial or
                // a cancelled request with empty results does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared for every request code, including denials and codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingAction = -1;
    }

    ///////// END ACTION METHODS /////////

    ///////// BEGIN HELPER METHODS /////////

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored preference always wins. The fallbacks to the playlist, then the service, then
        // SEQUENTIAL apply only if getPrefs gives null, because loadShuffleMode otherwise returns
        // at least the SEQUENTIAL default.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same precedence as getShuffleMode, with OFF as the stored default.
        Playlist.RepeatMode mode = loadRepeatMode();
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

    /**
     * Applies the mode to the local playlist, shuffling it when shuffle is chosen, and to the
     * service's playlist. The service's list is shuffled only when there is no local list or its
     * order differs from the local one. The mode name is then committed and any toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || ! pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name, and loadShuffleMode reads it back with
                // valueOf. Renaming a constant would therefore make existing stored values throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode first, then the local playlist, so both agree before the icon and
     * preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void restoreListIndex() {
        // Uses the activity's own private preferences, separate from getPrefs, and scrolls to the
        // row saveListIndex stored, 0 when none was stored.
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible. The player
            // state and current index are stored beside it only when a playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    private SharedPreferences getPrefs()
    {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; any code opening the same
        // name reads the same values.
        String id = "com.brirenex.lagutherain.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(id, android.content.Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that no longer matches a
            // constant.
            mode = Playlist.ShuffleMode.valueOf(shuffleString);
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatString);
        }
        return mode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // Sequential restores the plain shuffle icon in the inactive colour. Shuffle only
            // retints the current drawable with the primary colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat
            // icon, tinted primary and inactive respectively.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The playlist is handed over through setCurrentPlaylist; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553052.PlaylistManager.action.SAVE", null, this, Audio553052_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is published before startService, so the manager finds it when the SAVE intent
        // arrives.
        Audio553052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingThisPlaylist() {
        // Compares playlists with isSamePlaylist only; the service state is not checked, so a
        // paused or stopped service holding this playlist still counts.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isCacheFileExisting(String fileName) {
        // Resolves the name through the cache service and checks the file on disk; false without a
        // service or with a null or empty name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing and holding this
        // playlist. For example, isPlaying true with another playlist in the service shows play.
        boolean visible = ! isPlaying || ! isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTime(String time) {
        // The label is looked up once and kept; setting the text does nothing when the layout has
        // no such view.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A single Toast is reused, so quick taps replace the message instead of queuing several
     * toasts; empty messages are ignored.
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

    /**
     * Hands the manager an empty playlist with the same id and modes, plus the resource array
     * ids to expand from, and asks it to save the result. The spinner runs until PLAYLIST_EXPANDED
     * or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553052.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553052_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio553052/playlist_51";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist list = playlistBuilder.build();
        Audio553052_PlaylistManager.setCurrentPlaylist(list);
        // Only resource ids travel in the intent, along with the target file name and a flag to
        // save after expanding.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553052_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553052_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553052_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553052_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view starts the spinner. Without a menu yet,
        // progressWhenReady defers it to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // The flag is cleared even when there is no menu item, so a later menu creation does not
        // start a spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Marks the index current locally. Then, if the adapter has an item there and a service is
     * known, it hands the service this playlist and starts PLAY at that index. Clearing
     * trackTitleView makes updateSeekBar rewrite the title with the new now-playing text. Without
     * a connection, a new bind is made, and its callback refreshes the controls.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (! serviceBound) {
                serviceBindRequested = true;
                // The PLAY intent doubles as the bind intent, since it already names the service
                // class.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553052.PlaylistManager.action.LOAD", null, this, Audio553052_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the adapter
     * instance and its listeners are kept. It then restores the saved row and performs any pending
     * autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553052));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean otherPlaylist = ! playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay never interrupts: it starts only when the service is stopped, or paused
                // on another playlist, but the request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && otherPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean otherPlaylist = ! playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && otherPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The parameter shadows the swatchColor field. -1 takes the primary text colour of the toolbar
     * theme; without that theme attribute, primaryColor keeps its previous value. The inactive
     * colour is derived from primary for the shuffle and repeat indicators, and every control is
     * then tinted.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int darkTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (darkTheme != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, darkTheme));
                primaryColor = swatchColor;
            }
        }
        else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Parent screens are listed in a string array resource rather than computed here.
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553052_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ThemeHelper with the fixed "material" key.
        return themeHelper.isReachable(this, "material");
    }

    ///////// END HELPER METHODS /////////

    final class CacheSyncTask extends AsyncTask {

        /**
         * Screen whose playlist and services the task reads; all access goes through this field.
         */
        Audio553052 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this unboxing holds.
            boolean dataChanged = (Boolean)result;
            if (!isCancelled() && dataChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass, so a change during the loop takes effect
                // on the next run.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDelete = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item is used, so no row counts
                    // as the current track.
                    AudioItem currentTrack = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached record loses the flag when caching is off or its file
                                // is gone. A DOWNLOADED record gains the flag when caching is on
                                // and the file exists, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!useCache || !activity.isCacheFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.isCacheFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With isAutoDownloadEnabled on, QUEUED downloadable non-live
                                // items are submitted again. Rows marked PLAYING or STREAMING that
                                // are not the service's current track become STOPPED.
                                if (autoDelete && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (! thisPlaylist || ! isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's record becomes STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped or preparing service leaves it as it
                            // is.
                            if (thisPlaylist && isCurrentTrack) {
                                boolean updated = false;
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, state);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                                if (updated) {
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // reconciled; playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (! useCache || ! activity.isCacheFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.isCacheFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return result;
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist. Otherwise it maps state
     * changes, position updates, now-playing text and errors onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and zeroes the position before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes the controls and blanks a real title, but leaves the no-track
                    // text in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which also restarts the one-second progress
                    // poll.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is attached, between
                // onStart and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while stopped, a real title is blanked
                // rather than shown, matching the Stopped case.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // Errors take over the title slot; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the playlist manager's answers. A loaded or expanded list replaces the local one
     * while keeping the stored modes, and is pushed to the service when the service had none or
     * the same playlist. A failed load falls back to expansion, and an expansion error just stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist;
            if ("com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old local playlist, before the field is replaced below.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingThisPlaylist = true;
                }
                else {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl2 = Audio553052_PlaylistManager.getCurrentPlaylist();
                if (pl2 != null) {
                    playlist = pl2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistState runs after the field already holds pl2, which its identity
                    // check relies on.
                    syncPlaylistState(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved straight back through the manager; the LOADED path
                    // also refreshes the seek bar and the pause blink, which the EXPANDED path
                    // does not.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable file falls back to a full expansion.
                expandPlaylist();
            }
            else if ("com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingThisPlaylist = true;
                }
                else {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl2 = Audio553052_PlaylistManager.getCurrentPlaylist();
                if (pl2 != null) {
                    playlist = pl2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager offered no playlist.
                hideRefreshAction();
            }
            else if ("com.brirenex.lagutherain.Audio553052.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING has an effect.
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
     * Makes the loaded list take over from the service's copy. With no playlist in the service, it
     * is simply installed. If the service holds the same playlist as another instance, its current
     * index is carried across and the player state copied. A different playlist in the service
     * makes it return with nothing changed.
     */
    private void syncPlaylistState(Playlist loadedPlaylist) {
        if (audioService == null || loadedPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            // Both shown callers set the playlist field to loadedPlaylist just before the call.
            // This test therefore asks whether the service already holds this very list; only when
            // it doesn't is the current index carried over.
            if (! currentPlaylist.isIdentical(playlist)) {
                if (! currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                    return;
                }
                int index = currentPlaylist.getCurrentIndex();
                // The stored index is re-found when it is -1 or no longer names the playing item.
                // For example, if the service list says index 3 but the playing item sits at 5 in
                // the loaded list, areSame fails, indexOf finds 5, and 5 becomes current;
                // indexOfUri is tried when indexOf gives -1.
                if (index == -1 || ! AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem actualItem = audioService.getCurrentItem();
                    if (actualItem != null) {
                        index = loadedPlaylist.indexOf(actualItem);
                        if (index == -1) {
                            index = loadedPlaylist.indexOfUri(actualItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                // An index of -1, or one outside the loaded list, leaves that list's own current
                // index unchanged.
                if (loadedPlaylist.isValidIndex(index)) {
                    loadedPlaylist.setCurrentIndex(index);
                }
            }
            loadedPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both branches currently take
     * no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
