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
 * The activity is its own click listener for the control bar buttons. It is also the item-click
 * and context-menu listener handed to PlaylistAdapter in refreshList, so row taps come back
 * through onItemClick and long presses through onCreateItemContextMenu.
 */
public class Audio553044 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    // Analytics

    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    @Override
    protected boolean isParentReachable()
    {
        // The "material" key is the only value this activity passes to the helper when asking
        // whether the parent screen can be reached.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource, so they change with resources
        // rather than with code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio553044_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Audio");
    }

    private static String getEventName()
    {
        // Lower-casing "Audio" and appending the suffix gives "audio_event"; callers below discard
        // the returned value.
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Named preferences file that holds only the shuffle and repeat modes, through getPlayerPrefs.
     * The scroll position, player state and current track go to the separate per-activity store
     * from getPreferences instead.
     */
    private static final String PREFS_NAME = "com.brirenex.lagutherain.AudioActivity";
    /**
     * Written by saveScroll and read back by restoreScroll; it holds the first fully visible row
     * index, with a default of 0.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Stores the playlist's playerState enum name; saveScroll writes it only when a playlist
     * exists.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Values under these two keys are enum constant names written by setShuffleMode and
     * setRepeatMode. The getStored methods parse them with valueOf, so any stored string that is
     * not a constant name would throw IllegalArgumentException.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Created in onCreate before any playlist code runs; refreshList, playTrack and the receivers
     * read its adapter without a null check on the view itself.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item captured in onCreateOptionsMenu. It is null before the menu exists
     * or when refresh was removed, and in that case showRefreshMenu only records the request in
     * progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh progress should be shown as soon as the menu item exists.
     * onCreateOptionsMenu acts on it, it survives recreation through instance state, and
     * hideRefreshMenu clears it.
     */
    private boolean progressWhenReady;

    /**
     * The list currently shown. It stays null for an expandable playlist until
     * PlaylistManagerReceiver installs the manager's playlist. onServiceConnected may also replace
     * it with the service's own object when both describe the same playlist.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;

    /**
     * Last text given to setTitleText, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether a new title may overwrite it, and it
     * is saved in instance state.
     */
    private String statusText;

    /**
     * True for an expandable playlist. It decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;

    /**
     * When true, refreshList or onServiceConnected starts track 0 if the service is idle. onCreate
     * resets it to false, and both places clear it after acting.
     */
    private boolean refreshPending;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * read only on a cold start. refreshList or onServiceConnected, whichever first has both a
     * playlist and a service, plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * -1 marks the value as not yet filled. onCreate fills it once from AppInfo, and the share
     * paths later pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean retainingConfig;

    /**
     * pendingType holds 1, 2 or 3 for ringtone, notification or alarm, and pendingTrack holds the
     * playlist index. Together they carry a set-as-sound request across the write-settings screen
     * and the permission prompt; -1 in either means no request is waiting.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new mode message replaces the text
     * of the previous one instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Starting tints for the control icons until applyColors computes colors from the theme or the
     * toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy. serviceBinding is true
     * between bindService and either the connection or the unbind, so onStart does not bind twice
     * while a connection is still pending.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide both which items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on a selected item.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Each receiver is registered with the local broadcast manager in onStart and unregistered and
     * nulled in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by cacheConnection once the cache service binds. Paths that find it null fall back to
     * starting AudioCacheService with an action intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * When true, the share item is pinned to the toolbar with an icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInMenu = true;

    /**
     * The content view of the track info dialog, inflated in onCreateDialog. updateTrackInfoViews
     * does nothing while it is null.
     */
    private View trackInfoView;

    /**
     * Toggled by the blinker runnable; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkOn = false;
    private Audio553044.CacheSyncTask cacheTask;
    /**
     * Created as a field, so it posts to the thread that constructs the activity. The track info
     * code uses it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState saves it,
     * prepareTrackInfoDialog resets it to 0, and updateTrackInfoViews scrolls back to it.
     */
    int trackInfoScrollY;

    // These are in case activity is destroyed while getting info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being fetched while the progress dialog is up. It is saved as a
     * parcelable, and a restored non-null value makes onCreate treat the screen as showing track
     * info.
     */
    AudioItem infoItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewStatus compares a live stream uri with this value. When they are equal, onPrepareDialog
     * skips the stream info task and shows the dialog with empty metadata. The value is saved and
     * restored with the instance state.
     */
    volatile String lastStatusHtml;

    /**
     * Display rotation read in onCreate; -1 if no display was returned.
     */
    private int lastRotation = -1;

    //
    // Activity lifecycle
    //

    @Override
    protected void setContentView()
    {
        // The base class calls this hook to set the content view, so the layout is chosen here
        // rather than in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set before delegating; it stays true until the following onPause clears it.
        retainingConfig = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Wires the control bar and the list, restores the saved state, and picks the playlist source.
     * If the manager is already loading or expanding, the activity waits for its broadcast. An
     * expandable list is loaded from the saved file, and any other list is built straight from
     * resources and shown at once. Colors and the rotation are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showTrackInfo = false;

        setToolbarTitle(R.string.Audio553044_activity_title);

        // The control bar lives in a ViewStub. NO_ID as the inflated id keeps whatever id the
        // inflated layout's root declares instead of overwriting it; if inflation yields nothing,
        // the stub is hidden.
        ViewStub musicControlsHolder = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsHolder != null)
        {
            musicControlsHolder.setLayoutResource(R.layout.music_controls);
            musicControlsHolder.setInflatedId(View.NO_ID);
            if (musicControlsHolder.inflate() == null)
                musicControlsHolder.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields, which updatePlayPauseButtons also fills
        // lazily, so they are looked up only when still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only item contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate fills the color, because the -1 marker is replaced here.
        if (accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);

        // Are we doing a cold start or re-creating activity?
        if (savedInstanceState != null)
        {
            // The keys read here must match the ones written in onSaveInstanceState; a missing key
            // yields false, null or the given default.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");

            // A restored in-flight info request counts as showing track info, which makes the
            // playlist load below use a maximum age of 0.
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null)
                showTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status back on the title bar before the service reconnects and
            // updateControls decides the title again.
            if (statusText != null)
                setTitleText(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The intent extra is read only on a cold start, so recreation after rotation does not
        // trigger autoplay again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is busy, starting another load would overlap it, so this branch only
        // sets flags and waits for PlaylistManagerReceiver.
        if (!Audio553044_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553044_track_types, R.array.Audio553044_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Don't update playlist if we are just showing info
                long maxAge = showingTrackInfo || showTrackInfo ? 0L : 86400000L;
                // 86400000 ms is 24 hours. The value travels as MAX_AGE_MILLISECS with the
                // manager's LOAD action, and the outcome arrives as a broadcast, not as a return
                // value.
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built synchronously from four parallel arrays: files,
                // titles, descriptions and types. The id string is the same one expandPlaylist
                // uses for this screen's playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553044/playlist_43";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio553044_track_files, R.array.Audio553044_track_titles, R.array.Audio553044_track_descriptions, R.array.Audio553044_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences through getShuffleMode and
                // getRepeatMode, so a rebuilt list keeps the user's choices.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // refreshList attaches or updates the adapter. If the service is already bound, it
                // may also start autoPlayTrack right away.
                refreshList();
            }
        }
        else
        {
            // On recreation these flags were already restored from the bundle, so they are
            // recomputed only on a cold start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553044_track_types, R.array.Audio553044_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio553044_PlaylistManager.isExpanding(this))
            {
                // The menu does not exist yet during onCreate, so showRefreshMenu only sets
                // progressWhenReady, and onCreateOptionsMenu shows the progress later.
                showRefreshMenu();
            }
        }

        // NOTE: Setting audio output stream type to stream music mean that the volume
        // controls on the device will affect us.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same loader runs again from onDelayedAdLoad.
        AdHelper.loadContentAd(this, adContentView);

        // Determine rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyColors to take the active color from the toolbar theme instead of from a
        // given value.
        applyColors(-1);
    }

    /**
     * Computes activeColor, and inactiveColor from it, then tints every control. A color of -1
     * means use the toolbar theme's primary text color; if the theme attribute resolves to 0,
     * activeColor keeps its previous value. Shuffle and repeat start with the inactive tint, and
     * updateShuffleIcon and updateRepeatIcon later switch them to the active one.
     */
    private void applyColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else
        {
            activeColor = color;
        }

        // Without a toolbar theme, the inactive tint falls back to the active color itself.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(activeColor);

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null)
            timeCurrentTextView.setTextColor(activeColor);

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null)
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null)
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null)
            timeTotalTextView.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int statusColor)
    {
        // -1 means the swatch has no primary color; the control bar background then stays as it
        // is, while the status color is still applied below.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(toolbarColor);
        }

        // Passing statusColor means a -1 status color also falls back to the theme color inside
        // applyColors.
        applyColors(statusColor);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status runs a new
        // expansion, which also shows the refresh progress. A SAVED status reloads the file with a
        // 24 hour maximum age, and any other status leaves the list alone.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio553044_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // 24 hours
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Runs on every start. It binds the audio service unless it is bound or a bind is pending,
     * binds the cache service unconditionally (matched by the unconditional unbind in onStop), and
     * registers the three receivers. updateControls runs before the connection completes, so it
     * shows the idle state until onServiceConnected calls it again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read every time started
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // Binding uses the START action and player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent serviceIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its own connection.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Need a receiver to update the audio controls if we are restarted
        if (audioReceiver == null)
        {
            // These five actions are all AudioServiceReceiver handles; any new service broadcast
            // must be added to this filter as well.
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            // These filter actions match the strings checked in PlaylistManagerReceiver.onReceive,
            // so the two must be changed together.
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.Audio553044.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553044.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553044.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // With the service not yet connected, this sets the disabled idle look; onServiceConnected
        // refreshes it once audioService is set.
        updateControls();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync task, unbinds both services, unregisters the receivers,
     * drops the cached title view and seek bar, and hides the refresh progress.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // A save is skipped while the manager is saving or expanding, so a second save request
        // does not overlap the running one.
        if (playlistExpandable && !Audio553044_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Unbinding also covers a bind that is still pending, and both flags are reset so the
            // next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Stopping the blink first puts the time view back to visible before the screen leaves.
        stopBlinking();
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These two are looked up again lazily by setTitleText, resetProgress and updateControls
        // after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Persists the first fully visible row and the playlist state each time the screen pauses,
        // so restoreScroll has a position after a restart.
        saveScroll();
        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adContentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContentView);
    }

    /**
     * Writes the same keys that onCreate reads back. The dialog scroll offset is taken from the
     * live dialog view, and only while the track info dialog is marked as showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a request still in progress is saved, so a restored non-null infoItem means the
        // progress dialog was up.
        if (infoItem != null)
            outState.putParcelable("GettingTrackInfo", infoItem);

        outState.putString("LastBad7Html", lastStatusHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy()
    {
        // The info task is cancelled and the item, as well as the service reference, are dropped
        // before the base teardown.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when requestWriteSettings opens the system screen. If
        // writing settings is now allowed, the stored request continues with the storage
        // permission step; otherwise it is discarded.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingTrack != -1)
                    applyWithStoragePermission(pendingType, pendingTrack);
            }
            else
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the pendingType values passed to requestPermissions. An
        // empty grantResults array, which the platform returns when the request is interrupted,
        // counts as a denial.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsMedia(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsMedia(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsMedia(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Every result, granted, denied or unknown, clears the pending request, so a later
        // permission result cannot reuse a stale track index.
        pendingType = -1;
        pendingTrack = -1;
    }

    //
    // Track info dialogs
    //

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are built here once per id. showDialog then reuses them and runs
        // onPrepareDialog each time, and removeDialog forces a rebuild.
        Dialog dialog;
        ProgressDialog progressDialog;
        LayoutInflater inflater;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so updateTrackInfoViews and
                // onSaveInstanceState can reach it after the dialog is built.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, and onPrepareDialog fills the
                                // dialog only while the flag is true.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and forgets the item.
                // removeDialog makes the next request build the dialog afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel pending task and remove dialog
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return (dialog);
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields; does nothing until the
     * dialog's view has been inflated.
     */
    void updateTrackInfoViews()
    {
        if (trackInfoView == null)
            return;

        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
            titleTextView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);

        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        // Each optional field (artist, album, year, shoutcast status and description) uses the
        // same pattern: its heading, divider line and text are shown together when the value is
        // non-empty and hidden together when it is null or empty.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);

            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);

            if (artistTextView != null)
            {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);

            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);

            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
            if (albumHeadingView != null)
                albumHeadingView.setVisibility(View.VISIBLE);

            if (albumLineView != null)
                albumLineView.setVisibility(View.VISIBLE);

            if (albumTextView != null)
            {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (albumHeadingView != null)
                albumHeadingView.setVisibility(View.GONE);

            if (albumLineView != null)
                albumLineView.setVisibility(View.GONE);

            if (albumTextView != null)
                albumTextView.setVisibility(View.GONE);
        }

        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
            if (yearHeadingView != null)
                yearHeadingView.setVisibility(View.VISIBLE);

            if (yearLineView != null)
                yearLineView.setVisibility(View.VISIBLE);

            if (yearTextView != null)
            {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (yearHeadingView != null)
                yearHeadingView.setVisibility(View.GONE);

            if (yearLineView != null)
                yearLineView.setVisibility(View.GONE);

            if (yearTextView != null)
                yearTextView.setVisibility(View.GONE);
        }

        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
            if (shoutcastHeadingView != null)
                shoutcastHeadingView.setVisibility(View.VISIBLE);

            if (shoutcastLineView != null)
                shoutcastLineView.setVisibility(View.VISIBLE);

            if (shoutcastTextView != null)
            {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (shoutcastHeadingView != null)
                shoutcastHeadingView.setVisibility(View.GONE);

            if (shoutcastLineView != null)
                shoutcastLineView.setVisibility(View.GONE);

            if (shoutcastTextView != null)
                shoutcastTextView.setVisibility(View.GONE);
        }

        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            if (descriptionHeadingView != null)
                descriptionHeadingView.setVisibility(View.VISIBLE);

            if (descriptionLineView != null)
                descriptionLineView.setVisibility(View.VISIBLE);

            if (descriptionTextView != null)
            {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);

                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    // The scroll is posted so it runs after the dialog has laid out its text;
                    // scrolling earlier would have no content height to scroll into. It runs only
                    // when a description exists.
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
            if (descriptionHeadingView != null)
                descriptionHeadingView.setVisibility(View.GONE);

            if (descriptionLineView != null)
                descriptionLineView.setVisibility(View.GONE);

            if (descriptionTextView != null)
                descriptionTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // DIALOG_TRACK_INFO only refreshes its views while the flag is set.
            // DIALOG_GETTING_TRACK_INFO picks a background task by item kind, and the task's
            // listener later calls back with the results.
            case DIALOG_TRACK_INFO:
                // Nothing is filled in unless the dialog is meant to be showing.
                if (showingTrackInfo)
                    updateTrackInfoViews();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem pendingItem = infoItem;
                if (pendingItem != null)
                {
                    // Live streams use StreamInfoTask with the uri. If the uri equals
                    // lastStatusHtml, isNewStatus returns false and the dialog opens at once with
                    // empty metadata instead of fetching again.
                    if (pendingItem.type.isLiveStream())
                    {
                        if (isNewStatus(pendingItem.uri))
                        {
                            Audio553044_StreamInfoListener stateListener = new Audio553044_StreamInfoListener(this, pendingItem);

                            infoItem = pendingItem;

                            StreamInfoTask task = new StreamInfoTask(stateListener);
                            infoTask = task;
                            task.execute(pendingItem.uri);
                        }
                        else
                        {
                            showTrackInfo(pendingItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        Audio553044_TrackInfoListener stateListener = new Audio553044_TrackInfoListener(this, pendingItem);

                        infoItem = pendingItem;

                        // Packaged assets are read through a file descriptor by AssetInfoTask.
                        // Other items go to FileInfoTask with their uri string.
                        if (pendingItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(stateListener);
                            infoTask = task;

                            try
                            {
                                String assetUrl = pendingItem.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the uri. For
                                // example, folder "audio" and uri "a.mp3" give "audio/a.mp3",
                                // while a null or empty folder leaves just "a.mp3".
                                String assetPath = playlistFolder == null || "".equals(playlistFolder) ? assetUrl : playlistFolder + "/" + assetUrl;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, which leads to the catch below.
                                AssetFileDescriptor audioFd = getAssets().openFd(assetPath);
                                task.execute(audioFd);
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the dialog still appears, with
                                // only the title and description.
                                e.printStackTrace();

                                infoTask = null;
                                infoItem = null;

                                // Can only do this with main thread
                                if (handler != null)
                                    handler.post(new Audio553044_ShowTrackInfoRunnable(this, pendingItem));
                            }
                        }
                        else
                        {
                            FileInfoTask task = new FileInfoTask(stateListener);
                            infoTask = task;
                            task.execute(pendingItem.uri);
                        }
                    }
                }

                // Can only do this with main thread
                else if (handler != null)
                {
                    // Without an item there is nothing to look up, so an error runnable is posted
                    // instead of starting a task.
                    handler.post(new Audio553044_TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    //
    // Menu interface
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu. The share item is pinned with an icon or removed, the refresh
        // item is kept and captured only when refreshNeeded, and a deferred refresh progress is
        // shown now that the item exists. The base class finishes with its three-argument
        // overload.
        MenuInflater layoutInflater = getMenuInflater();
        layoutInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu)
        {
            MenuItem item;

            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // refreshItem is the handle that showRefreshMenu and hideRefreshMenu expand and
            // collapse, so it must be captured before progressWhenReady is acted on.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshMenu();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(layoutInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entries that match the current modes. Any shuffle mode other than
        // SEQUENTIAL checks the "on" entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS
        // checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int menuItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on
                        ;

                MenuItem modeItem = subMenu.findItem(menuItem);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int menuItem;

                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItem = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(menuItem);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether the base class also sees the item. The two shuffle cases leave
        // it false, so those selections reach super.onOptionsItemSelected as well.
        int id = item.getItemId();
        boolean handled = false;

        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Commands go to the service as a started intent carrying the service's own
                    // stop action, not as a direct method call.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll is saved before expanding, so refreshList can restore the same rows
                // when the expanded list arrives.
                saveScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                // Repeat changes are applied only when a playlist exists; otherwise the item falls
                // through to the base class.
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

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.share:
                Intent intent;

                // The share text is chosen in priority order. First comes the service's
                // now-playing text plus the uri of a remote current item, then a description of
                // the playlist's current item, and finally the app name wrapped in listening_to.
                String message = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as real now-playing text.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, nowPlaying);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";

                        message += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Builds "Title (Artist, Album, Year) url" and wraps it in the listening_to string. For
     * example, title "Song", album "Best" and year "1999" with no artist give "Song (Best, 1999)".
     * Without a title only the url is used. With neither, or a null item, "" is returned unwrapped.
     */
    private String describeItem(AudioItem audioItem)
    {
        String artist;
        String album;
        String year;

        String message = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;

                // The parenthesised part appears only when at least one of artist, album or year
                // is non-empty. Within it, fields are joined by ", " in the order artist, album,
                // year, skipping empty ones.
                boolean hasBing = (artist != null && artist.length() > 0) || (album != null && album.length() > 0) || (year != null && year.length() > 0);
                message = title;
                if (hasBing)
                {
                    message += " (";
                    boolean hasArtist = artist != null && artist.length() > 0;
                    if (hasArtist)
                    {
                        message += artist;
                        if (album != null && album.length() > 0)
                            message += ", " + album;
                        if (year != null && year.length() > 0)
                            message += ", " + year;
                    }
                    else if (album != null && album.length() > 0)
                    {
                        message += album;
                        if (year != null && year.length() > 0)
                            message += ", " + year;
                    }
                    else if (year != null && year.length() > 0)
                    {
                        message += year;
                    }

                    message += ")";
                }

                // Remote items get their uri appended after a space. Local items do not, since
                // their uri is a file or asset reference.
                if (audioItem.isRemote())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                message = audioItem.uri;
            }
        }

        // Only a non-empty message is wrapped, so callers test for "" to apply their own fallback.
        if (message.length() > 0)
            message = getString(R.string.listening_to, message);

        return (message);
    }

    //
    // Runnables
    //

    private Blinker statusBlinker = new Blinker(new Runnable()
    {
        // The Blinker calls this repeatedly, and each call flips the time view's visibility.
        // blinkOn starts false, so the first call hides the view. Nothing happens until
        // setCurrentTimeText has found the view.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and the current time, then reschedules itself every 1000 ms through the
     * seek bar while the service reports playing. The loop ends when playback stops or when onStop
     * clears seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    //
    // Audio playlist
    //

    private void playTrack(int index)
    {
        // Marks index as current in the local playlist, then, if both the adapter's item and the
        // service exist, hands the playlist to the service and sends a PLAY intent with the index.
        // If the service is not bound, it binds with the same intent, and onServiceConnected
        // refreshes the controls; otherwise they are refreshed right away.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            // Don't auto-play on prepare as we explicitly call play
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // Clearing the cached title view makes the next setTitleText look it up again.
            titleView = null;

            if (!serviceBound)
            {
                // Wait for service
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    //
    // Playlist UI callbacks
    //

    @Override
    public void onItemClick(int index)
    {
        // Negative positions, such as a row index that is no longer valid, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each added item uses the track index as its item id and the action as its group id;
        // onContextItemSelected reads both back to know what to do and to which track.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone option is offered only when hasTelephony reports a phone radio, or when
            // the telephony manager is missing.
            if (ringtoneAllowed && hasTelephony())
                menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(CONTEXT_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(CONTEXT_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu; an id of -1 is left to
        // the base class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();

        Intent intent;
        String message;

        switch (group)
        {
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        infoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // The ringtone, notification and alarm options pass codes 1, 2 and 3. When settings
            // can be written, the storage permission step runs at once; otherwise the
            // write-settings screen is requested first and onActivityResult resumes the flow.
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        applyWithStoragePermission(1, index);
                    else
                        requestWriteSettings(1, index);
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        applyWithStoragePermission(2, index);
                    else
                        requestWriteSettings(2, index);
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        applyWithStoragePermission(3, index);
                    else
                        requestWriteSettings(3, index);
                }
                break;

            case CONTEXT_GROUP_SHARE:
                intent = null;

                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            message = describeItem(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
                        startActivity(intent);
                }
                break;

            // A PLAY intent for this track is wrapped in a PendingIntent and handed to the cache
            // service as the action to run after the download. It goes directly to the bound
            // service, or, when unbound, through a DOWNLOAD intent with AUTOPLAY set. Live streams
            // and items that are not downloadable are skipped.
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the
                        // download and load PendingIntents stay distinct instead of one replacing
                        // the other.
                        int downloadRequestCode = RequestCodes.next();

                        Playlist thePlaylist = playlist;
                        String title = audioItem.title;

                        Intent downloadIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
                        downloadIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
                        downloadIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

                        if (thePlaylist != null)
                            downloadIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", thePlaylist.id);

                        downloadIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553044_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            downloadIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);

                        // A LOAD intent for the saved playlist file travels with the play intent
                        // as its own PendingIntent, so whoever runs the play step can reload the
                        // list first.
                        Intent loadIntent = Audio553044_PlaylistManager.createLoadIntent(this, "Audio553044_playlist.json");
                        downloadIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent nextPendingIntent = PendingIntent.getService(this, downloadRequestCode, downloadIntent, 0);
                        if (nextPendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, nextPendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", nextPendingIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without autoplay: through the bound service when available, or otherwise
            // by starting the cache service with AUTOPLAY false.
            case CONTEXT_GROUP_DOWNLOAD_SERVICE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.downloadItem(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY_CACHED:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_GROUP_PAUSE:
                // Pause and stop act only when the service is playing this same playlist and the
                // chosen row is its current track; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // For the current track of the playing playlist, the service seeks to 0 and the cached
            // value for that uri is set to 0. For any other track, only the cached value is reset,
            // and only if the cache service is bound. The list is redrawn only when something
            // changed.
            case CONTEXT_GROUP_SEEK_TO_START:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemInt(playlist.getUri(index), 0);

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemInt(playlist.getUri(index), 0);

                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes through the bound cache service, or, when unbound, by starting it with a
            // DELETE intent for the item's uri.
            case CONTEXT_GROUP_DELETE_CACHED_FILE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return (super.onContextItemSelected(item));
        }

        // Every handled group reports true, even when its preconditions failed and nothing was
        // done.
        return (true);
    }

    //
    // Button click implementation (View.OnClick)
    //

    @Override
    public void onClick(View v)
    {
        // Handles every control bar button. Play sends the playlist's current index, or 0 with no
        // playlist. Prev and next go through the service when it plays this playlist; otherwise
        // they only move the local current index and redraw the list.
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                int trackIndex;

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // With no playlist, track 0 is requested and the service was just given a null
                // playlist.
                trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                // Send play to selected track in list
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL
            // counts as on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
            // toast for each new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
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
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //
    // Set ringtone receiver
    //

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action);
        }
    }

    //
    // Playlist manager receiver
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
         * current playlist with the user's modes, NOT_LOADED starts an expansion, and an ERROR
         * whose status is ERROR_EXPANDING hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.brirenex.lagutherain.Audio553044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = true;
                // && binds tighter than ||. updateService is false when there is no service, or
                // when the service holds a playlist that differs from the one shown before the
                // swap. It is computed before playlist is replaced below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio553044_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The loaded list's own modes are overwritten with the stored preferences, so
                    // a file saved with other modes does not change the user's choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The newly installed list is written back to the file right after loading.
                    savePlaylistFile();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // A paused service playing this list makes the current time blink at once,
                    // matching the Paused branch in AudioServiceReceiver.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }

            if ("com.brirenex.lagutherain.Audio553044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved file could be loaded, the list is rebuilt from resources through
                // the manager.
                expandPlaylist();
                return;
            }

            if ("com.brirenex.lagutherain.Audio553044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio553044_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expanding was requested with SAVE_AFTER_EXPANDING, so this branch does not save
                // again. It hides the refresh progress even when no playlist came back.
                hideRefreshMenu();
                return;
            }

            // The combined test is true only for the ERROR action. The STATUS extra must name a
            // PlaylistStatus constant, because valueOf throws for any other string.
            if (!"com.brirenex.lagutherain.Audio553044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirenex.lagutherain.Audio553044.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if (status == PlaylistStatus.ERROR_EXPANDING)
                        hideRefreshMenu();
                }
            }
        }
    }

    //
    // Audio service receiver
    //

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * All service broadcasts are ignored unless the service is playing this screen's playlist,
         * so another screen's playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            AudioService.PlaybackState state;

            if (!isPlayingPlaylist())
                return;

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateText = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                state = AudioService.PlaybackState.valueOf(playbackStateText);
                switch (state)
                {
                    // Preparing shows the now-playing text with the pause button and resets
                    // progress. Stopped resets progress and clears a real title. Playing runs
                    // updateControls, which restarts the progress loop. Paused shows play and
                    // starts blinking.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A real track title is cleared on stop, but the no_track placeholder is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // This may not be part of the selected playlist so update items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track string. A real text is blanked
                // when the service is already stopped and a real title is shown, so a late update
                // does not bring back a finished track.
                String message = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                if (message != null && message.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        message = "";
                }
                else
                    message = getString(R.string.no_track);

                setTitleText(message);
            }
            else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action))
            {
                // Errors replace the title only when the broadcast carries a message.
                String message = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");

                if (message != null)
                    setTitleText(message);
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
     * statusText is updated even when the view cannot be found, so updateControls and
     * onSaveInstanceState still see the latest text. The view is looked up lazily because onStop
     * and playTrack clear the cached reference.
     */
    private void setTitleText(String message)
    {
        statusText = message;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(message);
    }

    /**
     * Like setTotalTimeText below, it finds its view once and caches it in a field; nothing is
     * shown if the layout lacks the view.
     */
    private void setCurrentTimeText(String message)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(message);
    }

    private void setTotalTimeText(String message)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(message);
    }

    /**
     * Looks up the seek bar if onStop cleared it, then puts both the bar and the current time back
     * to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (statusBlinker != null)
            statusBlinker.start();
    }

    /**
     * Only acts once the time view has been found; it also forces the view visible, because a
     * blink may have left it hidden.
     */
    private void stopBlinking()
    {
        if (statusBlinker != null && currentTimeView != null)
        {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches the seek bar afresh on each call. If the service is playing this playlist, it
     * enables the bar and, once the service is prepared, sets the maximum to the duration and
     * shows the position, total time and title, then starts the progress loop while playing.
     * Otherwise it shows the disabled idle state with zero times and the no_track title.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no real status is
                // known yet.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTitleText(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                String positionText;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                int duration = audioService.getDuration();
                // A duration of -1 from the service is shown as "0:00".
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is installed on each call. User drags seek the service only while it
            // still plays this playlist, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // isIdentical is checked against the playlist field, which callers have already set
                // to newPlaylist. If the service holds a different list that does not even match
                // newPlaylist, the method returns without touching the service.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own current index is kept when it still points at the item the
                    // service is playing. Otherwise the item is searched in the new list, first as
                    // the same item and then by uri. For example, a track at index 4 in the old
                    // list and at index 2 in the new one becomes current at 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copying the service state lets saveScroll store the actual player state with the
                // new list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isCachedFileAvailable(String path)
    {
        // Needs a bound cache service and a non-empty path; the file is then checked on disk at
        // the path the cache service maps it to.
        return (audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists());
    }

    //
    // Implementation methods
    //

    private void refreshList()
    {
        // Attaches the adapter the first time and afterwards only swaps its playlist, then
        // restores the saved scroll. With both a playlist and a service, it starts autoPlayTrack,
        // or track 0 when refreshPending. It plays only if the service is stopped, or paused on a
        // different playlist, so a paused copy of this list is not restarted.
        RecyclerView rv = recyclerView;

        if (rv == null)
            return;

        int toastIndex = autoPlayTrack;

        if (rv.getAdapter() == null)
            rv.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553044));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScroll();

        // Without a service, autoPlayTrack and refreshPending stay set, so onServiceConnected can
        // act on them later.
        if (playlist == null || audioService == null)
            return;

        Playlist audioPlaylist;
        boolean sameList;

        if (toastIndex >= 0)
        {
            audioPlaylist = audioService.getPlaylist();
            sameList = playlist.isSamePlaylist(audioPlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                playTrack(toastIndex);

            // Reset indicator
            autoPlayTrack = -1;
        }
        else if (refreshPending)
        {
            audioPlaylist = audioService.getPlaylist();
            sameList = playlist.isSamePlaylist(audioPlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                playTrack(0);
        }
        else
            return;

        refreshPending = false;
    }

    private SharedPreferences getPlayerPrefs()
    {
        // Mode 0 is MODE_PRIVATE, so only this app reads the mode preferences.
        return(getSharedPreferences(PREFS_NAME, 0));
    }

    private Playlist.ShuffleMode getStoredShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();

        // A missing key yields SEQUENTIAL, so the fallbacks in getShuffleMode apply only when no
        // preferences object is returned.
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));

        return (mode);
    }

    private Playlist.RepeatMode getStoredRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));

        return (mode);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored preference takes priority; the playlist, then the service, then SEQUENTIAL
        // are used only when it is null.
        Playlist.ShuffleMode mode = getStoredShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (mode);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;

        int nodeColor;

        // SEQUENTIAL resets the plain shuffle icon with the inactive tint. SHUFFLE keeps the
        // current drawable and applies the active tint.
        switch (shuffleMode)
        {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                nodeColor = inactiveColor;
                break;

            case SHUFFLE:
                nodeColor = activeColor;
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIndicator.setColorFilter(nodeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the shown playlist and on the service's playlist, shuffling each when the
     * mode is SHUFFLE. It then updates the icon, stores the mode with a synchronous commit and
     * shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only if its order differs from the shown list.
                // When both fields hold the same object, as after onServiceConnected, it was just
                // shuffled above and is not shuffled twice.
                boolean otherPlaylist = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;
                if (otherPlaylist)
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // As with shuffle, the stored preference wins, and a missing key yields OFF.
        Playlist.RepeatMode mode = getStoredRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return (mode);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        int nodeColor;

        // OFF uses the plain icon with the inactive tint, ONE_TRACK uses the repeat-one icon with
        // the active tint, and ALL_TRACKS ends with the plain icon in the active tint, since the
        // final setColorFilter replaces the earlier one.
        switch (mode)
        {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                nodeColor  = inactiveColor;
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                nodeColor = activeColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                nodeColor = activeColor;
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatIndicator.setColorFilter(nodeColor, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Repeat goes to the service through its own setter, while shuffle is changed on the
        // service's playlist object.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
            return;

        // The toast is built once with empty text; later messages only replace its text and show
        // it again.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void saveScroll()
    {
        if (layoutManager == null)
            return;

        // -1 means no row is fully visible, for example with an empty list, and is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(LIST_INDEX_KEY, listIndex);

                if (playlist != null)
                {
                    // Writes the player state name and the current index alongside the scroll
                    // position in the per-activity preferences.
                    editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }

                // Commit the edits!
                editor.commit();
            }
        }
    }

    private void restoreScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // A missing value scrolls to row 0.
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id and modes. It then sends
     * EXPAND with the four resource array ids and the file name, asking for a save afterwards, and
     * shows the refresh progress. The result arrives as a broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.brirenex.lagutherain.Audio553044.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553044_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553044/playlist_43";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The seed playlist must be set before startService, because it is what the manager holds
        // when it handles the EXPAND intent.
        Audio553044_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553044_track_files);
        serviceIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553044_track_titles);
        serviceIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553044_track_descriptions);
        serviceIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553044_track_types);
        serviceIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553044_playlist.json");

        serviceIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshMenu();
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        Intent serviceIntent = new Intent("com.brirenex.lagutherain.Audio553044.PlaylistManager.action.LOAD", null, this, Audio553044_PlaylistManager.class);
        serviceIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553044_playlist.json");
        // The maximum age goes to the manager unchanged; what it loads and which broadcast it
        // sends decide what PlaylistManagerReceiver does next.
        serviceIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private void savePlaylistFile()
    {
        Intent serviceIntent = new Intent("com.brirenex.lagutherain.Audio553044.PlaylistManager.action.SAVE", null, this, Audio553044_PlaylistManager.class);
        serviceIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553044_playlist.json");

        // Cause to load from this object
        Audio553044_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    private void showRefreshMenu()
    {
        // With the menu item present, the action view is expanded now; otherwise progressWhenReady
        // defers it to onCreateOptionsMenu.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshMenu()
    {
        // progressWhenReady is cleared even without a menu item, so a deferred progress is dropped
        // too.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        progressWhenReady = false;
    }

    private boolean canWriteSettings()
    {
        // In Android 6.0 and above we have to check for Settings
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    private static boolean isExternalStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles. The negative button, any other
     * choice and cancel all clear the stored request.
     */
    private void requestWriteSettings(int requestCode, int selectedTrack)
    {
        pendingType = requestCode;
        pendingTrack = selectedTrack;

        showChoiceDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            }
        );
    }

    private boolean hasTelephony()
    {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as no phone.
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showChoiceDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The central guard for most service commands and updates here: true only when the service is
     * bound, a playlist is shown and the service holds the same playlist.
     */
    private boolean isPlayingPlaylist()
    {
        return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isNewStatus(String lastStatus)
    {
        // True for any non-null uri that differs from lastStatusHtml; a null uri is never new.
        return (lastStatus != null && !lastStatus.equals(lastStatusHtml));
    }

    /**
     * Set when the info dialog is shown and cleared by its OK and cancel buttons; saved in
     * instance state and checked by onPrepareDialog.
     */
    boolean showingTrackInfo;

    /**
     * Fills the trackInfo fields that updateTrackInfoViews reads. With real metadata, the title
     * becomes the item title, two line separators and the song title; for example "Radio" and
     * "Tune" give "Radio", a blank line, then "Tune". The status block lists online state,
     * listeners, peak, maximum and bitrate, one per line. Otherwise only the item title is set,
     * with an empty status.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata)
    {
        String statusHtml;

        // Empty metadata is recognized by identity with StreamMetadata.empty(), not by its
        // contents.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;

            statusHtml = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            statusHtml += separator;

            statusHtml += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            statusHtml += separator;

            statusHtml += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            statusHtml += separator;

            statusHtml += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            statusHtml += separator;

            statusHtml += getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            statusHtml = "";
        }

        trackInfoShoutcast = statusHtml;
        // Artist, album and year are cleared, so their rows are hidden in the dialog for this kind
        // of info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called with the fetched details. It clears the finished request at once, then, on the
     * handler's thread, removes the progress dialog, fills the fields, marks the dialog as
     * showing, resets the scroll and shows it. The order matters: showingTrackInfo must be true
     * before showDialog, or onPrepareDialog would skip filling the views.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata)
    {
        // Clear task and item
        clearTrackInfo();

        // Can only do this with main thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(audioItem, streamMetadata);

                    updateTrackInfoViews();

                    // Display track info
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStatus(audioItem.uri);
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
        infoItem = null;
    }

    /**
     * Readies the track info dialog to open at the top.
     */
    void prepareTrackInfoDialog()
    {
        // Zero makes the scroll posted by updateTrackInfoViews open the dialog at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Records the request, then checks the storage permission. Without it, the rationale dialog or
     * the direct request asks for it, and onRequestPermissionsResult continues. With it, codes 1,
     * 2 and 3 become ringtone, notification and alarm calls to setAsMedia, and the request is
     * cleared.
     */
    private void applyWithStoragePermission(int requestCode, int selectedTrack)
    {
        pendingType = requestCode;
        pendingTrack = selectedTrack;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission so prompt the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog
                (
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType doubles as the permission request code,
                                        // which is how onRequestPermissionsResult knows which
                                        // sound type was asked for.
                                        ActivityCompat.requestPermissions(Audio553044.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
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
                case 1:
                    setAsMedia(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsMedia(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsMedia(selectedTrack, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone has telephony, showing a
     * toast and stopping at the first failure. Then SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsMedia(int trackIndex, int type)
    {
        if (!isExternalStorageMounted())
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            String message = getString(R.string.unable_to_set_live_stream, getMediaTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    private String getMediaTypeName(int type)
    {
        int nameId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            default:
                // Only the three RingtoneManager types used in this class are accepted; any other
                // type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (getString(nameId));
    }

    //
    // Service connection
    //

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder and refreshes the controls. An empty service playlist
        // is replaced with the shown one. A matching service playlist is adopted as the shown
        // list, so both share one object and current index. Then any pending autoplay or refresh
        // starts, and the mode icons are updated.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder binder1 = (ServiceBinder) binder;
            // serviceRef.get() may yield null; the checks below and inside updateControls allow
            // for that.
            audioService = (AudioService) binder1.serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Don't auto-play on prepare as we explicitly call play
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist))
                {
                    // After this assignment, playlist and the service's playlist are the same
                    // object, so index and mode changes made here apply to both.
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }

                // autoPlayTrack takes priority over refreshPending, and both are cleared after one
                // track is started.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder binder1 = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) binder1.serviceRef.get();
            cacheBound = true;

            // Two cache file names go to the service on connect: the shared name to selectCache,
            // and this activity's own name to mergeAndDelete.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553044_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // The loader field is dropped together with the cache binding.
            pendingLoader = null;
        }
    };

    //
    // Cache state sync
    //

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads.
         */
        Audio553044 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Matches each playlist item in the cache with the disk and the player. Cached items
            // lose the cached flag if caching is off or the file is gone. DOWNLOADED items gain it
            // if the file exists and are reset to NONE otherwise. QUEUED items download when
            // auto-download is on, and stale PLAYING or STREAMING marks become STOPPED. The
            // current item gets PLAYING, STREAMING or PAUSED from the service. Without a service,
            // only the file checks run.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null)
            {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in as the current
                    // one, so no row here matches it.
                    AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so cancel(true) in onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingList || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playingList && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // When the service is neither playing nor paused, the current
                                    // item's status is left as it is.
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag tells onPostExecute whether any cache entry was changed.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean from doInBackground is unboxed; the list is redrawn only for a task that
            // was not cancelled and that changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    //
    // Implementation members
    //

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the two managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids name the action, while the item id carries the track index; a new
     * action needs a group id distinct from these.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD_SERVICE = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_CACHED = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_SEEK_TO_START = 18;
    private static final int CONTEXT_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * Cached views. seekBar and titleView are cleared in onStop, and each is looked up again when
     * next needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
}
