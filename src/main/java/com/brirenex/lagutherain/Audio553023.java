/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls. Commands
 * go to a bound AudioService as intents, and its state comes back through local broadcasts.
 * onCreate builds the playlist from resource arrays, or asks Audio553023_PlaylistManager to load
 * or expand a saved one, whose result arrives in PlaylistManagerReceiver. onStart binds the audio
 * and cache services and registers receivers, and onStop undoes both, so the two calls must stay
 * paired. Shuffle and repeat modes persist in shared preferences. Track details use managed
 * dialogs 3 (progress) and 2 (result), and setting a sound chains permission requests through
 * pendingType and pendingTrackIndex.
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
 * Acts as click listener for the transport and mode buttons and as the PlaylistAdapter's row click
 * and context-menu listener; refreshPlaylistView hands this instance to the adapter for those
 * roles, so row taps arrive in onItemClick and menu building in onCreateItemContextMenu.
 */
public class Audio553023 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static ThemeHelper for the
        // "material" theme key.
        return parentReachability.isReachable(this, "material");
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553023_activity_title);
    }

    private static boolean enabledByDefault = true;

    /**
     * Because the field is static, every instance of this activity shares one ThemeHelper.
     */
    private static AndromoActivity.ThemeHelper parentReachability = new AndromoActivity.ThemeHelper();
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from the activity_000_classes string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Light vibrant swatch color from onToolbarSwatchReady, applied as the music controls
     * background; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved as "StatusText" and compared with
     * R.string.no_track to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; it stays null until
     * binding completes, which is why almost every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connecting until it disconnects or onStop unbinds it.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; while it is null, the download and delete context actions fall back to
     * starting the service with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, at the same point the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info layout, inflated when dialog 2 is first created; updateTrackInfoViews
     * and onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog: saved on state save, reset to 0 by
     * prepareTrackInfoDialog for each new track, and reapplied once a description is shown.
     */
    int trackInfoScrollY;
    /**
     * Title line of the track info dialog; with the five fields below it is filled by setTrackInfo
     * and carried across recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; it is saved as
     * "GettingTrackInfo", and finding it after recreation counts as restarting the details dialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch started when dialog 3 is prepared; cancelled when that dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by hasNewTrackInfo to decide whether a stream fetch is started;
     * saved under "LastBad7Html". Volatile so a write from another thread is visible to the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes from Audio553023_PlaylistManager rather than only the
     * built-in arrays; it enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is pending, the service connection or refreshPlaylistView
     * starts track 0 and clears the flag.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu exists or when the refresh action was removed;
     * startRefreshAnimation defers through startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation should start as soon as onCreateOptionsMenu finds the
     * refresh item; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be visible; its OK button or a cancel clears it,
     * and it is saved so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be replaced by the service's own instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so no method
     * should keep an older reference to it.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate fills it with the app name resource, which share text uses
     * when an item yields no text.
     */
    int defaultTitleResId = -1;

    /**
     * Sound type awaiting a permission result: 1 ringtone, 2 notification, 3 alarm, -1 none. It
     * doubles as the permission request code, and pendingTrackIndex holds the matching playlist
     * index.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds the text as "title (album, artist, composer)", leaving out empty parts, and appends
     * the URI for remote items. Example: title "T", album "A", composer "C", no artist gives "T
     * (A, C)". Without a title only the URI is used. A non-empty result is wrapped in
     * R.string.listening_to; otherwise the empty string is returned.
     */
    private String formatListeningTo(AudioItem audioItem) {
        // Construct share text
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Add album, artist, and composer (if any)
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The third detail slot is filled from the item's year field.
                String composer = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasComposer = (composer != null && composer.length() > 0);
                boolean hasDetails = (hasAlbum || hasArtist || hasComposer);
                // All present parts go inside one pair of parentheses joined by ", "; artist "B"
                // and composer "C" with no album give "T (B, C)".
                if (hasDetails) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist)
                            details += ", " + artist;
                        if (hasComposer)
                            details += ", " + composer;
                    } else {
                        if (hasArtist) {
                            details += artist;
                            if (hasComposer)
                                details += ", " + composer;
                        } else
                        if (hasComposer)
                            details += composer;
                    }
                    title = details + ")";
                }

                // Append URL for remote items
                if (audioItem.isRemote()) {
                    // The title is non-empty here, since it was checked above and details only add
                    // to it, so a remote item always gets a space before its uri: "T (A)" with uri
                    // "u" gives "T (A) u".
                    shareText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    shareText = title;
                }
            } else {
                // Without a title, share the URL
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        // Format result text
        String result = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
        // An empty share text gives an empty result, so both share paths substitute the app name
        // text.
        return result;
    }

    /**
     * Called once write-settings is allowed. Without WRITE_EXTERNAL_STORAGE the type and index are
     * parked, and either a rationale dialog or a direct request follows, using the type as request
     * code so onRequestPermissionsResult can switch on 1, 2 or 3. With the permission held, the
     * type maps to a RingtoneManager constant and startSetRingtone runs at once.
     */
    private void checkPermissionAndSetSound(final int type, int index) {
        // Save pending sound type
        //
        // The task is finished in the onRequestPermissionsResult()
        // callback
        //
        pendingType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale appears only when the platform reports that the user declined before;
            // the request then waits for the OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Any button other than OK, and cancelling the dialog, drop the parked
                            // request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Clear the pending type
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                // pendingType still holds the type passed in, so this request code
                                // equals the one used by the direct request below.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permissions
                                    ActivityCompat.requestPermissions(Audio553023.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                    return;
                                default:
                                    // Clear the pending type
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            // Request the permission; the result arrives in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // We already have the needed permissions, so just set the item as the sound
        switch (type) {
            // 1, 2 and 3 map to the ringtone, notification and alarm types of RingtoneManager.
            case 1:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            // Any other type sets nothing but still clears the parked state below.
            default:
                break;
        }

        // Reset pending type
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sends a LOAD request for Audio553023_playlist.json with the allowed age in milliseconds;
     * callers pass one day (86,400,000) or 0. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        // Ask the playlist manager to load the saved playlist, passing the maximum age
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553023.PlaylistManager.action.LOAD", null, this, Audio553023_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553023_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The binder's serviceRef yields the AudioService. If the service already holds an
     * equivalent playlist, the activity adopts that object so both act on one instance. If the
     * service has none, it gets this activity's playlist instead.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service from the binder
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // serviceRef is read through get(), so the result may be null; the checks below guard
            // each use. The bound flag is set and the seek bar refreshed before any playlist swap,
            // so the bar reflects whether the service already plays this activity's playlist.
            audioService = (AudioService)serviceBinder.serviceRef.get();

            // Set flag indicating service is bound
            serviceBound = true;

            // Update the seek bar and its listener
            updateSeekBar();

            // Blink the current time if it is paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means index changes made by either side are
                    // seen by both.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the audio service's playlist in this activity
                        playlist = servicePlaylist;
                        // Handing over or sharing the playlist resets the start position and turns
                        // autoplay off, so connecting alone never starts playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter to show the selected item
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The audio service has no playlist, so give it this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Play specified track if pending
                if (autoPlayTrack >= 0) {
                    // A track from the launching intent takes priority over a pending refresh;
                    // both are cleared so a later reconnect does not play again.
                    playTrack(autoPlayTrack);

                    // Clear it so it doesn't get played again
                    autoPlayTrack = -1;

                    // Clear refresh pending flag
                    refreshPending = false;
                } else if (refreshPending) {
                    // Play the first track
                    playTrack(0);

                    // Clear the refresh pending flag
                    refreshPending = false;
                }
            }

            // Update shuffle and repeat indicators
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared audio_cache.dat cache and then hands this screen's
     * Audio553023_cache.dat name to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service from the binder
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();

            // Set flag indicating cache service is bound
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");

            // Set the cache file
            audioCacheService.mergeAndDelete("Audio553023_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Any pending cache task is forgotten along with the connection.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Copies the service position to the seek bar and time label, then reposts itself after 1000
     * ms for as long as the service reports playing, so it ends by itself on pause or stop. It
     * does nothing once seekBar is null, which onStop sets.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means no position is known and is shown as 0:00.
                if (position != -1) {
                    // Update current time
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // Reset current time
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Update again in a second while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Fills the track info strings for dialog 2. With metadata, the title gains the stream's song
     * title after a blank line, so "Radio" and "Song" become "Radio", two line breaks, then
     * "Song", and the shoutcast text lists status, current and unique listeners, peak, maximum and
     * bitrate on separate lines; any non-zero status reads as online. Artist, album and year are
     * always cleared, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcast;

        final String newLine = System.getProperty("line.separator");

        // Null, or the very object returned by StreamMetadata.empty(), takes the plain branch; the
        // comparison is by reference.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // Append the song title from the metadata to the item title if it has a length
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + newLine + newLine + metadata.getSongTitle()
                    : audioItem.title;

            // Describe the stream status
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        // Set other text views
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state, then posts to the handler created with the activity: progress dialog
     * 3 is removed, the fields filled, the scroll reset and dialog 2 shown. Posting lets a caller
     * on another thread use this method.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so the next showDialog(3) builds a fresh
                    // progress dialog with its cancel listener.
                    removeDialog(3);
                    setTrackInfo(audioItem, metadata);
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Forgets the task without cancelling it.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Called before each new display so every track starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Called when dialog 2 is prepared, and does nothing unless that dialog is meant to show and
     * its view exists. Each of the five sections shows its heading, divider and text only when its
     * string is non-empty and otherwise hides all three; an empty title shows
     * R.string.track_has_no_title instead.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            // Artist section
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            // Album section
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            // Year section
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            // Shoutcast section
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            // Description section
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The saved scroll is reapplied only when a description is shown, posted so it
                    // runs after the new text has been laid out.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or a
     * touch outside goes to the cancel listener.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True from onServiceConnected until disconnection or onStop; with serviceBindRequested it
     * keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Switches for the per-track context entries and the share action; each is checked both when
     * the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Blinks the elapsed-time label while paused by alternating visible and invisible on each
     * tick; stopTitleBlink forces it back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (Audio553023.this.currentTimeView != null) {
                    Audio553023.this.currentTimeView.setVisibility(Audio553023.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio553023.this.blinkOn = !Audio553023.this.blinkOn;
                }
            }
        });
    /**
     * Created with the activity; track info display and fetch failures post their UI work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation when the activity was created.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; played at most
     * once, after the service connects or the playlist view refreshes.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the first visible row and player state so the next refreshPlaylistView scrolls back
     * there.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the content ad into contentAdLayout once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Refresh ad
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Set basic content view
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means the swatch produced no color: the controls keep their background, and
     * applyToolbarColors falls back to the toolbar theme for the active color.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int darkVibrantColor) {
        // Set the music controls background from the first color
        if (lightVibrantColor != -1) {
            toolbarColor = lightVibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply custom theming
        applyToolbarColors(darkVibrantColor);
    }

    /**
     * Picks the active color, from the argument or from the toolbar theme's primary text color
     * when given -1, and an inactive color derived from it. Transport buttons, title and times get
     * the active color; the shuffle and repeat indicators start inactive until their update
     * methods retint them.
     */
    private void applyToolbarColors(int activeSeekBarColor) {
        if (activeSeekBarColor == -1) {
            // Take the active color from the toolbar theme
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.activeColor = activeSeekBarColor;
        }

        // Inactive equals active unless the toolbar theme resolves.
        inactiveColor = activeColor;
        int targetThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (targetThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, targetThemeResId),
                    activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prvButton = (ImageView) findViewById(R.id.prev);
        if (prvButton != null) {
            prvButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nxtButton = (ImageView) findViewById(R.id.next);
        if (nxtButton != null) {
            nxtButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Initial tint for the controls until applyToolbarColors assigns one.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Share is pinned to the action bar or removed according to shareActionEnabled; refresh is
     * kept only when needRefreshAction is set and becomes the item startRefreshAnimation works on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the menu inflater
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Always show the share action on the action bar
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Enable refresh action
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts now that the item is available.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the current shuffle and repeat submenu entries, using the same preference-first
     * lookup as the indicators; any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;

        // Enable the proper shuffle menu item
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            // Get the sub menu for the shuffle mode menu item
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                // Check the shuffle mode item
                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Enable the proper repeat menu item
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            // Get the sub menu for the repeat mode menu item
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                // Check the repeat mode item
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        // Call the super
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle and repeat entries apply their mode but leave the event unconsumed so the superclass
     * also sees it, and repeat entries do nothing without a playlist. Share prefers the service's
     * now-playing text, then the activity's current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Default: consume the event
        boolean consumed = true;
        String shareText;

        // Handle item selection
        switch (item.getItemId()) {
            // The list position is saved before the expansion replaces the playlist, so the
            // refreshed list scrolls back to it.
            case R.id.refresh:
                // Save the position of the first visible item
                saveListIndex();

                // Start the playlist manager to expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    consumed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    consumed = false;
                break;
            case R.id.share:
                shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Add share text for current audio service item
                    String title = audioService.getNowPlayingText();
                    // The no_track text is never shared; a title "Song" on a remote item with uri
                    // "u" gives the listening_to text for "Song" followed by " u".
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    // Append the link if applicable
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the activity's current playlist position instead
                    shareText = formatListeningTo(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleResId));
                }

                // Launch share activity
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            // Stop goes to the service as an intent with its own stop action.
            case R.id.stop:
                if (audioService != null) {
                    // Start the service to stop the player
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                consumed = false;
                break;
        }
        if (!consumed)
            consumed = super.onOptionsItemSelected(item);

        return consumed;
    }

    /**
     * A fixed named preference file for shuffle and repeat modes, separate from the per-activity
     * file that getPreferences uses for the list index.
     */
    private SharedPreferences getPrefs() {
        // Get the preferences
        SharedPreferences prefs = getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are used only if
     * loadRepeatMode returns null, which happens only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get repeat mode from settings
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        // Replace null with default
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * A missing key reads as OFF; Enum.valueOf throws IllegalArgumentException if the stored text
     * is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Get preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Get repeat mode
            String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(text);
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the activity's playlist, retints the indicator and
     * commits the preference synchronously. A non-empty description is toasted, which the
     * indicator taps supply and the menu entries do not.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        // Set the repeat mode in the audio service and playlist
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get shuffle mode from settings
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        // Replace null with default
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Get preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Get shuffle mode
            String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(text);
        }

        return shuffleMode;
    }

    /**
     * Sets the mode on the activity's playlist and shuffles it when turning shuffle on. The
     * service's playlist is shuffled only when there is no activity playlist or hasSameOrder
     * reports that the two orders differ, so a shared or already matching list is not shuffled
     * twice. The indicator, preference and optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        // Set the shuffle mode in this activity's playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the shuffle mode in the audio service's playlist
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Scrolls to the saved first row, 0 when nothing was saved.
     */
    private void restoreListIndex() {
        // Scroll to the saved list index
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible (NO_POSITION), plus the
     * playlist's player state name and current index; nothing is written before the layout manager
     * exists.
     */
    private void saveListIndex() {
        // Save the list index and player state
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // Save list index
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

    /**
     * Central guard: receivers ignore broadcasts and the previous and next buttons act only
     * locally unless the service is bound and holds the same playlist as this activity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M the setting needs no runtime grant, so it counts as writable.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsEnabled = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsEnabled = Settings.System.canWrite(this);
        }
        return writeSettingsEnabled;
    }

    /**
     * Parks the request, then after the rationale's OK opens the system write-settings screen for
     * this package; onActivityResult with PLAYLIST_PREFERENCES_REQUEST resumes the flow.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        // Save pending sound type
        //
        // The task is finished in onActivityResult()
        //
        pendingType = type;
        pendingTrackIndex = index;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Clear the pending type
                            pendingType = -1;
                            pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the system screen to allow writing settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                            startActivityForResult(intent, PLAYLIST_PREFERENCES_REQUEST);
                            return;
                        default:
                            // Clear the pending type
                            pendingType = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Created once and reused, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Dispatches the transport and mode buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this activity's playlist to the service and asks it to play the
                // current index, or 0 without a playlist.
                if (audioService != null) {
                    // Give this activity's playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Send intent to service to play selected item
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 matches the value sent when onStart binds the service.
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Send pause intent to service
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Send stop intent to service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (viewId == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // only the activity's selection moves and the list redraws.
                if (isPlayingCurrentPlaylist()) {
                    // Send previous intent to service
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Go to previous track
                        playlist.previous();

                        // Update the adapter to show the selected item
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Send next intent to service
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Go to next track
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Update the adapter to show the selected item
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                    // the new state.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
                // toast.
                switch (getRepeatMode()) {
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
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action
            String action = intent.getAction();

            // Only handle events for the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                // Get the media state
                String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

                // Update indicators
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's title, the pause button and a zeroed time.
                    case Preparing:
                        // Set the track title from the audio service
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show pause button
                        updatePlayPauseButtons(true);

                        // Stop blinking the current time
                        stopTitleBlink();

                        // Clear the current time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped zeroes the bar, shows play and blanks the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        resetSeekBar();

                        // Show play button
                        updatePlayPauseButtons(false);

                        // Stop blinking current time
                        stopTitleBlink();

                        // Clear the track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();

                        // Show pause
                        updatePlayPauseButtons(true);

                        // Stop blinking current time
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the current time
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Notify recycler view so the selection updates
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawing every row lets the adapter show the new state of the current track.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position from the service moves the bar and the elapsed label together.
            if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);

                    // Update seek bar and time text view
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                return;
            }
            // An empty text becomes the no_track text; a non-empty text is blanked while the
            // service is stopped, unless the no_track text is showing.
            if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Clear the title when the service is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED passes the filter but changes nothing; only ERROR with a message
            // updates the title.
            if (!"com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Set the title to the error message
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
     * LOADED and EXPANDED both adopt the manager's static current playlist, keep the saved shuffle
     * and repeat modes, align it with the service and redraw the list; LOADED also saves it and
     * refreshes the seek bar, and EXPANDED stops the refresh animation. NOT_LOADED starts an
     * expansion, and an ERROR carrying ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action
            String action = intent.getAction();

            // Sync the audio service only if it has no playlist or the same playlist
            boolean syncAudioService = true;

            if ("com.brirenex.lagutherain.Audio553023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The later hand-over happens only when the service is bound and has no playlist
                // or the same playlist as the one this activity held before the replacement.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncAudioService = false;
                }

                // Keep the saved repeat and shuffle modes
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                // Modes are read before the playlist is replaced, because getRepeatMode and
                // getShuffleMode can fall back on the current playlist.
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();

                // Get the new playlist
                Playlist newPlaylist = Audio553023_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the old playlist and view untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    // Blink the current time if paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            // No saved list could be loaded, so the list is rebuilt from the embedded resources.
            if ("com.brirenex.lagutherain.Audio553023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.brirenex.lagutherain.Audio553023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncAudioService = false;
                }

                // Keep the saved repeat and shuffle modes
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();

                // Get the new playlist
                Playlist newPlaylist = Audio553023_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh spinner animating
                stopRefreshAnimation();
                return;
            }
            // SAVED is received but needs no action; for ERROR, statuses other than
            // ERROR_EXPANDING are ignored.
            if (!"com.brirenex.lagutherain.Audio553023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirenex.lagutherain.Audio553023.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status for the error
                String status = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
            // Get action
            String action = intent.getAction();

            if (!"com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Counts as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager
     * also counts as having one. It hides the ringtone entry and blocks ringtones elsewhere.
     */
    private boolean hasCellularRadio() {
        boolean hasPhone = true;

        // Get the telephony manager
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            switch (manager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasPhone = false;
                    break;
                default:
                    hasPhone = true;
                    break;
            }
        }

        return hasPhone;
    }

    /**
     * Request code for the system write-settings screen, read back in onActivityResult.
     */
    private static final int PLAYLIST_PREFERENCES_REQUEST = 50;

    /**
     * The result code is ignored and canWriteSettings is checked again instead; if it now passes
     * and a request is parked, the flow continues to the storage permission check.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        switch (requestCode) {
            case PLAYLIST_PREFERENCES_REQUEST:
                if (canWriteSettings()) {
                    // Continue setting the sound if one is pending
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSetSound(pendingType, pendingTrackIndex);
                    }
                } else {
                    // Clear the pending type
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // Call the super
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs once both permissions are held. It checks that external storage is mounted, a playlist
     * exists, the index is valid, the item is not a live stream and, for ringtones, that the
     * device has a phone, toasting the first failure. On success SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are rejected with a toast naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notifications and alarms are allowed without a phone; only the ringtone type
                    // needs one.
                    if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Start service to set the ringtone
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Wires the controls, then picks the playlist source: with the manager idle, an expandable
     * list is loaded and a fixed one is built from resource arrays; with the manager busy, its
     * broadcast will deliver the list. Saved state restores the details dialog, the title and the
     * refresh state, and a fresh launch may name a track to play.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call the superclass to create activity
        super.onCreate(savedInstanceState);

        // Set the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio553023_activity_title);

        // Inflate a stub for the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id given in the music_controls layout on the inflated view.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Get the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get the previous button
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Get the next button
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Get the shuffle indicator
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set button click listeners for repeat indicator
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Get the list element
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, which lets it skip relayout of its
        // own bounds.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the default title resource ID if not set
        if (defaultTitleResId == -1) {
            defaultTitleResId = AppInfo.getAppNameResId(this);
        }

        boolean restartingDetailsDialog;
        // Either a showing dialog or an unfinished fetch counts as restarting the details dialog,
        // which makes the later load pass an age of 0.
        if (savedInstanceState != null) {
            // Determine whether the track info dialog was showing or being prepared
            restartingDetailsDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restartingDetailsDialog;
            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restartingDetailsDialog = true;
            }

            // Restore the track info text fields and scroll position
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the track title text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Start the refresh button progress if it was in that state originally
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restartingDetailsDialog = false;
        }

        // Get a track to start automatically
        Intent intent = getIntent();
        // Read only on a fresh start, so recreation does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset refresh pending flag
        refreshPending = false;

        // Skipped while the manager is loading or expanding, since its broadcast will deliver the
        // playlist.
        if (!Audio553023_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553023_track_types, R.array.Audio553023_track_files);
            if (playlistExpandable) {
                // Enable refresh action
                needRefreshAction = true;

                // Limit the playlist age unless the track info dialog is being restored
                boolean checkServer = !showingTrackInfo && !restartingDetailsDialog;

                // 24*60*60*1000 is 86,400,000 ms, one day; 0 is passed while the details dialog is
                // being restored.
                loadPlaylistIfStale(checkServer ? 24*60*60*1000 : 0);
            } else {
                // Construct the playlist from the built-in resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id as the playlist built in expandPlaylist.
                builder.id = "Audio553023/playlist_30";
                builder = builder.addTracks(this, R.array.Audio553023_track_files, R.array.Audio553023_track_titles, R.array.Audio553023_track_descriptions, R.array.Audio553023_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Refresh the view
                refreshPlaylistView();
            }
        } else {
            // On recreation the saved flags already hold these values.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio553023_track_types, R.array.Audio553023_track_files);
            }

            // Show progress if the playlist is being expanded
            if (Audio553023_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Route volume buttons to the stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the original rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply custom theming
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the track info layout and clears showingTrackInfo when closed by OK or
     * cancelled. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and
     * removes the dialog, so it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Determine which dialog to show
        switch (id) {
            case 2:
                // Create the track info view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build the dialog
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Create the progress dialog
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;

                // Set dialog message
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);

                // Cancel the task when user presses back button
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            // Clear the task
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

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

    /**
     * For dialog 2 the views are refreshed from the stored fields. For dialog 3 the fetch for
     * pendingTrackInfoItem starts: live streams through StreamInfoTask unless hasNewTrackInfo
     * rejects the uri, in which case empty metadata is shown at once; assets through
     * AssetInfoTask; other items through FileInfoTask. With no pending item an error runnable is
     * posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewTrackInfo(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;

                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio553023_StreamInfoListener(this, audioItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = audioItem;

                // Show the file tags when they have been read
                Audio553023_TrackInfoListener trackInfoListener = new Audio553023_TrackInfoListener(this, audioItem);
                // Assets are opened through the AssetManager and the task receives the file
                // descriptor rather than a path.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder + "/" + uri, or just the uri when the
                        // folder is null or empty. Example: folder "music", uri "a.mp3" gives
                        // "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            // Show what is known about the item
                            handler.post(new Audio553023_ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by FileInfoTask from
                // their uri.
                FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (handler != null) {
                // No item to show
                handler.post(new Audio553023_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved row. A pending autoplay track, or track 0 on a pending refresh, starts only when the
     * service is stopped or paused on another playlist; a service paused on this same playlist
     * keeps its position and the autoplay request is dropped.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Use existing adapter if there is one
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553023));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                // Refresh the adapter's playlist
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved index
        restoreListIndex();

        if (playlist != null && audioService != null) {
            // Start a pending track specified on the intent
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }

                // Clear it so it doesn't get played again if the playlist gets updated
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    // Play the first track
                    playTrack(0);
                }
            }

            // Clear the refresh pending flag
            refreshPending = false;
        }
    }

    /**
     * Cancels any running track info fetch and drops the service reference before the superclass
     * finishes.
     */
    @Override
    public void onDestroy() {
        // Cancel the track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Set the audio service to null
        audioService = null;

        // Call the super
        super.onDestroy();
    }

    /**
     * Expands the refresh item's action view to show progress; before the item exists,
     * startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        // Remember to start the animation when the menu item is available
        boolean pending = true;

        if (refreshMenuItem != null) {
            pending = false;

            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        // Set pending progress state
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clear the pending state
        startProgressWhenReady = false;
    }

    /**
     * Records the text in statusText and caches the title view; onStop and playTrack null the
     * cached view so it is looked up again.
     */
    private void setTrackTitle(String title) {
        // Save the status text
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup for the elapsed-time label, which is also the view the blinker toggles.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Zeroes the bar and elapsed time without touching the maximum or enablement.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up on every call, since onStop nulls it. When the service plays this
     * playlist the bar is enabled, its maximum set to the duration, position and times shown, the
     * updater started if playing, and a drag listener installed. Otherwise every control returns
     * to idle with the no_track title.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces only an absent or no_track title, so an error
                    // message set by the receiver stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Show the current position
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    // Show the duration
                    int duration = audioService.getDuration();
                    // An unknown duration (-1) shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater, which ends on its own when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Dragging while another playlist plays only moves the label; the
                            // service is not asked to seek.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update the seek bar time
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons follow the service's playing state, further limited to this playlist
                // by updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Not playing this playlist, so reset the controls
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Selects the index, then hands the playlist to the service and sends a play intent for that
     * index. Nothing is sent without an adapter item at that index or without a service. If the
     * service is not yet bound, the same intent is used to bind, and onServiceConnected refreshes
     * the seek bar.
     */
    private void playTrack(int index) {
        // Set the new playlist index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter position is taken to be the playlist index.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Give this activity's playlist to the audio service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Send intent to the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                // Bind the service before updating the seek bar
                serviceBindRequested = true;
                // BIND_AUTO_CREATE creates the service if needed; serviceBindRequested keeps
                // onStart from binding again meanwhile.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update seek bar maximum and the track title
            updateSeekBar();
        }
    }

    /**
     * True from a bind request until onStop unbinds, so onStart does not bind a second time while
     * a connection is pending.
     */
    private boolean serviceBindRequested = false;

    /**
     * Seeds the manager with a playlist built without tracks but with this screen's id, modes and
     * owner, then asks it to expand from the embedded resource arrays and save to
     * Audio553023_playlist.json. The result arrives as PLAYLIST_EXPANDED or ERROR, and both paths
     * can stop the animation started here.
     */
    private void expandPlaylist() {
        // Start the playlist manager to expand and save the playlist
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553023.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553023_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553023/playlist_30";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio553023_PlaylistManager.setCurrentPlaylist(builder.build());

        // Specify the embedded playlist resources
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553023_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553023_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553023_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553023_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553023_playlist.json");
        // The manager saves the expanded list itself; onStop skips its own save while the manager
        // reports saving or expanding.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress on the refresh action
        startRefreshAnimation();
    }

    /**
     * The playlist to save travels through the manager's static slot; the intent carries only the
     * file name.
     */
    private void savePlaylist() {
        // Ask the playlist manager to save the current playlist
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553023.PlaylistManager.action.SAVE", null, this, Audio553023_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553023_playlist.json");
        Audio553023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the bound service, first aligning it when needed. If the service's list
     * is neither identical to the activity's playlist nor the same playlist as newPlaylist, the
     * method returns without changes. Otherwise the service's current index is kept when it still
     * holds the playing item, or the item is found by indexOf and then by uri: service index 4
     * holding another item while the playing item sits at 2 in the new list gives 2.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Point to the same current track as the audio service
                    int audioIndex = servicePlaylist.getCurrentIndex();
                    // -1, or an index whose item differs from the service's current item, triggers
                    // the search.
                    if (audioIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            audioIndex = newPlaylist.indexOf(currentItem);
                            if (audioIndex == -1) {
                                audioIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            audioIndex = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(audioIndex)) {
                        newPlaylist.setCurrentIndex(audioIndex);
                    }
                }
                // The service's playback state is copied whenever it has a playlist, aligned or
                // not.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only with the cache service bound, a non-empty name and an existing file at the path
     * the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service unless bound or already requested, binds the cache service, and
     * registers the three local receivers, each guarded so a second start does not register twice.
     * updateSeekBar runs before the asynchronous binding completes and leaves the controls idle;
     * onServiceConnected refreshes them.
     */
    @Override
    public void onStart() {
        // Call the superclass
        super.onStart();

        // Get the player type for this activity
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the media player service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and player type 0 travel with the bind intent.
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service; its connection sets the cache files
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Subscribe to audio service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Subscribe to ringtone confirmation message
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Subscribe to playlist status changes
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.Audio553023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553023.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update seek bar maximum and progress
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds both services, stops blinking, unregisters the receivers and drops
     * cached views, so the next onStart begins without stale references.
     */
    @Override
    public void onStop() {
        // Call the superclass
        super.onStop();

        // Save the expandable playlist unless the playlist manager is busy
        if (playlistExpandable && !Audio553023_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the media player service
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        stopTitleBlink();
        // Unbind from the cache service
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Unregister broadcast receivers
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

        // Clear the view references
        trackTitleView = null;
        seekBar = null;

        // Reset the refresh button to default state
        stopRefreshAnimation();
    }

    /**
     * Writes the keys onCreate reads back. The scroll position is captured only while the details
     * dialog is showing with its view; otherwise no TrackInfoScrollY is written and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            // Save the in-progress item
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save whether the track info dialog is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info text
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the refresh action state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the track title text
        outState.putString("StatusText", statusText);
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action in the group id and the track index in the item id, which
     * onContextItemSelected reads back. Track info appears only for a readable item, the ringtone
     * entry only on devices with a phone, and nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Set the menu title using the selected item
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Show set ringtone option only on devices with a phone
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(SET_RINGTONE_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(SET_NOTIFICATION_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(SET_ALARM_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * On returning to an expandable playlist, status EXPANDED starts a fresh expansion and SAVED a
     * reload if older than a day; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        // Call the super
        super.onRestart();

        // Refresh an expandable playlist when returning from stop
        if (playlistExpandable) {
            // Refresh the ad
            AdHelper.refresh();

            // The status comes from the manager's own stored record, not from this activity's
            // fields.
            PlaylistStatus playlistStatus = Audio553023_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // Load the playlist, refreshing it if older than a day
                loadPlaylistIfStale(24*60*60*1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reconciles the cache service's records with the files on disk for each playlist item; with
     * an audio service it also sets playing, streaming, paused and stopped states and starts
     * queued downloads when auto-download is on. activity must be set before execute, since
     * doInBackground reads it at once. The returned flag tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio553023 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean recyclerViewChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Get the preferences
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Determine whether the audio service is playing this playlist
                    boolean wasPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so isSameAs always receives an item.
                    AudioItem nowPlayingItem = wasPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Sync the cache states with the playlist items
                    int size = activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean itemIsCurrent = audioItem.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // Clear the cached flag if the file is gone
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        recyclerViewChanged = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unflagged entry is flagged if its file
                                    // exists and otherwise reset to NONE.
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    recyclerViewChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only with auto-download on and
                                // only if downloadable and not a live stream; a PLAYING or
                                // STREAMING entry that is not the service's current item becomes
                                // STOPPED.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued items
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!wasPlaying || !itemIsCurrent)) {
                                    // The item is no longer playing
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    recyclerViewChanged = true;
                                }
                            }

                            // Set the state of the now playing item
                            if (wasPlaying && itemIsCurrent) {
                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    recyclerViewChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    recyclerViewChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Sync the cached flags with the cached files
                    int size = activity.playlist.size();
                    // Without the audio service only the cached flags are reconciled; entries
                    // needing no change are skipped before the changed flag is set.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                recyclerViewChanged = true;
                            }
                        }
                    }
                }
            }

            return recyclerViewChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean recyclerViewChanged = (Boolean)result;

            // The list redraws only if some entry changed and the task was not cancelled.
            if (!isCancelled() && recyclerViewChanged && activity.recyclerView != null) {
                // Update the cache state indicators in the view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Group ids of the per-track context entries; onContextItemSelected switches on them.
     */
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    private static final int SET_RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int SET_NOTIFICATION_CONTEXT_MENU_GROUP = 2;
    private static final int SET_ALARM_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int PLAY_CACHED_CONTEXT_MENU_GROUP = 11;
    private static final int DOWNLOAD_CONTEXT_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
    private static final int PLAY_CONTEXT_MENU_GROUP = 14;
    private static final int RESUME_CONTEXT_MENU_GROUP = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
    private static final int STOP_CONTEXT_MENU_GROUP = 17;
    private static final int RESTART_CONTEXT_MENU_GROUP = 18;
    private static final int DELETE_CONTEXT_MENU_GROUP = 19;

    /**
     * The item's group picks the action and its id is the playlist index set in
     * onCreateItemContextMenu; id -1 or an unknown group goes to the superclass. Track info parks
     * the item and shows dialog 3, whose preparation starts the fetch. The three sound entries
     * check write-settings first and then storage.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int menuIndex = item.getItemId();
        if (menuIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int audioGroup = item.getGroupId();
        switch (audioGroup) {
            case TRACK_INFO_CONTEXT_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null) {
                        // The track info is gathered while the progress dialog shows
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case SET_RINGTONE_CONTEXT_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    // Without write-settings the request is parked and the system settings screen
                    // offered after a rationale.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, menuIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuIndex);
                    }
                }
                break;
            case SET_NOTIFICATION_CONTEXT_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, menuIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuIndex);
                    }
                }
                break;
            case SET_ALARM_CONTEXT_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, menuIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuIndex);
                    }
                }
                break;
            case SHARE_CONTEXT_MENU_GROUP:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        // Get the selected audio item
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            // Format share text
                            String shareText = formatListeningTo(audioItem);
                            // An item yielding no text is shared with the app name instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Send the share intent
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case PLAY_CACHED_CONTEXT_MENU_GROUP:
                // Download the item and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two fresh request codes keep the play and load PendingIntents apart. The
                        // play intent names the track, playlist id, manager prefix and title, and
                        // carries a PendingIntent that reloads the playlist file.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Build the intent that plays the item
                        Intent resumeIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
                        resumeIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", menuIndex);
                        resumeIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            resumeIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        resumeIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553023_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            resumeIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                        }

                        // Pass the intent that loads the playlist
                        Intent loadIntent = Audio553023_PlaylistManager.createLoadIntent(this, "Audio553023_playlist.json");
                        resumeIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, resumeIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with autoplay on carries the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Start the cache service to download and play
                                intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD_CONTEXT_MENU_GROUP:
                // Download the selected item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent with
                        // autoplay off.
                        if (audioCacheService == null) {
                            intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadItem(audioItem.uri);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP:
                // Cancel downloading the selected item
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case PLAY_CONTEXT_MENU_GROUP:
            case RESUME_CONTEXT_MENU_GROUP:
                playTrack(menuIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the service's current track of this
            // playlist.
            case PAUSE_CONTEXT_MENU_GROUP:
                // Pause current track if it is the selected track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case STOP_CONTEXT_MENU_GROUP:
                // Stop current track if it is the selected track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case RESTART_CONTEXT_MENU_GROUP:
                // Go back to the start of the selected track
                if (audioService != null && playlist != null) {
                    // Restart seeks to 0 when the row is the current track, and with a bound cache
                    // service resets the stored value for that uri to 0; the list redraws if
                    // either happened.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getUri(menuIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemInt(playlist.getUri(menuIndex), 0);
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
            case DELETE_CONTEXT_MENU_GROUP:
                // Delete the cached file of the selected item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null) {
                        // Deletion goes through an intent when the cache service is not bound.
                        if (audioCacheService == null) {
                            intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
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

    /**
     * Request codes 1, 2 and 3 come from checkPermissionAndSetSound and map to ringtone,
     * notification and alarm, using the index parked in pendingTrackIndex; a denied or empty
     * result sets nothing. The parked state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                    String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Call the super
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending type
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the repeat icon ending in the active color, because the final color
     * filter replaces the primary-color one set in that case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the inactive color; SHUFFLE only retints the icon
     * already shown with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The argument asks for the playing look, which is shown only when the service also plays this
     * playlist; when both views exist exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean b) {
        boolean playing = b && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
     * False for a null uri or one equal to lastBadHtml, which makes dialog 3 skip the stream
     * fetch.
     */
    private boolean hasNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Restores visibility so a stop during an invisible tick does not leave the time hidden;
     * nothing happens before the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
