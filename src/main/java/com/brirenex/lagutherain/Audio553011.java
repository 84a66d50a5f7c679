/*
 * Runs a playlist screen that shows tracks in a RecyclerView and relays play, pause, stop, skip,
 * seek, shuffle and repeat commands to a bound AudioService, while its broadcasts update the seek
 * bar, the times and the title. The list is built from resource arrays, or, when
 * Playlist.isExpandable says so, a playlist manager service loads, expands and saves it as a JSON
 * file and reports back through local broadcasts. onStart binds the audio and cache services and
 * registers three receivers, and onStop unbinds and unregisters them. A per-track context menu
 * fetches track info into a dialog on a background task, sets a track as a ringtone, notification
 * or alarm sound after permission checks, shares text, and manages cached downloads. Shuffle and
 * repeat modes are stored in shared preferences, and those stored values win over the modes held
 * by the playlist or the service.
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
 * A player activity that handles clicks on its own transport buttons and, through the
 * PlaylistAdapter listener interfaces, clicks and long-press menus on the rows of the list.
 */
public class Audio553011 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Extra:
    protected static final String Extra_AUTO_PLAY_TRACK = "AutoPlayTrack";

    // Dialogs:
    private Audio553011.CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog (dialog id 2), inflated in onCreateDialog. It stays null
     * until that dialog is first built, so updateTrackInfoViews and onSaveInstanceState both check
     * for null before reading views from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from
     * the live view, onCreate restores it, prepareTrackInfoDialog resets it to 0 for new content,
     * and updateTrackInfoViews applies it after the description text is set.
     */
    int trackInfoScrollY;

    /**
     * The six trackInfo strings feed the sections of the info dialog, and a null or empty value
     * hides that section's heading, line and text. showTrackInfo fills title, the stream section
     * and description and blanks artist, album and year. All six go into the saved-state bundle,
     * so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Menu group 6 sets it before showing progress dialog 3,
     * and onPrepareDialog starts the fetch from it. clearTrackInfo, a cancelled progress dialog, a
     * failed asset open and onDestroy clear it. It is saved as a parcelable, so a recreated
     * activity restarts the fetch.
     */
    AudioItem pendingItem;

    /**
     * The info task currently running, if any. Cancelling the progress dialog and onDestroy both
     * cancel it and clear this reference, and clearTrackInfo drops it when the result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isHtmlChanged with a stream uri. When the two are equal, onPrepareDialog skips
     * the network fetch for that stream and shows the info dialog with empty metadata instead. It
     * is kept across recreation under the bundle key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Track index to start on launch, read from Extra_AUTO_PLAY_TRACK only when there is no saved
     * state, with -1 meaning none. Whichever comes first, the service connection or
     * refreshListAdapter, plays it and sets this back to -1, so it fires only once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played under the same conditions as autoPlayTrack. onCreate sets it
     * false, and the service connection and refreshListAdapter clear it after they act on it.
     */
    private boolean pendingAutoPlay;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * In that case the list arrives by broadcast, onStop saves it, and onRestart reloads or
     * re-expands it. The value is kept in the saved-state bundle.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog is meant to be up. The dialog's OK and cancel handlers
     * clear it. Because it is saved, a recreated activity loads the playlist with a max age of 0
     * instead of 24 hours.
     */
    boolean showingTrackInfo;

    private boolean retainingInstance;

    // UI elements:
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to store the first fully visible row and to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh options item. It is kept only while needRefreshAction is true and is null
     * otherwise, in which case showRefreshAction records the request in progressPending instead of
     * expanding a view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the options menu existed. onCreateOptionsMenu replays
     * it once the refresh item is found. The flag is saved under StartProgressWhenActionReady so
     * the request survives rotation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and kept across recreation.
     */
    private boolean needRefreshAction;

    // Status:
    private String statusText;
    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and the share paths
     * pass it to AppInfo.getAppName when no track text can be built.
     */
    int appColor = -1;

    // Playlist variables:
    private Playlist playlist;
    private PlaylistLoader serviceHandle;

    /**
     * Sound type awaiting permission: 1 is ringtone, 2 is notification, 3 is alarm and -1 is none.
     * Together with pendingTrackIndex it carries a request across the storage permission prompt
     * and the write-settings screen. Both are reset to -1 whenever the request completes, is
     * refused or is cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The receivers are non-null only between onStart and onStop. The null checks in onStart stop
     * a receiver from being registered twice, and onStop nulls each one after unregistering it.
     */
    private Audio553011.AudioServiceReceiver audioServiceReceiver;
    private Audio553011.SetRingtoneReceiver setRingtoneReceiver;
    private Audio553011.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, before onStart runs. All three receivers are registered on it, so only
     * local broadcasts sent inside this app process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shared across instances and used only by isParentReachable.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    private static boolean enabled = true;
    /**
     * Returned as the analytics type by getActivityTypeForAnalytics.
     */
    private static final String Analytics_TYPE = "Audio";

    // Audio service:
    private AudioCacheService audioCacheService;

    /**
     * Set when the cache connection reports connected and cleared when onStop unbinds it or the
     * service disconnects.
     */
    private boolean cacheBound;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queuing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Taken from the binder in audioConnection and set to null only in onDestroy. It can therefore
     * still point at the service after onStop unbinds, and every use checks it for null.
     */
    private AudioService audioService;
    /**
     * applyThemeColor replaces both icon colors in onCreate and again whenever the toolbar swatch
     * arrives, so these initial values are seen only before that.
     */
    private int primaryIconColor = -536870913;   // Color when the control is active
    private int secondaryIconColor = -536870913; // Color when control is not active
    /**
     * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
     * runs. onStart binds only when both are false, so it does not bind twice. onStop unbinds when
     * either is set, because the connection is registered as soon as bindService returns.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // UI elements:
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and setTotalTimeText, then cached. currentTimeView is
     * also the view the blink timer toggles.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrackAt and onStop set it to null so the next setTrackTitleText looks
     * it up again. updateSeekBarState treats null as a reason to rewrite the title from the
     * service.
     */
    private TextView trackTitleView;
    /**
     * Background color from the toolbar swatch, applied to the music controls container.
     */
    private int toolbarColor;
    /**
     * Looked up lazily in onCreate and in updatePlayPauseButtons, which keeps exactly one of play
     * and pause visible.
     */
    private ImageButton playButton; // can be null
    private ImageButton pauseButton; // can be null
    /**
     * These flags control both whether the matching context-menu entries are added and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareOptionEnabled = true;
    // Blinking:
    private boolean blinkVisible = false;
    /**
     * Created by a field initializer, so it is bound to the looper of the thread that constructs
     * the activity. showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Title first, then artist, album and year in parentheses with empty ones skipped, then the
     * uri for streams. For title "Song", artist "Band", no album and year "1999" this gives "Song
     * (Band, 1999)". Without a title, the uri alone is used. With no uri either, or with no item,
     * the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty. Only non-empty text is wrapped in the listening_to string at the end, so
        // an item without title or uri yields "".
        String nowPlaying = "";
        if ((item != null)
                && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            nowPlaying = item.title;
            // The parentheses appear only when at least one of artist, album or year is present,
            // and each later part gets a leading ", ". For example, album "Live" with no artist or
            // year gives "Song (Live)".
            if (hasArtist || hasAlbum || hasYear) {
                nowPlaying += " (";
                if (hasArtist) {
                    nowPlaying += artist;
                    if (hasAlbum) {
                        nowPlaying += ", " + album;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlaying += album;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }
            // For a remote item the uri follows after one space. For example, a remote "Song" with
            // no tags gives "Song" followed by a space and its address. Local items never include
            // the uri.
            if (item.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            }
        } else if ((item != null)
                && ((item.uri != null) && (item.uri.length() > 0))) {
            // Without a title, the raw uri is used alone, with no tag text, for local and remote
            // items alike.
            nowPlaying = item.uri;
        }
        // The listening_to resource takes the built text as its format argument.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If granted it acts at once,
     * otherwise it asks for the permission, using the type itself as the request code, so
     * onRequestPermissionsResult receives 1, 2 or 3. Type 3 is turned into media type 4, the only
     * value getMediaTypeName names as the alarm sound.
     */
    private void setTypeAfterPermission(int type, final int trackId) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackId;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains first,
            // and the permission request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -1 is DialogInterface.BUTTON_POSITIVE, the OK button set by
                                    // showConfirmDialog. The stored pendingRingtoneType becomes
                                    // the request code.
                                    case -1:
                                        ActivityCompat.requestPermissions(Audio553011.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;
                                    // -2 is the negative (cancel) button. Both it and any other
                                    // value forget the pending request, so a later grant cannot
                                    // act on a stale track.
                                    case -2:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Dismissing by back or an outside touch fires onCancel instead of
                            // onClick, so the pending values are cleared here as well.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            else {
                // No rationale is needed, so the request goes straight to the system. The answer
                // arrives in onRequestPermissionsResult with this type as the code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission already held. The 1, 2, 3 types become media types 1, 2, 4. Any other
            // type does nothing but is still cleared below.
            switch (type) {
                case 1:
                    setAsMediaType(trackId, 1);
                    break;
                case 2:
                    setAsMediaType(trackId, 2);
                    break;
                case 3:
                    setAsMediaType(trackId, 4);
                    break;
                default:
                    break;
            }
            // Clearing after acting keeps a later onActivityResult or permission result from
            // repeating the action.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when Settings.System.canWrite reports false. It stores the request, explains, and on OK
     * opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks the permission again and resumes through setTypeAfterPermission
     * with the stored values.
     */
    private void requestWriteSettingsPermission(int type, int trackId) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1: {
                                // The system settings screen where the user allows this app to
                                // modify system settings. The data uri names the package whose
                                // permission is shown.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                                // Request code 50 is the only code onActivityResult handles
                                // itself.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case -2:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sends a LOAD request for the playlist JSON file to the manager service, passing the max age
     * through as an extra. onCreate passes 0 when it restores a dialog or fetch, and 86,400,000
     * (24 × 60 × 60 × 1000 ms, one day) otherwise. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMillisecs) {
        Intent intent = new Intent(
                "com.brirenex.lagutherain.Audio553011.PlaylistManager.action.LOAD", null,
                Audio553011.this, Audio553011_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553011_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Receives a finished fetch. Every dialog call is posted to the handler, so it runs on the
     * handler's thread whatever thread called this method.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata shoutcastMetadata) {
        // Drops the task and pending item first, so a later onPrepareDialog or onSaveInstanceState
        // does not start or save the fetch that has just completed.
        clearTrackInfo();
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards progress dialog 3, so the next info request builds a
                    // new progress dialog.
                    removeDialog(3);
                    String shoutcast = "";
                    // The metadata is compared by identity with StreamMetadata.empty(), so only a
                    // real metadata object fills the stream section. Otherwise the title is just
                    // the item title and the stream text stays empty.
                    if ((shoutcastMetadata != null) && (shoutcastMetadata != StreamMetadata.empty())) {
                        String separator = System.getProperty("line.separator");
                        // Two line separators put a blank line between the item title and the
                        // current song title. When the song title is empty, only the item title is
                        // used.
                        trackInfoTitle = (shoutcastMetadata.getSongTitle().length() > 0 ? item.title + separator + separator + shoutcastMetadata.getSongTitle() : item.title);
                        // A non-zero status shows the online string and zero shows offline. Each
                        // listener, peak, max and bitrate line follows on its own line.
                        shoutcast += (shoutcastMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator;
                        shoutcast += getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners) + separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners) + separator;
                        shoutcast += getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners) + separator;
                        shoutcast += getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // An empty string hides the stream section in updateTrackInfoViews.
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank on this path, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the scroll to the top for new content. It must run before
                    // showDialog(2), because onPrepareDialog(2) calls updateTrackInfoViews, which
                    // applies the scroll.
                    prepareTrackInfoDialog();
                    // Set before showDialog because updateTrackInfoViews does nothing while this
                    // flag is false.
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    void clearTrackInfo() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog from the trackInfo fields. The title is always shown, falling back to
     * track_has_no_title. Each of the five other sections shows or hides its heading, line and
     * text together, and every view is null-checked, so a layout without a section still works.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String mediaInfoTitle;
                    // Covers both null and empty titles.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        mediaInfoTitle = getString(R.string.track_has_no_title);
                    } else {
                        mediaInfoTitle = trackInfoTitle;
                    }
                    titleTextView.setText(mediaInfoTitle);
                }
                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineTextView != null) {
                        artistLineTextView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineTextView != null) {
                        artistLineTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLineTextView != null) {
                        albumLineTextView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineTextView != null) {
                        albumLineTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLineTextView != null) {
                        yearLineTextView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineTextView != null) {
                        yearLineTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineTextView != null) {
                        shoutcastLineTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineTextView != null) {
                        shoutcastLineTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLineTextView != null) {
                        descriptionLineTextView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineTextView != null) {
                        descriptionLineTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when a description is shown,
                        // because that text is what makes the ScrollView tall enough to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays scrollTo until after the new text is laid out.
                            // Scrolling right away would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the mode on the activity's list and, separately, on the list the service holds, which
     * can be a different object. It then updates the icon, stores the mode name under
     * PLAYLIST_MODE, and shows the message if one is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the list at once. Turning it off only changes the mode
            // field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder reports it differs from the
                // activity list, or when there is no activity list to compare with.
                boolean playingNonLocalList;
                if (playlist != null) {
                    playingNonLocalList = !serviceList.hasSameOrder(playlist);
                } else {
                    playingNonLocalList = true;
                }
                if (playingNonLocalList) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes to disk before returning. readSavedShuffleMode reads the name back
                // with valueOf, so renaming an enum constant would make an old stored value throw
                // IllegalArgumentException.
                editor.putString("PLAYLIST_MODE", mode.name()).commit();
            }
        }
        // The options-menu paths pass null and get no toast. The shuffle button passes a message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and any
     * other mode reset the shuffle drawable and tint it with the inactive color, and the default
     * branch returns early after doing so itself.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int updateIconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    updateIconColor = secondaryIconColor;
                    break;
                case SHUFFLE:
                    updateIconColor = primaryIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(updateIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable. Only
     * OFF gets the inactive color. The final setColorFilter replaces any filter set inside the
     * switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int updateIconColor;
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    updateIconColor = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    updateIconColor = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    updateIconColor = primaryIconColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(updateIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service through its setter and into the activity list field, updates
     * the icon, stores the name under REPEAT_MODE for readSavedRepeatMode, and toasts only a
     * non-empty message.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name()).commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button value: -1 for OK, -2 for
     * cancel. The cancel listener handles back and outside touches, which never reach onClick.
     */
    private void showConfirmDialog(String message,
                                      DialogInterface.OnClickListener onButtonClick,
                                      DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * The pause button is shown only when the service is playing and playing this screen's list.
     * If another list is playing, the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean updateVisible = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (updateVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updateVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the cache service for the full path of a cached file name and checks that the file
     * exists. It returns false without a bound cache service or with an empty name. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml, so a null uri counts as
     * unchanged.
     */
    private boolean isHtmlChanged(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Ignores null or empty messages. The toast is created once with empty text and then only has
     * its text replaced.
     */
    private void showToast(String message) {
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

    private void setCurrentTimeText(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * Moves the activity list to the index, then acts only if the adapter has an item there and a
     * service reference exists. It hands the list to the service, starts the PLAY action with the
     * index, and binds if needed.
     */
    private void playTrackAt(int trackIndex) {
        // Set the index:
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Make sure index is in range:
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if ((item != null) && (audioService != null)) {
            // Set the playlist of the service to the requested playlist:
            audioService.setPlaylist(playlist);
            // The start position and auto-play flag are reset before the PLAY intent, so the new
            // track starts from the beginning.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces setTrackTitleText to look the view up again.
            trackTitleView = null;
            // startService keeps the service running apart from this binding. When not yet bound,
            // the same intent is used to bind, and onServiceConnected later refreshes the seek
            // bar. When already bound, the refresh happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    private void setTotalTimeText(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones the telephony condition. Each failure shows a long toast and stops. Otherwise
     * it starts SetRingtoneService with the item, the playlist folder and the media type.
     */
    private void setAsMediaType(int position, int mediaType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(mediaType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item == null) {
                // A duration of 1 is Toast.LENGTH_LONG, the same as the constant used above.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            } else {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(mediaType)), 1).show();
                } else if (!isTelephonyUnavailable() && (mediaType == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", mediaType);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Maps media types 1, 2 and 4 to display names and throws IllegalArgumentException for
     * anything else. For example, 3 throws "Invalid type: 3", so callers must turn the alarm type
     * 3 into 4 first.
     */
    private String getMediaTypeName(int mediaType) {
        int resId;
        if (mediaType != 4) {
            switch (mediaType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(mediaType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns "audio_event": the lowercased "Audio" followed by the suffix.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only request code 50, from the write-settings screen, is handled here. The result code is
     * not consulted; canWriteSettings is checked again, and the pending request resumes only if
     * both stored values are set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        setTypeAfterPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the activity list to the service and starts at its current index, or
                // 0 without a list, with player type 0. Nothing binds here, so without a connected
                // service the click does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, prev and next are sent to it. Otherwise only
                // the activity list's current index moves and the list is redrawn, so the
                // highlight changes without any playback. isPlayingThisPlaylist already ensures
                // audioService is not null.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Just redraw the list:
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Just redraw the list:
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so one click always lands on one of
                // the two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step
                // stores and announces the new mode.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Group ids select the action and item ids carry the playlist position, as set up in
     * onCreateItemContextMenu (6 info, 1 to 3 sounds, 4 share). Groups 11 to 19 are handled here as well.
     * An item id of -1 carries no position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position added in onCreateItemContextMenu.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            int group = item.getGroupId();
            switch (group) {
                // Group 18 resets a track to its start. For the service's current track it also
                // seeks the service to 0. The cache service's stored int for the uri is set to 0
                // whenever the cache is bound, and the list is redrawn whenever anything changed.
                case 18: {
                    boolean isCurrent;
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        isCurrent = (isPlayingThis && playlist.isCurrentIndex(index));
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemInt(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getUri(index), 0);
                            isCurrent = true;
                        } else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 6 stores the item and shows progress dialog 3. onPrepareDialog(3) then
                // starts the fetch for pendingItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen row through playTrackAt.
                case 14:
                case 15: {
                    playTrackAt(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Group 16 pauses only when the chosen row is the service's current track of this
                // list. Any other row does nothing.
                case 16: {
                    boolean isCurrent;
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        isCurrent = (isPlayingThis && playlist.isCurrentIndex(index));
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Group 17 stops under the same rule as pause: only the current track of this
                // list.
                case 17: {
                    boolean isCurrent;
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        isCurrent = (isPlayingThis && playlist.isCurrentIndex(index));
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Groups 1 to 3 first need Settings.System.canWrite on API 23+. Without it, the
                // write-settings flow runs first and later leads back to setTypeAfterPermission.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setTypeAfterPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setTypeAfterPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setTypeAfterPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                // Share builds its text from the chosen row, not from what the service is playing.
                // The share chooser starts only when an intent was built.
                case 4: {
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String nowPlaying = buildNowPlayingText(shareItem);
                                // buildNowPlayingText gives an empty string for an item with
                                // neither title nor uri; the app title is used then.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Group 11 downloads a track and then plays it. The PLAY intent, carrying index,
                // playlist id, manager prefix, title and a PendingIntent that reloads the
                // playlist, is wrapped as a PendingIntent and passed to the cache download.
                case 11: {
                    PendingIntent cacheCompleteAction;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if ((selected != null) && (selected.isDownloadable() && (!selected.type.isLiveStream()))) {
                            // Every download gets a new request code. With flags 0, a
                            // PendingIntent matching an earlier one ignores extras and is returned
                            // with the old extras, which would play the wrong track.
                            int requestCode = RequestCodes.next();
                            String title = selected.title;
                            Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio553011_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio553011_PlaylistManager.createLoadIntent(this,
                                    "Audio553011_playlist.json");
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));
                            cacheCompleteAction = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (cacheCompleteAction != null) {
                                // A bound cache service is called directly. Otherwise the DOWNLOAD
                                // action is sent with the same uri, auto-play flag and completion
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selected.uri, false, true, cacheCompleteAction);
                                } else {
                                    Intent startIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", selected.uri);
                                    startIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", cacheCompleteAction);
                                    startService(startIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                    }
                    break;
                }
                // Group 12 downloads without playing. A bound cache service is called directly;
                // otherwise the DOWNLOAD intent is built here and started below.
                case 12: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if ((selected != null) && (selected.isDownloadable() && (!selected.type.isLiveStream()))) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selected.uri);
                            } else {
                                intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    break;
                }
                // Group 19 deletes the cached copy, either directly or, without a bound cache
                // service, through the DELETE action.
                case 19: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", selected.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(selected.uri);
                            }
                        }
                    }
                    break;
                }
                // Group 13 cancels a download only through a bound cache service. There is no
                // intent fallback, so without a binding nothing happens.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem i = playlist.getItem(index);
                        if (i != null) {
                            audioCacheService.cancelDownload(i.uri);
                        }
                    }
                    break;
                }
                // Unknown groups return the superclass result directly, skipping the shared true
                // below.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart, which registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio553011_activity_title);

        // Inflates the music controls into the stub. setInflatedId(NO_ID) lets the inflated root
        // keep the id from its own layout.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);
            View controls = v.inflate();
            if (controls == null) {
                v.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the RecyclerView's size does not depend on its adapter contents, so
        // content changes do not trigger a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppInfo.getAppNameResId(this);
        }

        // fromSavedInstance is true when the info dialog was showing or a fetch was pending. It
        // forces a load with max age 0 below.
        boolean fromSavedInstance = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fromSavedInstance = showingTrackInfo;
            // These keys must match onSaveInstanceState exactly. A missing key reads as null,
            // false or the given default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fromSavedInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes straight into the title view.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(Extra_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is not already busy, this decides where the list comes from. For an
        // expandable list it requests a load with max age 0 or one day. For example, a fresh
        // launch without a dialog passes 86,400,000 ms.
        if (!Audio553011_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553011_track_types, R.array.Audio553011_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeInMilliseconds = (showingTrackInfo || fromSavedInstance
                        ? 0L : 86400000L);
                loadPlaylistWithMaxAge(maxAgeInMilliseconds);
            } else {
                // A non-expandable list is built directly from the four resource arrays. The modes
                // come from getShuffleMode and getRepeatMode, so stored preferences apply, and the
                // adapter is filled at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same id string.
                builder.id = "Audio553011/playlist_23";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio553011_track_files,
                        R.array.Audio553011_track_titles,
                        R.array.Audio553011_track_descriptions,
                        R.array.Audio553011_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshListAdapter();
            }
        } else {
            // The manager is busy. Flags are recomputed only on a fresh start, because restored
            // values already came from the bundle. Progress is requested if it is expanding and is
            // shown once the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553011_track_types, R.array.Audio553011_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio553011_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Builds dialog 2, the track info, and dialog 3, the indeterminate progress shown while info
     * is fetched. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2 : {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog hosts it. The reference is kept
                // so updateTrackInfoViews and onSaveInstanceState can reach its views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save does not
                                // reopen the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and discards
                // the dialog. This happens only when a task exists.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default : {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // setShowAsAction(2) is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits in the app
        // bar.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for lists that need it. A progress request made before the
        // menu existed is replayed now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same container used in onCreate.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the task's thread. References to the item and the service are
        // dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll position before expanding, so the reloaded list can be scrolled
            // back to the same row.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat items act only when a playlist exists, and only then count as handled.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Share prefers the service's now-playing text when the service is prepared, skipping
            // the no_track placeholder, and adds the uri of a remote current item. Otherwise it
            // uses the activity list's current item. Failing both, it falls back to the app name.
            case R.id.share: {
                String nowPlaying = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(playlistItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are saved at every pause, not only when leaving
        // the screen.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refreshed from the fields each time it shows. Dialog 3 starts the info fetch for
     * pendingItem each time it shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                updateTrackInfoViews();
                break;
            }
            case 3: {
                if (pendingItem != null) {
                    // For live streams, the StreamInfoTask runs on the uri unless the uri matches
                    // lastBadHtml; then the dialog opens at once with empty metadata.
                    if (pendingItem.type.isLiveStream()) {
                        if (isHtmlChanged(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Audio553011_StreamInfoListener(this, item));
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(pendingItem, StreamMetadata.empty());
                        }
                    } else {
                        // Other tracks use AssetInfoTask for bundled assets and FileInfoTask for
                        // anything else. Both report to a listener that holds this activity and
                        // the item.
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        Audio553011_TrackInfoListener listener = new Audio553011_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "Audio553011/playlist_23" and uri "a.mp3" open
                                // "Audio553011/playlist_23/a.mp3". Without a playlist the uri is
                                // used as it is.
                                if ((folder != null) && (!"".equals(folder))) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws an IOException when the asset cannot be opened as
                                // a file descriptor.
                                AssetFileDescriptor desc = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[] { desc });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Clearing infoTask and pendingItem keeps the fetch from being
                                // repeated after a recreation. The info dialog, without tags, is
                                // shown on the main thread.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio553011_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    this.handler.post(new Audio553011_TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is about to show,
     * using the same preference-first lookup as the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int menuID = (currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(menuID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
                int i = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(i);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the types 1 to 3 from setTypeAfterPermission, mapped to media types 1,
     * 2 and 4. An empty results array counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMediaType(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMediaType(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMediaType(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending values are cleared after every result, including codes passed to super, so
        // no request survives its answer.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable lists: refreshes ads and reads the manager status. EXPANDED expands
     * again, SAVED loads the file with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio553011_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set here and cleared again at the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read under the same name in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when set. A missing key reads back as null, which means no
        // fetch was pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows. Otherwise the key is
        // left out and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding, so a restart does not bind a second time. The
        // START action asks for player type 0.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound with the audio service; cacheConnection sets its files.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only when null, and onStop nulls it after
        // unregistering, so one registration matches each onStart.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio553011.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio553011.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.Audio553011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553011.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio553011.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called before the service connects, it shows the idle state. onServiceConnected calls it
        // again once the service is available.
        updateSeekBarState();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the list unless the manager is already saving or expanding.
        if ((playlistExpandable) && (!Audio553011_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        // Stops the cache sync. The task checks isCancelled in its loop and skips the redraw in
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while still binding is allowed because bindService already registered the
        // connection. Both flags are reset, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        stopTextBlink();
        // The cache service is bound on every onStart, so it is unbound here without a check.
        unbindService(cacheConnection);
        cacheBound = false;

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

        // With seekBar null, progressUpdater returns without posting again, so the one-second
        // update loop ends. The title view is looked up again next time.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress. onCreateOptionsMenu shows it again only if progress is
        // still pending.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
        // A background of -1 means no swatch color. Otherwise it colors the controls container,
        // and the primary color goes on to applyThemeColor.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The primary color is the given color or, for -1, the toolbar theme's primary text color. The
     * secondary color is the theme's inactive version of it. If color is -1 and no theme resolves,
     * the previous primary color stays.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryIconColor = color;
            }
        } else {
            primaryIconColor = color;
        }
        // The secondary color starts equal to primary and changes only when the toolbar theme
        // resolves.
        secondaryIconColor = primaryIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryIconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryIconColor);
        }
        ImageView previousView = (ImageView) findViewById(R.id.prev);
        if (previousView != null) {
            previousView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color. updateShuffleIcon and updateRepeatIcon
        // tint them again once the modes are known.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryIconColor);
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the ids this class looks up, although each lookup is
        // null-checked.
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that matches the cache service's records with the files on disk and, when a
     * service exists, with playback state. It returns Boolean changed, and onPostExecute redraws
     * the list when that is true and the task was not cancelled. It reads every value through
     * activity, which it dereferences without a check, so that field must be set before execute.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Audio553011 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a non-null Boolean, so the unboxing cannot fail.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if ((changed.booleanValue()) && (activity.recyclerView != null)) {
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
            Playlist list = activity.playlist;
            boolean changed = false;
            if ((list != null) && (activity.audioCacheService != null)) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so isSameAs is compared against an empty item.
                    boolean isPlayingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playing = (isPlayingThis ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop ends early once onStop cancels the task.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(playing);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached loses the flag when caching is
                                // disabled or its file is gone. A DOWNLOADED record without the
                                // flag gains it if the file exists and caching is on; otherwise it
                                // falls back to NONE. For example, with caching off, every cached
                                // record is unflagged.
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, QUEUED downloadable non-live items are
                                // downloaded. Records marked PLAYING or STREAMING that are not the
                                // current track of this list become STOPPED.
                                if ((autoDownload) && (status == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) &&
                                            (!item.type.isLiveStream())) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingThis || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the record is
                            // left as it is.
                            if ((isPlayingThis) && (isCurrentItem)) {
                                AudioCacheService cache;
                                CacheItem.CacheState cacheStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache = activity.audioCacheService;
                                        cacheStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cache = activity.audioCacheService;
                                        cacheStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cache = activity.audioCacheService;
                                    cacheStatus = CacheItem.CacheState.PAUSED;
                                }
                                cache.setItemStatus(uri, cacheStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file and flag checks run. Records that need no
                    // change are skipped with continue, so changed stays false for them.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
                AudioCacheService cache = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Moves the playing position of the service playlist over to the freshly loaded list.
    private void syncServicePlaylist(Playlist loadedList) {
        if ((audioService != null) && (loadedList != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                // Both callers assign playlist = loadedList before calling, so this compares the
                // service's list with the loaded list itself. When isIdentical reports a match, the
                // index handling below is skipped and only the playback state is carried over.
                if (!activePlaylist.isIdentical((Object) playlist)) {
                    // When the service holds a different playlist, nothing is copied. The service
                    // keeps its list and loadedList gets no index or state.
                    if (!activePlaylist.isSamePlaylist(loadedList)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise the item is searched in loadedList by identity, then by
                    // uri. For example, if a new track appears at the top, a track playing at
                    // index 3 is found at 4.
                    int activePlayingIndex = activePlaylist.getCurrentIndex();
                    if ((activePlayingIndex == -1) || (!AudioItem.areSame(activePlaylist.getItem(activePlayingIndex), audioService.getCurrentItem()))) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            activePlayingIndex = loadedList.indexOf(playingItem);
                            if (activePlayingIndex == -1) {
                                activePlayingIndex = loadedList.indexOfUri(playingItem.uri);
                            }
                        } else {
                            activePlayingIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves loadedList's own current index
                    // unchanged.
                    if (loadedList.isValidIndex(activePlayingIndex)) {
                        loadedList.setCurrentIndex(activePlayingIndex);
                    }
                }
                // Copies the playback state, so the list shows the service's state.
                loadedList.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED replace the activity list, NOT_LOADED
     * falls back to expanding, and ERROR with ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceIsPlayingList;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedList;
            if ("com.brirenex.lagutherain.Audio553011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced. It is true when the service has no list or
                // holds the same list as the old activity list.
                serviceIsPlayingList = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before replacement, so the loaded list takes the stored
                // preference modes, not whatever the file held.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedList = Audio553011_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshListAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back at once. The EXPANDED path does not save,
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (serviceIsPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarState();

                    // When the list is loaded while its track is paused, the time display starts
                    // blinking again.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.brirenex.lagutherain.Audio553011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable file leads to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.brirenex.lagutherain.Audio553011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceIsPlayingList = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedList = Audio553011_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshListAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceIsPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden after EXPANDED even when the manager returns no list.
                hideRefreshAction();
            } else if ("com.brirenex.lagutherain.Audio553011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirenex.lagutherain.Audio553011.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateValue = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (stateValue != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send an exact constant name.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateValue);
                    switch (state) {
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
     * Receives every audio service broadcast but ignores all of them unless the service is playing
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String stateView = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant: valueOf
                // throws NullPointerException on null and IllegalArgumentException on an unknown
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateView);
                switch (state) {
                    // Preparing shows the now-playing text, switches to the pause button, ends
                    // blinking and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTextBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time and shows the play button. The title is
                    // blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTextBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing reads the duration and position again through updateSeekBarState,
                    // which also restarts the one-second progress loop.
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopTextBlink();
                        break;
                    // Paused shows the play button and starts the blinking of the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is cached. onStop clears the
                // cache, and updateSeekBarState sets it again.
                if (seekBar != null) {
                    int current = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(current);
                    String currentTime = TimeFormatter.format(current);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the service is stopped and the title shows
                // something else, the new text is replaced by "", keeping the title blank after a
                // stop.
                String nowPlaying = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState currentState = audioService.getState();
                        if ((currentState == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and is saved as status text like any other
                // title.
                String error = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is saved and restored across
     * recreation.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The manager receives a playlist carrying only id, modes and owner class, together with the
     * resource arrays to fill it from. Its PLAYLIST_EXPANDED broadcast brings the result back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553011.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553011_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553011/playlist_23";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager receives the empty list, with only id, modes and owner, through static state
        // before the intent starts. The intent itself carries only resource ids and the file name.
        Audio553011_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553011_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553011_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553011_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553011_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553011_playlist.json");
        // Asks the manager to write the file after expanding, so the EXPANDED handler does not
        // need to save.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter once, then only swaps its playlist. It restores the saved scroll, then
     * handles any pending auto-play if a service reference exists.
     */
    private void refreshListAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio553011);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }    // Restore the last scroll position:
        restoreListPosition();

        if (playlist != null){
            // Automatically start playing this playlist:
            if (audioService != null) {
                // If there is a valid position to start at, do so:
                if (autoPlayTrack >= 0) {
                    // Auto-play starts only when the service is stopped, or paused on a different
                    // list. A track of this list that is playing or paused is left alone.
                    // autoPlayTrack is cleared either way, so it never fires twice.
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            ((audioService.isPaused()) && (!isSame))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            ((audioService.isPaused()) && (!isSame))) {
                        playTrackAt(0);
                    }
                } else {
                    // With nothing pending it returns early. Without a service reference, the
                    // service connection handles auto-play later.
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // A private preferences file shared by every screen that uses this name. It holds the
        // PLAYLIST_MODE and REPEAT_MODE keys.
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because readSavedRepeatMode defaults to OFF, the playlist and
     * service fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: stored mode, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Falls back to OFF when nothing is stored. valueOf throws for a stored name that is no longer
     * a RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        return result;
    }

    /**
     * Falls back to SEQUENTIAL when nothing is stored, and stored names must match a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        return result;
    }

    private void restoreListPosition()
    {
        // Uses this activity's own preferences from getPreferences, a different file from
        // getAppPreferences. Without a saved value it scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // The first fully visible row is -1 when no row is fully visible, for example with an
            // empty list. It is saved as 0 then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are written next to the scroll index, and
                    // only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with both a service and a list, and isSamePlaylist matching the service's list.
     * Most playback controls and broadcasts depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * True when there is no TelephonyManager or it reports any phone type other than
     * PHONE_TYPE_NONE. The ringtone menu entry and the ringtone check in setAsMediaType depend on
     * it.
     */
    private boolean isTelephonyUnavailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isStorageMounted() {
        // Only the fully mounted state counts. Read-only media returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it sets
     * progressPending, which onCreateOptionsMenu and onSaveInstanceState carry forward.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh item if it exists and always clears the pending flag, so a later menu
     * creation does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Looks up the seek bar again on each call. Without a service, or while another list plays, it
     * shows the idle state and redraws the list. Otherwise it reads duration and position,
     * restarts the progress loop while playing, and installs the drag listener.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTextBlink();
                // Just redraw the list:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing useful is shown, so an
                    // error message or a blank left after a stop is not overwritten.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int current = audioService.getCurrentPosition();
                    String currentTime;
                    // A position of -1 means unknown and shows 0:00, as does a duration of -1 for
                    // the total time.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        currentTime = TimeFormatter.format(current);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    // Starts the one-second loop of progressUpdater, which keeps posting itself
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. A drag seeks the service only while it
                // plays this list, but the elapsed time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Hands the current list to the manager through static state, then sends the SAVE request for
     * the same JSON file name used for loading.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553011.PlaylistManager.action.SAVE", null,
                this, Audio553011_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553011_playlist.json");
        Audio553011_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the timer and forces the time visible, so a blink caught mid-cycle does not leave the
     * time hidden. Nothing happens when the timer or the view is missing.
     */
    private void stopTextBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid index. The group ids (6 info, 1 to 3 sounds, 4 share) and the
     * position as item id are exactly what onContextItemSelected reads. Info is offered only for a
     * non-null item, and the ringtone only when isTelephonyUnavailable is true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isTelephonyUnavailable()) {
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
        return getString(R.string.Audio553011_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return Analytics_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Reads the parent class names from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Refreshes the seek bar and elapsed time, then posts itself again 1000 ms later while
     * playing. A null service, a null seek bar or stopped playback ends the loop. A position of -1
     * shows 0:00, and SeekBar clamps the negative progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int current = audioService.getCurrentPosition();
            if (current != -1) {
                seekBar.setProgress(current);
                String currentTime = TimeFormatter.format(current);
                setCurrentTimeText(currentTime);
            } else {
                seekBar.setProgress(current);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef, and the result is null-checked below
            // before the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // serviceBound is set before this call, so the refresh already sees the new service.
            updateSeekBarState();

            if (audioService != null) {
                boolean isBlinking = (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused));
                if (isBlinking) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // An empty service gets this list. A service already on the same list keeps its
            // object, which the activity and adapter then adopt, so both share one current index
            // and state.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // Just redraw the list:
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(serviceList);
                    }
                }
                // Auto-play runs after the list is handed over, so playTrackAt gives the service
                // the right list.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are refreshed on connection because the service can now answer the fallbacks
            // in getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its stale reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared audio_cache.dat store first, then calls mergeAndDelete with this
            // screen's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553011_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears serviceHandle along with the cache flag.
            serviceHandle = null;
        }
    };

    // Blinks the elapsed time display.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips between visible and invisible, so repeated runs make the elapsed time
            // blink. stopTextBlink restores visibility.
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
