/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and drives an AudioService by starting it with action intents while bound to it.
 * onStart binds the audio and cache services and registers three local broadcast receivers; onStop
 * undoes all of it, so service events reach the screen only while it is started. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio553019_PlaylistManager, which hands the result back through its static current playlist
 * plus a broadcast. Track info runs through a progress dialog (id 3) that starts a background
 * lookup, then a details dialog (id 2). Setting a track as ringtone, notification or alarm passes
 * through write-settings and storage permission steps, with the pending type and position kept in
 * two fields between them. Shuffle and repeat modes are stored in shared preferences and read back
 * whenever the controls or menus are refreshed.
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
 * Implements the adapter's click and context-menu callbacks itself, so refreshPlaylistView passes
 * this activity three times: as context, as item click listener and as context menu listener.
 */
public class Audio553019 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * Shared by every instance of the activity; only isParentReachable consults it.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Resource id of the app name, -1 until onCreate fills it from AppInfo; both share actions use
     * it for the fallback text when no track text can be built.
     */
    int sourceId = -1;
    /**
     * Obtained in onCreate; the three receivers are registered on it in onStart and unregistered
     * in onStop, so these broadcasts reach the activity only while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Pending sound request waiting on a permission step: arg1 is the menu type (1 ringtone, 2
     * notification, 3 alarm) and arg2 the playlist position. -1 in either means nothing is
     * pending, and every outcome, granted or refused, resets both to -1.
     */
    private int pendingPermissionArg1 = -1;
    private int pendingPermissionArg2 = -1;
    /**
     * Read from PodcastPreferences on each onStart; the service intents built in this class still
     * pass player type 0 in their extras.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so repeated shuffle or repeat taps replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Placeholder colors; applyThemeColors overwrites both in onCreate and again whenever the
     * toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound follows the audio connection callbacks, while bindRequested is set when
     * bindService is called and cleared in onStop. Together they keep onStart from binding twice
     * and tell onStop whether unbindService must be called.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // Menu management
    private boolean ringtoneMenuEnabled = true;

    /**
     * Feature switches for the track context menu, together with ringtoneMenuEnabled above; each
     * gates both adding its entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true the toolbar share item is forced to show as an action with the share icon; when
     * false it is removed from the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Last swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state, and
     * compared with the no_track string to decide whether a title may be replaced.
     */
    private String statusText;
    // Audio components
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart only while these fields are null, and set
     * back to null in onStop so the next start registers fresh ones.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Playlist and cache
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop; see CacheSyncTask for what it reconciles.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource arrays need the playlist manager to expand them; restored from saved
     * state and checked in onRestart and onStop to load, expand or save the list.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; onCreate resets it
     * and onServiceConnected or refreshPlaylistView consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Looked up in onCreate and used without null checks in several methods through getAdapter, so
     * the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Progress display
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blinking current-time label, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Flashes the current-time label while playback is paused by toggling it between visible and
     * invisible. It is started on the Paused state and stopped by stopBlinking, which also leaves
     * the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved with the instance state.
     */
    private boolean needRefresh;
    /**
     * Refresh menu item, held only while needRefresh is true; null before the menu has been built.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh activity made before refreshItem existed;
     * onCreateOptionsMenu applies it once the item can be found.
     */
    private boolean progressWhenReady;

    // Track info dialog
    private View infoView;
    /**
     * Scroll offset of the ScrollView inside infoView, the track info layout inflated when dialog
     * 2 is created. It is saved on rotation and reapplied after the description has been laid out.
     */
    int infoScrollY;
    /**
     * Texts shown by the info dialog. fillTrackInfo fills them for a new lookup and onCreate
     * restores them, so a recreated dialog shows the same content.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched and the task fetching it; clearTrackInfo drops both once a
     * result arrives, and onDestroy or cancelling the progress dialog cancels the task.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled;
     * updateTrackInfoViews does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingTrackInfo;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none. It is read only on a fresh
     * launch and reset to -1 after the first chance to play it.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Compared against stream uris by isNewBadHtml and carried across recreation under the
     * "LastBad7Html" key; volatile so a write made on another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so after a pause the loop ends at its next tick and updateSeekBar has to
     * start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int progress = audioService.getCurrentPosition();
            // A position of -1 shows "0:00" in the time label.
            if (progress != -1) {
                seekBar.setProgress(progress);
                String timeText = TimeFormatter.format(progress);
                setCurrentTimeText(timeText);
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share and now-playing line. Title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)"; a remote item then adds " " and its uri. Without a title the uri alone is used.
     * With no uri either, or for a null item, the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle;
        if (item == null) {
            trackTitle = "";
        } else {
            trackTitle = item.title;
            // An untitled item falls back to its uri alone, without artist, album or year and
            // without the remote suffix added below.
            if ((trackTitle == null) || (trackTitle.length() <= 0)) {
                trackTitle = item.uri;
                if ((trackTitle == null) || (trackTitle.length() <= 0)) {
                    trackTitle = "";
                } else {
                    trackTitle = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only the present values are joined with ", " inside one pair of brackets: artist
                // "A" and album "B" give "Song (A, B)", and a year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Reached only for titled items; a remote item also shows where it plays from, so
                // "Song" with uri U becomes "Song U".
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
        }
        // The assembled text is wrapped in the listening_to format string; an empty text stays
        // empty so each caller can substitute its own fallback.
        trackTitle = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return trackTitle;
    }

    /**
     * Storage permission step for setting a sound, reached once write-settings access is
     * confirmed. It records type and position first so the later callbacks can find them. When
     * storage write access is already granted (checkSelfPermission returns 0, PERMISSION_GRANTED)
     * it acts at once; otherwise it either explains and asks, or asks directly.
     */
    private void requestSoundPermission(int type, int pos) {
        pendingPermissionArg1 = type;
        pendingPermissionArg2 = pos;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog asks the system again only when the positive button is chosen;
            // the negative button, any other button and cancel all forget the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // default sits with case -2, so any button other than the
                                    // positive one (-1) clears the pending request.
                                    default:
                                    case -2:
                                        pendingPermissionArg1 = -1;
                                        pendingPermissionArg2 = -1;
                                        break;
                                    case -1:
                                        // The type doubles as the request code, so
                                        // onRequestPermissionsResult can pick its matching case 1,
                                        // 2 or 3.
                                        ActivityCompat.requestPermissions(Audio553019.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionArg1);
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionArg1 = -1;
                                pendingPermissionArg2 = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                return;
            }
        } else {
            // Maps the menu type to the sound kind setSoundFromTrack passes on; per
            // getSoundTypeLabel 1 is ringtone, 2 notification and 4 alarm, so menu type 3 becomes
            // kind 4.
            switch (type) {
                case 1:
                    setSoundFromTrack(pos, 1);
                    break;
                case 2:
                    setSoundFromTrack(pos, 2);
                    break;
                case 3:
                    setSoundFromTrack(pos, 4);
                    break;
            }
            pendingPermissionArg1 = -1;
            pendingPermissionArg2 = -1;
            return;
        }
    }

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Audio connection. On connect it takes the service from the binder, refreshes the controls,
     * then reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            audioService =
                    (AudioService) ((ServiceBinder) service)
                            .serviceRef.get();
            serviceBound = true;
            // updateSeekBar runs before the playlist reconciliation below, so it judges
            // isCurrentPlaylistPlaying against the activity's existing list.
            updateSeekBar();
            if ((audioService != null)
                    && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                // Reconnecting to a paused service that holds this playlist resumes the blinking
                // time label.
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist newList = audioService.getPlaylist();
                // An empty service adopts this list without auto-play. If the service already
                // holds the same playlist, the activity switches to the service's instance and
                // repoints the adapter, so both share one current index and shuffle order. A
                // different playlist in the service is left alone.
                if ((newList == null) || (newList.size() == 0)) {
                    newList = playlist;
                    audioService.setPlaylist(newList);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(newList)) {
                    playlist = newList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newList);
                    }
                }
                // A specific launch track wins over the generic auto-play request; both flags are
                // cleared so refreshPlaylistView will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed after every connect; getShuffleMode and getRepeatMode fall
            // back to the service only when neither preferences nor a playlist supply a mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The shared cache file is selected before mergeAndDelete is called with the
            // activity's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio553019_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTrackInfo = null;
        }
    };

    /**
     * Asks the playlist manager service to load the saved list from "Audio553019_playlist.json",
     * passing maxAge in milliseconds; the outcome arrives later as a broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553019.PlaylistManager.action.LOAD",
                null, this, Audio553019_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
                "Audio553019_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Builds the dialog texts for one track. With stream metadata, title "Radio" and stream title
     * "Song" give "Radio", two line separators, then "Song"; the listener block lists status,
     * current and unique listeners, peak, maximum and bitrate on separate lines.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata result) {
        // StreamMetadata.empty() is compared by reference. For any other result, getSongTitle
        // never returns null.
        if ((result != null) && (result != StreamMetadata.empty())) {
            String property = System.getProperty("line.separator");
            String streamTitle = result.getSongTitle();
            if (streamTitle.length() > 0) {
                infoTitle = item.title + property + property + streamTitle;
            } else {
                infoTitle = item.title;
            }
            // Status 0 selects the offline text and any other value the online text.
            String shoutcastInfo = getString(
                    result.status == 0
                            ? R.string.metadata_status_offline
                            : R.string.metadata_status_online) + property
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + property
                    + getString(R.string.metadata_peak_listeners,
                    result.peakListeners) + property
                    + getString(R.string.metadata_max_listeners,
                    result.maxListeners) + property
                    + getString(R.string.metadata_bitrate, result.bitrate);
            infoShoutcast = shoutcastInfo;
        } else {
            infoTitle = item.title;
            infoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so those sections stay hidden; only the
        // title, listener block and description can show.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    // Clears the pending lookup and shows the track info dialog on the UI thread
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 dismisses the progress dialog and discards it, so a later
                    // showDialog(3) builds a new one.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    // The scroll is reset only after fillTrackInfo has replaced the text, so a new
                    // track never opens at the previous scroll offset.
                    prepareTrackInfoDialog();
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // then calls updateTrackInfoViews, which does nothing while the flag is false.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the pending lookup without cancelling it; showTrackInfo calls it when a result has
     * arrived.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        infoScrollY = 0;
    }

    /**
     * Copies the info texts into dialog 2. Each section has a heading, a separator line and a text
     * view, all hidden with GONE when its value is null or empty and shown otherwise, and every
     * lookup tolerates a missing view. It only acts while the dialog is flagged as showing and its
     * layout exists.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && (infoView != null)) {
            // Title
            TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                if ((infoTitle != null) && (infoTitle.length() > 0)) {
                    text = infoTitle;
                } else {
                    // A null or empty title shows the track_has_no_title text instead of a blank
                    // line.
                    text = getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }

            // Artist
            View view = infoView.findViewById(R.id.artist_heading);
            View separatorView = infoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) infoView.findViewById(R.id.artist_text);
            if ((infoArtist == null) || (infoArtist.length() <= 0)) {

                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            } else {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Album
            view = infoView.findViewById(R.id.album_heading);
            separatorView = infoView.findViewById(R.id.album_line);
            textView = (TextView) infoView.findViewById(R.id.album_text);
            if ((infoAlbum == null) || (infoAlbum.length() <= 0)) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            } else {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Year
            view = infoView.findViewById(R.id.year_heading);
            separatorView = infoView.findViewById(R.id.year_line);
            textView = (TextView) infoView.findViewById(R.id.year_text);
            if ((infoYear == null) || (infoYear.length() <= 0)) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            } else {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Shoutcast data
            view = infoView.findViewById(R.id.shoutcast_heading);
            separatorView = infoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if ((infoShoutcast == null) || (infoShoutcast.length() <= 0)) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            } else {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Description
            view = infoView.findViewById(R.id.description_heading);
            separatorView = infoView.findViewById(R.id.description_line);
            textView = (TextView) infoView.findViewById(R.id.description_text);
            if ((infoDescription == null) || (infoDescription.length() <= 0)) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            } else {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new description has been laid out
                    // and the scroll range covers it. It reapplies infoScrollY, which is 0 for a
                    // new track and the saved offset after recreation.
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    // Dialog management
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument (-1
        // positive, -2 negative); backing out of the dialog goes to the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // True if the value is set and differs from the last recorded bad one
    private boolean isNewBadHtml(String html) {
        // A null lastBadHtml makes every non-null uri count as new.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, refreshes the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the toast if one is given; the
     * options menu passes null and so shows none.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist newList;
        if (audioService != null) {
            newList = audioService.getPlaylist();
        } else {
            newList = null;
        }
        if (newList != null) {
            newList.shuffleMode = shuffleMode;
            // The service list is reshuffled only when playlist is null or hasSameOrder reports a
            // different order, so a service list already in the same order as the freshly shuffled
            // one is left as it is.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || (!newList.hasSameOrder(playlist)))) {
                newList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the preference before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Tints the shuffle button: SEQUENTIAL resets the icon and uses indicatorColor, SHUFFLE keeps
     * the icon and uses accentColor. Any other mode resets icon and tint itself and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton;
        int color;
        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's list, refreshes the indicator
     * and stores the mode name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Picks the repeat icon and tint: ONE_TRACK shows the repeat-one icon, ALL_TRACKS and
     * ONE_TRACK end up tinted with accentColor and OFF with indicatorColor, applied by the shared
     * setColorFilter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton;
        int color;
        repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    // ItemClickListener implementation
    @Override
    public void onItemClick(int index) {
        // A negative index is ignored before it can reach playTrackAt.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // ContextMenuListener implementation
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Fills the long-press menu for one row. Each entry carries the track index as its item id
        // and the action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
        // which onContextItemSelected decodes.
        if ((playlist == null) || (!playlist.isValidIndex(index))) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The info entry needs a real item; without one the header falls back to a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices that report a phone type.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553019_activity_title);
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
        // Whether the parent screen can be reached is decided by the shared themeHelper for the
        // "material" key.
        return themeHelper.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the system write-settings screen opened by
        // requestWriteSettingsPermission. If access is now granted and a request is still pending,
        // it continues to the storage permission step; otherwise the pending request is dropped.
        // super is called in every case.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionArg1 != -1) && (pendingPermissionArg2 != -1)) {
                        requestSoundPermission(pendingPermissionArg1, pendingPermissionArg2);
                    }
                } else {
                    pendingPermissionArg1 = -1;
                    pendingPermissionArg2 = -1;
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
    public void onClick(View v) {
        // Handles the music control buttons by starting the service with action intents. Play,
        // pause and stop do nothing until the service is bound, while prev and next then only move
        // the selection in the list.
        if (v == null) {
            return;
        }

        int viewId = v.getId();


        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the service this list and asks it to play the list's current index, 0
                // when there is no list, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX",
                        trackIndex);
                intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist the service changes track; otherwise only the
            // list's own current index moves and the rows are redrawn, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL turns shuffle on and any other mode turns it off, each with a
            // confirming toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes a context-menu choice: the item id is the track index and the group id the
        // action. Groups 1 to 3 set sounds, 4 shares, 6 shows track info and 11 to 19 drive
        // downloads and playback of one track. Any handled group returns true, even when its
        // feature flag blocked the action.
        int index = item.getItemId();
        // An item id of -1 carries no track index, so the item is left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs write-settings access first: with it the request goes
                    // straight to the storage permission step, without it the user is asked to
                    // grant access and the request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, index);
                        break;
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, index);
                        break;
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, index);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, index);
                        break;
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text falls back to the listening_to string with the app
                            // name when the item yields no text.
                            String nowPlaying = buildNowPlayingText(audioItem);
                            String sharePrompt = nowPlaying;
                            if (sharePrompt.length() == 0) {
                                sharePrompt = getString(R.string.listening_to, AppInfo
                                        .getAppName(this, sourceId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", sharePrompt);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The info lookup starts in onPrepareDialog(3), which reads pendingItem,
                        // so it is set before the progress dialog is shown.
                        pendingItem = audioItem;
                        showDialog(3);
                    }

                }
                break;
            // Download and play: only for downloadable items that are not live streams. A PLAY
            // intent for this track, carrying the playlist id, manager prefix, title and a pending
            // LOAD intent for the saved list, is wrapped in a PendingIntent and handed to the
            // cache service with the download request and autoplay set.
            case 11:
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(index);
                if ((audioItem != null) && (audioItem.isDownloadable())
                        && (!audioItem.type.isLiveStream())) {
                    PendingIntent cacheItemIntent = null;
                    // Each PendingIntent gets its own code from RequestCodes.next(), so the play
                    // intent and the nested load intent are kept apart from other pending intents
                    // with the same action and component.
                    int requestCode = RequestCodes.next();
                    // This local copy shadows the field for the rest of the case.
                    Playlist playlist = this.playlist;
                    String trackTitle = audioItem.title;
                    Intent intent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",
                            null, this, AudioService.class);
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX",
                            index);
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE",
                            0);
                    if (playlist != null) {
                        intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID",
                                playlist.id);
                    }
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio553019_PlaylistManager.getActionPrefix());
                    if ((trackTitle != null) && (trackTitle.isEmpty() == false)) {
                        intent.putExtra("com.brirenex.lagutherain.extra.TITLE",
                                trackTitle);
                    }
                    Intent playlistLoadIntent = Audio553019_PlaylistManager.createLoadIntent(this,
                            "Audio553019_playlist.json");
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    playlistLoadIntent, 0));
                    cacheItemIntent = PendingIntent.getService(this,
                            requestCode, intent, 0);
                    if (cacheItemIntent != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with the uri, the autoplay flag and the
                        // pending play intent as extras.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri,
                                    false, true, cacheItemIntent);
                        } else {
                            intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                            intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT",
                                    cacheItemIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: the same checks as group 11, with autoplay false and no intent to
            // fire.
            case 12:
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(index);
                if ((audioItem != null) && (audioItem.isDownloadable())
                        && (!audioItem.type.isLiveStream())) {
                    if (cacheService != null) {
                        cacheService.downloadItem(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one the choice is
            // ignored.
            case 13:
                if (playlist == null) {
                    break;
                }
                if (cacheService == null) {
                    break;
                }
                audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }
                cacheService.cancelDownload(audioItem.uri);
                break;
            // Pause (16) and stop (17) act only when the service holds this playlist and the
            // chosen row is its current track, so choosing them on any other row changes nothing;
            // playlistWasReset just holds that test's result.
            case 16:
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }

                boolean playlistWasReset;
                playlistWasReset = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        playlistWasReset = true;
                    }
                }
                if (!playlistWasReset) {
                    break;
                }
                // startPosition and auto-play are reset before the pause action is sent.
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent32 = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent32);
                break;
            case 17:
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }

                playlistWasReset = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        playlistWasReset = true;
                    }
                }
                if (!playlistWasReset) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent33 = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent33);
                break;
            // Both groups simply play the chosen row.
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Resets the stored position of a row to 0. For the current track of this playlist the
            // service also seeks to 0; for other rows only the cache value is cleared, which needs
            // a bound cache service. scrollToTop only records whether anything changed and so
            // whether the rows are redrawn.
            case 18:
                boolean scrollToTop;
                if (audioService == null) {
                    break;

                }
                if (playlist == null) {
                    break;
                }
                scrollToTop = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        scrollToTop = true;
                    }
                }
                if (scrollToTop) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemInt(playlist.getUri(index), 0);
                    }
                    scrollToTop = true;
                } else if (cacheService != null) {
                    cacheService.setItemInt(playlist.getUri(index), 0);
                    scrollToTop = true;
                }
                if (scrollToTop) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy, directly through a bound cache service or otherwise through
            // a DELETE intent to AudioCacheService.
            case 19:
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.deleteItem(audioItem.uri);
                    break;
                }
                Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI",
                        audioItem.uri);
                startService(intent);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, then sets up the playlist. The music controls are inflated from a
        // ViewStub, every control is wired to onClick, saved dialog and refresh state is restored,
        // and the playlist is either built from resource arrays or requested from the playlist
        // manager.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio553019_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(-1);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = AppInfo.getAppNameResId(this);
        }
        boolean gettingInfo = false;
        boolean isLive = false;
        // A saved pendingItem means a track info lookup was interrupted by recreation; gettingInfo
        // records that for the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (pendingItem != null) {
                gettingInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not auto-play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the playlist manager is idle, an expandable list is loaded from the saved file, and
        // a fixed list is built directly from the four resource arrays with the stored modes.
        if (Audio553019_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio553019_track_types,
                    R.array.Audio553019_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, in the usual case,
                // and 0 when the info dialog was open or a lookup was pending.
                startPlaylistLoad((!(showingTrackInfo) && (!gettingInfo)) ? (24L * 60L * 60L * 1000L) : 0L);
            } else {
                // The id "Audio553019/playlist_28" is the same id expandPlaylist gives its list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553019/playlist_28";
                builder = builder.addTracks(this,
                        R.array.Audio553019_track_files,
                        R.array.Audio553019_track_titles,
                        R.array.Audio553019_track_descriptions,
                        R.array.Audio553019_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading or expanding no new request is sent, and its
            // result arrives later through PlaylistManagerReceiver. A fresh start still notes
            // whether the list is expandable and keeps the refresh item for it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio553019_track_types,
                        R.array.Audio553019_track_files);
                isLive = playlistExpandable;
                needRefresh = isLive;
            }
            // An expansion already running expands the refresh item's action view, or, since the
            // menu does not exist yet, defers that through progressWhenReady.
            if (Audio553019_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the colors from the toolbar theme;
        // onToolbarSwatchReady later calls it again with the swatch's text color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info, and dialog 3 is the indeterminate progress dialog shown while
        // that info is fetched.
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so later
                                // updateTrackInfoViews calls do nothing and a recreated activity
                                // does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog cancels the running lookup and removes the
                    // dialog; when no task is running the dialog simply closes.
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
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is pinned to the toolbar with the share icon.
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
        // The refresh item exists only for expandable lists. A refresh requested before the menu
        // was built (progressWhenReady) is applied now that the item can be found.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // cancel(true) allows the lookup's worker thread to be interrupted; the task, item and
        // service references are then dropped before the superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items change the mode but leave handled false, so the item is also passed to
        // super. Repeat items count as handled only when a playlist exists.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.repeat_mode_off:
                if (playlist == null) {
                    handled = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    handled = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    handled = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text: with a prepared service, its now-playing text (unless it is the
                // no_track placeholder) plus the uri of a remote item; otherwise the text built
                // from this list's current item; if both are empty, the app name in the
                // listening_to format.
                String nowPlaying = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && (item1.isRemote())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(item2);
                }
                String sharePrompt = nowPlaying;
                if (sharePrompt.length() == 0) {
                    sharePrompt = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", sharePrompt);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // The stop item is marked handled even without a service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }
        if ((!handled) && (super.onOptionsItemSelected(item))) {
            handled = true;
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row together with the player state and current track.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a dialog is about to show. For dialog 2 it fills the views; for dialog 3
        // it starts the lookup for pendingItem, or posts the error runnable when no item is set.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch metadata from the uri with StreamInfoTask, unless
                // isNewBadHtml rejects the uri; then the dialog shows straight away with
                // StreamMetadata.empty(), which fillTrackInfo treats as having no metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio553019_StreamInfoListener(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Files and assets are read by a task reporting to
                    // Audio553019_TrackInfoListener; pendingTask is set before execute so
                    // cancelling the dialog can stop it.
                    pendingItem = item;
                    final Audio553019_TrackInfoListener fileListener = new Audio553019_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask loadTask = new AssetInfoTask(fileListener);
                        pendingTask = loadTask;
                        try {
                            // For assets the uri is relative to the playlist folder. Folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null folder
                            // uses the uri alone, as does a playlist that is not loaded yet.
                            String path = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && ("".equals(folder) == false)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            loadTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio553019_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset items hand their uri to FileInfoTask.
                        FileInfoTask loadTask = new FileInfoTask(fileListener);
                        pendingTask = loadTask;
                        loadTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {

                handler.post(new Audio553019_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle and repeat submenu checkboxes
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int toCheck;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    toCheck = R.id.shuffle_mode_off;
                } else {
                    toCheck = R.id.shuffle_mode_on;
                }
                MenuItem toCheckItem = shuffleMenu.findItem(toCheck);
                if (toCheckItem != null) {
                    toCheckItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                repeatMode = getRepeatMode();
                // Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        toCheck = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        toCheck = R.id.repeat_mode_single;
                        break;
                    default:
                        toCheck = R.id.repeat_mode_off;
                        break;
                }
                MenuItem toCheckItem = repeatMenu.findItem(toCheck);
                if (toCheckItem != null) {
                    toCheckItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestSoundPermission, which used the type as code. A
        // grant sets the sound for the remembered position, mapping type 3 to kind 4 as there; a
        // refusal does nothing. The pending request is cleared for every code, including those
        // passed to super.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingPermissionArg2, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingPermissionArg2, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingPermissionArg2, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionArg1 = -1;
        pendingPermissionArg2 = -1;
    }

    @Override
    protected void onRestart() {
        // On return to a stopped screen an expandable list is refreshed according to the manager's
        // saved status: EXPANDED triggers a new expansion, SAVED a load with a one-day max age,
        // and any other status nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio553019_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24L * 60L * 60L * 1000L);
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
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here mirror the ones onCreate reads back.
        super.onSaveInstanceState(outState);
        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate reads the default 0.
        if ((showingTrackInfo) && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = (scrollView.getScrollY());
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Opens the connections for the visible span: binds the audio service unless already bound
        // or requested, binds the cache service, registers the three local receivers and refreshes
        // the controls. onStop undoes each of these.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound)
                && (!bindRequested)) {
            bindRequested = true;
            // The START intent used for binding carries player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; cacheConnection sets its cache files.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter intentFilter;
        // Receivers are created only when null; onStop sets them back to null after unregistering
        // them.
        if (serviceReceiver == null) {
            // Service events: state, now-playing text, position, track change and error.
            intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.brirenex.lagutherain.Audio553019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553019.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Controls are refreshed once here; updateSeekBar runs again when the service connects.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: saves an expandable list when the manager is neither saving nor
        // expanding, cancels cacheTask, unbinds both services, unregisters the receivers and drops
        // cached views.
        super.onStop();
        if (playlistExpandable) {
            boolean expandNotActive = !Audio553019_PlaylistManager.isSavingOrExpanding(this);
            if (expandNotActive) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested alone is enough to unbind, since a bind that has not connected yet is
        // still registered with the connection.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        stopBlinking();
        unbindService(cacheConnection);
        cacheBound = false;

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping titleView and seekBar makes setTrackTitle and updateSeekBar look them up again
        // after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // A swatch of -1 means none: the controls' background stays as it is, but the colors are
        // still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlBackground != null) {
                musicControlBackground.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int bodyTextColor) {
        // The accent is the given body text color, or with -1 the primary text color of the
        // toolbar theme, left unchanged if the theme cannot be resolved. The indicator color is
        // the theme's inactive variant of the accent, or the accent itself without a theme.
        if (bodyTextColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = bodyTextColor;
        }
        indicatorColor = accentColor;
        int resId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (resId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }
        // Play, pause, prev, next and the time and title texts take the accent color; shuffle and
        // repeat take the indicator color until their update methods retint them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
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
            imageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);

        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to expand the resource arrays into a full list. A list with
        // only id, modes and owner class set is published first through setCurrentPlaylist, then
        // the EXPAND intent names the four arrays and the save file and asks for a save after
        // expanding.
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553019.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio553019_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553019/playlist_28";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio553019_PlaylistManager.setCurrentPlaylist(builder.build());


        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553019_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553019_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553019_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553019_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
                "Audio553019_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The refresh item shows its action view until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status hides it.
        showRefreshItem();
    }

    private void refreshPlaylistView() {
        // Binds the playlist to the list view, restores the scroll position, then runs any pending
        // auto-play. The adapter is created once with this activity as context, click listener and
        // context menu listener; later calls only swap the playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio553019));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }
        restoreListPosition();
        // Auto-play needs both a playlist and a bound service; otherwise the request stays pending
        // for onServiceConnected.
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean playlistEquals = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play is allowed when the service is stopped, or paused on a different playlist.
            // A playing service is never interrupted and one paused on this same playlist stays
            // paused, yet the request is consumed either way.
            boolean autoPlayAllowed = audioService.isStopped();
            if ((!autoPlayAllowed) && (audioService.isPaused())
                    && (playlistEquals == false)) {
                autoPlayAllowed = true;
            }
            if (autoPlayAllowed) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean playlistEquals = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean autoPlayAllowed = audioService.isStopped();
            if ((!autoPlayAllowed) && (audioService.isPaused())
                    && (playlistEquals == false)) {
                autoPlayAllowed = true;
            }
            if (autoPlayAllowed) {
                playTrackAt(0);
            }
            autoPlayPending = false;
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

    private void setSoundFromTrack(int position, int setAs) {
        // Checks in order: external storage mounted, a playlist, a valid position, not a live
        // stream and, for a ringtone (kind 1), a phone type. Each failure shows a toast; success
        // starts SetRingtoneService with the item, the playlist folder and the kind.
        AudioItem singleItem = null;
        if (isExternalStorageMounted() == false) {
            String id = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(setAs));
            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist.isValidIndex(position)) {
            singleItem = playlist.getItem(position);
        }
        if (singleItem != null) {
            if (singleItem.type.isLiveStream()) {
                String id = getString(R.string.unable_to_set_live_stream,
                        getSoundTypeLabel(setAs));
                Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                return;
            }
            if ((hasTelephony() == false) && (setAs == 1)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM",
                    singleItem);
            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE",
                    setAs);
            startService(intent);
            return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();

    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings access to check.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // Asks whether to open the system write-settings screen for this package. The positive
        // button opens it with request code 50, answered in onActivityResult; the negative button,
        // other buttons and cancel forget the pending request.
        pendingPermissionArg1 = type;
        pendingPermissionArg2 = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingPermissionArg1 = -1;
                                pendingPermissionArg2 = -1;
                                break;
                            case -1:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brirenex.lagutherain"));

                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionArg1 = -1;
                                pendingPermissionArg2 = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionArg1 = -1;
                        pendingPermissionArg2 = -1;
                    }
                });
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony, while PHONE_TYPE_NONE, as on a device
        // without a phone radio, counts as none.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing.
        if ((toastText == null) || (toastText.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }


    }

    private void expandPlaylistAndStore(Playlist passedPlaylist) {
        // Gives the service a freshly loaded or expanded list while keeping its place. If the
        // service's list is not identical to this activity's list, the new list must still be the
        // same playlist or the service is left untouched; the index then comes from the service's
        // list when its item matches the service's current item, else the new list is searched by
        // item and then by uri.
        if ((audioService == null) || (passedPlaylist == null)) {
            return;
        }
        Playlist currentList = audioService.getPlaylist();
        if (currentList != null) {
            if (!currentList.isIdentical((Object) playlist)) {
                if (currentList.isSamePlaylist(passedPlaylist) == false) {
                    return;
                }
                int index = currentList.getCurrentIndex();
                if ((index == -1) || (!AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem()))) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = passedPlaylist.indexOf(item);
                        if (index == -1) {
                            index = passedPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 from a failed search leaves the new list's own current index as
                // it was.
                if (passedPlaylist.isValidIndex(index)) {
                    passedPlaylist.setCurrentIndex(index);
                }
            }
            // The new list inherits the service's playback state, and the service then switches to
            // it from position 0.
            passedPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(passedPlaylist);
        audioService.startPosition = 0;
    }

    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean mounted = "mounted".equals(state);
        return mounted;
    }

    private boolean cachedFileExists(String localUri) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service gives for that name.
        return (cacheService != null) && (localUri != null) && (localUri.length() > 0)
                && new File(cacheService.getItemPath(localUri)).exists();
    }

    private void showRefreshItem() {
        // Expands the refresh item's action view, or, before the menu exists, remembers the
        // request in progressWhenReady.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // Collapses the action view and clears any deferred request.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up afresh on each call. When the service is absent or holds
        // another playlist, every control resets: disabled bar, "0:00" times, no_track title, no
        // blinking and redrawn rows.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Progress and duration come only from a prepared service, and -1 for either shows
                // "0:00". The title is taken from the service only when the title view is not
                // cached yet, no status is set or it shows no_track.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int progress = audioService.getCurrentPosition();
                    String timeText;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);
                    progress = audioService.getDuration();
                    String duration;
                    if (progress != -1) {
                        duration = TimeFormatter.format(progress);
                    } else {
                        duration = "0:00";
                    }

                    setTotalTimeText(duration);
                    // The progress loop starts only while playing and stops itself once playback
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time label follows the thumb either way.
                        if ((fromUser) && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean play) {
        // Exactly one of play and pause is visible: pause only when playing and the service holds
        // this playlist.
        boolean thisPlaylistPlaying = (play) && (isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        // The list travels to the manager through the static setCurrentPlaylist, which is set
        // before the SAVE intent is started.
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553019.PlaylistManager.action.SAVE",
                null, this, Audio553019_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
                "Audio553019_playlist.json");
        Audio553019_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same playlist as this activity, whether it is
        // playing, paused or stopped.
        return ((audioService != null) && (playlist != null) &&
                ((playlist.isSamePlaylist(audioService.getPlaylist()))));
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void stopBlinking() {
        // Stops only once the time label has been looked up, and leaves the label visible since
        // the blinker may have hidden it.
        if ((blinker != null)
                && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }



    private void setTrackTitle(String text) {
        // statusText is recorded even when the title view is missing, so the text survives in
        // saved state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void playTrackAt(int index) {
        // Selects the row, then plays it through the service. Nothing is sent unless the adapter
        // yields an item at the index and the service is bound, though the selection still moves.
        // titleView is dropped so updateSeekBar takes the new title from the service; without a
        // binding the same intent is used to bind.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if ((item == null) || (audioService == null)) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        serviceIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX",
                index);
        startService(serviceIntent);
        titleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private String getSoundTypeLabel(int type) {
        // Kinds 4, 2 and 1 name alarm, notification and ringtone; any other value throws
        // IllegalArgumentException, so callers pass only the mapped kinds.
        String label;
        switch (type) {
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 1:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return label;
    }

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListPosition, or row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved, with NO_POSITION, as for an empty list, stored as
        // 0. The player state name and current track index are stored with it when there is a
        // list.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex",
                        listIndex);
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playerState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, separate from the activity-private
        // preferences used for the list position.
        SharedPreferences prefs = getSharedPreferences("com.brirenex.lagutherain.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // loadShuffleMode returns null only when the preferences are unavailable, otherwise the
        // stored mode or SEQUENTIAL, so the playlist and service fallbacks below serve only that
        // case.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the stored REPEAT_MODE or OFF is used whenever the preferences are
        // available.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }


    // Receives broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies service broadcasts to the controls, ignoring all of them unless the service
         * holds this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isCurrentPlaylistPlaying() == false) {
                return;
            }
            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name. Stopped clears progress and blinking
                // and blanks the title unless it shows no_track; Playing refreshes the seek bar;
                // Paused shows play and starts blinking; Preparing shows the service's title and
                // the pause button with progress reset. The rows are redrawn after each state
                // change.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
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
                        setCurrentTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title is not already no_track, matching the Stopped state
                // handling above.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    title = "";
                }
                setTrackTitle(title);

            } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }

        }
    }

    // Reconciles the cache states of the playlist items in the background
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * owner must be assigned before execute, since doInBackground reads the activity's
         * playlist and services through it.
         */
        Audio553019 owner;

        @Override
        protected Object doInBackground(Object... params) {
            // Runs off the UI thread. For each list item present in the cache it checks the cached
            // flag against the disk: a cached item loses the flag when caching is off or its file
            // is gone, and a DOWNLOADED item gains it when the file exists or falls back to NONE.
            // Returns whether anything changed.
            boolean changed = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean wifiOnly = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {

                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (owner.cacheService.hasItem(fromUri)) {
                            CacheItem ci = owner.cacheService.getCacheItem(fromUri);
                            if (ci.cached) {
                                if (!(cacheEnabled && owner.cachedFileExists(ci.fileName))) {
                                    owner.cacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && owner.cachedFileExists(ci.fileName)) {
                                    owner.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);

                                }
                                changed = true;

                            }
                            CacheItem.CacheState status = ci.state;
                            // With wifiOnly set, QUEUED downloadable non-live items are sent to
                            // downloadItem; PLAYING or STREAMING marks on anything but the
                            // service's current item of this playlist become STOPPED.
                            if (wifiOnly && (status == CacheItem.CacheState.QUEUED)) {
                                if ((item.isDownloadable())
                                        && (item.type.isLiveStream() == false)) {
                                    owner.cacheService.downloadItem(item.uri);
                                }
                            } else if (((status == CacheItem.CacheState.PLAYING)
                                    || (status == CacheItem.CacheState.STREAMING))
                                    && ((isCurrentPlaylist == false)
                                    || (!isCurrentItem))) {
                                owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);

                                changed = true;
                            }

                        }
                        // The current item gets STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused; a stopped service leaves its status alone.
                        if ((isCurrentPlaylist)
                                && (isCurrentItem)) {
                            CacheItem.CacheState state;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                owner.cacheService.setItemStatus(fromUri, state);
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;

                                owner.cacheService.setItemStatus(fromUri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag checks run and no playback status is
                    // changed.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {

                            continue;
                        }
                        String fromUri = item.uri;
                        if (owner.cacheService.hasItem(fromUri) == false) {

                            continue;
                        }
                        CacheItem ci = owner.cacheService.getCacheItem(fromUri);
                        if (ci.cached) {
                            if (!(cacheEnabled && owner.cachedFileExists(ci.fileName))) {
                                changed = true;
                                owner.cacheService.setItemFlag(fromUri, false);
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            changed = true;
                            if (cacheEnabled && owner.cachedFileExists(ci.fileName)) {
                                owner.cacheService.setItemFlag(fromUri, true);
                            } else {
                                owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                            }

                        }

                    }

                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean show = ((Boolean) result).booleanValue();
            // The list is redrawn only when the task finished uncancelled, something changed and
            // the view still exists.
            if ((isCancelled()) || (!show) || (owner.recyclerView == null)) {

                return;
            }
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }
    }

    // Receives cache service broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Receives ringtone set broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    // Receives playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playlist manager results. For LOADED and EXPANDED the manager's current list
            // replaces this one, keeps the stored modes, is reconciled with the service by
            // expandPlaylistAndStore and rebound to the view. NOT_LOADED falls back to expanding,
            // and an ERROR with status ERROR_EXPANDING hides the refresh item.
            String action = intent.getAction();
            Playlist newList;
            boolean replacePlaying;
            if ("com.brirenex.lagutherain.Audio553019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replacePlaying is computed before playlist is replaced, so it compares the
                // service's list with the old one: true when the service has no list or holds this
                // playlist.
                replacePlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || ((audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newList = Audio553019_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandPlaylistAndStore(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again; the expanded case skips this, as
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist restarts the blinking time label, as after
                    // a reconnect.
                    if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.brirenex.lagutherain.Audio553019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brirenex.lagutherain.Audio553019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                replacePlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || ((audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newList = Audio553019_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandPlaylistAndStore(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.brirenex.lagutherain.Audio553019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirenex.lagutherain.Audio553019.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf expects the name of a status constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }
}
