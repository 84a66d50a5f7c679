/*
 * Shows one audio playlist in a RecyclerView with a control bar (seek bar, play/pause,
 * previous/next, shuffle and repeat indicators) and drives playback by sending intents to a bound
 * AudioService. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Audio552998_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into calls to mergeOrReplace and
 * refreshPlaylistView. onStart binds the audio and cache services and registers the receivers, and
 * onStop undoes each of these, so any service field may be null between those two calls and every
 * use checks it. Context menu rows lead to setting a sound (behind the write-settings and storage
 * permissions), sharing, a track info dialog filled by background tasks, and cache download or
 * delete requests. Shuffle and repeat choices are kept in a private SharedPreferences file and
 * read back through getEffectiveShuffleMode and getEffectiveRepeatMode.
 */
package com.brirenex.lagutherain;

import android.Manifest;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for every control-bar button and as the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this activity for all three roles when it
 * creates the PlaylistAdapter.
 */
public class Audio552998 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean ready = true;
    /**
     * Static, so every instance of this activity shares one ThemeHelper; isParentReachable asks it
     * about the "material" theme.
     */
    private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog cycle. Showing
     * TRACK_INFO_PROGRESS_DIALOG starts the info fetch in onPrepareDialog, and showTrackInfo later
     * removes it and shows TRACK_INFO_DIALOG with the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * These codes are stored in pendingRequestCode and reused as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set; setSoundWithPermission maps each one
     * to a RingtoneManager type.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen; onActivityResult
     * matches on it to retry the pending sound action.
     */
    private static final int REQUEST_CODE_CHANGE_SETTINGS = 50;

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(com.brirenex.lagutherain.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the up/parent action is offered depends on the shared ThemeHelper's check for
        // the "material" theme.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set only from a non-white toolbar swatch in onToolbarSwatchReady; that color also becomes
     * the control bar background.
     */
    private int toolbarColor;

    /**
     * Mirrors the text last put in the track title view. It is compared against the no_track
     * string to decide whether a new title may replace it, and it is saved and restored across
     * recreation.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be non-null after an unbind; audioServiceBound tracks the live connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioServiceBound;

    /**
     * May be null when the cache service is not bound; several menu actions then fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so no background reconciliation outlives the visible
     * activity.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG; updateTrackInfoViews writes the trackInfo
     * strings below into it. Those strings, and the scroll offset, are saved in
     * onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch was requested and not yet
     * finished. It is saved as a parcelable, and restoring it makes onCreate treat the playlist as
     * needing a load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile. isNewUrl compares a stream URL against this value so a stream matching it
     * is shown with empty metadata instead of being fetched again; it survives recreation under
     * the "LastBad7Html" key.
     */
    volatile String lastFailedUrl;

    /**
     * Chooses between asking the playlist manager for the list and building it directly from
     * resources; it also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it;
     * updateTrackInfoViews does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. Manager broadcasts can replace it, and onServiceConnected can
     * swap in the service's own instance so both sides share one current index and state.
     */
    private Playlist playlist;
	private PlaylistLoader cacheSyncTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1 and onCreate replaces it with AppInfo.getAppNameResId; it is later passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int defaultColor = -1;
    /**
     * pendingRequestCode and pendingItemIndex carry a sound request across the permission dialogs
     * and the settings screen; -1 means nothing pending, and every path that finishes or abandons
     * the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the text of the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Initial values only; applyThemeColors overwrites both. themeColor tints active controls and
     * accentColor tints the shuffle and repeat indicators in their inactive state.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Set when bindService is called and cleared in onStop, so onStart and playTrackAt do not bind
     * twice before onServiceConnected arrives.
     */
    private boolean audioBindPending = false;

    private boolean cacheServiceBound = false;

    /**
     * These flags gate which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * Controls whether the options menu keeps its share item, shown always as an action.
     */
    private boolean showShareAction = true;

    /**
     * Toggled on every blink tick; the next tick shows the time view when it is true and hides it
     * when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created during activity construction, which runs on the main thread, so runnables posted to
     * it touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on a fresh start; -1 means
     * none. onServiceConnected or refreshPlaylistView, whichever can act first, plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns "audio_event": "Audio" lower-cased plus the "_event" suffix.
     */
    private static String getEventName() {
		String name = "Audio";
		return name.toLowerCase() + "_event";
	}

    /**
     * Runs when bindService from onStart or playTrackAt completes; it syncs the controls, playlist
     * and indicators with the service's state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may yield null, which is why the steps below still check
            // audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // update controls based on state of service
            updateControls();

            // Reopening the screen while this playlist is paused restarts the blinking time
            // display that marks the paused state.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, gets ours with start position 0 and
                // autoplay off, so it holds the list without starting playback by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds this same playlist, its instance is adopted
                    // so the current index and playback state shown here are the service's; the
                    // adapter is pointed at it for the same reason.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track requested by the launching intent wins over autoPlayFirst. Both are
                // cleared after use so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn from the saved modes, falling back to the playlist or service
            // values when nothing is saved.
            updateShuffleIndicator(getEffectiveShuffleMode());

            updateRepeatIndicator(getEffectiveRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference, so playTrackAt sees
            // an unbound service and binds again.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The same binder cast as the audio connection: the service comes from
            // ServiceBinder.serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Selects the shared "audio_cache.dat" cache first, then folds this activity's own
            // cache file into it; the merge relies on the selection made just before.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio552998_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // cacheSyncTask is dropped together with the connection.
            cacheSyncTask = null;
        }
    };

    private Blinker blinkController;
    private Runnable progressUpdater;


    {
        // Each Blinker tick flips the current-time view between visible and invisible;
        // stopBlinking stops the Blinker and forces the view back to visible.
        blinkController = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    {
        // Updates the seek bar and current time once, then re-posts itself every 1000 ms only
        // while the service reports playing, so the chain ends on its own after a pause or stop. A
        // position of -1 is shown as 0:00.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    @Override
    public final void onItemClick(final int row) {
        if (row < 0) {
            return;
        }
        playTrackAt(row);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds share text for an item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets a space and its uri. With no title the uri
     * alone is used. A non-empty result is wrapped in the listening_to string, otherwise "" is
     * returned.
     */
    private String describeTrack(AudioItem item) {
        String name = "";

        if (item != null) {
            name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present, and the parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                String fileName = item.uri;
                // Remote items also carry their uri so the shared text points at the stream.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += fileName;
                }
            } else {
                // Without a title the uri stands in; a null or empty uri leaves the name empty.
                name = item.uri;
                if (name == null || name.length() <= 0) {
                    name = "";
                } else {
                    name = item.uri;
                }
            }
        }

        // An empty result is returned as "" so callers can substitute their own text, as the share
        // actions do with the app name.
        return name.length() > 0 ? getString(com.brirenex.lagutherain.R.string.listening_to, name) : "";
	}

    /**
     * The pending code and index are stored first because the permission result arrives later in
     * onRequestPermissionsResult, which needs them. There are three paths: show a rationale
     * dialog, request the storage permission directly, or, when it is already granted, set the
     * sound now and clear the pending state.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(com.brirenex.lagutherain.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode so the result is dispatched
                                // to the matching sound type.
                                ActivityCompat.requestPermissions(Audio552998.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, abandons the pending
                                // request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // 1, 2 and 4 are the values of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM, which getSoundTypeName expects; it throws for any other value. An
            // unknown request code sets nothing but still clears the pending state.
            int type = 1;
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    type = 1;
                    setAsSound(position, type);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    type = 2;
                    setAsSound(position, type);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    type = 4;
                    setAsSound(position, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maximum
     * age; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate
     * passes 0 instead of DateUtils.DAY_IN_MILLIS when track info state was restored.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent loadIntent = new Intent("com.brirenex.lagutherain.Audio552998.PlaylistManager.action.LOAD", null, Audio552998.this, Audio552998_PlaylistManager.class);
        loadIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552998_playlist.json");
        loadIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);

    }
    /**
     * Fills the info dialog while it is showing. For artist, album, year, stream status and
     * description, a non-empty string shows its heading, divider line and text, and a null or
     * empty one hides all three with GONE. A missing title shows the track_has_no_title string.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.brirenex.lagutherain.R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.artist_text);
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
                } else {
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

                heading = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.album_heading);
                line = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.album_line);
                text = (TextView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.album_text);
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
                } else {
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


                heading = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.year_heading);
                line = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.year_line);
                text = (TextView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.year_text);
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
                } else {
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


                heading = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.shoutcast_text);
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
                } else {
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

                heading = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.description_heading);
                line = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.description_line);
                text = (TextView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.description_text);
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

                        // The scroll is posted so it runs after the new description text is laid
                        // out, letting the restored trackInfoScrollY be applied to the full
                        // content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.brirenex.lagutherain.R.id.scrollview);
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
        }
    }

    /**
     * Marks the fetch as finished; called at the start of showTrackInfo.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Resets the scroll offset. showTrackInfo calls this after updateTrackInfoViews has posted its
     * scroll runnable, which reads trackInfoScrollY only when it runs, so a freshly fetched dialog
     * opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Can be called from the info task listeners; only the fetch state is cleared in the caller's
     * context, and all dialog and view work runs in a runnable posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamInfo) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(com.brirenex.lagutherain.Audio552998.TRACK_INFO_PROGRESS_DIALOG);
                    String title = "";
                    // No metadata, or the StreamMetadata.empty() object, leaves the stream section
                    // blank and uses the item title alone.
                    if (streamInfo == null || streamInfo == StreamMetadata.empty()) {
                        title = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() <= 0) {
                            title = audioItem.title;
                        } else {
                            // With a current song the title becomes the item title, two line
                            // separators, then the song title.
                            title = audioItem.title + newLine + newLine + streamInfo.getSongTitle();
                        }
                        // A non-zero status selects the online string. The section then lists
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? com.brirenex.lagutherain.R.string.metadata_status_online : com.brirenex.lagutherain.R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(com.brirenex.lagutherain.R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners));
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(com.brirenex.lagutherain.R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners));
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(com.brirenex.lagutherain.R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners));
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(com.brirenex.lagutherain.R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    trackInfoTitle = title;
                    // Artist, album and year rows are always hidden here; the item description
                    // fills the description row.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    updateTrackInfoViews();
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(com.brirenex.lagutherain.Audio552998.TRACK_INFO_DIALOG);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; a back
     * press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service only counts when it is playing this playlist, so exactly one of play
        // or pause is visible. Both buttons are looked up lazily because onStop does not keep them
        // current.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.brirenex.lagutherain.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null url or one equal to lastFailedUrl; onPrepareDialog uses it to choose
     * between fetching stream metadata and showing empty metadata.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Stores the pending sound request, then asks for confirmation. OK opens the system
     * ACTION_MANAGE_WRITE_SETTINGS screen for this package, and onActivityResult resumes the
     * request; cancel clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showConfirmDialog(getString(com.brirenex.lagutherain.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                        startActivityForResult(intent, com.brirenex.lagutherain.Audio552998.REQUEST_CODE_CHANGE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int row) {
        if (playlist != null && playlist.isValidIndex(row)) {
            AudioItem item = playlist.getItem(row);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(com.brirenex.lagutherain.Audio552998.TRACK_INFO_GROUP, row, Menu.NONE, com.brirenex.lagutherain.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.brirenex.lagutherain.R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(com.brirenex.lagutherain.Audio552998.RINGTONE_GROUP, row, Menu.NONE, com.brirenex.lagutherain.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(com.brirenex.lagutherain.Audio552998.NOTIFICATION_SOUND_GROUP, row, Menu.NONE, com.brirenex.lagutherain.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(com.brirenex.lagutherain.Audio552998.ALARM_SOUND_GROUP, row, Menu.NONE, com.brirenex.lagutherain.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(com.brirenex.lagutherain.Audio552998.SHARE_GROUP, row, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the title survives until the
     * view exists and across save and restore.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.brirenex.lagutherain.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A color of -1 means: take the primary text color of the toolbar theme. accentColor is the
     * theme's inactive variant of themeColor when the theme resolves, else themeColor itself.
     * Play, pause, prev, next, title and both times get themeColor; shuffle and repeat get
     * accentColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, com.brirenex.lagutherain.R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int themeId = ThemeUtils.resolveResourceId(this, com.brirenex.lagutherain.R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(com.brirenex.lagutherain.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(com.brirenex.lagutherain.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(com.brirenex.lagutherain.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(com.brirenex.lagutherain.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.brirenex.lagutherain.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.brirenex.lagutherain.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.brirenex.lagutherain.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(com.brirenex.lagutherain.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        // A white swatch background leaves the control bar uncolored; the accent is always applied
        // through applyThemeColors.
        if (bgColor != 0xFFFFFFFF) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.brirenex.lagutherain.R.layout.audio_main);
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast. Otherwise SetRingtoneService gets
     * the item, playlist folder and type, and reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.brirenex.lagutherain.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.brirenex.lagutherain.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(Audio552998.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, com.brirenex.lagutherain.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.brirenex.lagutherain.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.brirenex.lagutherain.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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

    private void playTrackAt(int index) {
        if (playlist != null) {
            // Setting the current index on our list first lets the adapter mark the chosen row
            // even when no service is available.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so it depends on the adapter's list rather than on
            // the playlist field.
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets our list and a PLAY intent carrying the track index; with no
                // audioService nothing is started.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Nulling titleView makes updateControls treat the title as stale and reload it
                // from getNowPlayingText.
                titleView = null;

                // audioService can be non-null while unbound after a disconnect, so the same
                // intent is used to bind again; otherwise the controls are refreshed at once.
                if (!audioServiceBound) {
                    audioBindPending = true;
                    bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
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

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeNameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = com.brirenex.lagutherain.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeNameResId);
    }

    private boolean isPlayingThisPlaylist() {
        // The service counts as playing this playlist only when its list passes isSamePlaylist
        // against ours; most control updates and all AudioServiceReceiver handling depend on this.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M there is no separate write-settings grant, so it is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the options menu exists the request is remembered in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item so a stale request is not replayed.
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, then restores the saved scroll
     * position.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.brirenex.lagutherain.R.layout.audio_list_row_audio552998));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentList = playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||: autoplay happens when the service is stopped, or
                // paused on a different list. Example: the service playing another list skips
                // autoplay, yet the request is still cleared below.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Private preferences file holding the saved repeat and shuffle modes.
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
    }

    /**
     * An unset value reads as OFF. valueOf throws for a stored name the enum does not have, and
     * null is returned only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            String mode = audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    /**
     * Same as the repeat mode: unset reads as SEQUENTIAL, and null comes back only without a
     * preferences object.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            String mode = audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * The playlist's mode, then the service's, then SEQUENTIAL are used only when no saved mode
     * could be read.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * Same fallback chain as the shuffle mode: playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    //noinspection unused
                    boolean committed = edit.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls back to the row saved by saveListPosition, or to row 0 if none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int initialListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(initialListIndex);
            }
        }
    }

    /**
     * Looks up the seek bar on each call because onStop drops it.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(com.brirenex.lagutherain.R.id.seekbar);
        if (seekBar != null) {
            // Without a service playing this list the bar is reset to a neutral state: seek bar
            // disabled at 0, both times 0:00, no_track title, blinking stopped and rows redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.brirenex.lagutherain.R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Duration, position and title are read only once the service reports prepared;
                // before that the bar stays enabled at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when it looks stale: no cached view, no stored
                    // text, or the no_track placeholder, so a status or error text set by a
                    // broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(com.brirenex.lagutherain.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTimeText(TimeFormatter.format(length));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater chain while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call. Only user drags seek, and only when the
                // service still plays this list; the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The list itself goes through the manager's static setCurrentPlaylist because the intent
     * carries only the file name; it must be set before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brirenex.lagutherain.Audio552998.PlaylistManager.action.SAVE", null, Audio552998.this, Audio552998_PlaylistManager.class);
        saveIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552998_playlist.json");
        Audio552998_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the manager an empty playlist with this activity's id, modes and owner class, plus the
     * resource arrays to expand it from; the expanded result is saved and arrives as
     * PLAYLIST_EXPANDED. The refresh animation runs until that broadcast or an expand error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.brirenex.lagutherain.Audio552998.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552998_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio552998/playlist_15";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio552998_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
                com.brirenex.lagutherain.R.array.Audio552998_track_files);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
                com.brirenex.lagutherain.R.array.Audio552998_track_titles);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.brirenex.lagutherain.R.array.Audio552998_track_descriptions);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.brirenex.lagutherain.R.array.Audio552998_track_types);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552998_playlist.json");
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Only acts when the time view has been found; it forces the view visible so it cannot stay
     * hidden between blink ticks.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.brirenex.lagutherain.R.string.Audio552998_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if writing settings is now allowed and a request is
        // pending, it goes through setSoundWithPermission, which also handles the storage
        // permission; otherwise the request is dropped.
        switch (requestCode) {
            case com.brirenex.lagutherain.Audio552998.REQUEST_CODE_CHANGE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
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
			// We're obviously not going to do anything with nothing.
		} else {
			int id = view.getId();
			// Play sends the service our list and the current index, or 0 without a playlist, with
			// player type 0 as onStart uses.
			if (id == com.brirenex.lagutherain.R.id.play) {
				if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
			} else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
			} else if (id == R.id.prev) {
                // With the service playing this list, previous and next go to the service;
                // otherwise only the local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.brirenex.lagutherain.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.brirenex.lagutherain.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				Playlist.ShuffleMode mode = getEffectiveShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.brirenex.lagutherain.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.brirenex.lagutherain.R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (getEffectiveRepeatMode()) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.brirenex.lagutherain.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.brirenex.lagutherain.R.string.repeating_all_songs));
                        break;
                }
            }
        }
	}

	/**
	 * Group ids select the action in onContextItemSelected; the item id of each entry carries the
	 * row, so the ids only have to be distinct from each other.
	 */
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_SOUND_GROUP = 2;
	private static final int ALARM_SOUND_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int ADD_TO_CACHE_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_TRACK_GROUP = 14;
    private static final int RESUME_TRACK_GROUP = 15;
    private static final int PAUSE_TRACK_GROUP = 16;
    private static final int STOP_TRACK_GROUP = 17;
    private static final int RESET_POSITION_GROUP = 18;
    private static final int REMOVE_FROM_CACHE_GROUP = 19;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
		boolean msg = true;
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case RINGTONE_GROUP:
                    if (showRingtoneMenu) {
                        // Writing settings is checked first; setSoundWithPermission then handles
                        // the storage permission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_GROUP:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case ALARM_SOUND_GROUP:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case SHARE_GROUP:
                    if (showShareMenu) {
                        int errMsg = 0;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // An item with nothing to describe is shared as listening_to with
                                // the app name; a missing playlist or item shows an error toast
                                // instead.
                                String title = describeTrack(item);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                errMsg = com.brirenex.lagutherain.R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errMsg = com.brirenex.lagutherain.R.string.error_no_playlist;
                            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // Only records the item and shows the progress dialog; onPrepareDialog
                            // starts the actual fetch.
                            pendingTrackItem = item1;
                            //noinspection deprecation
                            showDialog(com.brirenex.lagutherain.Audio552998.TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem item4 = playlist.getItem(position);
                        // Only downloadable, non-live items are handled.
                        if (item4 != null && item4.isDownloadable()) {
                            if (!item4.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(); PendingIntents that differ only in extras
                                // would otherwise be treated as the same one.
                                int requestCode = RequestCodes.next();
                                Playlist queue =
                                        playlist;
                                String title = item4.title;
                                // The PLAY intent for AudioService carries the track index, player
                                // type, playlist id and manager prefix, and the title when there
                                // is one, so playback can start once the download is done.
                                Intent availReceiver = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
                                availReceiver.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
                                availReceiver.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                                if (queue != null) {
                                    availReceiver.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", queue.id);
                                }
                                availReceiver.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio552998_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    availReceiver.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                                }
                                // A load PendingIntent for this activity's playlist file travels
                                // along in the PLAY intent.
                                Intent loadIntent = Audio552998_PlaylistManager.createLoadIntent(this, "Audio552998_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                availReceiver.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent operation = PendingIntent.getService(this, requestCode, availReceiver, 0);
                                if (operation != null) {
                                    // Without a bound cache service the download is requested by
                                    // intent with autoplay on; otherwise the service is called
                                    // directly.
                                    if (cacheService == null) {
                                        Intent serviceIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item4.uri);
                                        serviceIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", operation);
                                        startService(serviceIntent);
                                    } else {
                                        cacheService.download(item4.uri, false, true, operation);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, com.brirenex.lagutherain.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case ADD_TO_CACHE_GROUP:
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(position);
                        if (item3 != null && item3.isDownloadable()) {
                            if (!item3.type.isLiveStream()) {
                                // Adds to the cache without playing; the intent path sets AUTOPLAY
                                // to false.
                                if (cacheService == null) {
                                    Intent serviceIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item3.uri);
                                    serviceIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                } else {
                                    cacheService.downloadItem(item3.uri);
                                }
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem item5 = playlist.getItem(position);
                        if (item5 != null) {
                            cacheService.cancelDownload(item5.uri);
                        }
                    }
                    break;
                case PLAY_TRACK_GROUP:
                case RESUME_TRACK_GROUP:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_TRACK_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the service plays this list and the row is
                        // its current track.
                        if (isCurrentList && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case STOP_TRACK_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentList && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case RESET_POSITION_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                        // The current track is also seeked to 0; for any row the cache entry's
                        // stored integer is set to 0 when the cache service is bound. The rows are
                        // redrawn only if something was reset.
                        if (isCurrentList && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemInt(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemInt(playlist.getUri(position), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case REMOVE_FROM_CACHE_GROUP:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Deletion falls back to a DELETE intent when the cache service is not
                            // bound.
                            if (cacheService == null) {
                                Intent serviceIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item2.uri);
                                startService(serviceIntent);
                            } else {
                                cacheService.deleteItem(item2.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return msg;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.brirenex.lagutherain.R.string.Audio552998_activity_title);

        // The control bar is a ViewStub inflated from music_controls; if inflation returns nothing
        // the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(com.brirenex.lagutherain.R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controls.setInflatedId(View.NO_ID);
            View c = controls.inflate();
            if (c == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.brirenex.lagutherain.R.id.play);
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.brirenex.lagutherain.R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip re-measuring
        // itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        boolean needLoadPlaylist = false;

		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a fetch that was in progress, marks the playlist as
            // needing a fresh load.
            needLoadPlaylist = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needLoadPlaylist = true;
            }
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
        // The autoplay extra is read only on a fresh start so recreation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // While the manager is already loading or expanding, a second request is not started; the
        // pending broadcast delivers the list.
        if (!Audio552998_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, com.brirenex.lagutherain.R.array.Audio552998_track_types,
                com.brirenex.lagutherain.R.array.Audio552998_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable list is loaded with a one-day maximum age, or 0 when track info
                // state was restored.
                loadPlaylist(!showingTrackInfo && !needLoadPlaylist ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A fixed list is built at once from the resource arrays with the effective modes,
                // and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio552998/playlist_15";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        com.brirenex.lagutherain.R.array.Audio552998_track_files,
                        com.brirenex.lagutherain.R.array.Audio552998_track_titles,
                        com.brirenex.lagutherain.R.array.Audio552998_track_descriptions,
                        com.brirenex.lagutherain.R.array.Audio552998_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getEffectiveShuffleMode();
                trackBuilder.repeatMode = getEffectiveRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.brirenex.lagutherain.R.array.Audio552998_track_types,
                    com.brirenex.lagutherain.R.array.Audio552998_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the refresh animation for an expansion already running.
            if (Audio552998_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            //noinspection deprecation
            lastRotation = display.getRotation();
        }

        // Initial colors from the toolbar theme; onToolbarSwatchReady may override them later.
        applyThemeColors(-1);

	}

    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog = null;
        switch (id) {
            // The info view is inflated each time the dialog is created; both OK and cancel clear
            // showingTrackInfo so updateTrackInfoViews stops writing to it.
            case com.brirenex.lagutherain.Audio552998.TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(com.brirenex.lagutherain.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                break;
            case com.brirenex.lagutherain.Audio552998.TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.brirenex.lagutherain.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // but only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(com.brirenex.lagutherain.Audio552998.TRACK_INFO_PROGRESS_DIALOG);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.brirenex.lagutherain.R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action with its icon, or removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(com.brirenex.lagutherain.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.brirenex.lagutherain.R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed, and a remembered
        // animation request is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.brirenex.lagutherain.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.brirenex.lagutherain.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }
    
    @Override
    public void onDestroy() {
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
		boolean msg = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, com.brirenex.lagutherain.R.string.no_current_track, Toast.LENGTH_LONG).show();
                msg = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    msg = true;
                }
                break;
            // The scroll position is saved first so refreshPlaylistView can restore it after the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                msg = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    msg = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    msg = true;
                }
                break;
            case R.id.share:
                String title = "";
                // With a prepared service the text is listening_to plus the service's now-playing
                // text, with the stream uri appended for remote items; otherwise the current item
                // is described. An empty result becomes listening_to with the app name.
                if (audioService != null && audioService.isPrepared()) {
                    title = audioService.getNowPlayingText();
                    if (title == null || title.length() <= 0 || title.equals(getString(com.brirenex.lagutherain.R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        String streamUrl = trackItem.uri;
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += streamUrl;
                    }

                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                msg = true;
                break;
            // The shuffle items leave msg false, so the parent also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                msg = true;
                break;
            default:
                break;
        }
        return msg || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case com.brirenex.lagutherain.Audio552998.TRACK_INFO_DIALOG:
                updateTrackInfoViews();
                break;
            case com.brirenex.lagutherain.Audio552998.TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A live stream with a new URL gets a StreamInfoTask; one equal to
                        // lastFailedUrl is shown at once with empty metadata.
                        if (isNewUrl(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio552998_StreamInfoListener(this, trackItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(trackItem.uri);
                        } else {
                            StreamMetadata metadata = StreamMetadata.empty();
                            showTrackInfo(trackItem, metadata);
                        }
                    } else {
                        Audio552998_TrackInfoListener listener = new Audio552998_TrackInfoListener(this, trackItem);
                        pendingTrackItem = trackItem;
                        // Assets are read through an AssetFileDescriptor by AssetInfoTask; every
                        // other item goes to FileInfoTask by uri.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String ref = trackItem.uri;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. Example: folder "audio" and url "a.mp3" open "audio/a.mp3".
                                // A playlist that has not loaded yet counts as no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    ref = folder + "/" + ref;
                                }
                                // openFd throws for missing or compressed assets. That lands in
                                // the catch below, which shows the item's own title and
                                // description.
                                assetInfoTask.execute(getAssets().openFd(ref));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The fetch state is cleared before the fallback runnable is
                                // posted so the failed fetch does not look as if it were still
                                // running.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio552998_ShowTrackInfoRunnable(this, trackItem));
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // Without a pending item, for example after a restore that saved none, an
                    // error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio552998_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mm = menu.findItem(R.id.shuffle_mode);
        if (mm != null) {
            SubMenu subMenu = mm.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        mm = menu.findItem(R.id.repeat_mode);
        if (mm != null) {
            SubMenu subMenu = mm.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed: an EXPANDED status expands again and a SAVED
        // status reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio552998_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Records that the activity is being kept across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // audioBindPending blocks a second bindService while a bind is in flight. onStop resets it
        // after unbinding.
        if (!audioServiceBound) {
            if (!audioBindPending) {
                audioBindPending = true;
                // The bind intent carries the START action and player type 0.
                Intent serviceIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created only when null; onStop nulls them, so a start always registers
        // a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // bindService returns before connecting, so this first shows the idle state;
        // onServiceConnected refreshes again once the service is known.
        updateControls();

	}

	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable && !Audio552998_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is called for a connected or still pending binding.
        if (audioServiceBound || audioBindPending) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
        }
        stopBlinking();
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so updateControls and setTrackTitle look them up again after
        // the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();

	}

    /**
     * Null or empty messages are ignored; otherwise the single reused Toast has its text replaced
     * and is shown.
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

    // Hands the new list to the service, keeping the current track when the service already plays this list.
    private void mergeOrReplace(Playlist newList) {
        // Only two outcomes: the service keeps an unrelated list it is already playing, or it
        // receives newList. Callers assign newList to playlist before calling, so the isIdentical
        // check below compares the service list with that same list.
        if (audioService != null && newList != null) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                // When the service already holds exactly this list, the index repair is skipped
                // and only the player state is copied.
                if (!playingList.isIdentical(playlist)) {
                    if (!playingList.isSamePlaylist(newList)) {
                        return;
                    }
                    // If the playing list's index does not point at the service's current item,
                    // the item is found in newList, first by equality and then by uri. Example:
                    // the current track moved from index 2 to 5 in the new list, so index becomes
                    // 5.
                    int index = playingList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playingList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside newList leaves its current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copying the service state keeps the list's player state in step with what is
                // actually playing.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in accentColor; SHUFFLE keeps the icon and uses
     * themeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(com.brirenex.lagutherain.R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(com.brirenex.lagutherain.R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.brirenex.lagutherain.R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in accentColor; ONE_TRACK shows the repeat-one icon in themeColor;
     * ALL_TRACKS ends with the repeat icon in themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(com.brirenex.lagutherain.R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(com.brirenex.lagutherain.R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.brirenex.lagutherain.R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.brirenex.lagutherain.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, com.brirenex.lagutherain.R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.brirenex.lagutherain.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates our list and the service's list. Turning shuffle on reshuffles ours, and reshuffles
     * the service's list only when there is no playlist or hasSameOrder reports a different order.
     * The mode is then persisted; menu callers pass a null msg, so they get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and persists
     * REPEAT_MODE; a toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

	/**
	 * Receives the result broadcasts from SetRingtoneService; neither action leads to any UI
	 * change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            //noinspection StatementWithEmptyBody
            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing.
            } else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing.
			}
		}

	}

	/**
	 * Receives playlist manager results. Loaded and expanded lists replace the current one; a
	 * missing saved list triggers an expansion; a save result is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            if ("com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list; with no service list at all the new one is handed over
                // as well.
                boolean mergeWithCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audio552998.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio552998.this.getEffectiveShuffleMode();
                Playlist loadedList = Audio552998_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    // The saved modes are reapplied to the loaded list so a reload does not reset
                    // the user's shuffle and repeat choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeOrReplace(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // A loaded list is saved again, and the controls and pause blink are
                    // refreshed; the expanded branch below skips both.
                    savePlaylist();
                    if (mergeWithCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is built again from resources.
                expandPlaylist();
            } else if ("com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mergeWithCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audio552998.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio552998.this.getEffectiveShuffleMode();
                Playlist loadedList = Audio552998_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeOrReplace(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (mergeWithCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops after an expansion whether or not a list was
                // delivered.
                stopRefreshAnimation();
            } else if ("com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.brirenex.lagutherain.Audio552998.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name the enum does not have; only
                    // ERROR_EXPANDING changes anything, by stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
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
	 * Handles AudioService broadcasts, all of which are ignored unless the service is playing this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Not playing this playlist.
            } else if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names an unknown state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Preparing:
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the progress to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time display until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        // Reset the seek bar progress to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.brirenex.lagutherain.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(com.brirenex.lagutherain.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn so per-row play states follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusMsg = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, non-empty text is
                // blanked if the title does not already read no_track, so the bar stays empty.
                if (statusMsg == null || statusMsg.length() == 0) {
                    statusMsg = getString(com.brirenex.lagutherain.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.brirenex.lagutherain.R.string.no_track))) {
                        statusMsg = "";
                    }
                }
                setTrackTitle(statusMsg);
            } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing.
            } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Error messages replace the track title until the next title update.
                    setTrackTitle(message);
                }
            }
		}
	}

    /**
     * Reconciles the cache state of each playlist item with the files on disk and with live
     * playback, off the main thread. The activity field must be set before execute, since
     * doInBackground dereferences it without a check.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio552998 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // oneAtATime is part of every file-exists test, so with isCacheEnabled false every
                // cached flag is cleared and every downloaded item is reset to NONE.
                boolean oneAtATime = CacheSettings.isCacheEnabled();
                // autoDelete, read from isAutoDownloadEnabled, decides whether QUEUED items have
                // their download started here.
                boolean autoDelete = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list the current item is AudioItem.empty(), so no row matches
                    // the playing track.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on each step so cancelling in onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matches = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // An item flagged cached whose file is gone loses the flag.
                                if (cacheItem.cached) {
                                    boolean fileExists = oneAtATime &&
                                            activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)
                                            ).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = oneAtATime && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the CacheItem read before the updates
                                // above, so a change made in this pass is not seen here.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDelete && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !matches) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track of this list takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; other
                            // states leave it unchanged.
                            if (playingThisPlaylist && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached-file checks run; playback states
                    // are left as they are.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = oneAtATime && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = oneAtATime && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Returned boxed as an Object; onPostExecute unboxes it as a Boolean.
            return changed;
        }
    }

}
