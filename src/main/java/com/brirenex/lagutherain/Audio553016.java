/*
 * Shows one audio playlist in a RecyclerView and controls playback by binding to AudioService and
 * sending it action intents. The playlist is either built directly from resource arrays or, when
 * those arrays make it expandable, loaded or expanded by Audio553016_PlaylistManager. That
 * manager's broadcasts then replace the list and pass it to the service. AudioServiceReceiver
 * keeps the seek bar, time labels, title and play/pause buttons current, but only while the
 * service holds this activity's playlist. Shuffle and repeat choices are stored in shared
 * preferences and applied to both lists. Services are bound and receivers registered in onStart,
 * then released in onStop.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio553016 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity uses one helper; isParentReachable asks it about
     * the "material" key.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Background color from the last onToolbarSwatchReady call that did not pass -1; it is painted
     * onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setStatusText, stored even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether to overwrite it, and it is
     * saved in the instance bundle.
     */
    private String statusText;
    /**
     * Set when the audio connection completes and cleared in onDestroy. Until then it is null, so
     * every use in this class checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Null until the cache connection completes. Download and delete actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated when dialog 2 is created; updateTrackInfoViews fills it and onSaveInstanceState
     * reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in the bundle, restored by a
     * post in updateTrackInfoViews, and reset to 0 by prepareTrackInfoDialog before new info is
     * shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo, so a recreated activity
     * knows a fetch was pending; showTrackInfo and the cancel path clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by canFetchMetadata with a stream URL, and kept across recreation through the
     * LastBad7Html bundle key.
     */
    volatile String lastBad7Html;
    /**
     * Chooses between loading through the playlist manager and building the list directly from
     * resources. It also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Set false in onCreate. When true, the next list update or service connection plays index 0
     * and then clears it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null before the menu exists or when no refresh
     * action is needed.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress was requested before refreshItem existed; onCreateOptionsMenu
     * replays the request once the item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; it is saved in the bundle with the other
     * menu state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is posted until its OK button or cancel; updateTrackInfoViews
     * and onSaveInstanceState only act while it holds.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheObserver;
    /**
     * Cached seek bar. onStop clears it and updateControls looks it up again on each call.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Cached title view. playTrack and onStop null it, and updateControls treats a null view as a
     * reason to refresh the status text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved once in onCreate while it is still -1; share text
     * falls back to that name.
     */
    int appLabelId = -1;
    /**
     * Pending ringtone request kind (1 ringtone, 2 notification, 3 alarm) and the track index it
     * applies to. They are kept across the permission dialog and the write-settings screen, and -1
     * means none is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused, so each later message changes the text of
     * the same Toast.
     */
    private Toast toast = null;
    private int controlColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Together with audioServiceBinding this stops onStart from binding twice. onStop unbinds when
     * either flag is set, so a bind still in progress is also released.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Flipped on each blinker tick so the current time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from track info work run on a later turn of
     * the activity's thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh start. It is reset to
     * -1 once it has been played, so later connections or list updates do not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * The binder is cast to ServiceBinder and its serviceRef read; if that reference yields null,
     * the null checks below skip the playlist work.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once a bind from onStart or playTrack completes. If the service already holds a
        // non-empty list that isSamePlaylist with this one, the activity adopts the service's instance, so
        // both work on one object. If the service holds no list or an empty one, this activity's
        // list is handed over. A different non-empty service list is left untouched.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio553016.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio553016.this.audioServiceBound = true;
            Audio553016.this.updateControls();
            Audio553016.isProgressDebugEnabled();
            // A service already paused on this playlist gets the blinking label here. A pause that
            // happened before binding sends no Paused broadcast that the receiver could act on.
            if (Audio553016.this.audioService != null && Audio553016.this.isPlayingThisPlaylist()
                    && Audio553016.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio553016.this.startBlinking();
            }
            if (Audio553016.this.playlist != null && Audio553016.this.audioService != null) {
                Playlist servicePlaylist = Audio553016.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio553016.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio553016.this.playlist = servicePlaylist;
                        Audio553016.this.audioService.startPosition = 0;
                        Audio553016.this.audioService.setAutoPlay(Audio553016.isCacheStatusEnabled());
                        Audio553016.isCacheStatusEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio553016.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio553016.this.audioService.setPlaylist(Audio553016.this.playlist);
                    Audio553016.this.audioService.startPosition = 0;
                    Audio553016.this.audioService.setAutoPlay(Audio553016.isCacheStatusEnabled());
                }
                Audio553016.isCacheStatusEnabled();
                // An explicit track wins over autoPlayFirst. Both flags are cleared after playing,
                // so a later reconnection does not start playback again.
                if (Audio553016.this.autoPlayTrack >= 0) {
                    Audio553016.this.playTrack(Audio553016.this.autoPlayTrack);
                    Audio553016.this.autoPlayTrack = -1;
                    Audio553016.this.autoPlayFirst = false;
                } else if (Audio553016.this.autoPlayFirst) {
                    Audio553016.this.playTrack(0);
                    Audio553016.this.autoPlayFirst = false;
                }
            }
            // Indicators are refreshed last because getPlaybackOrder and getRepeatMode can fall
            // back to the service's modes.
            Audio553016.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; audioService keeps its last reference until
            // onDestroy clears it.
            Audio553016.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same ServiceBinder pattern as the audio connection. Once bound, the shared cache
            // file name goes to selectCache and this activity's own cache file name to
            // mergeAndDelete.
            Audio553016.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio553016.this.cacheServiceBound = true;
            Audio553016.this.audioCacheService.selectCache("audio_cache.dat");
            Audio553016.this.audioCacheService.mergeAndDelete("Audio553016_cache.dat");
            Audio553016.isCacheStatusEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache service reference itself is left as it is; only the bound flag and
            // cacheObserver are cleared.
            Audio553016.this.cacheServiceBound = false;
            Audio553016.this.cacheObserver = null;
            Audio553016.isCacheStatusEnabled();
        }
    };
    // Toggles the current time label on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio553016.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the label's space in
                // the layout, so neighbouring views do not shift while it blinks.
                if (Audio553016.this.blinkVisible) {
                    view = Audio553016.this.timeCurrentView;
                    visibility = 0;
                } else {
                    view = Audio553016.this.timeCurrentView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio553016.this.blinkVisible = !Audio553016.this.blinkVisible;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself on pause or stop. updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio553016.this.audioService != null) {
                if (Audio553016.this.seekBar != null) {
                    int position = Audio553016.this.audioService.getCurrentPosition();
                    // The service reports -1 when it has no position, and the label then shows
                    // 0:00 instead of a formatted value.
                    if (position != -1) {
                        Audio553016.this.seekBar.setProgress(position);
                        Audio553016.this.setCurrentTime(Audio553016.formatPosition(position));
                    } else {
                        Audio553016.this.seekBar.setProgress(position);
                        Audio553016.this.setCurrentTime("0:00");
                    }
                    if (Audio553016.this.audioService.isPlaying()) {
                        Audio553016.this.seekBar.postDelayed(Audio553016.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio553016.isProgressDebugEnabled();
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album and year
     * "2001" give "Song (A, 2001)". Album "B" and year "2001" without an artist give "Song (B,
     * 2001)". A shareable URI is appended after a space. With no title the bare URI is used, and
     * with neither the text is empty. A non-empty result is wrapped in the listening_to string.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists, so a bare title
                // stays bare. Example: artist "A" with album "B" and no year gives "Song (A, B)".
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
                // Only remote items get their URI appended, separated by a space. Local items
                // share just the decorated title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays "" instead of a wrapped empty string, so callers can test its
        // length and substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request and track index first, because the rationale dialog and
     * onRequestPermissionsResult finish the work later and read them back. A check result of 0
     * (PERMISSION_GRANTED) skips straight to setAsRingtone.
     */
    private void checkStoragePermission(int request, int trackIndex) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive button. Only the positive
                        // button goes on to the system request; every other outcome clears the
                        // pending request.
                        switch (which) {
                            case -2:
                                Audio553016.this.pendingPermissionRequest = -1;
                                Audio553016.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio553016.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio553016.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio553016.this.pendingPermissionRequest = -1;
                                Audio553016.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio553016.this.pendingPermissionRequest = -1;
                        Audio553016.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request kind doubles as the permission request code, so
            // onRequestPermissionsResult switches on the same 1, 2 and 3.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Request 3 (alarm) maps to ringtone type 4, which getRingtoneTypeName names alarm_sound;
        // requests 1 and 2 keep their number as the type.
        switch (request) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared after the immediate path too, so a stale request cannot be replayed by
        // onActivityResult.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
     * the playlist from resources. Callers pass 86400000 ms (24 hours) or 0 as the maximum age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553016.PlaylistManager.action.LOAD", null, this,
                Audio553016_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553016_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the fields that dialog 2 displays. Example: item title "Radio" with song title "Tune"
     * gives "Radio", two line separators, then "Tune". A non-zero status selects the online
     * string.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // StreamMetadata.empty() is compared by reference, so only that instance counts as no
        // metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked on this path, so updateTrackInfoViews hides
        // those three sections for info shown through setTrackInfo.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending task first, so a later cancel of the progress dialog finds nothing to
     * cancel. The dialog work is posted to handler, so it runs after the caller returns.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown. setTrackInfo
                    // must run before showDialog(2), because onPrepareDialog(2) reads those fields
                    // through updateTrackInfoViews.
                    Audio553016.this.removeDialog(3);
                    Audio553016.this.setTrackInfo(item, metadata);
                    Audio553016.this.prepareTrackInfoDialog();
                    Audio553016.this.showingTrackInfo = true;
                    Audio553016.this.showDialog(2);
                    Audio553016.this.canFetchMetadata(item.uri);
                }
            });
        }
    }

    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Starts new track info at the top; values restored from the bundle skip this and keep their
     * saved offset.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Acts only while the info dialog is showing and its view exists. The title always shows, with
     * track_has_no_title when it is empty. Artist, album, year, shoutcast and description each
     * show heading, line and text (0, VISIBLE) when non-empty and hide all three (8, GONE)
     * otherwise.
     */
    void updateTrackInfoViews() {
        if (this.showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(0);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(8);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(8);
                }
                if (artistText != null) {
                    artistText.setVisibility(8);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(8);
                }
                if (albumText != null) {
                    albumText.setVisibility(8);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(0);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(8);
                }
                if (yearText != null) {
                    yearText.setVisibility(8);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(8);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(0);
                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling before layout would have no content height to move through. The
                    // offset is restored only when a description is present.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio553016.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(8);
                }
            }
            return;
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in inactiveColor. SHUFFLE keeps the current drawable and
     * tints it controlColor, so the two states differ by color only.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to both this activity's playlist and the service's playlist, then stores
     * it under PLAYLIST_MODE for getPlaybackOrder. The service list is reshuffled only when
     * hasSameOrder reports false, or when this activity has no playlist. A null or empty
     * message shows no toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                // The activity's list is reshuffled on every SHUFFLE request, even when it was
                // already in shuffle mode.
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
            servicePlaylist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so an immediate getPlaybackOrder already reads the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * controlColor, and ALL_TRACKS the plain icon in controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applied to the service, then the activity's list, the indicator and the REPEAT_MODE
     * preference. The repeat button passes a message, while the options menu passes null and shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; back or outside
     * touches go to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is made visible. Pause shows only when playing is true and the
     * service holds this playlist, so a service playing another list leaves the play button
     * showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    private static boolean isStateDebugEnabled() {
        return true;
    }

    /**
     * False while the cache service is not bound or the name is null or empty; otherwise it checks
     * that the service's path for the name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // A stream whose metadata page failed before is not queried again
    private boolean canFetchMetadata(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    private static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Stores the pending request, then explains the need. The positive button opens the system
     * write-settings screen for this package with request code 50. onActivityResult(50) checks
     * again and continues into checkStoragePermission with the stored values.
     */
    private void requestWriteSettings(int request, int trackIndex) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio553016.this.pendingPermissionRequest = -1;
                        Audio553016.this.pendingTrackIndex = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                        Audio553016.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio553016.this.pendingPermissionRequest = -1;
                        Audio553016.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio553016.this.pendingPermissionRequest = -1;
                Audio553016.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the bound service while keeping the service's place in it. If the
     * service's playlist is null, newPlaylist is handed over as it is. If it is not this
     * activity's current playlist but isSamePlaylist with newPlaylist, the current index is carried over. The
     * service's own index is kept while it still points at the service's current item; otherwise
     * the current item is looked up in newPlaylist by identity, then by URI. An index that
     * newPlaylist rejects leaves its current index unchanged. newPlaylist takes over the service's
     * player state. Does nothing without a bound service or with a null newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this activity's current list object, index
                // recovery is skipped and only the player state is carried over.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3, but item 3 is not the service's current
                    // item. The current item is then searched for in newPlaylist, first by
                    // identity and then by URI, and a miss gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets newPlaylist report what the service is really
                // doing once it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // 0 is Toast.LENGTH_SHORT. The empty text is replaced by setText before every
                // show.
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isProgressDebugEnabled() {
        return false;
    }

    /**
     * -1 means no color was supplied, and the primary text color of the toolbar_theme attribute is
     * used instead. If that attribute is missing, controlColor keeps its earlier value.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.controlColor = color;
        }
        // inactiveColor equals controlColor unless the toolbar theme exists to derive a dimmer
        // variant from it.
        inactiveColor = this.controlColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are reset to inactiveColor here; updateShuffleIndicator and
        // updateRepeatIndicator give them their active tint.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony for type 1. Each failure shows a long toast (1 is LENGTH_LONG).
     * Only when all pass does SetRingtoneService receive the item, its folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1)
                .show();
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private static boolean isTextDebugEnabled() {
        return true;
    }

    /**
     * The activity's list moves to index first. Playback starts only when the adapter has an item
     * at that index and a service reference exists; the service then gets the list with autoplay
     * off and a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes the next setStatusText and updateControls look
            // it up again.
            trackTitleView = null;
            // If not yet bound, the play intent is also used to bind (1 is BIND_AUTO_CREATE), and
            // onServiceConnected updates the controls; otherwise they are updated now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean isCacheStatusEnabled() {
        return false;
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types to display names: 1 ringtone, 2 notification_sound, 4 alarm_sound. Any
     * other value, such as 3, throws IllegalArgumentException, so callers must pass a mapped type
     * and never the request kind.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The text is stored before the view lookup, so onSaveInstanceState and the no_track
     * comparisons see it even when the layout lacks the title view.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Installs an empty playlist with this activity's id, modes and owner class as the manager's
     * current playlist. It then asks the manager to fill it from the four resource arrays and save
     * the JSON afterwards. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING ends the refresh
     * progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553016.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553016_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553016/playlist_26";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio553016_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553016_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553016_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553016_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553016_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553016_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so the list keeps its
        // adapter across loads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553016));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // The requested track plays only when the service is stopped, or paused on a different
            // playlist. Example: paused on this playlist leaves playback alone, but autoPlayTrack
            // is still cleared.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so autoPlayFirst stays as it is and the method ends here.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared after any decision, so a second update (for example LOADED followed by
            // EXPANDED) does not restart playback.
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getSettings() {
        // Mode 0 is private. Repeat and shuffle modes live here, while list position uses the
        // per-activity preferences of getPreferences.
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", 0);
    }

    /**
     * loadRepeatMode yields null only when getSettings does; otherwise the stored name or OFF
     * wins. The playlist and service fallbacks are therefore reached only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = loadPlaybackOrder();
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     * setRepeatMode writes name(), so its own values round-trip.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getSettings();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same rules as loadRepeatMode. PLAYLIST_MODE holds a ShuffleMode name and defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadPlaybackOrder() {
        SharedPreferences preferences = getSettings();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the listIndex saved by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The first completely visible row is stored, and -1 (no row fully visible) becomes 0. Player
     * state and current track are stored alongside when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when both exist and the service's playlist isSamePlaylist with this one; most controls and
     * the service broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        // Identity of the list is decided by isSamePlaylist, not by reference.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 the system write permission is granted at install, so the answer is always
        // true there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * 0 is PHONE_TYPE_NONE. A device reporting it, such as a tablet without a modem, has no
     * ringtone menu entry and setAsRingtone refuses type 1; a missing manager counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the "mounted" state (Environment.MEDIA_MOUNTED) counts, so read-only storage is
        // treated as unavailable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present its action view is expanded at once. Otherwise the request is
     * remembered, and onCreateOptionsMenu replays it when the item appears.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Two paths. When the service holds this playlist, the seek bar is enabled and, once prepared,
     * sized to the duration and set to the position. Otherwise every control is reset to its
     * no_track state.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The status text is replaced only when there is no cached title view, no
                    // text, or the no_track text, so a title already shown is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00, like a position of -1.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressUpdater keeps reposting
                        // itself only while playing.
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the label follows the drag either way.
                        if (fromUser && Audio553016.this.audioService != null) {
                            if (Audio553016.this.isPlayingThisPlaylist()) {
                                Audio553016.this.audioService.seekTo(progress);
                            }
                            Audio553016.this.setCurrentTime(Audio553016.formatPosition(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            // The rows are redrawn so they match the cleared state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the intent starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553016.PlaylistManager.action.SAVE", null, this,
                Audio553016_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553016_playlist.json");
        Audio553016_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaybackOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Needs the time label. Stopping mid-blink forces it visible (0), so it never stays hidden in
     * the off phase.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(0);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same test that setAsRingtone applies to
            // type 1.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553016_activity_title);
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
        // Request 50 is the write-settings screen opened by requestWriteSettings. With the
        // permission now granted, the stored request continues into the storage check; otherwise
        // it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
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
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's list to the service and plays its current index, or 0
            // without a list. Without a service reference nothing happens.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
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
                // Previous and next go through the service when it holds this playlist. Otherwise
                // only the activity's list index moves and the rows are redrawn, without starting
                // playback.
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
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
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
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
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the
                    // stored order.
                    if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // showing a toast for each step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu, and -1 passes the item
        // to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 is track info and is handled in the else branch. Every other group goes
            // through this switch, and unknown groups go to the superclass.
            if (groupId != 6) {
                Intent intent = null;
                boolean refreshList = false;
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // For groups 1 to 3 the write-settings permission is needed first.
                            // Without it, requestWriteSettings asks and resumes the same request
                            // later through onActivityResult.
                            if (canWriteSettings()) {
                                checkStoragePermission(1, itemId);
                                break;
                            }
                            requestWriteSettings(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(2, itemId);
                                break;
                            }
                            requestWriteSettings(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(3, itemId);
                                break;
                            }
                            requestWriteSettings(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareTrackEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = getShareText(audioItem);
                                    // An item that produces no share text is shared as
                                    // listening_to with the app's name instead.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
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
                    // Group 11 downloads the item and then plays it, but only for downloadable
                    // items that are not live streams. The play intent is wrapped in a
                    // PendingIntent together with a PendingIntent that reloads this playlist, so
                    // the download can start playback once it is done.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own code from RequestCodes.next().
                                // The request code is part of a PendingIntent's identity, so
                                // distinct codes keep one download's intents from replacing
                                // another's.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio553016_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio553016_PlaylistManager.createLoadIntent(this,
                                        "Audio553016_playlist.json");
                                playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with the same autoplay extras starts the
                                    // service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                }
                            }
                        }
                        break;
                    // Group 12 downloads without playing, with the same fallback to a DOWNLOAD
                    // intent while the cache service is unbound.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    break;
                                }
                                audioCacheService.downloadItem(audioItem.uri);
                            }
                        }
                        break;
                    // Group 13 cancels a download, but only through a bound cache service; there
                    // is no intent fallback.
                    case 13:
                        if (this.playlist != null && audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Groups 16 and 17 pause or stop, and only when the service holds this
                    // playlist and the chosen row is its current track.
                    case 16:
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Group 18 rewinds. The playing track is sought to 0, and for any track the
                    // cache's stored int for the URI is reset to 0; the rows are redrawn when
                    // either happened.
                    case 18:
                        if (audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemInt(this.playlist.getUri(itemId), 0);
                                }
                                refreshList = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemInt(this.playlist.getUri(itemId), 0);
                                refreshList = true;
                            }
                            if (refreshList) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached copy, directly or through a DELETE intent while
                    // the cache service is unbound.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                    break;
                                }
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    // Storing the item before showDialog(3) matters, because onPrepareDialog(3)
                    // reads trackInfoItem to choose and start the fetch.
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio553016_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated layout's own id in place, which
            // onToolbarSwatchReady later finds as music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // Track info counts as restoring when its dialog was showing or a fetch was pending,
            // and this changes the load age below.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
        // replay it.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the list. On a fresh start the expandable flags are recomputed,
        // and progress is shown if an expansion is running.
        if (!Audio553016_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio553016_track_types,
                    R.array.Audio553016_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A list that cannot expand is built directly from the four resource arrays, with
                // the stored modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553016/playlist_26";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio553016_track_files,
                        R.array.Audio553016_track_titles,
                        R.array.Audio553016_track_descriptions,
                        R.array.Audio553016_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio553016_track_types, R.array.Audio553016_track_files);
            }
            if (Audio553016_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Theme colors are used until onToolbarSwatchReady supplies real ones.
        applyControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Dialog 2 is the info dialog. Its view is inflated when the dialog is created and
                // kept in trackInfoView, and both OK and cancel end showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio553016.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio553016.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Dialog 3 is the indeterminate progress dialog. Cancelling it cancels the running
                // fetch and removes the managed dialog, so a later showDialog(3) builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Audio553016.this.trackInfoTask != null) {
                            Audio553016.this.trackInfoTask.cancel(true);
                            Audio553016.this.trackInfoTask = null;
                            Audio553016.this.trackInfoItem = null;
                            Audio553016.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar with its icon.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only while needRefreshAction holds, and a progress request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The pending fetch is cancelled and the service reference dropped, so no callback reaches
        // this destroyed instance through them.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, because updateList restores it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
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
            case R.id.share: {
                String text = "";
                // A prepared service supplies the now-playing text, even if it is playing another
                // playlist, plus the URI when its current item is remote. Without one, the
                // activity's current item is passed to getShareText.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here stores the list position, player state and current track each time the
        // activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show; dialog 3 starts a fetch that suits the item's type.
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream is queried for stream metadata unless canFetchMetadata rejects its
                // URL. In that case the info dialog is shown at once with the empty metadata
                // instance.
                if (item.type.isLiveStream()) {
                    if (canFetchMetadata(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio553016_StreamInfoListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                Audio553016_TrackInfoListener listener = new Audio553016_TrackInfoListener(this, item);
                // Assets are opened from the playlist folder. Example: folder "audio" and uri
                // "a.mp3" open "audio/a.mp3", while a null or empty folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio553016_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by URI with
                // FileInfoTask.
                FileInfoTask remoteTask = new FileInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed, with a message, on a later
            // turn of the main thread.
            if (handler != null) {
                handler.post(new Audio553016_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 0 is PERMISSION_GRANTED. An empty result array, from an interrupted request,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including ones passed to the
        // superclass.
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart. An EXPANDED status expands again, a SAVED
        // status reloads with a 24-hour limit, and other statuses do nothing.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio553016_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flagged when the instance is retained across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // GettingTrackInfo is written only while a fetch is pending, and onCreate treats its
        // presence as restoring track info.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so a changed player type setting is picked up.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with player type 0, and the flags prevent a second bind
        // while one is active or in progress.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1);
        }
        // The cache service is bound on every start and unbound on every stop, so the two calls
        // stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio553016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lagutherain.Audio553016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lagutherain.Audio553016.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from whatever is known now; the audio connection calls updateControls
        // again once the service arrives.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistIsExpandable && !Audio553016_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding while a bind is only in progress is covered too, since either flag triggers
        // it.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        stopBlinking();
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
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
        // Cached views are dropped, so the next start looks them up afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no color, and the bar keeps its existing background. The
        // foreground is passed on, and -1 there makes applyControlColor use the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is decided against the activity's list before it is replaced. It is
            // false when there is no service, or when the service holds a non-null list that
            // isSamePlaylist rejects.
            boolean loaded = "com.brirenex.lagutherain.Audio553016.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                if (Audio553016.this.audioService == null
                        || Audio553016.this.audioService.getPlaylist() != null
                        && !Audio553016.this.audioService.getPlaylist().isSamePlaylist(Audio553016.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio553016.this.getRepeatMode();
                Playlist.ShuffleMode order = Audio553016.this.getPlaybackOrder();
                // The loaded list gets the stored repeat and shuffle modes before it is synced,
                // shown, saved and handed to the service.
                Playlist loadedPlaylist = Audio553016_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio553016.this.playlist = loadedPlaylist;
                    Audio553016.this.playlist.repeatMode = repeatMode;
                    Audio553016.this.playlist.shuffleMode = order;
                    Audio553016.this.syncServicePlaylist(Audio553016.this.playlist);
                    Audio553016.this.updateList();
                    Audio553016.this.updateModeIndicators();
                    Audio553016.this.savePlaylist();
                    if (updateService) {
                        Audio553016.this.audioService.setPlaylist(Audio553016.this.playlist);
                        Audio553016.this.audioService.startPosition = 0;
                    }
                    Audio553016.isStateDebugEnabled();
                    Audio553016.this.updateControls();
                    Audio553016.isProgressDebugEnabled();
                    // After a load, a service already paused on this playlist gets the blinking
                    // label, as in onServiceConnected.
                    if (Audio553016.this.audioService != null && Audio553016.this.isPlayingThisPlaylist()
                            && Audio553016.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio553016.this.startBlinking();
                    }
                    Audio553016.isCacheStatusEnabled();
                }
                return;
            }
            // A failed load falls back to expanding the playlist from the resource arrays.
            if ("com.brirenex.lagutherain.Audio553016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio553016.this.expandPlaylist();
                return;
            }
            // An expansion is handled like a load but is not saved here, since expandPlaylist
            // already asked the manager to save after expanding. Refresh progress ends whether or
            // not a list arrived.
            if ("com.brirenex.lagutherain.Audio553016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio553016.this.audioService == null
                        || Audio553016.this.audioService.getPlaylist() != null
                        && !Audio553016.this.audioService.getPlaylist().isSamePlaylist(Audio553016.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio553016.this.getRepeatMode();
                Playlist.ShuffleMode order = Audio553016.this.getPlaybackOrder();
                Playlist expandedPlaylist = Audio553016_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio553016.this.playlist = expandedPlaylist;
                    Audio553016.this.playlist.repeatMode = repeatMode;
                    Audio553016.this.playlist.shuffleMode = order;
                    Audio553016.this.syncServicePlaylist(Audio553016.this.playlist);
                    Audio553016.this.updateList();
                    Audio553016.this.updateModeIndicators();
                    if (updateService) {
                        Audio553016.this.audioService.setPlaylist(Audio553016.this.playlist);
                        Audio553016.this.audioService.startPosition = 0;
                    }
                    Audio553016.isCacheStatusEnabled();
                }
                Audio553016.this.hideRefreshProgress();
                return;
            }
            if (!"com.brirenex.lagutherain.Audio553016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirenex.lagutherain.Audio553016.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if STATUS is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING has an effect here: it
                    // stops the refresh progress.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            Audio553016.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio553016.isCacheStatusEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // screen's playback does not change these controls.
            if (!Audio553016.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException unless the STATE extra names a
                // PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text and the pause button, then resets the
                    // position to 0:00.
                    case Preparing:
                        if (Audio553016.this.audioService != null) {
                            Audio553016.this.setStatusText(Audio553016.this.audioService.getNowPlayingText());
                        }
                        Audio553016.this.updatePlayPauseButtons(true);
                        Audio553016.this.stopBlinking();
                        if (Audio553016.this.seekBar != null) {
                            Audio553016.this.seekBar.setProgress(0);
                        }
                        Audio553016.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets progress, shows the play button and blanks the title unless
                    // it already shows no_track.
                    case Stopped:
                        Audio553016.this.resetProgress();
                        Audio553016.this.updatePlayPauseButtons(false);
                        Audio553016.this.stopBlinking();
                        if (Audio553016.this.statusText != null
                                && !Audio553016.this.statusText.equals(Audio553016.this.getString(R.string.no_track))) {
                            Audio553016.this.setStatusText("");
                        }
                        break;
                    // Playing calls updateControls, which reads the duration and restarts the
                    // one-second progress loop.
                    case Playing:
                        Audio553016.isStateDebugEnabled();
                        Audio553016.this.updateControls();
                        Audio553016.this.updatePlayPauseButtons(true);
                        Audio553016.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        Audio553016.this.updatePlayPauseButtons(false);
                        Audio553016.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio553016.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The SEEK_POSITION extra defaults to 0 and updates both the seek bar and the time
            // label.
            if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio553016.this.seekBar != null) {
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    Audio553016.this.seekBar.setProgress(position);
                    Audio553016.this.setCurrentTime(Audio553016.formatPosition(position));
                    return;
                }
                Audio553016.isProgressDebugEnabled();
                return;
            }
            if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio553016.isTextDebugEnabled();
                String nowPlaying = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes no_track. A non-empty text is blanked while the
                // service is stopped and the title already shows something other than no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio553016.this.audioService != null
                            && Audio553016.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio553016.this.statusText != null
                            && !Audio553016.this.statusText.equals(Audio553016.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio553016.this.getString(R.string.no_track);
                }
                Audio553016.this.setStatusText(nowPlaying);
                return;
            }
            if (!"com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title as
                // it is.
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio553016.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio553016 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The two CacheSettings flags decide whether cached files count as usable and
                // whether QUEUED items start downloading during this pass.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the service's playlist, the comparison item is AudioItem.empty(), so
                    // no row is treated as the current track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged item whose file is missing, or whose caching is
                                // disabled, loses its flag. A DOWNLOADED item without the flag
                                // gains it when the file exists and drops to NONE when it does
                                // not. Example: a deleted file turns changed true and the list is
                                // redrawn.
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
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when auto-download is enabled. A
                                // PLAYING or STREAMING mark on any item other than the service's
                                // current track becomes STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused. Any other service state leaves its mark
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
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
                    // Without a service, only the cached flags are reconciled with the files on
                    // disk; playback states are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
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
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only when some item changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
