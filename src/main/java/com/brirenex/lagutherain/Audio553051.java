/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached copies, and mirrors the player in a control bar
 * with play, pause, previous, next, shuffle, repeat, a seek bar and time labels. The playlist is
 * built straight from resource arrays, or, when it is expandable, it comes from
 * Audio553051_PlaylistManager. That manager loads, expands and saves a JSON file and answers with
 * local broadcasts, which PlaylistManagerReceiver handles. onStart binds both services and
 * registers three local receivers, and onStop unbinds and unregisters them again. Context menu
 * actions set a track as ringtone, notification or alarm sound through SetRingtoneService after
 * permission checks, share a text label, manage cached copies, or open a track info dialog that
 * background lookup tasks fill in. Shuffle and repeat modes are stored in shared preferences and
 * pushed both to the local playlist and to the service's copy.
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

public class Audio553051 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Delivers the local broadcasts that the audio service, the ringtone service and the playlist
     * manager send to the receivers registered in onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only between its registration in onStart and its removal in onStop, so a second
     * onStart without an onStop does not register it twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The text last put in the track title view. It is kept even when the view is missing, saved
     * as "StatusText", and compared against the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;

    /**
     * Looked up again in refreshPlaybackUi and set to null in onStop, so it may be null between
     * onStop and the next onStart.
     */
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item of the options menu. It is set only when needRefreshAction keeps that item
     * in the menu, otherwise it is null, and showRefreshAction expands its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * shows the refresh progress once the item is available, and the flag is saved across
     * recreation.
     */
    private boolean startProgressPending;
    /**
     * True only for an expandable playlist. It decides whether onCreateOptionsMenu keeps or
     * removes the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager rather than directly from resource
     * arrays. onRestart and onStop only reload or save when it is true.
     */
    private boolean playlistExpandable;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    /**
     * When true and no auto-play track is pending, track 0 is played once both the playlist and
     * the audio service are ready. refreshAdapter and onServiceConnected then clear it.
     */
    private boolean refreshPending;
    private Playlist playlist;
    /**
     * Index read from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * used once, by refreshAdapter or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private boolean serviceBound = false;           // Is service bound to activity?
    /**
     * Set before bindService returns so that onStart does not bind a second time while a
     * connection is still pending. onStop clears it together with serviceBound after a single
     * unbindService call.
     */
    private boolean serviceBindRequested = false;
    private Toast toast = null;

    /**
     * The trackInfo strings are the content of the track info dialog (dialog 2). They are written
     * to the saved instance state so that a recreated activity shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is set before showDialog(3) and saved as the
     * "GettingTrackInfo" parcelable, so a lookup interrupted by recreation starts again when the
     * progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream URL compared by isNewBadHtml. When it equals a live stream's uri, the stream lookup
     * is skipped and empty metadata is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * The inflated layout of dialog 2. It is null until onCreateDialog(2) runs, and
     * updateTrackInfoViews does nothing while it is null.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info ScrollView. It is captured in onSaveInstanceState,
     * restored after the description is set, and reset to 0 by prepareTrackInfoDialog.
     */
    int trackInfoScrollY;

    private AudioCacheService cacheService;

    private boolean cacheBound;

    private PlaylistLoader trackInfoLoader;

    /**
     * Pending sound request: 1 ringtone, 2 notification sound, 3 alarm sound, and -1 none.
     * permissionTrackType holds the playlist index of the chosen row. Both are reset to -1 once
     * the request is served or refused.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackType = -1;

    private int toolbarColor;
    /**
     * Holds the value returned by AppInfo.getAppNameResId, which is passed to AppInfo.getAppName
     * for the fallback share text. It is -1 until onCreate fills it.
     */
    int defaultColor = -1;
    /**
     * Colour for the play, pause, previous and next icons and for the title and time text. The
     * initial value stays in place until applyThemeColors resolves a colour.
     */
    private int accentColor = -536870913;
    /**
     * Colour for the inactive shuffle and repeat indicators. applyThemeColors derives it from
     * accentColor.
     */
    private int iconTintColor = -536870913;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastDisplayRotation = -1;

    /**
     * Static, so every instance of this activity shares one helper for isParentReachable.
     */
    private static AndromoActivity.ThemeHelper parentHelper = new AndromoActivity.ThemeHelper();
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Together with the three flags that follow, this decides which entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with an icon, otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuShowAsAction = true;

    private static boolean defaultFlag = true;

    /**
     * Flipped on every Blinker tick, so the current time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlink = false;

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the "material" key.
        return parentHelper.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no toolbar colour was found, so the control bar keeps its background. The text
        // and icon colours are still refreshed from titleColor either way.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553051_activity_title);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index comes from a row without a valid position and is ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        // No menu is built for an invalid index. Each entry's item id is the track index, which
        // lets onContextItemSelected recover the row.
        if ((playlist == null) || (!playlist.isValidIndex(trackIndex))) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track info lookup. The group ids 1 to 4 below map to ringtone,
            // notification, alarm and share in onContextItemSelected.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when hasPhoneService reports telephony, or when no
        // TelephonyManager exists.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before any receiver is registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553051_activity_title);

        // The control bar layout is inflated into the music_controls stub. onToolbarSwatchReady
        // and applyThemeColors later find its views by id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of replacing it with a new
            // one.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so that no empty space is left.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button sends its clicks to onClick. A button missing from the layout is
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so the list does not have to be measured
        // again for each update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate of this instance fetches the value, because it starts out at -1.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        // Retrieve state from previous instance (if it exists)
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo starts as the saved dialog flag and becomes true if a lookup item
            // was also saved. Either case makes the playlist load below use a max age of 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the last title so the control bar shows it before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags are restored here, so a recreated activity keeps the refresh item
            // and its progress state.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        // Pick up the track to auto-play, if present
        Intent intent = getIntent();
        // Read only on a fresh start, so a recreation does not trigger the auto-play again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so that a recreated activity does not play track 0 on its own.
        refreshPending = false;

        // Set up the playlist
        if (!Audio553051_PlaylistManager.isLoadingOrExpanding(this)) {
            // Does the playlist need to be expanded?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553051_track_types, R.array.Audio553051_track_files);
            // An expandable playlist is loaded asynchronously through the manager and arrives as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Any other playlist is built here at once.
            if (playlistExpandable) {
                needRefreshAction = true;

                if (!showingTrackInfo && !gettingTrackInfo) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved file up to one day old is
                    // accepted. When the info dialog was showing or a lookup was pending, a max
                    // age of 0 is passed instead.
                    loadPlaylist(24 * 60 * 60 * 1000L);  // 24 hours
                }
                else {
                    loadPlaylist(0L);
                }
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id and owner class name match those used in expandPlaylist, so a directly
                // built playlist and an expanded one are described the same way.
                builder.id = "Audio553051/playlist_50";
                // addTracks fills the items from four parallel resource arrays: files, titles,
                // descriptions and types.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio553051_track_files, R.array.Audio553051_track_titles,
                        R.array.Audio553051_track_descriptions, R.array.Audio553051_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The stored modes are applied, so a new playlist starts with the user's last
                // shuffle and repeat choice.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // The adapter is given the finished playlist at once, because no broadcast will
                // deliver it.
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is already loading or expanding, so no new request is sent. The flags
            // are recomputed only on a fresh start, and otherwise the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553051_track_types, R.array.Audio553051_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress keeps the refresh progress visible. If the menu is not
            // built yet, the request is remembered in startProgressPending.
            if (Audio553051_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded. A missing display leaves it at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the title colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // 50 is the request code used by requestSettingsPermission when it opens the write
            // settings screen. If the permission is now granted and a sound request is pending,
            // the request goes on to the storage permission step. If not, the pending request is
            // dropped.
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionTrackType != -1)) {
                        saveWithPermission(permissionRequestCode, permissionTrackType);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending lookup is stored, so onCreate can tell a lookup that was running from one
        // that was not.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is up, because trackInfoView may
        // hold a stale layout otherwise.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with a share icon. When pinning is off, the item
        // is removed.
        if (shareMenuShowAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for an expandable playlist. A progress request made before
        // the menu existed is replayed through showRefreshAction.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshAdapter can restore it when the
                // expanded playlist arrives.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries count as handled only when a playlist exists. Otherwise they
                // go on to the parent class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                String shareText = "";

                if ((audioService != null) && (audioService.isPrepared())) {
                    String track = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as if it were a title.
                    if ((track != null) && (track.length() > 0) && (!track.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, track);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if ((item2 != null) && (item2.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }

                // Falls back to the app name, so the share text is never empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle entries, so the item is also passed to the
                // parent's onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // The stop action is sent as a service intent, so it is handled by the running
                // service instance.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Items left unhandled here go to the parent class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", with " "
     * and the URL appended for a shareable item. With no title the URL alone is used. A non-empty
     * result is wrapped in the listening_to string; an empty label is returned as is.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        String extra;

        // A title is needed for the detailed label. Without one, the uri alone is used, and with
        // neither the result is empty.
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            label = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            // Artist, album and year are joined by ", " in that order, and empty values are
            // skipped. For example, no artist with album "B" and year "2001" gives " (B, 2001)".
            if (hasArtist || hasAlbum || hasYear) {
                extra = "";

                if (hasArtist) {
                    extra += artist;

                    if (hasAlbum) {
                        extra += ", " + album;
                    }

                    if (hasYear) {
                        extra += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    extra += album;

                    if (hasYear) {
                        extra += ", " + year;
                    }
                }
                else if (hasYear) {
                    extra += year;
                }

                label += " (" + extra + ")";
            }

            // Remote items also carry their uri, so the recipient of a share can open the stream.
            if (item.isRemote()) {
                if (label.length() > 0) {
                    label += " ";
                }

                label += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            label = item.uri;
        }

        // An empty label stays empty, so callers can detect it and put in their own fallback.
        return (label.length() > 0) ? getString(R.string.listening_to, label) : "";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        int itemId = item.getItemId();

        // An item id of -1 carries no track index, so the parent class handles it.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Stores the item and opens the progress dialog. onPrepareDialog(3) then starts
                // the lookup.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // The ringtone, notification and alarm paths all run in two steps. The write
                    // settings permission comes first, through requestSettingsPermission and
                    // onActivityResult; the storage permission follows in saveWithPermission.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, itemId);
                        }
                        else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, itemId);
                        }
                        else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, itemId);
                        }
                        else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    // The share text for one row comes from buildTrackLabel, with the app name as
                    // fallback. A missing playlist or item shows an error toast instead.
                    if (shareMenuEnabled) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = buildTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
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

                case 11:
                    // Download to the cache, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are fetched.
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                            // A separate request code is drawn for each PendingIntent, so the play
                            // intent and the load intent below do not replace each other.
                            int autoPlayRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // The PLAY intent names the track, player type 0, the playlist id, the
                            // manager's action prefix and the title. It is fired later as the
                            // download's autoplay intent.
                            intent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553051_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                intent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                            }

                            // The load intent for the playlist JSON file is passed along as a
                            // PendingIntent, so whoever receives the play intent can reload the
                            // playlist.
                            Intent managerIntent = Audio553051_PlaylistManager.createLoadIntent(this, "Audio553051_playlist.json");
                            intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, intent, 0);

                            // PendingIntent.getService returns null only in rare cases. Then an
                            // error toast is shown and no download is queued.
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with the same uri and autoplay intent starts the service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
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

                case 12:
                    // Download to the cache only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                            // The same direct-call-or-intent choice as the download-and-play
                            // branch, without autoplay.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                            else {
                                cacheService.downloadItem(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service. Without one, nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                // Groups 14 and 15 both just play the chosen row.
                case 15:
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // A pause goes out only when this row is the service's current track in the
                    // same playlist. The start position and autoplay flag are reset first.
                    if ((audioService != null) && (playlist != null)) {
                        // Request pause only for playing item
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemId))) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        // Request stop only for playing item
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemId))) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // For the playing row, playback seeks to 0 and the cached value is also set to
                    // 0. Any other row only gets its cached value reset, and that needs a bound
                    // cache service.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;

                        // Reset the playing item as well as its cached value
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(itemId))) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemInt(playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemInt(playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        // The list is redrawn only if something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The choice between an intent and a direct call follows whether the
                            // cache service is bound.
                            if (cacheService == null) {
                                intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same container used in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Dialog 2 is the track info dialog. Its views are filled only while the showing flag
            // is set.
            case 2:
                // Dialog 2 is rebuilt from the trackInfo fields every time it is shown.
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;

            case 3:
                // Dialog 3 is the progress dialog. Preparing it is what starts the lookup for
                // pendingItem.
                AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A stream URL equal to lastBadHtml skips the stream lookup and shows the
                        // info with empty metadata. Any other non-null URL starts StreamInfoTask.
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingItem = trackItem;
                            TrackLoadCallback callback = new TrackLoadCallback(this, trackItem);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        }
                        else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = trackItem;
                        TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, trackItem);

                        // Asset tracks are read through an AssetFileDescriptor and any other track
                        // by its uri. Both report to the same TrackInfoLoadedCallback.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;

                            try {
                                String url = trackItem.uri;
                                // The asset path is prefixed with the playlist folder when there
                                // is one. Folder "music" and uri "a.mp3" give "music/a.mp3".
                                String path = (playlist != null) ? playlist.folder : null;
                                if ((path != null) && (!"".equals(path)))
                                    url = path + "/" + url;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackTask(this, trackItem));
                                }
                            }
                        }
                        else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to look up, so an error task is
                    // posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Each section, its heading, its line and its text are hidden together when the value is null
     * or empty. Does nothing until dialog 2's view exists.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title is shown as the track_has_no_title string.
                textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Artist
            View line = trackInfoView.findViewById(R.id.artist_heading);
            View header = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Album
            line = trackInfoView.findViewById(R.id.album_heading);
            header = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Year
            line = trackInfoView.findViewById(R.id.year_heading);
            header = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Shoutcast data
            line = trackInfoView.findViewById(R.id.shoutcast_heading);
            header = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Description
            line = trackInfoView.findViewById(R.id.description_heading);
            header = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The restore is posted so it runs after the new description has been laid
                    // out. Before that, the ScrollView could not reach trackInfoScrollY.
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
            }
            else {
                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Called when a lookup finishes. The pending task and item are cleared first, so cancelling
     * the progress dialog no longer has anything to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        clearTrackInfo();

        if (handler != null) {
            // The dialog work is posted to the handler, which is created with the activity, so it
            // runs on that thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog so that the next lookup creates it afresh.
                    removeDialog(3);

                    String shoutcastString = "";

                    // Only real metadata, as opposed to the shared empty instance, adds the song
                    // and listener details.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String newLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title the heading has two parts: the item title, a blank
                            // line, then the song title. For "Radio" playing "Hit" that gives
                            // "Radio", an empty line, "Hit".
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        int current = metadata.currentListeners;
                        int unique = metadata.uniqueListeners;
                        int peak = metadata.peakListeners;
                        int max = metadata.maxListeners;
                        int rate = metadata.bitrate;

                        // Five lines follow: online when status is not 0 and offline otherwise,
                        // current and unique listeners, peak, max, and bitrate.
                        shoutcastString =
                                getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, current, unique) + newLine +
                                getString(R.string.metadata_peak_listeners, peak) + newLine +
                                getString(R.string.metadata_max_listeners, max) + newLine +
                                getString(R.string.metadata_bitrate, rate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastString;

                    // Stream lookups carry no artist, album or year. Those are emptied so
                    // updateTrackInfoViews hides their sections, and the scroll position resets
                    // to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoViews();

                    // The flag is set before showDialog(2), so onPrepareDialog(2) fills the views
                    // and a recreation reopens the dialog.
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup.
     */
    void clearTrackInfo() {
        // Leaves the trackInfo text alone.
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Readies dialog 2 to open at the top.
     */
    void prepareTrackInfoDialog() {
        // Resets the offset that updateTrackInfoViews scrolls back to.
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        LayoutInflater inflater;

        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                // The view is kept so that updateTrackInfoViews and onSaveInstanceState can reach
                // it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds it again and onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    private boolean isNewBadHtml(String html) {
        // A null uri gives false, which skips the stream lookup.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        // The radio entry matching the stored shuffle mode is checked each time the menu is about
        // to show.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not matched below both check the off entry.
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the sound types passed to requestPermissions in
        // saveWithPermission. A grant sets the sound for the stored playlist index.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(permissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, whether the permission was
        // granted or not.
        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist reacts to the manager's saved status. EXPANDED triggers
        // another expansion, and SAVED triggers a load with a one-day limit.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio553051_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);  // 24 hours
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again because it can change while the screen is stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // A bind is requested only when none is active or pending. The START intent carries player
        // type 0.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every onStart and unbound in every onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The audio receiver gets the state, now-playing text, position, track change and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist receiver gets the manager's loaded, not-loaded, saved, expanded and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio553051.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553051.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lagutherain.Audio553051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lagutherain.Audio553051.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are brought up to date at once. When the service connects later,
        // onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list scroll position and the playlist cursor for restoreListPosition.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio553051_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A single unbind covers both the bound state and a bind still pending.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress so that it is not left running.
        hideRefreshAction();

        // onServiceConnected starts the blinker again after the next onStart binds.
        stopTimeBlink();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so that it does not report to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change until the next onPause.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private void saveWithPermission(int permissionRequestCode, int trackType) {
        // Both values are stored first, because the permission answer arrives asynchronously
        // through onRequestPermissionsResult or the dialog callbacks.
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackType = trackType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains the request first. OK
            // asks for the permission, and cancel or dismiss drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio553051.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio553051.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio553051.this.permissionRequestCode = -1;
                                        Audio553051.this.permissionTrackType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio553051.this.permissionRequestCode = -1;
                                Audio553051.this.permissionTrackType = -1;
                            }
                        });
            }
            else {
                // The sound type doubles as the request code, and onRequestPermissionsResult
                // switches on it.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
        else {
            // With the storage permission already granted, the sound is set at once and the
            // pending request is cleared.
            switch (permissionRequestCode) {
                case 1:
                    setSoundFromTrack(trackType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundFromTrack(trackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundFromTrack(trackType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionTrackType = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 no separate write settings grant exists, so this is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows a confirm dialog. OK opens the system write settings screen for this package with
     * request code 50, and any other answer drops the pending request.
     */
    private void requestSettingsPermission(int permissionRequestCode, int trackType) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackType = trackType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                            Audio553051.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio553051.this.permissionRequestCode = -1;
                            Audio553051.this.permissionTrackType = -1;
                            break;
                    }
                }
            },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio553051.this.permissionRequestCode = -1;
                        Audio553051.this.permissionTrackType = -1;
                    }
                }
            );
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE gives false.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets the specified audio item as a sound
     *
     * @param trackIndex The index of the item to use as a sound.
     * @param ringtoneType The type to set, one of notification, ringtone, or alarm.
     */
    private void setSoundFromTrack(int trackIndex, int ringtoneType) {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
        // and phone service when a ringtone is wanted. The first failure shows its own toast and
        // nothing is sent to SetRingtoneService.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Audio553051.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // SetRingtoneService receives the item, the playlist folder and the
                        // ringtone type. Its outcome comes back as a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent setIntent = new Intent(Audio553051.this, SetRingtoneService.class);
                        setIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setIntent);
                    }
                    else {
                        Toast.makeText(Audio553051.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio553051.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio553051.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;

        // Callers pass only the three RingtoneManager types. Any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void applyThemeColors(int titleColor) {
        // -1 asks for the toolbar theme's primary text colour. If the theme attribute is not set,
        // accentColor keeps its previous value.
        if (titleColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                titleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                accentColor = titleColor;
            }
        }
        else {
            accentColor = titleColor;
        }

        // The indicators get a dimmer variant of the accent when a toolbar theme exists, and the
        // accent itself otherwise.
        iconTintColor = accentColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        ImageView imageView;

        // The playback buttons and the text use the accent. Only the shuffle and repeat indicators
        // use iconTintColor while inactive.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int colorValue;

            switch (shuffleMode) {
                // Sequential shows the dimmed tint. Shuffle keeps the drawable and takes the
                // accent colour, which marks it as active.
                case SEQUENTIAL:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorValue = iconTintColor;
                    break;
                case SHUFFLE:
                    colorValue = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            // The local playlist is reordered right away when shuffle is switched on.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist localCopy = null;
        if (audioService != null) {
            localCopy = audioService.getPlaylist();
        }

        if (localCopy != null) {
            localCopy.shuffleMode = shuffleMode;
            // The service's copy is shuffled only if its order differs from the local playlist, so
            // an order that already matches is not shuffled again.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || (!localCopy.hasSameOrder(playlist)))) {
                localCopy.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", which loadShuffleMode reads back. commit writes
                // synchronously, so getShuffleMode sees the new value at once.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorValue;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorValue = iconTintColor;
                    break;
                case ONE_TRACK:
                    // Only ONE_TRACK swaps in the repeat-one drawable. OFF uses the dimmed tint,
                    // and ONE_TRACK and ALL_TRACKS end with the accent colour.
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorValue = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorValue = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // The service gets the mode first, then the local playlist, then the icon and preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "REPEAT_MODE", which loadRepeatMode reads back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so repeated taps replace its text instead of
            // queueing new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, and callers tell them apart by the which
        // argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private void showRefreshAction() {
        // With a menu item the progress shows now. Without one, the request waits in
        // startProgressPending until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // The pending request is cleared even when no menu item exists.
        startProgressPending = false;
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        Intent intent;
        int id = v.getId();
        int time;

        if (id == R.id.play) {
            // Play hands this playlist to the service and plays its current index. The variable
            // named time holds that index here, and it is 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                time = (playlist != null) ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", time);
                intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays another playlist, or none, previous only moves this
            // playlist's cursor and redraws the list. Otherwise the service's previous action is
            // sent.
            if (!isPlayingThisPlaylist()) {
                if (playlist != null) {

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
            else {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.next) {
            // Next follows the same rule as previous, with a manual advance reason.
            if (!isPlayingThisPlaylist()) {
                if (playlist != null) {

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
            else {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The shuffle indicator toggles between the two modes and shows a toast naming the new
            // one.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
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
        }
    }

    /**
     * The manager is given a playlist with only id, modes and owner class name, plus the resource
     * array ids to fill it from. SAVE_AFTER_EXPANDING makes it write the JSON file, and the result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553051.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553051_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553051/playlist_50";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The skeleton playlist is handed over through a static setter before the service starts,
        // so the manager can find it.
        Audio553051_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553051_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553051_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553051_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553051_track_types);

        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553051_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The progress stays up until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
        // ERROR_EXPANDING status, hides it.
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553051.PlaylistManager.action.SAVE", null, this, Audio553051_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553051_playlist.json");

        // The playlist is handed over through the static setter before startService, as in
        // expandPlaylist.
        Audio553051_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553051.PlaylistManager.action.LOAD", null, this, Audio553051_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553051_playlist.json");
        // The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
        // from the resource arrays.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    private void refreshAdapter() {
        if (recyclerView == null) return;

        // The adapter is created once, with this activity as the item click and context menu
        // listener. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553051));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position saved in onPause or before a refresh is restored after the swap.
        restoreListPosition();

        // Is audio service ready?
        if ((playlist != null) && (audioService != null)) {
            // Auto-play a track requested by the launching intent
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on another playlist.
                // A paused track of this playlist, or any playback in progress, is left alone.
                if (audioService.isStopped() || ((audioService.isPaused()) && (!isPlayingThisPlaylist))) {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared whether or not it played, so the launch request is used once.
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!isPlayingThisPlaylist))) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The cursor moves even when the service is not connected, so the list shows the
            // chosen row.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        // Playback needs both an adapter item at that index and a connected service.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Set to null so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // If the service is not bound, the play intent itself is used to bind. Otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void stopTimeBlink() {
        // The label is made visible again, so stopping never leaves it hidden in the middle of a
        // blink.
        if ((blinkHelper != null) && (timeCurrentView != null)) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this playlist. In every other case play shows, so exactly
        // one of the two buttons is visible.
        boolean isPlayingThisPlaylist = (playing) && (isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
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
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Hands the playlist to the audio service, carrying over the current track and player state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist is not identical to the activity's playlist, it must
                // at least be the same playlist as newPlaylist. Otherwise nothing is handed over.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept while it names the service's current
                    // item. If it does not, the item is searched for in newPlaylist, first by item
                    // and then by uri. If service index 3 holds the current item, newPlaylist
                    // moves to index 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves newPlaylist's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so that the adapter shows the right indicator for the
                // current row.
                newPlaylist.playerState = audioService.getState();
            }

            // The start position is reset, so the hand-over does not carry a stale seek offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean cachedFileExists(String path) {
        // True only with a bound cache service and a non-empty path whose file exists under the
        // service's item path.
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getItemPath(path)).exists();
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // Without a service playing this playlist, every control is reset to an idle state:
            // zero progress, "0:00" times and the no_track title.
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                // An unprepared player has no duration yet, so the progress stays at 0.
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                }
                else {
                    // The maximum is the duration, so the progress uses the same millisecond units
                    // as the positions below.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing else is shown yet,
                    // which keeps an error or status text in place.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String text;
                    // -1 means no position is known, and it is shown as 0 and "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    int totalDuration = audioService.getDuration();
                    text = (totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00";

                    setTotalTimeText(text);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Starts the one-second progressUpdater loop, which keeps posting itself
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBarInstance, int progress, boolean fromUser) {
                            // Only user drags seek. Updates made by code pass fromUser false and
                            // are ignored, so setProgress in this class does not cause seeks.
                            if (fromUser && (audioService != null)) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBarInstance) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBarInstance) {

                        }
                    }

                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;
            String text;
            int position;
            RecyclerView.Adapter adapter;

            // Broadcasts are ignored while the service holds another playlist, so this screen
            // shows no state that belongs to another playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                statusString = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(statusString);
                switch (playbackState) {
                    // Preparing shows pause and resets the progress and time before playback
                    // starts.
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

                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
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

                        // Stopped clears the title unless the no_track placeholder is already
                        // showing.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change, so the row indicators follow the
                // player.
                adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position arrives in the same units as the seek bar maximum, which
                    // is set from getDuration.
                    position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder. A text arriving after a stop while
                // a title is shown clears the title instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null && (!statusText.equals(getString(R.string.no_track))))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if (!"com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                // A non-null error message replaces the track title.
                if ((text != null)) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean resetToPlaylist;

            String action = intent.getAction();

            if ("com.brirenex.lagutherain.Audio553051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or the same one, so the service then adopts the loaded copy.
                resetToPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read before the swap, so the stored choices override whatever the
                // loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through the same static field used by savePlaylist
                // and expandPlaylist.
                Playlist localCopy = Audio553051_PlaylistManager.getCurrentPlaylist();
                if (localCopy != null) {
                    playlist = localCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded copy is written back with the current modes applied.
                    savePlaylist();

                    if (resetToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused track of this playlist resumes blinking after the reload.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.brirenex.lagutherain.Audio553051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.brirenex.lagutherain.Audio553051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save is made, because
                // expandPlaylist asked the manager to save. The refresh progress is hidden
                // afterwards.
                resetToPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist localCopy = Audio553051_PlaylistManager.getCurrentPlaylist();

                if (localCopy != null) {
                    playlist = localCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (resetToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if (!"com.brirenex.lagutherain.Audio553051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirenex.lagutherain.Audio553051.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status acts, by hiding the refresh progress. Other
                // statuses are ignored.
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

    // Brings the cache state of every playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because every step reads the activity's playlist and
         * services through it.
         */
        Audio553051 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // A disabled cache counts as missing files, so any cached flag is cleared and
                // downloaded entries drop to NONE.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item. It is compared with isSameAs below, and the playingThis checks
                    // keep any item from being marked PLAYING, STREAMING or PAUSED for this list.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached entry whose file is gone, or whose cache is disabled,
                                // loses its cached flag.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are downloaded only when CachePolicy allows it, and
                                // only if they are downloadable and not a live stream.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(trackItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other state leaves
                            // the entry as it is.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the cached flags and the DOWNLOADED entries
                    // are reconciled. Play states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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

            // The boolean tells onPostExecute whether any entry changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The redraw runs after the background pass, and only if it changed something and was
            // not cancelled.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            refreshPlaybackUi();

            // Restarts the blinking time label when reconnecting to a paused track of this
            // playlist.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist localCopy = audioService.getPlaylist();
                // When the service holds the same non-empty playlist, the activity adopts the
                // service's object, so both share one cursor and state. Otherwise the service is
                // given this playlist.
                if ((localCopy != null) && (localCopy.size() != 0)) {
                    if (playlist.isSamePlaylist(localCopy)) {
                        playlist = localCopy;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(localCopy);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch request or a pending refresh plays as soon as the service is available.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from the stored modes after the service connects.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service instance is taken from the binder's serviceRef, as for the player.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // Selects the shared "audio_cache.dat" cache, then calls mergeAndDelete with this
            // screen's own cache file name.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio553051_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader is dropped along with the cache connection.
            trackInfoLoader = null;
        }
    };

    // Toggles the current time display while playback is paused
    private Blinker blinkHelper = new Blinker(new Runnable() {

        @Override
        public final void run() {

            if (timeCurrentView != null) {
                // The label is shown when the flag is true and hidden otherwise, then the flag
                // flips, so each tick alternates the two.
                timeCurrentView.setVisibility(timeBlink ? View.VISIBLE : View.INVISIBLE);
                timeBlink = !timeBlink;
            }
        }
    });

    /**
     * Created when the activity object is constructed, and used to post the dialog work of the
     * lookups.
     */
    private final Handler handler = new Handler();

    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            // Stops the loop once the service is gone.
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                String text;

                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(position);
                    text = "0:00";
                }

                setCurrentTimeText(text);

                // Re-posts itself every 1000 ms only while playing, so pausing or stopping ends
                // the loop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private void saveListPosition() {

        int listIndex;

        if (layoutManager != null) {
            // The first fully visible row is saved. -1, when no row is fully visible, is stored as
            // 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // getPreferences uses a file private to this activity, separate from getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The player state and current track index are stored together with the
                        // scroll row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved row, or to row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // The named preference file that holds the shuffle and repeat modes.
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode falls back to OFF when no value is stored, so temp is null only if
        // getPrefs returned null. Then the playlist, the service, or OFF supplies the mode.
        Playlist.RepeatMode temp = loadRepeatMode();

        if (temp == null) {
            if (playlist != null) {
                temp = playlist.repeatMode;
            }
            else if (audioService != null) {
                temp = audioService.getRepeatMode();
            }
            else {
                temp = Playlist.RepeatMode.OFF;
            }
        }

        return temp;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The fallback order matches getRepeatMode: stored value, then playlist, then service,
        // then SEQUENTIAL.
        Playlist.ShuffleMode temp = loadShuffleMode();

        if (temp == null) {
            if (playlist != null) {
                temp = playlist.shuffleMode;
            }
            else if (audioService != null) {
                temp = audioService.getShuffleMode();
            }
            else {
                temp = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return temp;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored string is written by setRepeatMode with name(), and valueOf turns it back
        // into the constant.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // The stored string is written by setShuffleMode with name(). SEQUENTIAL is the default
        // when the key is missing.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
}
