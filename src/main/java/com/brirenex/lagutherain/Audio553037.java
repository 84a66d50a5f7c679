/*
 * Runs a screen that shows an audio playlist and controls playback of it. The playlist is built
 * from resource arrays, or, when the tracks need expanding, loaded, expanded and saved by
 * Audio553037_PlaylistManager, whose results arrive as local broadcasts. The screen binds to
 * AudioService for playback and to AudioCacheService for downloads. Taps, menus and context menu
 * choices become intents or direct calls on those services, and state, position, title and error
 * broadcasts come back to inner receivers that redraw the controls and rows. Bindings and
 * receivers are set up in onStart and undone in onStop, so the service fields can be null while
 * the screen is live. Shuffle and repeat choices are kept in shared preferences and read back
 * whenever the current mode is needed.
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
 * Receives row taps and long presses from PlaylistAdapter as list indexes, and clicks on the
 * transport, shuffle and repeat buttons through onClick.
 */
public class Audio553037 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate: each value is written under its key
     * in one and read back in the other, so changing a key on one side drops that field after a
     * configuration change.
     */
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_LAST_BADHTML = "LastBad7Html";
    private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private final static String STATE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";
    /**
     * Shuffle and repeat modes go to the named app preferences from getAppPreferences, while the
     * scroll index, player state and current track go to this activity's own getPreferences file,
     * so the two groups live in different files.
     */
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_SCROLL_INDEX = "listIndex";
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Request codes for the storage permission prompt. The same value is kept in
     * pendingRequestCode to say which sound type (ringtone, notification or alarm) was picked, and
     * onRequestPermissionsResult and setSoundWithPermission switch on it.
     */
    private final static int PERMISSION_REQUEST_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * stored sound request.
     */
    private final static int REQUEST_WRITE_SETTINGS_AND_RINGTONE = 50;
    /**
     * Ids of the two managed dialogs, passed to showDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids: the group carries the action and the item id carries the track
     * index. onCreateItemContextMenu adds the info, ringtone, notification, alarm and share
     * groups, and onContextItemSelected dispatches on every group listed here.
     */
    private final static int CONTEXT_RINGTONE = 1;
    private final static int CONTEXT_NOTIFICATION = 2;
    private final static int CONTEXT_ALARM = 3;
    private final static int CONTEXT_SHARE = 4;
    private final static int CONTEXT_INFO = 6;
    private final static int CONTEXT_CACHE_AND_PLAY = 11;
    private final static int CONTEXT_CACHE = 12;
    private final static int CONTEXT_CANCEL_CACHE = 13;
    private final static int CONTEXT_PLAY_NOW = 14;
    private final static int CONTEXT_PLAY = 15;
    private final static int CONTEXT_PAUSE = 16;
    private final static int CONTEXT_STOP = 17;
    private final static int CONTEXT_RESET = 18;
    private final static int CONTEXT_UNCACHE = 19;
    /**
     * On connect the cache service is pointed at CACHE_FILE, and OLD_CACHE_FILE is passed to its
     * mergeAndDelete right after.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String OLD_CACHE_FILE = "Audio553037_cache.dat";
    /**
     * File name of the saved playlist, sent to the playlist manager for save, load and expand, and
     * carried in the load intent of a cache-and-play request.
     */
    private static final String PLAYLIST_FILE = "Audio553037_playlist.json";
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the "material"
     * argument.
     */
    private static AndromoActivity.ThemeHelper appChecker = new AndromoActivity.ThemeHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Together these remember which sound action and track are waiting on a permission or settings
     * answer; -1 in either means nothing is pending. They are set before any prompt and reset to
     * -1 once the answer arrives, is refused or the dialog is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart; STREAM only holds until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same Toast instead of creating another one.
     */
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Connection to the playback service. On connect it takes the service instance from the
     * binder, redraws the controls, reconciles the service's playlist with this screen's one and
     * runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder. The service reference it holds can come back
            // null, which is why the steps below check audioService.
            ServiceBinder activityBinder = (ServiceBinder)binder;
            audioService = (AudioService)activityBinder.serviceRef.get();
            serviceBound = true;
            // The controls are redrawn before the playlist checks below. When the service already
            // holds this playlist and is paused, the blinking time display starts so the paused
            // state shows at once.
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                }
            }
            // Playlist may need to be updated once the service is connected.
            // If so, make sure the service is playing the updated list,
            // and if autoplay is pending, start it.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // no playlist in the service, or playlist in service
                    // is empty, put the one here in the service
                    audioService.setPlaylist(playlist);
                    // As playTrack also does before a play request, the start position is cleared
                    // and autoplay turned off when this playlist is handed to an empty service.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The playlist in the service is the same;
                    // make sure the one in the service is the same one.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An AutoPlayTrack index from the launching intent wins over a plain pending
                // autoplay. Either one is consumed here, so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the effective modes, which come from the saved preferences first, so
            // they match what the user last picked.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; onStop checks serviceBound and serviceBinding to decide
            // whether unbindService is needed.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Takes the cache service instance and sets the bound flag before using the service.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache(CACHE_FILE);
            audioCacheService.mergeAndDelete(OLD_CACHE_FILE);
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * serviceBinding is set just before bindService in onStart and playTrack, so a second onStart
     * does not bind again while the first connection is still pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Music controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    // Blinks the current time while playback is paused
    private Blinker progressBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run flips the time label. timeBlinkVisible starts false, so the first run hides
            // the label, the next shows it, and so on; resetTimeBlinker stops the runs and forces
            // the label visible.
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;
    /**
     * Track info dialog state: showTrackInfo fills these fields, updateTrackInfoViews draws them,
     * and onSaveInstanceState and onCreate carry them across recreation, so a showing dialog comes
     * back with the same text and scroll position.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, read in
     * onPrepareDialog, cleared when the fetch ends or is cancelled, and saved as a Parcelable so a
     * fetch in progress restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Created on the main thread along with the activity, so runnables posted to it run on the UI
     * thread.
     */
    final private Handler mainHandler = new Handler();
    /**
     * Kept across recreation. isNewBadHtml compares a live stream's uri with it, and an equal uri
     * makes onPrepareDialog show empty stream metadata instead of starting a StreamInfoTask.
     */
    volatile String lastBadHtml;
    /**
     * autoPlayPending is cleared in onCreate and consumed, together with autoPlayTrack, by
     * onServiceConnected and refreshAdapter. An autoPlayTrack of -1 means the launching intent
     * asked for no track.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * CacheSyncTask reaches recyclerView through its owner to redraw rows after a cache update.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when a refresh was asked for before the refresh menu item existed; onCreateOptionsMenu
     * then starts the progress. It is saved with the instance state.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefresh;
    /**
     * Whether the track resources need the playlist manager to load or expand the list, instead of
     * a direct build from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * The list shown on screen. It can be replaced by the service's instance on connect, or by the
     * playlist manager's result on a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Id given to every playlist built here: the direct build in onCreate and the empty one handed
     * to the manager before an expand.
     */
    private static final String PLAYLIST_ID = "Audio553037/playlist_38";

    /**
     * Switches for the context menu entries and their handlers; shareActionEnabled controls the
     * share item in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean soundMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * -1 marks it unset. onCreate fills it once, and it is passed to AppInfo.getAppName when the
     * share text falls back to the app name.
     */
    int accentColor = -1;

    private PlaylistLoader playlistLoader;
    /**
     * Icon colors for the play controls and for the shuffle and repeat indicators;
     * applyThemeColors overwrites both from the theme or the toolbar swatch.
     */
    private int accentIconColor = -536870913;
    private int themeIconColor = -536870913;
    /**
     * Set when the cache service connects, cleared on disconnect and in onStop.
     */
    private boolean cacheBound;

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        // Inflates the screen; the music controls ViewStub inside it is inflated later in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return appChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio553037_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        // -1 means no swatch color came. The controls bar then keeps its background, but the icon
        // colors are still updated.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A titleColor of -1 makes applyThemeColors derive the colors from the toolbar theme
        // instead.
        applyThemeColors(titleColor);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // pendingItem is written only while a fetch is under way, so otherwise onCreate reads null
        // and starts no fetch.
        if (pendingItem != null)
        {
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(STATE_LAST_BADHTML, lastBadHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, trackInfoShowing);
        // The scroll offset is captured only while the dialog is showing and its scroll view
        // exists; otherwise the key is absent and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(STATE_REFRESH_IN_PROGRESS, refreshInProgress);
        state.putBoolean(STATE_NEED_REFRESH, needRefresh);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the screen in a fixed order: broadcast manager, music controls, buttons, list, saved
     * state, and then the playlist. The playlist is either built straight from the resource arrays
     * or requested from the playlist manager, in which case it arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers with it.
        localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio553037_activity_title);
        // The controls stub is inflated before the buttons are looked up, because the buttons live
        // in the inflated layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields and given this activity as click listener; the null
        // checks allow layouts that lack some of them.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter contents, so item
        // changes need no relayout of the list's container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAppNameResId(this);
        }
        // True when a track info fetch was running at save time. Together with a showing dialog,
        // it makes the playlist load below use a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BADHTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(STATE_REFRESH_IN_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is idle, the playlist is either requested from it (expandable
        // tracks) or built right here. When the manager is busy, the result will come by
        // broadcast, so only the flags are set and the refresh progress is shown during an expand.
        if (!Audio553037_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553037_track_types, R.array.Audio553037_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // A max age of 0 is passed while the track info dialog is showing or being
                // fetched; otherwise it is 86400000 ms, that is 24 hours.
                loadPlaylist(trackInfoShowing || gettingTrackInfo ? 0L : 86400000L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                // addTracks returns the builder that the remaining settings go on, and build is
                // called on that one.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio553037_track_files, R.array.Audio553037_track_titles, R.array.Audio553037_track_descriptions, R.array.Audio553037_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Installs or updates the adapter right away, since no load broadcast comes for a
                // directly built playlist.
                refreshAdapter();
            }
        }
        else
        {
            // After a recreation the saved flags are kept; only a fresh start works them out again
            // from the track resources.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553037_track_types, R.array.Audio553037_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio553037_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the display rotation in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors for theme-derived colors until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Binds to the playback and cache services and registers the three local receivers. onStop
     * undoes each step, so the two methods must stay balanced.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and player type 0 go to the playback service with the bind, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent serviceIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // A null receiver field means the receiver is not registered. onStop unregisters it and
        // sets the field to null, so each start registers it once.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcasts.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcasts.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.brirenex.lagutherain.Audio553037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brirenex.lagutherain.Audio553037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brirenex.lagutherain.Audio553037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brirenex.lagutherain.Audio553037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brirenex.lagutherain.Audio553037.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcasts.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // If the service is not connected yet, this shows the idle state; onServiceConnected calls
        // it again once the service arrives.
        updatePlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are checked here: an EXPANDED status from the manager starts a
        // new expand, and SAVED starts a load of the saved file with a 24-hour max age.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio553037_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause, so restoreScrollPosition can bring the list
        // back after a reload or recreation.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding, so two
        // manager jobs on the same file do not overlap.
        if (playlistExpandable && !Audio553037_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // player is only unbound when a bind was made.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Stops the blinker and leaves the time label visible while the screen is not in view.
        resetTimeBlinker();
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null)
        {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and looked up again on demand; a null seekBar also ends the
        // progressUpdater loop.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears refreshInProgress.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        // Cancels the running info fetch and drops the pending item and the service reference
        // before the activity goes away.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if the grant is now present, the stored sound
        // request goes on to the storage permission step; otherwise the stored request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_AND_RINGTONE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each granted case sets the pending track as the matching sound, and a denial does
        // nothing. The pending fields are cleared after every result, including results for other
        // request codes.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so updateTrackInfoViews and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog by OK or by cancel clears trackInfoShowing, so it
                            // is not saved as showing and does not come back after recreation.
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String title = getString(R.string.getting_track_info);
                progressDialog.setMessage(title);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs each time a managed dialog is shown, including when it is restored after recreation.
     * The progress dialog therefore starts a fetch for pendingItem every time it appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem podcastItem = pendingItem;
                if (podcastItem != null)
                {
                    // Live streams go through isNewBadHtml. A uri that differs from lastBadHtml
                    // starts a StreamInfoTask on it; a repeat of lastBadHtml, or a null uri, shows
                    // the dialog at once with empty metadata.
                    if (podcastItem.type.isLiveStream())
                    {
                        final String badHtml = podcastItem.uri;
                        boolean isNewBadHtml = isNewBadHtml(badHtml);
                        if (isNewBadHtml)
                        {
                            pendingItem = podcastItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio553037_StreamInfoListener(this, podcastItem));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{badHtml});
                        }
                        else
                        {
                            showTrackInfo(podcastItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // Files and assets share one info listener; whether the item is an asset
                        // decides which task reads the metadata.
                        pendingItem = podcastItem;
                        Audio553037_TrackInfoListener infoListener = new Audio553037_TrackInfoListener(this, podcastItem);
                        if (podcastItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            infoTask = assetTask;
                            try
                            {
                                // Asset paths are relative to the playlist folder when there is
                                // one; for example, folder "songs" and uri "a.mp3" open
                                // "songs/a.mp3".
                                String fileName = podcastItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName))
                                {
                                    fileName = folderName + "/" + fileName;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which leads to the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // Posted so the progress dialog finishes preparing before
                                // it is removed.
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Audio553037_ShowTrackInfoRunnable(this, podcastItem));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileTask = new FileInfoTask(infoListener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{podcastItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch for, the progress dialog is removed once the current
                    // show completes, and the failure is reported.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Audio553037_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // The info views are refreshed only while trackInfoShowing is set, which
                // showTrackInfo sets before showing this dialog.
                if (trackInfoShowing)
                {
                    updateTrackInfoViews();
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // An item id of -1 carries no track index, so it goes to the superclass.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }
        // The group id is the action, the item id is the track index
        switch (item.getGroupId())
        {
            // Ringtone, notification and alarm share one flow. Without write-settings access the
            // user is first asked to grant it, and the request resumes in onActivityResult; with
            // access, setSoundWithPermission goes on to the storage permission.
            case CONTEXT_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, id);
                    }
                    else
                    {
                        requestWriteSettingsAccess(PERMISSION_REQUEST_RINGTONE, id);
                    }
                }
                break;

            case CONTEXT_NOTIFICATION:
                if (soundMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                    }
                    else
                    {
                        requestWriteSettingsAccess(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                    }
                }
                break;

            case CONTEXT_ALARM:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
                    }
                    else
                    {
                        requestWriteSettingsAccess(PERMISSION_REQUEST_ALARM_SOUND, id);
                    }
                }
                break;

            case CONTEXT_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to decide what to fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_SHARE:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String text = nowPlayingText(audioItem);
                            // An item with neither title nor uri gives empty text, which falls
                            // back to the listening_to string with the app name.
                            if (text.length() == 0)
                            {
                                String appName = AppInfo.getAppName(this, accentColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_CACHE_AND_PLAY:
                if (playlist != null)
                {
                    // Live streams are not cached
                    AudioItem audioItem = playlist.getItem(id);
                    // Only downloadable, non-live items are cached; any other item is ignored
                    // without a message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Playback is started by the cache service once the download is finished
                        int pendingPlayRequestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent potentialIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
                        potentialIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", id);
                        potentialIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null)
                        {
                            potentialIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        potentialIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553037_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            potentialIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", trackTitle);
                        }
                        // A PendingIntent for loading PLAYLIST_FILE through the playlist manager
                        // travels inside the play intent, with its own request code for the same
                        // reason.
                        Intent loadServiceIntent = Audio553037_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        potentialIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadServiceIntent, 0));
                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingPlayRequestCode, potentialIntent, 0);
                        if (pendingPlayIntent != null)
                        {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the DOWNLOAD action is sent with the uri, autoplay true
                            // and the play intent as extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_CACHE:
                if (playlist != null)
                {
                    // Live streams are not cached
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Same direct-call or start-service split as above, here without autoplay.
                        if (audioCacheService == null)
                        {
                            Intent serviceIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else
                        {
                            audioCacheService.downloadItem(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_CANCEL_CACHE:
                // Cancelling needs the bound service; with no binding the request is dropped.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play entries fall through to the same playTrack call.
            case CONTEXT_PLAY_NOW:
            case CONTEXT_PLAY:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_PAUSE:
            {
                // Pause acts only when the service holds this playlist and the chosen row is its
                // current track; other rows are left alone.
                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case CONTEXT_STOP:
            {
                // Stop follows the same rule as pause: same playlist and current track only.
                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // Reset puts the cache service's stored value for the track's uri back to 0, and for
            // the current track of this playlist it also seeks the player to 0. Rows are redrawn
            // only when something changed, which needs the cache service unless the track is
            // current.
            case CONTEXT_RESET:
                if (audioService != null && playlist != null)
                {
                    boolean doUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemInt(playlist.getUri(id), 0);
                        }
                        doUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemInt(playlist.getUri(id), 0);
                        doUpdate = true;
                    }
                    if (doUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_UNCACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // When unbound, a DELETE action is sent to the cache service; when bound,
                        // deleteItem is called directly.
                        if (audioCacheService == null)
                        {
                            Intent serviceIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        else
                        {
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The local playlist is updated first, then the service's one; the two can be the same
        // object after onServiceConnected adopted the service's list.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local playlist, or when
            // hasSameOrder reports that its order differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) )
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so the new mode is stored before currentShuffleMode reads
        // it again.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // The toggle button passes a message and gets a toast; the options menu passes null and
        // gets none.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Repeat goes to the service through setRepeatMode, while shuffle edits the service's
        // playlist directly.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL and any
     * other mode set the shuffle drawable and use the inactive theme color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImageWidget = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImageWidget != null)
        {
            int iconColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleImageWidget.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = themeIconColor;
                    break;
                case SHUFFLE:
                    iconColor = accentIconColor;
                    break;
                default:
                    shuffleImageWidget.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = themeIconColor;
                    break;
            }
            shuffleImageWidget.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS get the accent
     * tint, OFF and other modes the inactive theme tint, and the tint applied at the end is the
     * one that stays.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImageWidget = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageWidget != null)
        {
            int iconColor;
            switch (repeatMode)
            {
                case OFF:
                    repeatImageWidget.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = themeIconColor;
                    break;
                case ONE_TRACK:
                    repeatImageWidget.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = accentIconColor;
                    break;
                case ALL_TRACKS:
                    repeatImageWidget.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageWidget.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = accentIconColor;
                    break;
                default:
                    repeatImageWidget.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = themeIconColor;
                    break;
            }
            repeatImageWidget.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With -1, the accent is the primary text color of the toolbar theme, if that theme attribute
     * resolves; any other value is used as the accent directly. The shuffle and repeat indicators
     * get the inactive color, and updateShuffleIcon and updateRepeatIcon later replace it per
     * mode.
     */
    private void applyThemeColors(int itemIconColor)
    {
        if (itemIconColor == -1)
        {
            int swatchIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (swatchIndex != 0)
            {
                accentIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, swatchIndex));
            }
        }
        else
        {
            accentIconColor = itemIconColor;
        }
        // themeIconColor equals the accent unless a toolbar theme resolves, in which case it
        // becomes the inactive variant of the accent.
        themeIconColor = accentIconColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            themeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentIconColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentIconColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentIconColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing off, the share item is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept for startRefreshProgress and stopRefreshProgress. A refresh
        // requested before this point (refreshInProgress) is started now that the item exists.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                int checkedItemId = R.id.shuffle_mode_on;
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    checkedItemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleModeChoice = shuffleModeMenu.findItem(checkedItemId);
                if (shuffleModeChoice != null)
                {
                    shuffleModeChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode currentRepeat = currentRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                // OFF and any mode without a case check the off item.
                switch (currentRepeat)
                {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeChoice = repeatModeMenu.findItem(checkedItemId);
                if (repeatModeChoice != null)
                {
                    repeatModeChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        switch (id)
        {
            // The repeat choices need a playlist; without one they are not handled here and pass
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The scroll index is saved first, so refreshAdapter can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
            {
                String text = "";
                // The share text comes from the first source that gives something: the prepared
                // service's now-playing text (skipped when it is the no_track string) plus the uri
                // for remote items; then the local current item through nowPlayingText; then the
                // app name.
                if (audioService != null && audioService.isPrepared())
                {
                    // Share the text shown by the service, plus the URL for remote items
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        String streamUrl = currentItem.uri;
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + streamUrl;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = nowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
            }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row (0 when none is) in this activity's private preferences,
     * plus the playlist's player state and current index.
     */
    private void saveScrollPosition()
    {
        if (layoutManager == null)
        {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
        {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(PREF_SCROLL_INDEX, index);
                if (playlist != null)
                {
                    editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the saved row, or to 0 when nothing was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(PREF_SCROLL_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }

        }
    }

    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * An unset key yields OFF, so null comes back only when no preferences object is available.
     * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            String repeatModeString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
     * The order is: saved preference, then the local playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like loadSavedRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode playlistMode = null;
        if (prefs != null)
        {
            String playlistModeString = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }
        return playlistMode;
    }

    /**
     * The order is: saved preference, then the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Redraws the seek bar, times, title and play or pause button from the service. When the
     * service is missing or holds another playlist, everything goes back to the idle state and the
     * rows are redrawn. Otherwise the values come from the prepared player, and while it plays,
     * the progressUpdater loop is started one second later.
     */
    private void updatePlaybackUi()
    {
        int seekPosition;
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService == null || !isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlinker();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when no title view is cached, no status
            // text is set, or the status reads no_track; other text already showing, such as an
            // error message, is kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            seekPosition = audioService.getCurrentPosition();
            String time;
            // A position of -1 from the service shows as 0:00 with the bar at 0; a duration of -1
            // also shows as 0:00.
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                time = TimeFormatter.format(seekPosition);
            }
            else
            {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTimeText(time);
            int duration = audioService.getDuration();
            String totalTime;
            if (duration != -1)
            {
                totalTime = TimeFormatter.format(duration);
            }
            else
            {
                totalTime = "0:00";
            }
            setTotalTimeText(totalTime);
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        // A new listener is set on each call. Only user drags act: they seek only while the
        // service still holds this playlist, but the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        if (!fromUser || audioService == null)
                        {
                            return;
                        }
                        if (isCurrentPlaylistPlaying())
                        {
                            audioService.seekTo(progress);
                        }
                        final String time = TimeFormatter.format(progress);
                        setCurrentTimeText(time);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Checks only that the service holds the same playlist as this screen, not its playback state,
     * so a paused or stopped service with this playlist also gives true.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing is true and the service holds this playlist;
        // otherwise the play button shows. When both buttons exist, exactly one of them is
        // visible.
        final boolean state = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (state)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (state)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs both the blinker and the time view; the time view is found only once
     * setCurrentTimeText has run.
     */
    private void resetTimeBlinker()
    {
        if (progressBlinker == null || currentTimeView == null)
        {
            return;
        }
        progressBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs one second after being posted and posts itself again while the service plays, so the
     * seek bar and time advance once a second. The loop ends when playback stops, when the service
     * is gone, or after onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar == null)
            {
                // No seek bar, no need to update the time.
                return;
            }
            int seekPosition = audioService.getCurrentPosition();
            String time;
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                time = TimeFormatter.format(seekPosition);
            }
            else
            {
                seekBar.setProgress(seekPosition);
                time = "0:00";
            }
            setCurrentTimeText(time);
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share line: the title, then album, artist and year in parentheses when present,
     * then the URI for remote items. For example, title "Song", album "LP" and year "1999" on a
     * local item give "Song (LP, 1999)". Without a title the URI alone is used. The result is
     * wrapped in the listening_to string, or empty when there is neither a title nor a URI.
     */
    private String nowPlayingText(AudioItem audioItem)
    {
        String trackText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                trackText = title;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }
                // Example: no album, artist "Band" and year "2001" give "Song (Band, 2001)"; a
                // year alone gives "Song (2001)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackText = trackText + " (";
                    if (hasAlbum)
                    {
                        trackText = trackText + album;
                        if (hasArtist)
                        {
                            trackText = trackText + ", " + artist;
                        }
                        if (hasYear)
                        {
                            trackText = trackText + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackText = trackText + artist;
                        if (hasYear)
                        {
                            trackText = trackText + ", " + year;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            trackText = trackText + year;
                        }
                    }
                    trackText = trackText + ")";
                }
                // Remote items get their uri appended after a single space.
                if (audioItem.isRemote())
                {
                    if (trackText.length() > 0) trackText = trackText + " ";
                    trackText = trackText + audioItem.uri;
                }
            }
            else
            {
                String streamUrl = audioItem.uri;
                if (streamUrl != null && streamUrl.length() > 0)
                {
                    trackText = audioItem.uri;
                }
            }
        }
        String text = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
        return text;
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * A null uri gives false, so a live stream without a uri goes straight to empty metadata. Any
     * other uri gives true unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(String badHtml)
    {
        boolean isNewBadHtml;
        if (badHtml != null)
        {
            isNewBadHtml = !badHtml.equals(lastBadHtml);
        }
        else
        {
            isNewBadHtml = false;
        }
        return isNewBadHtml;
    }

    /**
     * False unless the cache service is bound, the name is non-empty, and a file exists at the
     * service's item path.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Handles the transport, shuffle and repeat buttons; ids without a case are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        switch (view.getId())
        {
            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or 0 when there is no playlist.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null)
                    {
                        startIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // When the service holds this playlist, the service moves the track. Otherwise only
            // the local current index moves and the rows are redrawn, so the next play starts from
            // the new track.
            case R.id.prev:
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                break;
            // Same split as for prev, with the local move marked as a MANUAL advance.
            case R.id.next:
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode)
                {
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
    }

    private void showToast(String message)
    {
        // A null or empty message shows nothing.
        if (message == null || message.length() <= 0)
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null)
        {
            return;
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; the result comes back to onActivityResult under
     * REQUEST_WRITE_SETTINGS_AND_RINGTONE. Declining or cancelling clears the stored request.
     */
    private void requestWriteSettingsAccess(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_AND_RINGTONE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String requestMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestMessage, onClickListener, onCancelListener);
    }

    /**
     * Stores the request first, so onRequestPermissionsResult knows which track and sound type it
     * concerns. Without storage permission it either shows a rationale dialog before asking, or
     * asks at once; with the permission, the sound is set now and the request cleared.
     */
    private void setSoundWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode instead of the parameter, since the
                                // dialog answer arrives after this method has returned.
                                ActivityCompat.requestPermissions(Audio553037.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String requestMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(requestMessage, onClickListener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones the device has telephony. Each failure shows a
     * toast and stops; on success the item, its folder and the sound type go to
     * SetRingtoneService.
     */
    private void setItemAsSound(int itemIndex, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        Playlist localPlaylist = playlist;
        if (localPlaylist != null)
        {
            // An index of -1, left after a cleared request, or any other invalid index leaves
            // audioItem null and ends in the could-not-get-item toast.
            boolean isValid = localPlaylist.isValidIndex(itemIndex);
            AudioItem audioItem = null;
            if (isValid)
            {
                audioItem = localPlaylist.getItem(itemIndex);
            }
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A live stream cannot be used as a sound
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", audioItem);
                serviceIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", localPlaylist.folder);
                serviceIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(serviceIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Called here only with the three RingtoneManager types used above; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String name = getString(resId);
        return name;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean hasTelephony()
    {
        // A device without a phone (e.g. a wi-fi only tablet) reports PHONE_TYPE_NONE
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so the ringtone option is hidden
        // only when the phone type is PHONE_TYPE_NONE.
        boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * statusText is updated even when the view is not found, so it is still saved and compared
     * against no_track.
     */
    private void setTrackTitle(String trackText)
    {
        statusText = trackText;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(trackText);
        }
    }

    /**
     * Each receiver field is null whenever that receiver is not registered; onStart and onStop
     * rely on this.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcasts;

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int listIndex)
    {
        if (listIndex < 0)
        {
            return;
        }
        playTrack(listIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local playlist to the index, then sends a play request only when the adapter
     * returns an item there and the service is connected. If the service is not yet bound, it
     * binds using the same play intent and the UI updates on connect; otherwise the UI updates
     * now.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = (AudioItem)adapter.getItem(index);
        }
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so setTrackTitle looks it up again.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The group id carries the action and the item id the track index, which onContextItemSelected
     * reads back. Info is added only when the item exists, and the ringtone entry also needs a
     * phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex)
    {
        Playlist localPlaylist = playlist;
        if (localPlaylist == null || !localPlaylist.isValidIndex(listIndex))
        {
            return;
        }
        AudioItem audioItem = localPlaylist.getItem(listIndex);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(CONTEXT_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (soundMenuEnabled)
        {
            menu.add(CONTEXT_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(CONTEXT_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(CONTEXT_SHARE, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Clears the finished request, then posts the rest to mainHandler so the dialog work runs on
     * the UI thread whoever calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata info)
    {
        clearTrackInfo();
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String ENDL = System.getProperty("line.separator");
                    String trackTitle;
                    String titleText = audioItem.title;
                    // Stream metadata is used only when info is non-null and not the same object
                    // as StreamMetadata.empty().
                    if (info != null && info != StreamMetadata.empty())
                    {
                        String streamTitle = info.getSongTitle();
                        if (streamTitle.length() > 0)
                        {
                            // The song title from the stream follows the item title after two line
                            // separators.
                            trackTitle = titleText + ENDL + ENDL + streamTitle;
                        }
                        else
                        {
                            trackTitle = titleText;
                        }
                        trackInfoTitle = trackTitle;
                        // A non-zero status reads as online. The stream text has five lines:
                        // status, current and unique listeners, peak listeners, max listeners, and
                        // bitrate.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
                        String shoutCast = status + ENDL + currentListeners + ENDL + peakListeners + ENDL + maxListeners + ENDL + bitRate;
                        trackInfoShoutcast = shoutCast;
                    }
                    else
                    {
                        trackTitle = titleText;
                        trackInfoTitle = trackTitle;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so those sections of the dialog stay
                    // hidden for info shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    updateTrackInfoViews();
                    // trackInfoShowing is set before showDialog so onPrepareDialog refreshes the
                    // views, and prepareTrackInfoDialog resets the scroll so the dialog opens at
                    // the top.
                    trackInfoShowing = true;
                    prepareTrackInfoDialog();
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished track info request.
     */
    void clearTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Fills the track info views from the stored fields; does nothing until the view exists.
     * Each optional section's heading, divider and text are shown or hidden together, depending
     * on whether its text is non-empty.
     */
    void updateTrackInfoViews()
    {
        if (trackInfoView != null)
        {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                // A null or empty title falls back to the track_has_no_title string.
                String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleText.setText(text);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Restore the scroll position of the description
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the new text is laid out; ScrollView
                        // limits scrollTo to the content height, so scrolling earlier could stop
                        // short.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Readies the track info dialog to open at the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row and runs any pending autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553037));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay fires only when the service is stopped, or paused on another playlist;
                // a service paused on this same playlist stays paused. The request is cleared
                // either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // When the service holds a playlist that is neither identical to the current one nor the
        // same playlist as the new one, the service keeps its own list and nothing is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.isIdentical((Object)playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The current index is carried over from the service's list when its item
                    // there matches what the service is playing. Otherwise the playing item is
                    // looked up in the new list, first as an item, then by uri; for example, if
                    // the service's index points at a different item than the one playing, the new
                    // list is searched for the playing one.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, then becomes the service's
                // playlist with the start position cleared.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * refreshInProgress so onCreateOptionsMenu does it later.
     */
    void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if the menu exists and always clears refreshInProgress, so
     * onCreateOptionsMenu does not start it again.
     */
    void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
     * sent, since the intent itself only names the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553037.PlaylistManager.action.SAVE", null, this, Audio553037_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio553037_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load PLAYLIST_FILE with the given max age; PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553037.PlaylistManager.action.LOAD", null, this, Audio553037_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist carrying this screen's id, modes and owner, plus the
     * resource arrays to expand and the file to save to afterwards, then shows the refresh
     * progress.
     */
    private void startPlaylistExpand()
    {
        Intent expandPlaylistIntent = new Intent("com.brirenex.lagutherain.Audio553037.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553037_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio553037_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553037_track_files);
        expandPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553037_track_titles);
        expandPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553037_track_descriptions);
        expandPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553037_track_types);
        expandPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshProgress();
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from the playback service's broadcasts; each broadcast is ignored
     * unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState)
                {
                    // Preparing shows the pause button and resets the time and seek bar to zero
                    // while the new track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlinker();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the controls and empties the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlinker();
                        break;

                    // Paused starts the blinking time; Playing stops it through resetTimeBlinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state broadcast so their per-track indicators
                // match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the seek bar and time to SEEK_POSITION, or 0 when the extra is absent; nothing
            // happens while seekBar is null.
            if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null) return;
                int seekPosition = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                final String time = TimeFormatter.format(seekPosition);
                setCurrentTimeText(time);
                return;
            }
            if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // This local shadows the field of the same name, which is reached as
                // Audio553037.this.statusText. Empty text shows no_track.
                String statusText = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0)
                {
                    statusText = getString(R.string.no_track);
                }
                else
                {
                    // A stopped service clears the title instead of showing the new text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (Audio553037.this.statusText != null && !Audio553037.this.statusText.equals(getString(R.string.no_track)))
                        {
                            statusText = "";
                        }
                    }
                }
                setTrackTitle(statusText);
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            // A non-null error message replaces the title.
            if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the one on screen and
     * is handed to the service, a failed load starts an expand, and an expand error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean servicePlaylistIsActive = false;
            if ("com.brirenex.lagutherain.Audio553037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the playlist is replaced, so it tells whether the service was
                // idle or held this screen's previous list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    servicePlaylistIsActive = true;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The result is read from the manager's static current playlist, not from the
                // intent, and then gets the saved shuffle and repeat modes.
                Playlist localPlaylist = Audio553037_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // The loaded list is saved again through the manager right after it is
                    // installed.
                    savePlaylist();
                    if (servicePlaylistIsActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.brirenex.lagutherain.Audio553037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the list is built by expanding the
                // resources instead.
                startPlaylistExpand();
            }
            else if ("com.brirenex.lagutherain.Audio553037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a load, except there is no save here, since the expand intent
                // asked the manager to save afterwards, and the refresh progress is stopped at the
                // end.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    servicePlaylistIsActive = true;
                }
                Playlist.RepeatMode savedRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();
                Playlist localPlaylist = Audio553037_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (servicePlaylistIsActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.brirenex.lagutherain.Audio553037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.brirenex.lagutherain.Audio553037.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only ERROR_EXPANDING acts, by stopping the refresh progress; other statuses
                    // are ignored.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, services and list this task reads.
         */
        Audio553037 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn only when the task was not cancelled and changed something.
            Boolean isUpdated = (Boolean)result;
            if (!isCancelled() && isUpdated && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist and updates each cache entry. With the player service: a cached flag
         * without a usable file, or with caching off, is cleared; a DOWNLOADED entry is flagged
         * when its file exists and caching is on, or else reset to NONE; QUEUED entries are
         * downloaded when auto-download is on; PLAYING or STREAMING on a track that is not current
         * becomes STOPPED. The current track then gets STREAMING, PLAYING or PAUSED. Without the
         * player service, only the flag updates run.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = owner.playlist;
            boolean isUpdated = false;
            if (playlist != null && owner.audioCacheService != null)
            {
                // Both settings are read once per run, so a change during the run applies on the
                // next one.
                boolean storeState = CacheSettings.isCacheEnabled();
                boolean autoRequest = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    boolean servicePlaylistIsActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(); the checks below also test servicePlaylistIsActive, so no
                    // row is marked as playing then.
                    AudioItem currentItem = servicePlaylistIsActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = owner.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String itemUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem item = owner.audioCacheService.getCacheItem(itemUri);
                                if (item.cached)
                                {
                                    if (!(storeState && owner.isCachedFileAvailable(item.fileName)))
                                    {
                                        owner.audioCacheService.setItemFlag(itemUri, false);
                                        isUpdated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storeState && owner.isCachedFileAvailable(item.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    isUpdated = true;
                                }
                                CacheItem.CacheState status = item.state;
                                if (autoRequest && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylistIsActive || !isCurrentItem))
                                {
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    isUpdated = true;
                                }
                            }
                            if (servicePlaylistIsActive && isCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    continue;
                                }
                                isUpdated = true;
                            }
                        }
                    }
                }
                else
                {
                    final int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String itemUri = audioItem.uri;
                            if (owner.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem item = owner.audioCacheService.getCacheItem(itemUri);
                                // A cached entry whose file is present, with caching on, needs
                                // nothing; otherwise its flag is cleared.
                                if (item.cached)
                                {
                                    if (storeState && owner.isCachedFileAvailable(item.fileName))
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(itemUri, false);
                                }
                                else
                                {
                                    // Entries that are not cached matter only when DOWNLOADED:
                                    // they are flagged if the file exists and caching is on, and
                                    // otherwise reset to NONE.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storeState && owner.isCachedFileAvailable(item.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                isUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            // Boxed to Boolean for onPostExecute.
            return isUpdated;
        }
    }
}
