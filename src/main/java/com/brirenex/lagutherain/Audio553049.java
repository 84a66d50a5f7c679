/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle, repeat and seek controls above it. Playback and downloads go through two bound
 * services, AudioService and AudioCacheService. onStart binds both services and registers three
 * local broadcast receivers, and onStop saves, unbinds and unregisters them, so the two methods
 * must stay paired. The playlist is either built from string arrays in onCreate or, when it is
 * expandable, loaded or expanded by Audio553049_PlaylistManager and handed back through its static
 * current playlist when PlaylistManagerReceiver gets the broadcast. A per-track context menu leads
 * to a track info dialog filled by background tasks, to setting a track as a ringtone,
 * notification or alarm sound through a chain of permission steps, and to sharing and cache
 * actions.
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
 * The activity is its own click listener and its own PlaylistAdapter item-click and context-menu
 * listener; refreshPlaylistAdapter passes this three times to the adapter constructor. The track
 * index the adapter reports is used as the menu item id and as the index into playlist.
 */
public class Audio553049
        extends AndromoActivity
        implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether a parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /*
	 * Private constants
	 */
	private static final String PREFS_NAME = "com.brirenex.lagutherain.AudioActivity";
    /**
     * Key in the PREFS_NAME preferences file. The value is RepeatMode.name(), and
     * readRepeatModePref turns it back with valueOf, so renaming an enum constant makes valueOf
     * throw IllegalArgumentException for a value stored earlier.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Despite the key text, the value stored here is the ShuffleMode name written by
     * setPlaylistMode and read by readShuffleModePref.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /*
     * Private member values
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It survives recreation through STATUS_TEXT, and
     * refreshPlaybackUi and AudioServiceReceiver compare it with R.string.no_track to decide
     * whether the title may be overwritten or cleared.
     */
    private String statusText;

    /**
     * Non-null exactly while registered with localBroadcastManager: onStart creates and registers
     * it only when it is null, and onStop unregisters it and sets it back to null.
     */
    private Audio553049.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Same register-in-onStart, unregister-in-onStop lifecycle as playlistManagerReceiver; while
     * registered it gets the playback broadcasts from AudioService.
     */
    private Audio553049.AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered for the SetRingtoneService result actions between onStart and onStop.
     */
    private Audio553049.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled and cleared in onStop, so a sync still running does not outlive the visible
     * activity.
     */
    private Audio553049.CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track info layout, set in onCreateDialog. updateTrackInfoViews does
     * nothing while it is null, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;           // track metadata view
    /**
     * Vertical scroll of the track info description. It is saved in onSaveInstanceState only while
     * the dialog is showing, reapplied by the Runnable that updateTrackInfoViews posts, and reset
     * to 0 by prepareTrackInfoDialog before each new dialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are written by showTrackInfo and saved under the TRACK_INFO_* keys, so that
     * after recreation updateTrackInfoViews can fill the dialog again without another lookup.
     */
    String trackInfoTitle;                // track info dialog may need them later
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It stays non-null while a lookup runs, is saved as a
     * parcelable under GETTING_TRACK_INFO, and clearTrackInfo, cancellation and onDestroy set it
     * back to null.
     */
    AudioItem pendingTrackItem;          // track info pulled from context menu
    /**
     * Running lookup task. onDestroy and the progress dialog's cancel listener cancel it with
     * interruption and set it to null; clearTrackInfo also clears it.
     */
    TrackInfoTask trackInfoTask;          // task that reads the track info
    /**
     * URI string that hasNewErrorHtml compares a live-stream URI with; it is kept across
     * recreation through LAST_BAD7_HTML. It is volatile, so a write made on another thread is
     * visible to the next read on the main thread.
     */
    volatile String lastErrorHtml;

    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding. It selects the
     * PlaylistManager path over the static build in onCreate, and onRestart and onStop check it
     * too.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit autoPlayTrack is waiting, onServiceConnected and
     * refreshPlaylistAdapter start track 0 and then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is non-null only after onCreateOptionsMenu kept it because
     * needRefreshAction was true; show/hideRefreshMenuItem expand and collapse its action view to
     * show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made while refreshMenuItem did not exist yet, so
     * that onCreateOptionsMenu can replay it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it to
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and its
     * cancel listener clear it, and showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means not assigned yet; onCreate fills it from AppInfo.getAppNameResId, and the share
     * fallback text passes it to AppInfo.getAppName.
     */
    int accentColor = -1;

    /*
     * Private music streaming members
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. It stops onStart from binding twice before
     * onServiceConnected arrives, and it lets onStop unbind a connection that is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, so almost every use is guarded by a null check or by
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Replaced as a whole by PlaylistManagerReceiver, and after onServiceConnected it may be the
     * very object the service holds, so changes to its index or modes can affect the service too.
     */
    private Playlist playlist;                        // the playlist is loaded/saved asynchronously
    private PlaylistLoader cacheWatcher;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Looked up again on each refreshPlaybackUi and nulled in onStop; progressUpdater checks it at
     * run time, so nulling it ends the once-a-second update chain.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /*
     * Controls
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /*
     * Private UI members
     */
    private int primaryColor = 0xdfffffff;    // primary foreground color based on theme
    /**
     * Colour for inactive indicators, such as shuffle or repeat being off. applyThemeColors
     * derives it from primaryColor through the toolbar theme.
     */
    private int tintColor = 0xdfffffff;       // tint foreground color based on theme
    /**
     * Single Toast reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /*
     * Private non-UI first run members
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Blinker phase: each tick shows the time when this is true and hides it when false, then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so the Runnables posted
     * to it run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when getDefaultDisplay returns null.
     */
    private int rotation = -1;

    /*
     * Private persistent data members
     */
    private int autoPlayTrack = -1;
    /**
     * Group number (1 ringtone, 2 notification, 3 alarm) of the sound request waiting on a
     * permission step; -1 means nothing is pending. Denying, cancelling or finishing the request
     * resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index passed as the second argument to requestStoragePermission or
     * requestWriteSettingsPermission, not a RingtoneManager type. setAsSound receives it as its
     * index argument.
     */
    private int pendingRingtoneType = -1;

    // This is used as an identifier to retrieve the track info dialog in case the track info task
    // completes while the app is paused.
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Progress dialog shown while track info is being read; onPrepareDialog for this id is what
     * starts the lookup.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Bundle keys for the track info strings: onSaveInstanceState writes every one of them and
     * onCreate reads them back, so each pair must use the same constant.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle key for the parcelable pendingTrackItem. onCreate treats its presence as "track info
     * is showing", which also sets the playlist load age to 0.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for lastErrorHtml.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Bundle key for showingTrackInfo; onCreate restores it before it chooses the load age in
     * loadPlaylistIfStale.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key for trackInfoScrollY; it is written only while the dialog is showing, and
     * onCreate falls back to 0 when it is absent.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the title text and the refresh-progress flags, all restored in onCreate when
     * there is saved state.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Saving this flag lets a recreated activity skip recomputing Playlist.isExpandable while the
     * playlist manager is still busy.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extra key for the track to start, read from the launching intent only when there is
     * no saved state.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";


    /**
     * Callback for the AudioService binding made in onStart or playTrackAt. On connection it
     * refreshes the controls, makes the service and the activity agree on one playlist, starts any
     * pending autoplay and redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service through serviceRef; the cast only holds while
            // AudioService returns a ServiceBinder from onBind.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so the controls first show the service's
            // own state; isPlayingCurrentPlaylist inside it decides whether they are enabled.
            refreshPlaybackUi();

            // Blink the time display if the track is paused
            if ((audioService != null) && (isPlayingCurrentPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // A paused track of this playlist restarts the blinking time display, which onStop
                // stops.
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. When the service already holds this playlist, the
            // activity adopts the service's instance and the list shows it. When the service holds
            // an empty or null playlist, it gets the activity's. When it holds a different
            // non-empty playlist, nothing changes.
            if ((playlist != null) && (audioService != null))
            {
                // Read once so that both the size check and isSamePlaylist look at the same
                // object.
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0))
                {
                    // After this the adapter, the activity and the service share one Playlist
                    // object, so the current index and player state that the service changes show
                    // up in the list.
                    if (playlist.isSamePlaylist(audioPlaylist))
                    {
                        // The audio service is playing the same playlist, so use its instance.
                        playlist = audioPlaylist;
                        // Resets the start offset and autoplay on the service before any play
                        // request from here, so the play action below starts at the track's
                        // beginning.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // recyclerView is assigned in onCreate, which runs before onStart starts
                        // the bind, so it is set by the time this callback arrives.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else
                {
                    // The audio service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    // Same reset as in the matching branch, so the service does not start the
                    // playlist it has just been given on its own.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index wins over the generic pending autoplay. Both flags are
                // cleared once used, so a later reconnection does not start playback again; a
                // launch with extra 3 plays index 3 once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Redrawn here because the effective modes can fall back to the service's values when
            // neither the preferences nor a playlist give them.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its last reference, and onStop
            // still unbinds as long as bindRequested is set.
            serviceBound = false;
        }
    };

    /**
     * Callback for the AudioCacheService binding made on every onStart and released
     * unconditionally in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The same ServiceBinder contract as the player connection: serviceRef yields the
            // cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file first, then passes the activity-specific file name to
            // mergeAndDelete; the two calls go in that order on each connection.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553049_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Direct cache calls in onContextItemSelected check audioCacheService, not this flag,
            // and fall back to starting the service with an intent when it is null.
            cacheBound = false;
            Audio553049.this.cacheWatcher = null;
        }
    };

    // Toggles the visibility of the current time display while paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Alternates the visibility of the current time on each tick; stopBlinking makes it
        // visible again after stopping the blinker.
        public void run()
        {
            if (Audio553049.this.timeCurrentView != null)
            {
                Audio553049.this.timeCurrentView.setVisibility(
                        Audio553049.this.blinkVisible
                            ? View.VISIBLE
                            : View.INVISIBLE);

                Audio553049.this.blinkVisible = !Audio553049.this.blinkVisible;
            }
        }
    });

	/*
     * Updates the progress and the current time once a second while playing.
	 */
    private Runnable progressUpdater = new Runnable()
    {
        // One step of the progress loop that refreshPlaybackUi starts with postDelayed. Each step
        // posts the next only while the service is playing, so pausing or stopping ends the chain,
        // and a nulled seekBar after onStop ends it too.
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    String time;

                    // getCurrentPosition returns -1 when there is no position, and the time text
                    // is then forced to "0:00" instead of being formatted.
                    int old = audioService.getCurrentPosition();
                    if (old != -1)
                    {
                        seekBar.setProgress(old);
                        time = TimeFormatter.format(old);
                    }
                    else
                    {
                        seekBar.setProgress(old);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    // The chain is posted on the SeekBar view, so it advances in one-second steps
                    // (1000 ms) only while the bar exists and the service reports playing.
                    if (audioService.isPlaying())
                    {
                        // Update the progress at 1 second intervals
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Builds "audio_event" from the activity type name.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Title and type for analytics come from the activity title string resource and the fixed
     * "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio553049_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class list comes from a string-array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared parentChecker with the "material" style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int lightVibrantColor)
    {
        // -1 means no vibrant swatch colour, so the controls keep their current background.
        // applyThemeColors below still runs, and for lightVibrantColor -1 it falls back to the
        // toolbar theme colours.
        if (vibrantColor != -1)
        {
            this.toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Recolours the buttons and text in the control bar from the light vibrant colour or, for
        // -1, from the theme.
        applyThemeColors(lightVibrantColor);
    }

    /*
     * Returns the display name of the given sound type (ringtone, notification sound or alarm sound).
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String soundTypeName;

        // Accepts only the three RingtoneManager types. Any other value throws
        // IllegalArgumentException, and setAsSound, the only caller, passes one of these
        // constants.
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return soundTypeName;
    }

    /**
     * Called when the activity is first created.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The views looked up below exist only once the superclass has set up the content view, so
        // this call has to come first.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553049_activity_title);

        // R.id.music_controls first names the stub; after inflation it names the inflated control
        // bar, which onToolbarSwatchReady later finds as a LinearLayout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            // Set the controls layout resource
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from the music_controls layout
            // instead of being given a new one.
            controlsStub.setInflatedId(-1);

            // Inflate the controls; hide the stub if that failed.
            if (controlsStub.inflate() == null)
            {
                // When inflation yields no view, the stub is hidden so it takes no space; the
                // button lookups below then return null and are skipped.
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if the layout contains it, so a layout without one of the
        // controls still works.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        /*
         * Create the recycler view
         */
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter updates do not force the
        // RecyclerView itself to be laid out again.
        recyclerView.setHasFixedSize(true);

        /*
         * Layout manager
         */
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        // Assigned once per instance; the -1 check keeps an already assigned value.
        if (this.accentColor == -1)
        {
            this.accentColor = AppInfo.getAppNameResId(this);
        }

        // This local starts false and also becomes true when a track info lookup was pending at
        // save time. Together with the restored field it selects the load age at the
        // loadPlaylistIfStale call.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Restored state is applied before the playlist is loaded, so the flags that the load
            // path reads already hold their saved values.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            this.lastErrorHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            // A non-null item means a lookup was running when the activity was destroyed; the
            // progress dialog is not restarted here.
            this.pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingTrackItem != null)
            {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // Defaults to 0 when the dialog was not showing at save time, so the description opens
            // at the top.
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved title back into the control bar at once, before the service connects
            // and refreshPlaybackUi may replace it.
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            // The refresh-progress flags are restored so that onCreateOptionsMenu can show the
            // progress again if expansion is still running.
            this.startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        // Intent extras are read only on a fresh start; after a rotation the saved state exists,
        // so the same autoplay request is not replayed.
        if ((intent != null) && (savedInstanceState == null))
        {
            this.autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only code that runs after onCreate can request the
        // play-track-0 autoplay.
        this.autoPlayPending = false;

        // While the playlist manager is still loading or expanding, no new load is started; its
        // result arrives as a broadcast to PlaylistManagerReceiver, which onStart registers.
        if (Audio553049_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The playlist manager is still working, so just wait for it to finish

            // Read the playlist expandability flag
            if (savedInstanceState == null)
            {
                // Computed only on a fresh start; otherwise the restored playlistExpandable and
                // needRefreshAction values are kept.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio553049_track_types,
                        R.array.Audio553049_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }


            // An expansion already running shows its progress at once, or defers it through
            // startProgressWhenReady until the menu exists.
            if (Audio553049_PlaylistManager.isExpanding(this))
            {
                // Display the progress since the expansion is already running
                showRefreshMenuItem();
            }
        }
        else
        {
            // When the manager is idle, the arrays decide between asking the manager for the saved
            // playlist and building the list directly.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio553049_track_types, R.array.Audio553049_track_files);
            // An expandable playlist always gets the refresh action, even when the saved copy is
            // recent enough to be used.
            if (this.playlistExpandable)
            {
                // Load the saved playlist unless it is stale
                this.needRefreshAction = true;
                // The age passed is 24 × 60 × 60 × 1000 = 86,400,000 ms normally, and 0 when track
                // info was showing or pending.
                loadPlaylistIfStale((showingTrackInfo || this.showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // Create the playlist from the static string arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is set in expandPlaylist, so built and expanded playlists
                // carry one identity.
                builder.id = "Audio553049/playlist_48";

                builder = builder.addTracks(this,
                        R.array.Audio553049_track_files, R.array.Audio553049_track_titles, R.array.Audio553049_track_descriptions,
                        R.array.Audio553049_track_types);

                // The modes come from getEffectiveShuffleMode and getEffectiveRepeatMode, so a new
                // list starts with the user's saved shuffle and repeat choices.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getEffectiveShuffleMode();
                builder.repeatMode = this.getEffectiveRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                // The service is not bound yet during onCreate, so refreshPlaylistAdapter only
                // sets up the list here; autoplay and reconciliation wait for onServiceConnected.
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*
         * Banner ad
         */
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        /*
         * Rotation detection
         */
        WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        // getDefaultDisplay may return null, which leaves rotation at -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            this.rotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme until onToolbarSwatchReady supplies real
        // swatch colours.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is built again each time the system asks for it, so refreshMenuItem is re-read
        // from the new menu below.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is visible, the share item is pinned to the toolbar with the share icon;
        // otherwise it is removed.
        if (this.shareActionVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A progress request that arrived
        // earlier through startProgressWhenReady is replayed as soon as the item exists.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                showRefreshMenuItem();
            }
        }
        else
        {
            // Nulling the field makes later showRefreshMenuItem calls only set
            // startProgressWhenReady.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The content banner is loaded again when the superclass reports its delayed ad load.
        super.onDelayedAdLoad();
        /*
         * Banner ad
         */
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the lookup means the AsyncTask delivers onCancelled instead of onPostExecute,
        // so its listener does not work on a destroyed activity.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        // The other callbacks null-check these fields, so clearing them lets any late callback
        // return early.
        this.pendingTrackItem = null;

        this.audioService = null;

        super.onDestroy();
    }

	/*
	 * (non-Javadoc)
	 *
	 * Main dispatch method for selected context menu items.
	 */
    @Override
    public boolean onContextItemSelected(MenuItem item)
	{
        // The item id is the track index and the group id selects the action, as set up in
        // onCreateItemContextMenu. Groups 1, 2 and 3 double as the permission request codes that
        // onRequestPermissionsResult and requestStoragePermission map to ringtone, notification
        // and alarm. These numbers must stay in step.
        int i = item.getItemId();

        // Item id -1 carries no track index, so the superclass handles it.
        if (i == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action, and i is the track index within playlist.
        int group = item.getGroupId();
        Intent intent = null;

        switch(group)
        {
        // Stores the item and shows the progress dialog; onPrepareDialog for that dialog then
        // starts the right lookup task.
        case 6:       // track info
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(i);
                if (audioItem != null)
                {
                    // Kept in a field because the lookup starts later in onPrepareDialog and must
                    // survive recreation.
                    this.pendingTrackItem = audioItem;

                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }

            return true;

        case 1:      // set as ringtone
            // Each sound type first needs permission to write system settings, then storage
            // permission. For example, group 1 on track 4 with both granted runs
            // requestStoragePermission(1, 4) and then setAsSound(4, TYPE_RINGTONE).
            if (this.ringtoneEnabled)
            {
                // On API levels below 23 canWriteSettings is always true, so only the storage step
                // runs.
                if (canWriteSettings())
                {
                    requestStoragePermission(1, i);
                }
                else
                {
                    requestWriteSettingsPermission(1, i);
                }
            }
            break;

        case 2:      // set as notification sound
            if (this.notificationEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(2, i);
                }
                else
                {
                    requestWriteSettingsPermission(2, i);
                }
            }
            break;

        case 3:      // set as alarm sound
            if (this.alarmEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(3, i);
                }
                else
                {
                    requestWriteSettingsPermission(3, i);
                }
            }
            break;

        // The share text comes from buildNowPlayingText; when that is empty, the app-name
        // "listening to" text is used instead.
        case 4:      // share
            if (this.shareEnabled)
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(i);
                    if (audioItem != null)
                    {
                        String shareText = buildNowPlayingText(audioItem);
                        // Empty when the item has neither a title nor a URI.
                        if (shareText.length() == 0)
                        {
                            // getString fills the listening_to format with the app name found
                            // through accentColor.
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;

        // Builds a play request for the track and hands it to the cache service, which fires it
        // once the download finishes. Only downloadable items that are not live streams qualify.
        case 11:     // download and play
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(i);
                // Live streams have no finite file to cache, so they are excluded from
                // downloading.
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // A fresh request code for each PendingIntent keeps the system from matching
                    // an existing PendingIntent for the same Intent and returning it with its old
                    // extras.
                    int requestCode = RequestCodes.next();

                    Playlist currentPlaylist = this.playlist;
                    String title = audioItem.title;
                    // PLAYER_TYPE 0 and the track index tell AudioService which track to start
                    // once the download completes.
                    Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", i);
                    playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    // Passes the playlist manager's action prefix along with the play request.
                    playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553049_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty())
                    {
                        playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                    }

                    // Load request for the saved playlist JSON, wrapped below in its own
                    // PendingIntent with another new request code and attached to the play intent.
                    Intent loadIntent = Audio553049_PlaylistManager.createLoadIntent(this, "Audio553049_playlist.json");

                    // The nested PendingIntent lets the service reload this playlist when it plays
                    // the downloaded track.
                    playIntent.putExtra(
                            "com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    // Flags 0 create the PendingIntent or reuse one that matches this request code
                    // and Intent.
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (pendingIntent != null)
                    {
                        // A bound cache service is called directly; otherwise the same download
                        // request goes out as a startService intent carrying the PendingIntent as
                        // AUTOPLAY_INTENT.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            // Targets the application context, so the request does not depend on
                            // this activity instance.
                            intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                            intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        // Unable to start the audio service
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Same pattern as download-and-play, but with autoplay false, so nothing plays when the
        // download ends.
        case 12:     // download
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(i);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Direct call when bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                    if (this.audioCacheService != null)
                    {
                        this.audioCacheService.downloadItem(audioItem.uri);
                    }
                    else
                    {
                        intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
            }
            break;

        case 13:     // cancel download
            // Cancelling needs the bound cache service; when it is not bound, this group does
            // nothing.
            if ((this.playlist != null) && (this.audioCacheService != null))
            {
                AudioItem audioItem = this.playlist.getItem(i);
                if (audioItem != null)
                {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        // Groups 14 and 15 both start playback at the selected index through playTrackAt.
        case 14:     // play
        case 15:
            playTrackAt(i);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:     // pause
        {
            intent = null;
            // Pause and stop act only when the service holds this playlist and the selected track
            // is its current one; otherwise the intent stays null and no service call is made.
            if ((this.audioService != null)
                    && (this.playlist != null))
            {
                boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // isCurrentIndex(i) makes the action target only the track that is actually
                // playing; pausing another row does nothing.
                if (playlistMatches && this.playlist.isCurrentIndex(i))
                {
                    // Resets the start offset and autoplay before the pause request, as the other
                    // play-control paths do.
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                }
            }

            if (intent != null)
            {
                startService(intent);
            }
        }
        break;

        case 17:     // stop
        {
            intent = null;
            // Same guard as pause, using the service's stop action.
            if ((this.audioService != null)
                    && (this.playlist != null))
            {
                boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (playlistMatches && this.playlist.isCurrentIndex(i))
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                }

                if (intent != null)
                {
                    startService(intent);
                }
            }
        }
        break;

        case 18:     // restart from the beginning
        {
            // Restart needs both the service and a playlist. The current track is sought to 0; any
            // other track only has its stored cache value set to 0.
            if ((this.audioService != null) && (this.playlist != null))
            {
                boolean replacedPlaybackList = false;

                // The selected row is the one playing, so the service itself seeks; the cache
                // value is also set to 0 when the cache service is bound.
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i))
                {
                    // The selected track is the one being played, so seek it back to the start

                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);

                    // Seeks to position 0 of the track that is playing now.
                    this.audioService.seekTo(0);

                    if (this.audioCacheService != null)
                    {
                        // setItemInt writes 0 for the track URI in the cache service.
                        this.audioCacheService.setItemInt(this.playlist.getUri(i), 0);
                    }
                    replacedPlaybackList = true;
                }
                else if (this.audioCacheService != null)
                {
                    // A track that is not playing only gets its stored value reset; nothing is
                    // played.
                    this.audioCacheService.setItemInt(this.playlist.getUri(i), 0);
                    replacedPlaybackList = true;
                }

                // Redraws the list only when something was reset, so rows that show the stored
                // value update.
                if (replacedPlaybackList)
                {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        break;

        case 19:     // delete cached file
            if (this.playlist != null)
            {
                // Deletion works on a bound service directly or through a DELETE intent to the
                // cache service.
                AudioItem audioItem = this.playlist.getItem(i);
                if (audioItem != null)
                {
                    // Same bound-or-intent fallback as the download action.
                    if (this.audioCacheService != null)
                    {
                        this.audioCacheService.deleteItem(audioItem.uri);
                    }
                    else
                    {
                        intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);

                        startService(intent);
                    }
                }
            }
            break;

        // Unknown groups go to the superclass; every handled group falls through to return true.
        default:
            return super.onContextItemSelected(item);
        }

        // break exits the switch for the handled groups so they report the menu selection as
        // consumed.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
	{
		// For managed dialogs the system calls this once per id and reuses the result until
		// removeDialog; onPrepareDialog runs on every show.
		Dialog dialog = null;

		switch (id)
		{
		case TRACK_INFO_DIALOG_ID:
			// The inflated view is kept in trackInfoView so that updateTrackInfoViews and
			// onSaveInstanceState can reach its children.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Both closing paths, OK and cancel, clear showingTrackInfo so that a recreated
			// activity does not show the dialog again.
			dialog = new AlertDialog.Builder(this)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int item)
						{
							// Clearing the flag also stops onPrepareDialog from refilling the
							// dialog on a later show.
							Audio553049.this.showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Back press or an outside touch counts the same as OK.
							Audio553049.this.showingTrackInfo = false;
						}
					})
				.create();
			break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				// Indeterminate because the lookup tasks report no progress.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup, forgets the item and
				// removes the dialog, so the next track info request gets a new dialog and a new
				// lookup.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (Audio553049.this.trackInfoTask != null)
						{
							Audio553049.this.trackInfoTask.cancel(true);
							Audio553049.this.trackInfoTask = null;
							Audio553049.this.pendingTrackItem = null;
							// removeDialog drops the cached instance, so the next showDialog calls
							// onCreateDialog again.
							Audio553049.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;

			default:
				// Ids not handled here go to the superclass.
				dialog = super.onCreateDialog(id);
				break;
			}

		return dialog;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays false for the shuffle items, so those also reach super.onOptionsItemSelected,
        // whose result is then returned.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;

        switch (item.getItemId())
        {
        // Only shows the "no current track" toast; no scrolling takes place.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.share:
        {
            // Built from, in order: the service's now-playing text when it is prepared, this
            // playlist's current item, and finally the app-name text.
            String statusText = "";

            // If a track is actually playing, use its name for the text
            if (this.audioService != null && this.audioService.isPrepared())
            {
                // The now-playing text is used only when it is non-empty and is not the no_track
                // placeholder.
                String nowPlayingTitle = this.audioService.getNowPlayingText();

                // Skipping the placeholder keeps "listening to no track" out of shared text.
                if ((nowPlayingTitle != null) && (nowPlayingTitle.length() > 0)
                        && !nowPlayingTitle.equals(getString(R.string.no_track)))
                {
                    statusText = getString(R.string.listening_to, nowPlayingTitle);
                }

                // A remote item adds its URI after a space, so the shared text links to the
                // stream.
                AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                // isRemote decides whether the URI is worth sharing at all.
                if ((nowPlayingItem != null) && (nowPlayingItem.isRemote()))
                {
                    if (statusText.length() > 0)
                    {
                        statusText += " ";
                    }
                    statusText += nowPlayingItem.uri;
                }
            }
            // Otherwise, if the selected playlist has a current item, use it
            else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
            {
                // With no prepared service, a playlist whose current index is not -1 describes its
                // current item through buildNowPlayingText.
                statusText = buildNowPlayingText(playlist.getCurrentItem());
            }

            // Empty at this point when neither source produced text.
            if (statusText.length() == 0)
            {
                statusText = this.getString(R.string.listening_to, AppInfo.getAppName(this,
                        this.accentColor));
            }

            // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, statusText);

            // Launch the "Share Using" dialog
            startActivity(intent);

            handled = true;
        }
        break;

        // Stop needs only a service instance; the intent goes to the service's own class and stop
        // action.
        case R.id.stop:
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;

        // Re-expands the playlist from its source arrays.
        case R.id.refresh:
        {
            // The list position is saved first, so restoreListPosition can return there once the
            // expanded playlist arrives.
            saveListPosition();
            // Starts the expansion and shows refresh progress; PLAYLIST_EXPANDED or
            // ERROR_EXPANDING hides it again.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        }
        handled = true;
        break;

        // Menu shuffle changes go through setPlaylistMode with no toast, unlike the shuffle
        // button.
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat changes from the menu need a playlist and show no toast; the button path
            // always acts and shows one.
            if (this.playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (this.playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (this.playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        default:
            break;
        }

        // Items handled here are not passed to the superclass; any other item returns whatever the
        // superclass returns.
        if (handled || super.onOptionsItemSelected(item))
        {
            return true;
        }
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so the next refreshPlaylistAdapter can scroll
        // back there.
        saveListPosition();
        // The flag set in onRetainCustomNonConfigurationInstance is reset on each pause.
        this.retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields; does nothing until the dialog's view
     * exists. Each section with null or empty text is hidden together with its heading and
     * divider. Values from a previously shown track therefore never appear.
     */
    void updateTrackInfoViews()
    {
        TextView textView;
        View artistHeading;
        View artistLine;
        View albumHeading;
        View albumLine;
        View yearHeading;
        View yearLine;
        View shoutCastHeading;
        View shoutCastLine;
        View descriptionHeading;
        View descriptionLine;
        TextView description;

        // Any null child view is skipped, so a layout without one of the sections still shows the
        // rest.
        if (this.trackInfoView != null)
        {
            String text;

            textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // A null or empty title becomes the "no title" string instead of a blank line.
                text = this.trackInfoTitle;

                // The title is always shown; only the other sections can be hidden.
                if ((text == null) || (text.length() == 0))
                {
                    text = this.getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }

            artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // The artist heading, divider and text are hidden together when there is no artist,
            // and shown together with the text otherwise.
            if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0))
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            albumLine = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            // Same hide-or-fill pattern for the album.
            if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0))
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            yearLine = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            // Same pattern for the year.
            if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0))
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            shoutCastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutCastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            // Same pattern for the stream status lines that showTrackInfo builds for live streams.
            if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0))
            {
                if (shoutCastHeading != null)
                {
                    shoutCastHeading.setVisibility(View.GONE);
                }
                if (shoutCastLine != null)
                {
                    shoutCastLine.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (shoutCastHeading != null)
                {
                    shoutCastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutCastLine != null)
                {
                    shoutCastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            // Same pattern for the description, which also restores the scroll position.
            if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0))
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null)
                {
                    description.setVisibility(View.GONE);
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null)
                {
                    description.setText(this.trackInfoDescription);
                    description.setVisibility(View.VISIBLE);

                    // The scroll is restored only when a description is shown, since that is what
                    // makes the content tall enough to scroll.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so that it runs after the current layout pass, once the
                        // ScrollView knows its content height; trackInfoScrollY is read when the
                        // Runnable runs, not when it is posted.
                        scrollView.post(new Runnable()
                        {
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog for these ids, so the data is refreshed even when the dialog
        // instance is reused.
        switch (id)
        {
        case TRACK_INFO_DIALOG_ID:
            // Refills only when the dialog is meant to be visible, such as after recreation with
            // showingTrackInfo restored.
            if (this.showingTrackInfo)
            {
                this.updateTrackInfoViews();
            }
            break;

        case GETTING_TRACK_INFO_DIALOG_ID:
            // The progress dialog starts the lookup for pendingTrackItem. Each path below either
            // starts a task or schedules a runnable that ends the wait.
            AudioItem item = this.pendingTrackItem;

            if (item != null)
            {
                // Live streams are asked for stream metadata over the network; files and assets
                // are read for their tags.
                if (item.type.isLiveStream())
                {
                    // True when the URI is non-null and differs from lastErrorHtml. Otherwise
                    // showTrackInfo runs at once with empty metadata and no network request.
                    if (this.hasNewErrorHtml(item.uri))
                    {
                        this.pendingTrackItem = item;
                        Audio553049_StreamInfoListener listener = new Audio553049_StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        // The StreamInfoTask gets the stream URI; its listener holds the activity
                        // and the item.
                        streamInfoTask.execute(item.uri);
                    }
                    else
                    {
                        // With empty metadata, showTrackInfo uses only the item's own title and
                        // description.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    this.pendingTrackItem = item;
                    Audio553049_TrackInfoListener listener = new Audio553049_TrackInfoListener(this, item);

                    // Assets are opened through the AssetManager; any other URI goes to
                    // FileInfoTask as a path string.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;

                        try
                        {
                            String filename = item.uri;
                            // playlist.folder, when set, is the asset folder of the tracks.
                            String folderPath = (this.playlist != null) ? this.playlist.folder : null;
                            // A null or empty folder leaves the asset name unchanged.
                            if ((folderPath != null) && !"".equals(folderPath))
                            {
                                filename = folderPath + "/" + filename;
                            }
                            // openFd throws FileNotFoundException, an IOException, for assets
                            // stored compressed in the APK. Such a track ends in
                            // Audio553049_ShowTrackInfoRunnable like any other open failure. The path is
                            // relative to playlist.folder when one is set: folder "a" and uri
                            // "b.mp3" give "a/b.mp3".
                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            assetInfoTask.execute(afd);
                        }
                        catch (IOException ex)
                        {
                            // On failure the task and item are forgotten before the runnable is
                            // posted, so a cancel on the progress dialog finds no task to cancel.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;

                            // handler is final and set at construction, so this post always
                            // happens.
                            if (this.handler != null)
                            {
                                handler.post(new Audio553049_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset tracks pass their URI string straight to the file task.
                        FileInfoTask task = new FileInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to look up. Audio553049_TrackInfoErrorRunnable is posted, so
                // it runs after onPrepareDialog has returned.
                if (handler != null)
                {
                    handler.post(new Audio553049_TrackInfoErrorRunnable(this));
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle radio item that matches the effective mode each time the menu is
        // shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // SEQUENTIAL checks "off", and any other mode checks "on".
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                MenuItem radioButton =
                        subMenu.findItem(
                                shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? 
                                        R.id.shuffle_mode_off : 
                                        R.id.shuffle_mode_on);
                if (radioButton != null)
                {
                    radioButton.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // Starts at "off", so a mode without a case still checks "off".
                int radioButtonId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case OFF:
                    radioButtonId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    radioButtonId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    radioButtonId = R.id.repeat_mode_all;
                    break;
                }
                // The checked repeat item follows getEffectiveRepeatMode, which reads the
                // preference first.
                MenuItem radioButton = subMenu.findItem(radioButtonId);
                if (radioButton != null)
                {
                    radioButton.setChecked(true);
                }
            }
        }

        // The superclass gets the prepared menu as well.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 are the context menu group numbers used as permission request codes;
        // pendingRingtoneType holds the track index chosen then.
        switch (requestCode)
        {
        // A cancelled request delivers empty arrays, which the length check turns into "not
        // granted".
        case 1:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                // OK, finish setting as ringtone
                setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
        break;

        case 2:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                // OK, finish setting as notification sound
                setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
        break;

        case 3:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                // OK, finish setting as alarm sound
                setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
        break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared after every result, whether granted, denied or foreign, so a later denial cannot
        // act on an old selection.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed when the activity comes back from being stopped.
        if (this.playlistExpandable)
        {
            // The ad is refreshed alongside the playlist.
            AdHelper.refresh();

            // readStatus reports the playlist manager's last state for this playlist.
            PlaylistStatus playlistStatus = Audio553049_PlaylistManager.readStatus(this);
            // EXPANDED leads to a new expansion, and SAVED to a load that uses the 86,400,000 ms
            // (one day) age; other states do nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // The same one-day age as in onCreate.
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All restoring happens in onCreate, which reads the same bundle; nothing further is read
        // here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        // The playback UI is refreshed in onStart, not on resume.
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause resets it.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a lookup in progress is saved; onCreate uses its presence to reopen the info flow.
        if (this.pendingTrackItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, this.pendingTrackItem);
        }

        // Saved even when null; getString then returns null on restore.
        outState.putString(LAST_BAD7_HTML, this.lastErrorHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);

        // The scroll offset is read only from a visible dialog; otherwise TRACK_INFO_SCROLL_Y is
        // left out and onCreate restores 0.
        if (this.showingTrackInfo && (this.trackInfoView != null))
        {
            View descriptionView = this.trackInfoView.findViewById(R.id.scrollview);
            if (descriptionView != null)
            {
                // The field is refreshed too, so the value and the bundle agree.
                this.trackInfoScrollY = descriptionView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        // The strings are saved even when the dialog is closed; updateTrackInfoViews after
        // recreation reads them back.
        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        // These flags let onCreate skip recomputing them and let onCreateOptionsMenu restore the
        // progress display.
        outState.putBoolean(START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    public void onStart()
    {
        // Each start reads the player preference and repeats the binding and registration that
        // onStop undoes.
        super.onStart();

        // Determine which player we should be using based on user preference
        this.playerType = PodcastPreferences.getPlayerType(this);

        /*
         * Bind to the player service, if necessary
         */
        if (!this.serviceBound && !this.bindRequested)
        {
            // Set before bindService so that a second onStart before the connection arrives does
            // not bind again.
            this.bindRequested = true;
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            // The START action with PLAYER_TYPE 0 is the intent used for binding.
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later on the main thread.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // the receivers.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // The null checks around registration keep one registration per start, matching the
            // single unregister in onStop.
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the result of setAsSound's SetRingtoneService request.
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for the playlist manager's load, save, expand and error results.
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.Audio553049.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553049.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553049.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // On the first start audioService is still null, so this shows the idle state;
        // onServiceConnected calls it again once bound.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        // Saving, cancelling, unbinding and unregistering here undo what onStart set up.
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (this.playlistExpandable && !Audio553049_PlaylistManager.isSavingOrExpanding(this))
        {
            // Hands playlist to the manager through setCurrentPlaylist and a SAVE intent.
            savePlaylist();
        }

        // Cancelling stops the per-item loop at its next isCancelled check and suppresses
        // onPostExecute.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the flags. bindRequested covers a bind whose connection has not arrived yet.
        if (this.serviceBound || this.bindRequested)
        {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Unbound without a check, because onStart binds the cache service on every start.
        unbindService(cacheConnection);
        this.cacheBound = false;

        // Unregister the receivers
        if (this.audioServiceReceiver != null)
        {
            // Each receiver is unregistered and set to null, so the next onStart registers a fresh
            // one.
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Nulling seekBar ends the progressUpdater chain, and both views are looked up again when
        // next needed.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the refresh progress and clears any deferred request.
        hideRefreshMenuItem();

        // onServiceConnected starts the blinker again after the next onStart binds.
        this.stopBlinking();
    }

    /**
     * Empty override, so the superclass code for this callback does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Called by the superclass's setup to supply this activity's layout.
        setContentView(R.layout.audio_main);
    }

	// ***
	// *** Click methods
	// ***

	/*
	 * (non-Javadoc)
	 *
	 * View.OnClickListener implementation
	 *
	 * @param v
	 */
    @Override
    public void onClick(View v)
    {
        Intent intent;

        // A null view is ignored; every control below is matched by its view id.
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        // Play gives the service this playlist, so pressing play always switches the service to
        // the list on screen.
        if (id == R.id.play)
        {
            // Without a service instance, the play button does nothing.
            if (this.audioService != null)
            {
                // Resets the start offset so that the play request starts at the beginning of the
                // track.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;

                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                // Plays this playlist's current index, or index 0 when there is no playlist.
                int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

                this.startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop need only a service instance and do not check which playlist is
            // playing.
            if (this.audioService != null)
            {
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist it moves the track itself. Otherwise only the
            // activity's playlist cursor moves and the list is redrawn, with no playback.
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            else if (this.playlist != null)
            {
                // previous() only moves the cursor; nothing plays until the user presses play.
                this.playlist.previous();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Mirrors prev: the service advances when it plays this playlist, otherwise only the
            // cursor moves, with reason MANUAL.
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            else if (this.playlist != null)
            {
                // MANUAL tells the playlist that the user asked for the step.
                this.playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between the two modes and shows a toast naming the new
            // one.
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

            // Each press cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for the new mode.
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        this.getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        this.getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        this.getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

	/*
	 * (non-Javadoc)
	 *
	 * ItemClickListener interface method
	 */
    @Override
    public void onItemClick(int index)
    {
        // A negative index, such as -1, is ignored.
        if (index < 0)
        {
            return;
        }

        // Starts playback of the tapped row.
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

	/*
	 * (non-Javadoc)
	 *
	 * ContextMenuListener interface method
	 */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        AudioItem item;


        // An invalid index or a missing playlist leaves the menu empty, so no header is set
        // either.
        if ((this.playlist != null) && this.playlist.isValidIndex(index))
        {
            item = this.playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The group id is the action number that onContextItemSelected switches on, and
                // the item id carries the track index; both must match that switch.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A missing item gets a generic header and no track info entry, though the sound
                // and share entries still follow.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a telephony radio; setAsSound
            // refuses ringtones elsewhere anyway.
            if (this.ringtoneEnabled && this.isCellularPhone())
            {
                // Group 1 is both the menu action and the permission request code for ringtones.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

	// ***
	// *** Private methods
	// ***

    /*
     * Returns a block of text to be used to let the user know what is playing.
     *
     * For example, for a track named "Foo" by the artist "Bar" on the album "Baz",
     * the text contains "Foo (Bar, Baz)". The actual items displayed depend on which
     * metadata are set in the item. If the item is remote, its URL is appended to
     * the end of the returned text block.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Worked example: title "Foo" with no artist, album "Baz" and year "2001" gives "Foo (Baz,
        // 2001)". A remote item adds a space and its URI. Without a title, only the URI is used.
        // Non-empty text goes through R.string.listening_to; empty text is returned as is.
        String nowPlayingText = "";
        
        // A null item yields "" without formatting.
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                // Appended title fields
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // A null string and an empty string both count as missing.
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year
                // exists, so "Foo" alone stays "Foo".
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Append any of artist, album, and year that exist
                    title = title +  " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title = title + ")";                        
                }

                // The assembled title is the base of the text; the URI may be added next.
                nowPlayingText = title;

                // isRemote decides whether the URI is appended, as in the share menu item.
                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            }
            else
            {
                // A title-less item falls back to its URI, or to "" when that is empty too.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    nowPlayingText = item.uri;
                }
            }
        }
        
        return (nowPlayingText.length() > 0) ? this.getString(R.string.listening_to, nowPlayingText) : "";
    }

    /*
     * Gets user permission to save files if necessary and then performs the
     * requested action.
     *
     * @param requestCode A user-defined request code.
     * @param ringtoneType The index of the selected track
     */
    private void requestStoragePermission(final int requestCode, int ringtoneType)
    {
        // Save the request Code
        this.pendingRequestCode = requestCode;
        // Both values are stored before any dialog appears, because the permission result arrives
        // later in another callback.
        this.pendingRingtoneType = ringtoneType;

        // WRITE_EXTERNAL_STORAGE is checked on every call; when it is already granted, the action
        // runs at once.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Three paths: not granted with a rationale due, shown as a confirm dialog before
        // requesting; not granted, requested directly; granted, acted on now.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested
                // if the user accepts it.
                showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int buttonClicked)
                            {
                                // showConfirmDialog uses this listener for both buttons, so it
                                // must tell them apart by the button argument.
                                switch (buttonClicked)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pending code is the request code, so
                                    // onRequestPermissionsResult gets 1, 2 or 3 back.
                                    ActivityCompat.requestPermissions(Audio553049.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Audio553049.this.pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears both pending values, so nothing acts on
                                    // them later.
                                    Audio553049.this.pendingRequestCode = -1;
                                    Audio553049.this.pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Back press or an outside touch declines in the same way.
                                Audio553049.this.pendingRequestCode = -1;
                                Audio553049.this.pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The callback method gets the result of the request.
                // See onRequestPermissionsResult().
            }
        }
        else
        {
            // We already have permission, so save it
            switch (requestCode)
            {
            // Maps the group number to its RingtoneManager type; the second value passed to
            // setAsSound is the track index.
            case 1:
                setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Cleared once the action ran, so a later permission callback cannot repeat it.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /*
     * Asks the playlist manager to load the saved playlist, unless it is older
     * than the given age.
     */
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
        // expandPlaylist in PlaylistManagerReceiver.
        Intent loadIntent = new Intent(
                "com.brirenex.lagutherain.Audio553049.PlaylistManager.action.LOAD",
                null,
                this,
                Audio553049_PlaylistManager.class);
        // The same file name is used by savePlaylist and expandPlaylist, so all three work on one
        // saved playlist.
        loadIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553049_playlist.json");
        // Sent as a long, in milliseconds.
        loadIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Started as a service, so the load outlives this activity's lifecycle.
        this.startService(loadIntent);
    }

    /**
     * Forgets the finished track info task and item.
     */
    void clearTrackInfo()
    {
        // showTrackInfo calls this first, so the finished task is not cancelled later by onDestroy
        // or the progress dialog.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * Readies the track info dialog to open at the top.
     */
    void prepareTrackInfoDialog()
    {
        // Called just before showDialog in showTrackInfo, so each track opens its description at
        // the top.
        this.trackInfoScrollY = 0;
    }

    /**
     * Turns a finished lookup into the track info dialog. It clears the task state at once and
     * posts the rest to the main thread. Metadata that is null or StreamMetadata.empty() means
     * that only the item's own title and description are used.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Cleared before the post, so a cancel on the progress dialog in between finds no task.
        this.clearTrackInfo();

        // Remove the track info progress dialog and display the track info dialog
        if (handler != null)
        {
            // Posted through handler, so the dialog work runs on the main thread and, when called
            // from onPrepareDialog, only after that method returns.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removing the progress dialog lets the next lookup get a fresh one.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                        // Stays "" without metadata, which hides the stream section.
                        String shoutCast = "";

                        // The comparison with StreamMetadata.empty() is by reference.
                        if (metadata != null && metadata != StreamMetadata.empty())
                        {
                            // Uses the platform line separator between lines.
                            String nl = System.getProperty("line.separator");
                            // With a song title, the title becomes the item title, two line breaks
                            // and the song: "Radio" and "News" give "Radio", a blank line, then
                            // "News".
                            if (metadata.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }

                            // A non-zero status reads as online and 0 as offline; listener counts
                            // and bitrate follow on separate lines.
                            shoutCast = (metadata.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                            // The current listeners line takes both the current and the unique
                            // listener counts.
                            shoutCast += nl +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                            shoutCast += nl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                    // Artist, album and year are set to "" here, so those sections are hidden.
                    trackInfoShoutcast = shoutCast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the metadata.
                    trackInfoDescription = item.description;

                    // Filled before showDialog, so a reused dialog does not briefly show the
                    // previous track.
                    updateTrackInfoViews();

                    // Set before showDialog so that onPrepareDialog refills the views and a
                    // recreation brings the dialog back.
                    showingTrackInfo = true;

                    // Resets the scroll offset to 0 before the dialog is shown.
                    prepareTrackInfoDialog();

                    // The dialog is created on first use and reused after that.
                    showDialog(TRACK_INFO_DIALOG_ID);

                    // Only the check runs here; its result is not used.
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     *
     * Updates the shuffle mode of the selected playlist.
     *
     * @param toastMessage Any message to be displayed in a toast. Pass a zero length string
     * or null if no message is required.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // The activity's playlist takes the mode, and SHUFFLE reorders it on every call, even when
        // it was already shuffled.
        if (this.playlist != null)
        {
            // The mode is set before shuffle(), so the playlist already reports SHUFFLE while
            // reordering.
            this.playlist.shuffleMode = shuffleMode;
            // SEQUENTIAL only changes the mode; no reordering happens here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        // Update the service playlist
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        // Also sets the mode on the playlist the service holds, which may be a different playlist.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // If the playing playlist doesn't match, need to shuffle the other one
                boolean playlistMatches = ((this.playlist != null) && servicePlaylist.hasSameOrder(this.playlist));
                // When the service shares this playlist or has the same order, it is not shuffled
                // a second time.
                if (!playlistMatches)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon follows the requested mode at once, whatever the playlists did.
        updateShuffleIcon(shuffleMode);

        // Save the new value
        SharedPreferences settings = getPrefs();
        // The mode is stored under PLAYLIST_MODE_PREF so that it wins over playlist values next
        // time.
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Stored by enum name; readShuffleModePref turns it back with valueOf.
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());

                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }
        }

        // A null or empty message skips the toast; the menu path passes null.
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, redraws the icon, stores the
     * preference and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service gets the mode through its setter, whichever playlist it holds.
        if (this.audioService != null)
        {
            // The service is told first, then the activity's copy.
            this.audioService.setRepeatMode(repeatMode);
        }

        // Without a playlist only the service and the preference change.
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        // The icon follows the requested mode.
        updateRepeatIcon(repeatMode);

        // Save the new value
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Stored by enum name under REPEAT_MODE_PREF.
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());

                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Decides whether a live stream's metadata must be fetched again.
     */
    private boolean hasNewErrorHtml(String urlString)
    {
        // True only for a non-null URI that differs from lastErrorHtml: with lastErrorHtml null,
        // any non-null URI gives true, and a null URI always gives false.
        boolean newErrorHtml = ((urlString != null) && !urlString.equals(this.lastErrorHtml));
        return newErrorHtml;
    }

	/**
	 * Shows a confirmation dialog with the given message.
	 *
	 * @param title Text describing what user will be confirming
	 */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener okOnClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // OK and Cancel share one listener, which must switch on the button value; back press or
        // an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(title)
            .setPositiveButton(android.R.string.ok, okOnClickListener)
            .setNegativeButton(android.R.string.cancel, okOnClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /*
     * Sets the track as a ringtone, notification sound, or alarm sound.
     *
     * @param ringtoneType The type of sound
     */
    private void setAsSound(int index, int ringtoneType)
    {
        // Make sure external storage is mounted
        if (!isExternalStorageMounted())
        {
            // Unable to set the file as a ringtone because there is no external storage
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            // Each refusal shows a toast naming the sound type and returns without contacting the
            // service.
            return;
        }

        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and ringtones only on phones.
        if (this.playlist != null)
        {
            // isValidIndex is checked first, so getItem never sees an out-of-range index here.
            AudioItem audioItem = this.playlist.isValidIndex(index)
                    ? this.playlist.getItem(index)
                    : null;

            // A null item, whether from an invalid index or not, gets the "could not get item"
            // toast.
            if (audioItem != null)
            {
                // Do not allow live streams to be set as a sound
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(
                            this,
                            this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Do not allow ringtones to be set on devices that are not phones
                if (!isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Send an intent to the ringtone service to start this operation
                Intent i = new Intent(this, SetRingtoneService.class);
                // The whole item travels to SetRingtoneService as an extra.
                i.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", audioItem);
                // The folder lets the service find asset-based tracks, as in the track info
                // lookup.
                i.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                // The RingtoneManager type decides which system sound is replaced.
                i.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                // The outcome arrives later as a broadcast to SetRingtoneReceiver.
                startService(i);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Recolours the shuffle indicator and, for sequential play, sets its drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Looked up by id on each call; does nothing when the layout lacks the button.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;
        if (shuffleIcon != null)
        {
            // SEQUENTIAL gets the standard icon and the inactive tint; SHUFFLE keeps the current
            // drawable and takes the primary colour.
            switch (shuffleMode)
            {
            // The inactive tint marks shuffle as off.
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.tintColor;
                break;

            // The primary colour marks shuffle as on.
            case SHUFFLE:
                color = this.primaryColor;
                break;

            // Any other mode looks like sequential and returns early after tinting.
            default:
                shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.tintColor;
                shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off uses the plain icon with the inactive tint; single and all use the primary colour, and
     * single also swaps in the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        int color;
        if (repeatIcon != null)
        {
            // The colour chosen in each case is applied after the switch.
            switch (repeatMode)
            {
            case OFF:
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.tintColor;
                break;

            // The repeat-one drawable tells single-track repeat apart from repeating all.
            case ONE_TRACK:
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.primaryColor;
                break;

            // Uses the plain drawable with the primary colour, so all-tracks differs from off by
            // colour alone.
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.primaryColor;
                break;

            default:
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.tintColor;
                repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reports whether the app may change system settings, which setting a sound needs.
     */
    private boolean canWriteSettings()
    {
        boolean hasPermission = true;

        // Before API 23 the permission is granted at install, so true is returned without asking.
        if (Build.VERSION.SDK_INT >= 23)
        {
            // From API 23 the user grants this permission in the system settings screen.
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Stores the request, then asks the user to allow system settings changes before continuing
     * with the storage step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringType)
    {
        // Save the request Code
        this.pendingRequestCode = requestCode;
        // The values wait here until onActivityResult resumes with them.
        this.pendingRingtoneType = ringType;

        // Show an explanation to the user; the settings screen is opened
        // if the user accepts it.
        showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int buttonClicked)
                    {
                        // OK opens the system settings screen; Cancel, or any other button, drops
                        // the request.
                        switch (buttonClicked)
                        {
                        // Opening the settings screen is the only way to get this permission.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request code for manage write permission
                            final int MANAGE_WRITE_PERMISSION_REQ_CODE = 50;
                            // ACTION_MANAGE_WRITE_SETTINGS opens the system screen for this
                            // permission.
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the screen for this app.
                            i.setData(Uri.parse("package:" + "com.brirenex.lagutherain"));
                            // Code 50 brings control back to onActivityResult when the user leaves
                            // the screen.
                            startActivityForResult(i, MANAGE_WRITE_PERMISSION_REQ_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining clears the pending request.
                            Audio553049.this.pendingRequestCode = -1;
                            Audio553049.this.pendingRingtoneType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio553049.this.pendingRequestCode = -1;
                        Audio553049.this.pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Returning from the write-settings screen continues the pending sound request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only code 50 is handled; every code still reaches the superclass below.
        switch (requestCode)
        {
        // resultCode is not consulted; whether the user allowed the change is read from
        // canWriteSettings.
        case 50:
            // Make sure we have permission to write settings
            if (this.canWriteSettings())
            {
                // Continue with the storage permission for the pending request
                if ((this.pendingRequestCode != -1)
                        && (this.pendingRingtoneType != -1))
                {
                    // Continues with the storage step for the same group and track index.
                    requestStoragePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            }
            else
            {
                // Cancel the operation
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
            break;

        default:
            break;
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Displays a message in a Toast.
     *
     * @param text The text to display in the toast. Nothing is shown if null or of zero length.
     */
    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if ((text != null) && (text.length() > 0))
        {
            // Create the Toast object
            if (this.toast == null)
            {
                // Created once with empty text; later calls only change the text, so a newer
                // message replaces the shown one.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);    // "this" is the current Activity
            }

            // Show the toast
            if (this.toast != null)
            {
                // setText on the existing toast updates a toast already on screen.
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

	/*
	 * Change the foreground colors used to match the specified theme.
	 */
    private void applyThemeColors(int lightVibrantColor)
    {
        // Sets primaryColor and tintColor, then recolours every control in the bar.
        TextView textView;

        // Without a swatch color, use the toolbar theme colors
        if (lightVibrantColor == -1)
        {
            // For -1 the toolbar theme's primary text colour is used; a theme id of 0 leaves
            // primaryColor unchanged.
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                // The colour is read from a context themed with the toolbar theme.
                this.primaryColor =
                        ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        }
        else
        {
            // A swatch colour is used as it is.
            this.primaryColor = lightVibrantColor;

        }
        // Starts as primaryColor and is replaced below when a toolbar theme resolves.
        this.tintColor = this.primaryColor;
        // Looked up again because this step runs in both branches.
        int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0)
        {
            // getInactiveColor derives the inactive tint from the primary colour under the toolbar
            // theme.
            this.tintColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResourceId), this.primaryColor);
        }

        // Play and pause always use the primary colour, tinted with SRC_IN.
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null)
        {
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null)
        {
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Text and the prev and next buttons use the primary colour; shuffle and repeat start with
        // the inactive tint until the update*Icon methods recolour them.
        int primaryTextColor = this.primaryColor;

        textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryTextColor);
        }

        // Time
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryTextColor);
        }

        // Track navigation controls
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null)
        {
            buttonView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null)
        {
            buttonView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle/repeat
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
        {
            buttonView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null)
        {
            buttonView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Time
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryTextColor);
        }
    }

    /**
     * The view is looked up lazily and kept; a missing view skips the update.
     */
    private void setTotalTime(String time)
    {
        // Looked up only once and kept afterwards.
        if (this.timeTotalView == null)
        {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null)
        {
            this.timeTotalView.setText(time);
        }
    }

    /**
     * Lazily cached like timeTotalView; the blinker and stopBlinking use the same cached view.
     */
    private void setCurrentTime(String time)
    {
        if (this.timeCurrentView == null)
        {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null)
        {
            this.timeCurrentView.setText(time);
        }

    }

    /**
     * Records the text and updates the title view if there is one.
     */
    private void setTrackTitle(String title)
    {
        // statusText is set even when the view is missing, so saved state and later checks still
        // see the text.
        this.statusText = title;

        // playTrackAt and onStop null the cached view, which forces this lookup again.
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }

    /*
     * Resets the seek bar and the current time display.
     */
    private void clearSeekBarAndTime()
    {
        // Looks up the seek bar if needed, then sets it and the time text to zero.
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        // Same "0:00" text that is used wherever no position is known.
        setCurrentTime("0:00");
    }

    /*
     * Returns true if the cached file at the given path exists.
     */
    private boolean canUseCacheDirectory(String path)
    {
        // Needs the bound cache service and a non-empty path; it checks file existence on disk,
        // and CacheSyncTask calls it from its background thread.
        return (this.audioCacheService != null)
                && (path != null)
                && (path.length() > 0)
                && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    /*
     * Hands the given playlist to the audio service, keeping the service's current track
     * if the service is playing the same playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service; when the service holds another playlist, the method
        // leaves it alone.
        if ((this.audioService != null) && (newPlaylist != null))
        {
            // A service with no playlist skips the matching and simply takes the new one.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // The current-track carry-over below needs a service playlist to read from.
            if (servicePlaylist != null)
            {
                // At both call sites this.playlist has already been set to newPlaylist, so
                // isIdentical and isSamePlaylist here are both checked against the new list.
                if (!servicePlaylist.isIdentical(this.playlist))
                {
                    // The service plays a different playlist, so its playback is left as it is.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // Returning here skips setPlaylist, so the service keeps its own playlist.
                        return;
                    }

                    // The service is playing this playlist, so update the current track index
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when it points at the item the service
                    // is playing; otherwise that item is searched for in the new list.
                    if ((currentTrack == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem()))
                    {
                        // The service's current item is the track to keep selected.
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null)
                        {
                            // indexOf is tried first and the URI search second; for example, an
                            // item at index 7 of the old list whose entry is found by URI at index
                            // 2 sets the new index to 2.
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1)
                            {
                                // The URI search covers a reloaded list whose entries are new
                                // objects.
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            // With no current item there is nothing to carry over.
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied so that the list shows the correct state for the
                // current row.
                newPlaylist.playerState = this.audioService.getState();
            }

            // The service gets the new list whenever it holds the same playlist or none.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays and shows refresh progress.
     */
    private void expandPlaylist()
    {
        // Create the intent to expand the playlist
        Intent expandIntent = new Intent(
                "com.brirenex.lagutherain.Audio553049.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio553049_PlaylistManager.class);

        // Prepare a playlist with the current settings so it can be used when expansion is complete
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // A template playlist with the same id, modes and owner as onCreate uses, filled in by the
        // manager during expansion.
        builder.id = "Audio553049/playlist_48";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getEffectiveShuffleMode();
        builder.repeatMode = this.getEffectiveRepeatMode();
        // The owner class name is recorded with the playlist.
        builder.ownerClassName = this.getClass().getName();

        // Handed over through the manager's static current playlist; PlaylistManagerReceiver reads
        // it back with getCurrentPlaylist when the expansion finishes.
        Audio553049_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager gets the same resource arrays onCreate uses, as resource ids.
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553049_track_files);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553049_track_titles);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553049_track_descriptions);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553049_track_types);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553049_playlist.json");
        // The expanded list is saved to the same JSON file that loadPlaylistIfStale reads.
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Started against the application context.
        startService(expandIntent);

        // Shows progress at once, or defers it until the menu exists.
        showRefreshMenuItem();
    }


	/*
	 * Creates or updates the recycler view's adapter after the playlist changes.
	 */
    private void refreshPlaylistAdapter()
    {
        // recyclerView is set in onCreate; before that there is nothing to update.
        if (this.recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter; later calls swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            // This activity serves as the click listener, the context-menu listener and the
            // context, and each row uses the audio_list_row_audio553049 layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio553049);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Update the adapter directly
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            // Only PlaylistAdapter instances are set on this list.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerAdapter;

            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        // Autoplay waits until both the playlist and the service instance exist.
        if ((this.playlist != null)
                && (this.audioService != null))
        {
            // An explicit track is played only when the service is stopped, or paused on another
            // playlist; a playing service is not interrupted. The request is dropped either way.
            if (this.autoPlayTrack >= 0)
            {
                // Compares the service's playlist with this one, so that a pause on this list
                // keeps its own resume point.
                boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Same stopped-or-paused-elsewhere rule as above.
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !playlistMatches))
                {
                    playTrackAt(this.autoPlayTrack);
                }
                // Reset even when nothing played, so the request is used once.
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else if (this.autoPlayPending)
            {
                // The same rule for the generic request, which plays track 0.
                boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !playlistMatches))
                {
                    playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

	/*
	 * Private initialization methods
	 */
    private SharedPreferences getPrefs()
    {
        // A named file shared by every instance; the list position goes to the per-activity file
        // from getPreferences instead.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The preference wins; without it the mode comes from the playlist, then from the service,
     * then OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        // When preferences are available, readRepeatModePref returns OFF for an unset value, so it
        // is null only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = readRepeatModePref();

        // The fallback chain runs only when readRepeatModePref gives null.
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The shuffle equivalent of getEffectiveRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readShuffleModePref();

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Parses the stored repeat mode name, using OFF when nothing is stored.
     */
    private Playlist.RepeatMode readRepeatModePref()
    {
        Playlist.RepeatMode repeatMode;
        repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            // An unset key yields "OFF", so a fresh install reads OFF.
            String prefValue = settings.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefValue);
        }

        return repeatMode;
    }

    /**
     * Parses the stored shuffle mode name, using SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode readShuffleModePref()
    {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String prefValue = settings.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for an unknown name.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefValue);
        }

        return shuffleMode;
    }

    /*
     * Restores the saved list position, if it can be found.
     */
    private void restoreListPosition()
    {
        // Uses the per-activity preferences file from getPreferences, which saveListPosition also
        // writes.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            // Defaults to 0, the top of the list.
            int listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /*
     * Saves the current playlist position.
     */
    private void saveListPosition()
    {
        // Records the first fully visible row plus the playlist's player state and current track.
        if (this.layoutManager != null)
        {
            // Returns -1 when no row is fully visible.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is stored as 0, so restoreListPosition never scrolls to -1.
            if (index == -1)
            {
                index = 0;
            }
            // Same per-activity file that restoreListPosition reads.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (this.playlist != null)
                    {
                        // playerState is stored by enum name together with the current index.
                        String stateString = this.playlist.playerState.name();
                        editor.putString("playerState", stateString);

                        index = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }

                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this one; most
     * broadcast and control handling depends on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // False when either the service or the playlist is null.
        boolean playlistMatches =
                (this.audioService != null)
                && (this.playlist != null)
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());

        return playlistMatches;
    }

    /**
     * Decides whether ringtone options are offered and allowed.
     */
    private boolean isCellularPhone()
    {
        // TELEPHONY_SERVICE gives the telephony manager, whose phone type tells whether there is a
        // radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as a phone; otherwise any type other than PHONE_TYPE_NONE does.
        boolean isCellularPhone = telephonyManager == null
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isCellularPhone;
    }


    /**
     * setAsSound needs the external storage state to be MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        // Mounted read-only reports a different state, so it counts as not mounted.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Shows refresh progress by expanding the action view, or records the request when the menu
     * item does not exist yet.
     */
    private void showRefreshMenuItem()
    {
        // Expanding the action view shows the progress.
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            // Replayed by onCreateOptionsMenu once the menu exists.
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and clears any deferred request.
     */
    private void hideRefreshMenuItem()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // Cleared in both cases, so a finished expansion is not replayed later.
        this.startProgressWhenReady = false;
    }

    // update controls for a change in the playing state.
    private void refreshPlaybackUi()
    {
        // Looked up again on each call because onStop sets the field to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            String time;

            // The controls are live only when the service holds this playlist; otherwise they
            // reset to the idle state.
            if ((this.audioService != null)
                    && isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);

                // Duration and position mean something only once the service is prepared.
                if (this.audioService.isPrepared())
                {
                    // The bar's maximum is the service's duration, in the same units that
                    // getCurrentPosition and seekTo use.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when there is no view, no text, or the no_track
                    // placeholder, so an error message shown there is kept.
                    if ((this.trackTitleView == null)
                            || (this.statusText == null)
                            || this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // -1 means no position is available.
                    int time2 = this.audioService.getCurrentPosition();

                    // A valid position is shown on the bar and formatted as the current time.
                    if (time2 != -1)
                    {
                        this.seekBar.setProgress(time2);
                        time = TimeFormatter.format(time2);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);


                    // The total time shows "0:00" when the duration is -1.
                    time2 = this.audioService.getDuration();

                    if (time2 != -1)
                    {
                        time = TimeFormatter.format(time2);
                    }
                    else
                    {
                        time = "0:00";
                    }
                    setTotalTime(time);

                    // Starts the once-a-second updater, which stops by itself when playback does.
                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else
                {
                    // Not prepared yet: the bar stays enabled at 0.
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // No action needed
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act; progress set by code also calls this method, with
                        // fromUser false.
                        if (fromUser && (audioService != null))
                        {
                            // Seeks only while the service holds this playlist; otherwise only the
                            // label moves.
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the thumb even when no seek happens.
                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // No action needed
                    }
                });

                // Play or pause is shown according to whether the service reports playing.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                // Nothing of this playlist is playing
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                // Shows play, zeroes both times and shows the "no track" title.
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Marks the title as the placeholder, which refreshPlaybackUi later may overwrite.
                setTrackTitle(this.getString(R.string.no_track));
                // Stops the blink and leaves the time visible.
                stopBlinking();

                // Refresh display
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                // Redraws the rows so that none of them is drawn as playing.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves playlist through the manager, using its static current playlist as the hand-off.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.brirenex.lagutherain.Audio553049.PlaylistManager.action.SAVE",
                null,
                this,
                Audio553049_PlaylistManager.class);
        // The same JSON file that load and expand use.
        saveIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553049_playlist.json");

        // Set before startService, so the manager reads this list when it handles SAVE.
        Audio553049_PlaylistManager.setCurrentPlaylist(this.playlist);
        // Saving runs in the manager service, not on the UI thread.
        startService(saveIntent);
    }

    /**
     * Stops the blinker and shows the time again.
     */
    private void stopBlinking()
    {
        // Does nothing until setCurrentTime has looked up timeCurrentView.
        if ((this.blinker != null) && (this.timeCurrentView != null))
        {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the track, gives the service this playlist and sends a play request for the index,
     * binding first if needed.
     */
    private void playTrackAt(int index)
    {
        // The playlist's index is set even when no service is available.
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        // The adapter shows this playlist, so its item at index matches playlist's.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A null item or a missing service skips playback entirely.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (this.audioService != null))
        {
            // The service always switches to the on-screen playlist before playing.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;

            // Turns off the service's own autoplay before sending the play request.
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);

            // The PLAY intent with TRACK_INDEX starts playback at that index.
            this.startService(intent);

            // Forces setTrackTitle to look the view up again.
            this.trackTitleView = null;

            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // then refreshes the UI.
            if (!this.serviceBound)
            {
                this.bindRequested = true;
                // bindRequested keeps onStart and onStop in step with this extra bind.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // When bound, the controls are refreshed at once.
                refreshPlaybackUi();
            }
        }
    }

	/*
	 * Update play/pause icon visibility
	 *
	 * The pause button is visible while the selected playlist is playing,
	 * the play button otherwise.
	 */
    private void updatePlayPauseVisibility(boolean startStopClicked)
    {
        // Pause shows only when the flag is true and the service holds this playlist. For example,
        // true on another playlist still shows play.
        boolean playlistMatches = (startStopClicked && this.isPlayingCurrentPlaylist());

        // Exactly one of the two buttons is visible at a time.
        int playVisibility = playlistMatches ? View.GONE : View.VISIBLE;
        int pauseResourceId = playlistMatches ? View.VISIBLE : View.GONE;

        // Enable whichever play/pause button is appropriate
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setVisibility(playVisibility);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setVisibility(pauseResourceId);
        }
    }


    /**
     * Gets the SetRingtoneService results; neither branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Dispatches on the result action.
            String action = intent.getAction();
            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /*
	 * Handle playlist loading/saving results
	 */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies playlist manager results: LOADED and EXPANDED install the new playlist,
         * NOT_LOADED starts an expansion, and ERROR_EXPANDING ends the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each action is matched by its full string.
            String action = intent.getAction();

            // A loaded playlist takes the user's modes, goes to the service, refills the list, and
            // is saved again.
            if ("com.brirenex.lagutherain.Audio553049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // A playlist was asynchronously loaded.
                // Keep the current repeat/shuffle settings in the new playlist.

                boolean replacedPlaybackList =
                        (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before playlist is replaced, so the new list keeps the old modes.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // The manager's static current playlist holds the result.
                Playlist loadedPlaylist = Audio553049_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // A null result leaves everything as it was.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track over to the new list.
                    updateServicePlaylist(playlist);

                    // Refresh the list
                    refreshPlaylistAdapter();

                    // Update the display
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // The loaded list is saved again right away.
                    savePlaylist();

                    // The flag was computed from the old playlist before the swap, so the service
                    // takes the new list only if it held the old one or none.
                    if (replacedPlaybackList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Redraws the controls for the new list.
                    refreshPlaybackUi();

                    // A paused track of this playlist makes the time blink again.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.brirenex.lagutherain.Audio553049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist was not loaded, so expand it from the resources
                expandPlaylist();
            }
            else if ("com.brirenex.lagutherain.Audio553049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as for a loaded playlist, except that there is no save here
                // and refresh progress ends.
                boolean replacedPlaybackList =
                        (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // The same static hand-off that expandPlaylist filled with its template.
                Playlist loadedPlaylist = Audio553049_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Refresh the list
                    refreshPlaylistAdapter();

                    // Update the display
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // The service takes the expanded list only if it held the old one or none.
                    if (replacedPlaybackList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist came back.
                hideRefreshMenuItem();
            }
            else if ("com.brirenex.lagutherain.Audio553049.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.brirenex.lagutherain.Audio553049.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS holds a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for an unknown name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                    // Only a failed expansion gets handling here: it ends the progress.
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

    /**
     * Its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /* (non-javadoc)
	 *
	 * Broadcast receiver
	 */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Keeps the controls in step with AudioService broadcasts while the service holds this
         * playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Read before the playlist check.
            String action = intent.getAction();

            // Only process broadcast intents if the service is playing this playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            // STATE carries a PlaybackState name.
            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action))
            {
                // The value must be a PlaybackState constant name; valueOf throws otherwise,
                // including for null.
                String state = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                @SuppressWarnings("unused")
                int playerType = intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // Turns the name into the enum.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                // Each state sets the title, the buttons, the seek bar and the blink, then the
                // rows are redrawn.
                switch(playbackState)
                {
                // Preparing shows the new track's title and the pause button, and resets the time.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseVisibility(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Stopped zeroes the bar and time and shows play; a real title becomes "" while
                // the placeholder stays.
                case Stopped:
                    // Resets the seek bar and time display.
                    clearSeekBarAndTime();
                    updatePlayPauseVisibility(false);
                    stopBlinking();
                    // The placeholder is kept, and any other text is blanked.
                    if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // Playing refreshes everything, which also restarts the progress loop.
                case Playing:
                    // refreshPlaybackUi restarts the progress loop.
                    refreshPlaybackUi();
                    updatePlayPauseVisibility(true);
                    stopBlinking();
                    break;

                // Paused shows play and starts the blink.
                case Paused:
                    updatePlayPauseVisibility(false);

                    // onStop and the other states stop it again.
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                // Refresh displays
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows redraw for every state change, so the row states update.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action))
            {
                // Skipped after onStop, when seekBar is null.
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track placeholder.
                String nowPlayingText = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // A stopped service blanks any real title instead of showing new text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                // Writes both statusText and the view.
                setTrackTitle(nowPlayingText);
            }
            else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action))
            {
                // Currently not used
            }
            else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action))
            {
                // Update the status display with the error message
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it is.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
	 * Brings the cache states of the playlist's tracks up to date
	 */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the sync reads; doInBackground and
         * onPostExecute both go through it.
         */
        Audio553049 activity;

        /**
         * Runs off the main thread and walks every playlist item, bringing the cache service's
         * flags and states for each URI in line with the files and playback. It returns true when
         * anything changed.
         */
        @Override
        protected Object doInBackground(Object[] unused)
        {
            // Any change sets this, and onPostExecute then redraws the list.
            boolean updateNeeded = false;
            // Read once for the null check; the loops read activity.playlist again.
            Playlist playlist = activity.playlist;

            // Without the playlist or the cache service there is nothing to sync, and false is
            // returned.
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // Cache enablement and auto-download both come from CacheSettings.
                boolean sdCardMounted = CacheSettings.isCacheEnabled();
                boolean wifiConnected = CacheSettings.isAutoDownloadEnabled();
                // With a service, the loop also marks the item being played; without one only the
                // cache flags are checked.
                AudioService audioService = activity.audioService;

                // The playing track gets PLAYING, STREAMING or PAUSED here.
                if (audioService != null)
                {
                    AudioItem nowPlaying;

                    // The playing item is used only when the service holds this playlist.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist)
                    {
                        nowPlaying = audioService.getCurrentItem();
                    }
                    else
                    {
                        nowPlaying = AudioItem.empty();
                    }

                    // The count is read once before the loop.
                    int count = activity.playlist.size();
                    // The loop stops at the next item after cancellation.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uriString = item.uri;
                            // isSameAs tells whether this row is the one the service is playing.
                            boolean isNowPlaying = item.isSameAs(nowPlaying);

                            // URIs the cache service does not know are skipped, apart from the
                            // now-playing marking below.
                            if (activity.audioCacheService.hasItem(uriString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);

                                // The flag is cleared when the cache is disabled or the cached
                                // file is gone.
                                if (cacheItem.cached)
                                {
                                    // Both cache enablement and the file's existence are required.
                                    boolean storageRequirementsMet =
                                            sdCardMounted
                                            && activity.canUseCacheDirectory(cacheItem.fileName);

                                    // Clears the flag when the file cannot be used.
                                    if (!storageRequirementsMet)
                                    {
                                        activity.audioCacheService.setItemFlag(uriString, false);
                                        updateNeeded = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED item without the flag is flagged if its file
                                    // exists, or reset to NONE if not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean storageRequirementsMet =
                                                sdCardMounted
                                                && activity.canUseCacheDirectory(cacheItem.fileName);

                                        // Sets the flag for a downloaded file that exists.
                                        if (storageRequirementsMet)
                                        {
                                            activity.audioCacheService.setItemFlag(uriString, true);
                                        }
                                        else
                                        {
                                            // NONE makes the item count as not downloaded.
                                            activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                }

                                // cacheItem was fetched before the updates above, so this is the
                                // state from the start of this item.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, a QUEUED downloadable item that is not a
                                // live stream is downloaded.
                                if (wifiConnected && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Queue item for download if it can be downloaded
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING item that is no longer the service's
                                    // current track becomes STOPPED.
                                    if (!isCurrentPlaylist || !isNowPlaying)
                                    {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: streaming, playing or
                            // paused.
                            if (isCurrentPlaylist && isNowPlaying)
                            {
                                // Streaming and local playback get different states.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    updateNeeded = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cache flags of cached and downloaded items are
                    // brought up to date.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uriString = item.uri;

                            // Same file checks as the branch with a service, without playback
                            // states.
                            if (activity.audioCacheService.hasItem(uriString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                                if (cacheItem.cached)
                                {
                                    boolean storageRequirementsMet =
                                            sdCardMounted
                                            && activity.canUseCacheDirectory(cacheItem.fileName);

                                    if (!storageRequirementsMet)
                                    {
                                        activity.audioCacheService.setItemFlag(uriString, false);
                                        updateNeeded = true;
                                    }
                                }
                                else
                                {
                                    // Only interested in downloaded items
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean storageRequirementsMet =
                                                sdCardMounted
                                                && activity.canUseCacheDirectory(cacheItem.fileName);

                                        if (storageRequirementsMet)
                                        {
                                            activity.audioCacheService.setItemFlag(uriString, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // playlist is null or cache service is null
                if (activity.playlist != null)
                {
                    // Playlist exists, but audio cache service does not
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            // Boxed to Boolean as the task result.
            return updateNeeded;
        }

        /**
         * Runs on the main thread after doInBackground unless the task was cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            // The result is always the Boolean from doInBackground.
            boolean updateNeeded = (Boolean) result;

            // A cancelled task, no change or no list means no redraw.
            if (!isCancelled()
                    && updateNeeded
                    && (activity.recyclerView != null))
            {
                // Refresh the list so it shows the new cache states
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to undo on cancellation, since every change was made through the cache service
         * during the loop.
         */
        @Override
        protected void onCancelled()
        {
        }
    }

}
