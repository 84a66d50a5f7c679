/*
 * Runs a playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and sends
 * play, pause, stop, next and previous requests to AudioService as intents, while local broadcasts
 * from AudioService and the playlist manager service update the seek bar, title and rows. onStart
 * binds AudioService and AudioCacheService and registers three receivers, and onStop undoes all of
 * it, so the service fields are only usable between those calls. The activity and the service each
 * hold a playlist, and most UI paths first test with isSamePlaylist whether the service is on this
 * screen's list. Long-press menu groups pick track info, sound-setting, sharing and cache actions;
 * the sound actions pass through write-settings and storage permission steps first. Shuffle and
 * repeat modes live in SharedPreferences and are reapplied to every list the activity takes on.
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
 * Activity that lists the tracks of an audio playlist and controls their playback through
 * AudioService.
 */
public class Audio552999 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable delegates to it with this activity and the string
     * "material".
     */
    private static AndromoActivity.ThemeHelper activityChecker =
            new AndromoActivity.ThemeHelper();

    /**
     * -1 until onCreate reads it from AppInfo; the share text uses it to look up the app name.
     */
    int appKey = -1;

    // The permission request code currently being waited for
    private int pendingPermissionRequestCode = -1;

    // The track that the pending permission request was intended for
    private int pendingPermissionTrack = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType, so STREAM holds only until the
     * first start.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Cache the toolbar color
    private int toolbarColor;

    // A toast for status and error messages
    private Toast toast = null;

    // Theme colors for various views
    private int shuffleActiveColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyThemeColor first sets it
     * equal to shuffleActiveColor, then replaces it with ThemeUtils.getInactiveColor when the
     * toolbar theme resolves.
     */
    private int inactiveColor = 0xdfffffff;

    // The text currently shown in the track title view
    private String statusText;

    // Whether to show the ringtone menu item
    private boolean showRingtoneMenu = true;

    // Whether to show the set notification sound menu item
    private boolean showNotificationMenu = true;

    // Whether to show the set alarm sound menu item
    private boolean showAlarmMenu = true;

    // Whether to show the share menu item
    private boolean showShareMenu = true;

    // Whether to show the share action item in the action bar
    private boolean showShareAction = true;

    // Whether the blinker shows the current time on its next run
    private boolean blinkOn = false;

    // This variable indicates if the service class is bound to the client
    private boolean serviceBound = false;

    // Set while a bind to the audio service is in progress
    private boolean serviceBinding = false;

    // This variable indicates if the AudioCacheService class is bound to the client
    private boolean cacheServiceBound = false;

    /**
     * Set by cacheServiceConnection once the bind completes and null before that; the download and
     * delete actions fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;

    // Receivers for messages from AudioService
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for messages from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;

    // Receiver for messages from PlaylistManager service
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; onStart registers and onStop unregisters the three receivers through
     * it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Built during construction on the main thread, so runnables posted to it, such as the track
     * info dialog work, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set when the bind completes and cleared in onDestroy. Binding is asynchronous, so uses
     * either check it for null or go through isPlayingThisPlaylist, which does.
     */
    private AudioService audioService;
    /**
     * Cancelled and cleared in onStop so a running cache sync stops once the screen is no longer
     * visible.
     */
    private CacheSyncTask cacheSyncTask;

    // The currently loaded playlist
    private Playlist playlist;

    /**
     * Cleared when the cache service connection drops.
     */
    private PlaylistLoader cacheItemPending;

    // UI elements
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily by setTrackTitleText; onStop and playTrackAt null it so the next call finds
     * the view again.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated by onCreateDialog for dialog 2 and filled by updateTrackInfoViews; null until the
     * track info dialog has been built once.
     */
    private View trackInfoView;

    // Saved dialog state
    int trackInfoScrollY;
    /**
     * These strings go into the instance bundle and come back in onCreate, so a recreated track
     * info dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before opening dialog 3,
     * onPrepareDialog reads it to start the fetch, and onSaveInstanceState keeps it so a recreated
     * activity can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by clearTrackInfo when a result is shown.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Compared with a stream uri by isNewHtml; when they match, onPrepareDialog shows empty
     * metadata instead of starting a fetch. Declared volatile, so a write from any thread is seen
     * by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for an asynchronous load through the playlist manager; it
     * turns on the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or the service connection starts track 0 once both the list
     * and the service exist; each clears it after acting.
     */
    private boolean needsPlaylistSync;

    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Track to start playing once the playlist and service are ready
    private int autoPlayTrack = -1;

    // RecyclerView and Adapter
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row on pause and scroll back to it in
     * refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    // The "Refresh" action item, and whether to start an indefinite progress widget in it (maybe
    // after we've inflated it later).
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null, so
     * showRefreshItem only records a flag.
     */
    private boolean needRefreshAction;

    // Whether the track info dialog is showing
    boolean showingTrackInfo;

    // Declare audio service binder as a service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread after bindService succeeds. It redraws the seek bar, resumes
        // blinking if this list is paused, then reconciles the two playlists: an empty service
        // list receives the activity's list, and a matching service list replaces the activity's
        // copy so both sides share one object. A pending auto-play or sync request starts last,
        // followed by the indicators.
        @Override public final void onServiceConnected (ComponentName className, IBinder service) {
            // Get service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Show progress bar and duration of track
            updateSeekBar();
            // A service already paused on this list shows the blinking time, as the Paused
            // broadcast would have done.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks takes the activity's list without starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // The adapter switches to the service's own object, so rows show the current
                    // index and order the service is using.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // A track named by the launching intent wins over the track-0 sync; both flags
                // clear so the start happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistSync = false;
                } else if (needsPlaylistSync) {
                    playTrackAt(0);
                    needsPlaylistSync = false;
                }
            }

            // Repaints both indicators from the saved modes now that the service fields are set.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        // Called when the connection to the service is lost, not as a result of unbindService.
        @Override public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Declare AudioCacheService binder as a service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Points the cache service at "audio_cache.dat" and passes "Audio552999_cache.dat" to
        // mergeAndDelete; both need the bound service, so they wait for this callback.
        @Override public final void onServiceConnected (ComponentName className, IBinder service) {
            // Get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio552999_cache.dat");
        }

        // Drops the bound flag and the pending cache item when the connection to the cache service
        // is lost.
        @Override public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheItemPending = null;
        }
    };

    /**
     * Blinks the visibility of the current time view
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        // Applies blinkOn and then flips it, so successive runs alternate: with blinkOn false the
        // view goes INVISIBLE and blinkOn becomes true, and the next run makes it VISIBLE again.
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Update the track seekbar
     */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself on the seek bar every 1000 ms while the service reports playing, so
        // it stops on its own after a pause or stop; updateSeekBar posts the first run.
        @Override
        public final void run(){
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position yet, so the time text falls back to
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    final String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // If we're still playing, update again in one second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Format a track for "share intents"
    private String getNowPlayingText(final AudioItem track) {
        // Builds the "listening to" share text for a track. For example, title "Song", artist
        // "Band", year "1999" and no album give "Song (Band, 1999)", and a remote track adds a
        // space and its uri. A track without a title uses its uri alone. With no uri either, or
        // for a null track, the text is empty.
        String trackTitle = "";

        if (track != null) {
            final String title = track.title;
            if (title != null && title.length() > 0) {
                final String artist = track.artist;
                final String album = track.album;
                final String year = track.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String combined = title + " (";
                    if (hasArtist) {
                        combined = combined + artist;
                        if (hasAlbum) {
                            combined = combined + ", " + album;
                        }
                        if (hasYear) {
                            combined = combined + ", " + year;
                        }
                    } else if (hasAlbum) {
                        combined = combined + album;
                        if (hasYear) {
                            combined = combined + ", " + year;
                        }
                    } else if (hasYear) {
                        combined = combined + year;
                    }
                    combined = combined + ")";
                    trackTitle = combined;
                } else {
                    trackTitle = title;
                }
                if (track.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += track.uri;
                }
            } else {
                final String f = track.uri;
                if (f != null && f.length() > 0) {
                    trackTitle = track.uri;
                }
            }
        }

        // The text fills the listening_to format string; an empty result gives "", which both
        // callers replace with the app name.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Second step of the sound actions, reached once WRITE_SETTINGS is granted or not needed. It
     * records menuGroup (1 ringtone, 2 notification, 3 alarm) and the track so the permission
     * callbacks can finish the job. Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog or
     * requests the permission directly, with menuGroup as the request code; with it, it maps the
     * group to a sound type and sets the sound at once.
     */
    private void requestRingtonePermission(int menuGroup, int currentSong) {
        pendingPermissionRequestCode = menuGroup;
        pendingPermissionTrack = currentSong;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again if they agree.

                String permTitle = getString(R.string.file_save_permission_request);
                // One listener serves both buttons and tells them apart by id; the request code is
                // read from the field at click time.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Clicked "Yes", so request the permission
                                ActivityCompat.requestPermissions(Audio552999.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clicked "No", so ignore this request
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale by back or an outside tap drops the pending request as
                // well, so no later result is applied to this track.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(permTitle, dialogListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroup);
            }
        } else {
            // Group 3 maps to type 4, the value getRingtoneTypeName treats as the alarm sound;
            // groups 1 and 2 keep their numbers.
            switch (menuGroup) {
                case 1:
                    setRingtoneFromTrack(currentSong, 1);
                    break;

                case 2:
                    setRingtoneFromTrack(currentSong, 2);
                    break;

                case 3:
                    setRingtoneFromTrack(currentSong, 4);
                    break;
            }

            // Cleared after use so a later onActivityResult cannot replay this request.
            pendingPermissionRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks Audio552999_PlaylistManager to load the saved playlist JSON. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     * The argument is sent as the maximum age: 86400000 ms (one day) from onCreate and onRestart,
     * or 0 when track info is shown or being restored.
     */
    private void startPlaylistLoad(long expandIfOlderThanMillis) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio552999.PlaylistManager.action.LOAD", null,
                this, Audio552999_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552999_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", expandIfOlderThanMillis);
        startService(intent);
    }

    /**
     * Copies the saved trackInfo strings into the dialog's views. Each optional field (artist,
     * album, year, shoutcast, description) shows its heading, divider and text when non-empty and
     * hides all three otherwise, and an empty title shows track_has_no_title. Nothing happens
     * unless the dialog is flagged showing and has been inflated. When a description is shown, the
     * saved scroll offset is applied after layout.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position once the dialog is laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll waits until the ScrollView has measured the new
                        // text; ScrollView clamps scrollTo to its content, so scrolling at once
                        // could stop short.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forgets the finished or abandoned fetch; the task itself is not cancelled here.
     */
    void clearTrackInfo() {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Called from showTrackInfo before showDialog(2), so the scroll posted by updateTrackInfoViews
     * moves a new dialog to the top rather than to an offset saved for an earlier track.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Show a Track Info dialog, replacing the progress dialog shown while the info was fetched.
    void showTrackInfo(final AudioItem track, final StreamMetadata result) {
        // The fetch is over, so its task and item are released before the result is shown.
        clearTrackInfo();

        // The dialog work is posted to handler, so it runs on the main thread whichever thread
        // calls this.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog; removeDialog discards it so the next
                    // showDialog(3) builds a new one.
                    removeDialog(3);

                    String shoutcastInfo;
                    // Any metadata other than the shared empty instance, compared by reference,
                    // adds the current song under the track title and a five-line status block:
                    // online or offline, current and unique listeners, peak, maximum and bitrate.
                    // For example status 0 selects metadata_status_offline for the first line; any
                    // other status selects the online string.
                    if (result != null && result != StreamMetadata.empty()) {
                        final String newline = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        String allInfo = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);

                        shoutcastInfo = allInfo;
                    } else {
                        trackInfoTitle = track.title;

                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so updateTrackInfoViews hides those rows
                    // in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    updateTrackInfoViews();
                    prepareTrackInfoDialog();

                    // Set before showDialog so the updateTrackInfoViews call in onPrepareDialog
                    // fills the views.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon tinted inactiveColor; SHUFFLE keeps the current
     * drawable and takes shuffleActiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = shuffleActiveColor;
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
     * The mode goes onto the activity's list and, separately, onto the service's list, since the
     * two can be different objects. The service list is reshuffled only when there is no activity
     * list or hasSameOrder reports a different order from the activity's freshly shuffled one. The
     * mode name is then stored under PLAYLIST_MODE, where getShuffleModeOrDefault reads it, and a
     * non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the button toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactiveColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted shuffleActiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleActiveColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = shuffleActiveColor;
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
     * Repeat goes to the service through setRepeatMode instead of onto its list; the activity's
     * list, the indicator and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by its which argument; the cancel
     * listener covers back-button and outside-touch dismissal.
     */
    private void showPermissionDialog(String permissionTitle,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(permissionTitle)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons: pause while playing, play otherwise.
     * Playback of some other screen's list counts as not playing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Callers pass a track uri. Any non-null value other than lastBadHtml counts as new, so with
     * lastBadHtml null every non-null uri does.
     */
    private boolean isNewHtml(final String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * One Toast is reused so rapid messages replace its text rather than queue up; null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First step of the sound actions when Settings.System.canWrite is false. It records the group
     * and track, then offers to open the system write-settings screen for this package; the
     * outcome returns to onActivityResult under request code 50, which resumes through
     * requestRingtonePermission.
     */
    private void requestSettingsPermission(int menuGroup, int currentSong) {
        pendingPermissionRequestCode = menuGroup;
        pendingPermissionTrack = currentSong;

        String permissionTitle = getString(R.string.write_settings_permission_request);

        // Show the request dialog

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Clicked "Yes", so open the system settings screen for this app
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clicked "No", so ignore this request
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;

                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
           };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(permissionTitle, onClickListener, onCancelListener);
    }

    /**
     * Request code 50 comes back from the write-settings screen; the grant is checked again with
     * canWriteSettings rather than read from resultCode.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission granted
                if (pendingPermissionRequestCode != -1 && pendingPermissionTrack != -1) {
                    // Continues with the storage permission step for the same group and track.
                    requestRingtonePermission(pendingPermissionRequestCode, pendingPermissionTrack);
                }
            } else {
                // Permission request was denied

                pendingPermissionRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service without disturbing unrelated
     * playback. If the service already holds a list that matches neither the activity's list nor
     * newPlaylist, the service is left alone. Both callers assign activity.playlist = newPlaylist
     * beforehand, so the isIdentical() test compares the service list with the new list itself.
     */
    private static void adoptPlaylist(Audio552999 activity, Playlist newPlaylist) {
        // Nothing can be handed over before the service is bound.
        if (activity.audioService == null || newPlaylist == null)
            return;
        Playlist serviceList = activity.audioService.getPlaylist();
        if (serviceList != null) {
            if (!serviceList.isIdentical(activity.playlist)) {
                if (!serviceList.isSamePlaylist(newPlaylist))
                    return;

                // Recovers the playing position for newPlaylist. The service list's index is kept
                // when its item is what the service is playing; otherwise the playing item is
                // looked up in newPlaylist by indexOf, then by uri. Example: the service's index
                // is -1 and it plays a track now at row 5 of newPlaylist, so indexOf gives 5.
                int playingIndex = serviceList.getCurrentIndex();
                if (playingIndex == -1 || !AudioItem.areSame(serviceList.getItem(playingIndex),
                        activity.audioService.getCurrentItem())) {
                    final AudioItem playingItem = activity.audioService.getCurrentItem();
                    if (playingItem != null) {
                        playingIndex = newPlaylist.indexOf(playingItem);
                        if (playingIndex == -1)
                            playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                    } else {
                        playingIndex = -1;
                    }
                }

                // A position not found (-1) or out of range leaves newPlaylist's current index as
                // it was.
                if (newPlaylist.isValidIndex(playingIndex))
                    newPlaylist.setCurrentIndex(playingIndex);
            }

            // Copies the player state so the new list reports the same playing or paused status as
            // the service.
            newPlaylist.playerState = activity.audioService.getState();
        }
        // Reached when the service had no list, when its list is this very playlist, or when it
        // matches newPlaylist.
        activity.audioService.setPlaylist(newPlaylist);
        activity.audioService.startPosition = 0;
    }

    /**
     * Last step of the sound actions, run once permissions are settled. It refuses with a toast
     * when external storage is not mounted, when there is no playlist or item at the index, or
     * when the track is a live stream; a ringtone (type 1) is also refused while isOnWifi is
     * false. Otherwise SetRingtoneService receives the track, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int selectedIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isOnWifi() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Base-class callback with colors taken from the toolbar, where -1 is treated as absent. A
     * window color fills the music controls bar, and the text color, or the theme's own when -1,
     * tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarWindowColor, int toolbarPrimaryTextColor) {
        if (toolbarWindowColor != -1) {

            toolbarColor = toolbarWindowColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(toolbarPrimaryTextColor);
    }

    /**
     * Sets shuffleActiveColor from the argument, or from the toolbar theme's primary text color
     * when the argument is -1 (keeping the previous value if the theme does not resolve), then
     * derives inactiveColor from it. Buttons, times and title take the active color; both
     * indicators start inactive until updateShuffleIndicator and updateRepeatIndicator recolor
     * them. onCreate calls it with -1 and onToolbarSwatchReady calls it again.
     */
    private void applyThemeColor(int toolbarPrimaryTextColor) {
        if (toolbarPrimaryTextColor == -1) {
            int secondaryTextThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (secondaryTextThemeId != 0) {
                shuffleActiveColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, secondaryTextThemeId));
            }
        } else {
            shuffleActiveColor = toolbarPrimaryTextColor;
        }

        inactiveColor = shuffleActiveColor;
        int secondaryTextThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryTextThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, secondaryTextThemeId),
                    shuffleActiveColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(shuffleActiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(shuffleActiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(shuffleActiveColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(shuffleActiveColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(shuffleActiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(shuffleActiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(shuffleActiveColor);
        }

    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Actually start playing the audio track at the selected index
    private void playTrackAt(final int index) {
        // The index is set on the activity's list first, because the service is handed this same
        // list below.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The item comes from the adapter, so nothing plays until refreshPlaylistView has
        // installed one; a null item or an unbound service leaves only the index change.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem selected = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Send an intent to play
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service reads the row from this extra; starting it as well as binding keeps it
            // running after the activity unbinds.
            i.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
            startService(i);

            trackTitleView = null;      // Force a new lookup of this view

            // Without a bind yet, the same intent binds it and onServiceConnected redraws the seek
            // bar; otherwise the redraw happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();        // Service is already bound
            }
        }
    }

    /**
     * Any row at position 0 or above sends a new play request for that row; negative positions
     * such as RecyclerView.NO_POSITION are ignored.
     */
    @Override public final void onItemClick(int position) {
        if (position < 0)
            return;

        // We need to start playing
        playTrackAt(position);

        getActivityEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. The group id names the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row, which onContextItemSelected
     * decodes. An invalid row gets no items, and the ringtone item appears only while isOnWifi is
     * true.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu) {
                if (isOnWifi()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationMenu)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased with the suffix added.
     */
    private static String getActivityEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Audio");
        String eventName = builder.toString().toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * Maps a sound type from setRingtoneFromTrack to a display name for its toasts; any type other
     * than 1, 2 or 4 throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
        }
        return name;
    }

    /**
     * Set the trackTitleView's text
     *
     * @param title The text to set
     */
    private void setTrackTitleText(final String title) {
        // statusText is kept even when the view is missing, so the no_track checks and the saved
        // instance state see the intended text.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it as JSON
     * afterwards; the finished list arrives as a PLAYLIST_EXPANDED broadcast, and the refresh
     * action spins until then. The list seeded through setCurrentPlaylist has no tracks but
     * carries the same id, source, saved modes and owner as the list onCreate builds directly.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio552999.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552999_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id and owner as the list built directly in onCreate.
        builder.id = "Audio552999/playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();
        Audio552999_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552999_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552999_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552999_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552999_track_types);

        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552999_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner now, or marks it to start once the options menu is built.
        showRefreshItem();
    }

    /**
     * Pushes the current list into the RecyclerView, creating the adapter on first use, and
     * scrolls back to the saved row. With the service bound it then settles a pending start: the
     * requested track, or track 0 for a sync, plays only when the service is stopped or paused on
     * another list, so running playback is left alone. Without a pending request it returns before
     * needsPlaylistSync is touched.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio552999));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isPlaylistSynced = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistSynced)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when nothing was played, so the request is one-shot.
                autoPlayTrack = -1;
            } else if (needsPlaylistSync) {
                // If the audio service is stopped, or paused on another playlist, start
                // playing the first track of this one.
                final boolean isPlaylistSynced = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistSynced)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            needsPlaylistSync = false;
        }
    }

    /**
     * Stored under a fixed name rather than per activity class, unlike the list position kept
     * through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
    }

    // Use the saved mode; without one, use the playlist, then the audio service.
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        // loadRepeatMode gives null only when getPrefs does; with preferences available a missing
        // key reads as OFF.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    // Use the saved mode; without one, use the playlist, then the audio service.
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        // loadShuffleMode gives null only when getPrefs does; with preferences available a missing
        // key reads as SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant;
     * setRepeatMode stores name(), which parses back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stateName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stateName);
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
     * constant; setShuffleMode stores name(), which parses back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stateName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(stateName);
        }
        return shuffleMode;
    }

    /**
     * getPreferences uses a file private to this activity class; a missing key scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), with the
     * list's player state name and current index. onPause and the refresh action call it so
     * restoreListPosition can return to the same row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex;
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                listIndex = 0;
            } else {
                listIndex = firstVisiblePosition;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null && (editor = prefs.edit()) != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The gate for most UI updates and every AudioService broadcast: true only while audioService
     * is set and its list matches the activity's under isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 WRITE_SETTINGS needs no runtime grant, so the answer is true; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything but 0,
     * TelephonyManager.PHONE_TYPE_NONE; a device with no phone radio reads false.
     */
    private boolean isOnWifi() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage (MEDIA_MOUNTED_READ_ONLY) is treated as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Refresh action view

    private void showRefreshItem() {
        // Expanding the refresh item's action view starts its progress display; before the menu
        // exists the request is kept in startProgressWhenReady and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and clears the flag so a later menu rebuild does not start it again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /*
     * Complete the seekbar state based on audioService
     */
    private void updateSeekBar() {
        // Looks the seek bar up on each call because onStop nulls it. With no service, or a
        // service on another list, the controls reset to a disabled 0:00 state titled no_track.
        // Otherwise the maximum becomes the track duration, position and total time are shown,
        // progressUpdater starts if playing, and a listener forwards user drags to seekTo.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showBlinkingTitle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int totalDuration = audioService.getDuration();
                seekBar.setMax(totalDuration);
                // The title is replaced only when none is set yet or it still reads no_track, so a
                // title set by a broadcast, such as an error, is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitleText(audioService.getNowPlayingText());
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String text = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                totalDuration = audioService.getDuration();
                if (totalDuration != -1) {
                    String text = TimeFormatter.format(totalDuration);
                    setTotalTimeText(text);
                } else {
                    setTotalTimeText("0:00");
                }

                // The first update runs one second later; progressUpdater then reposts itself
                // while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);    // Start progressUpdater
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags seek, and only on this list; progress set by the code
                    // arrives with fromUser false.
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
                public final void onStopTrackingTouch(SeekBar seekbar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is handed over through the static setCurrentPlaylist before the SAVE intent, so the
     * manager has to find it there when the intent is handled.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.brirenex.lagutherain.Audio552999.PlaylistManager.action.SAVE", null, this,
                Audio552999_PlaylistManager.class);
        i.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552999_playlist.json");
        Audio552999_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // Stop blinking and make sure the current time is visible
    private void showBlinkingTitle() {
        // Both the blinker and the time view must exist; before the view has been looked up,
        // nothing happens.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
       }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552999_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only when it is on this list; otherwise they move the activity list's
     * current index and redraw the rows without playing. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over the activity's list first, so a service on another list
                    // switches to this one at its current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getActivityEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Anything but SEQUENTIAL counts as on, so the toggle turns it off.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Example: ONE_TRACK becomes ALL_TRACKS and toasts repeating_all_songs.
                switch (getRepeatModeOrDefault()) {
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
     * Decodes the menu built in onCreateItemContextMenu: the group id is the action and the item id is
     * the playlist position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info parks the item in pendingTrackInfoItem and opens progress dialog 3;
        // onPrepareDialog then starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        // Each sound group needs WRITE_SETTINGS first, through the settings screen, and then
        // storage permission via requestRingtonePermission.
        switch (groupId) {
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings())
                        requestRingtonePermission(1, itemId);
                    else
                        requestSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, itemId);
                    else
                        requestSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, itemId);
                    else
                        requestSettingsPermission(3, itemId);
                }
                break;
            // Shares the track's text, or listening_to with the app name when the track yields
            // none.
            case 4:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = getNowPlayingText(track);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appKey)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each call takes a request code from RequestCodes.next. PendingIntent
                        // matching ignores extras, and flag 0 returns an existing match unchanged,
                        // so two downloads sharing one code would share the first track index.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                        // The play request also names the playlist, the manager's action prefix,
                        // the title when there is one, and a PendingIntent that loads the saved
                        // playlist JSON.
                        if (currentList != null)
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentList.id);
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio552999_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                        Intent loadIntent = Audio552999_PlaylistManager.createLoadIntent(this,
                                "Audio552999_playlist.json");
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same uri and
                            // the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getActivityEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Same fallback as the download-and-play case, with AUTOPLAY false and no
                        // PendingIntent.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadItem(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }
                break;
            // Both groups play the chosen row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);
                getActivityEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause acts only on the row the service is playing from this list; other rows are
                // ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop has the same rule as pause: only the current row of this list in the
                // service.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    // The current row of this list is sought to 0 and its cache value set to 0
                    // through setItemInt; any other row only gets the cache value, and only while
                    // the cache service is bound. Rows are redrawn only when something changed.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemInt(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemInt(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Delete the cached copy of the track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Deleting falls back to a DELETE intent while the cache service is
                        // unbound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(track.uri);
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
     * Builds the screen in order: the controls stub and click listeners, the RecyclerView, the
     * dialog and title state from the bundle, the auto-play request from the launching intent,
     * then the playlist. The playlist is either built from resources and shown at once, or for
     * expandable lists requested from the playlist manager and delivered later by broadcast; if a
     * load is already running, only the refresh state is set. Binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552999_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Passing -1, View.NO_ID, lets the inflated layout keep its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so adapter updates can skip a relayout of
        // the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appKey == -1)
            appKey = AppInfo.getAppNameResId(this);

        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch in flight when state was saved counts as restoring track info, which makes
            // the playlist load pass 0 as the maximum age.
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch honors AutoPlayTrack, so a recreated activity does not start the
        // track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistSync = false;

        // Unless the manager is already loading, an expandable list is loaded asynchronously and
        // arrives through the PlaylistManager broadcasts. Otherwise the list is built in place
        // from the resource arrays.
        if (!Audio552999_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays, which also feed the playlist itself.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio552999_track_types,
                    R.array.Audio552999_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day (86400000 ms) normally, or 0 while track info is shown or being
                // restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio552999/playlist_16";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio552999_track_files,
                        R.array.Audio552999_track_titles,
                        R.array.Audio552999_track_descriptions,
                        R.array.Audio552999_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleModeOrDefault();
                trackBuilder.repeatMode = getRepeatModeOrDefault();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // After a restore these flags came from the bundle; on a fresh start they are
                // recomputed here.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio552999_track_types,
                        R.array.Audio552999_track_files);
            }
            // An expansion already in progress keeps the refresh spinner on.
            if (Audio552999_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        // -1 makes applyThemeColor take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Builds dialog 2, the track info dialog whose view updateTrackInfoViews fills, and dialog 3,
     * the indeterminate progress dialog shown during a fetch. Closing dialog 2 by either route
     * clears showingTrackInfo. Cancelling dialog 3 while a task is pending cancels it, forgets the
     * item and removes the dialog so the next fetch builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    /**
     * Pins share as an action with its icon, or removes it, and keeps the refresh item only for
     * expandable lists. refreshMenuItem is captured here so showRefreshItem can drive it, and a
     * spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished track info fetch and drops the references to it and to the service;
     * unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items do nothing without a playlist. The shuffle items change the mode but report
     * unhandled, so the base class sees them too. Share uses the service's now-playing text when
     * it is prepared, adding the uri for remote items, or the activity list's current track
     * otherwise, and falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first so the rebuilt list can scroll back to the same row.
                saveListPosition();
                expandPlaylist();
                getActivityEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // no_track text means nothing is playing, so it is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appKey)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the visible row on every pause, so rotation and leaving the screen both keep it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showDialog. Dialog 2 refreshes its views. Dialog 3 starts the fetch that
     * fits the track: StreamInfoTask for live streams, or empty metadata at once when the uri
     * equals lastBadHtml; AssetInfoTask on a file descriptor for assets; FileInfoTask on the uri
     * for all else. Each listener is given this activity and the track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem track = pendingTrackInfoItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrackInfoItem = track;
                        StreamInfoTask metadataTask = new StreamInfoTask(new Audio552999_StreamInfoListener(this, track));
                        pendingTrackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, StreamMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = track;
                Audio552999_TrackInfoListener tagListener = new Audio552999_TrackInfoListener(this, track);
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    pendingTrackInfoTask = assetTask;
                    try {
                        String path = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set; a playlist not
                        // loaded yet gives none. openFd works only for assets stored uncompressed;
                        // others throw, and the item's own title and description are shown.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened ends the fetch here and shows the item's
                        // own details through a posted runnable.
                        e.printStackTrace();
                        pendingTrackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio552999_ShowTrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                FileInfoTask urlTask = new FileInfoTask(tagListener);
                pendingTrackInfoTask = urlTask;
                urlTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending item, the progress dialog is closed at once and a toast tells why.
            if (handler != null) {
                handler.post(new Audio552999_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the current modes each time the menu opens; repeat
     * checks the off item for any mode but ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatModeOrDefault()) {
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
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups that requestRingtonePermission passed; a grant
     * finishes the action for pendingPermissionTrack with sound type 1, 2 or 4. An empty result,
     * meaning the request was interrupted, or a denial does nothing. The pending fields are
     * cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingPermissionTrack, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingPermissionTrack, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingPermissionTrack, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Returning to a stopped screen with an expandable list checks the manager's saved status:
     * EXPANDED runs expandPlaylist again, SAVED reloads the JSON with the one-day limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio552999_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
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
        // Marks that the instance is carried across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch, dialog flags and texts, refresh state and
     * the title text. The dialog's scroll offset is read from the live view only while it is
     * showing; otherwise it is not saved and reads back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService unless it is bound or a bind is pending, binds AudioCacheService on every
     * start, and registers the three local receivers; onStop undoes each step. BIND_AUTO_CREATE
     * creates a service that is not running yet.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio552999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio552999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio552999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lagutherain.Audio552999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lagutherain.Audio552999.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // onServiceConnected runs updateSeekBar again once the bind completes.
        updateSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
     * views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio552999_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind counts too; unbindService on a connection that was never bound throws
        // IllegalArgumentException, so the flags guard the call.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        showBlinkingTitle();
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for broadcast intents fired by AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service is on another list. STATE_CHANGED updates
         * buttons, title, seek bar and blinker for the new state and redraws the rows;
         * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
         * shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            // Player state changed (either stop - pause - play - prepare)
            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String strState = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                // anything else, including a missing extra.
                state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showBlinkingTitle();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();

                        // Set play button to pressed
                        updatePlayPauseButtons(true);
                        showBlinkingTitle();
                        break;

                    case Paused:
                        // Set play button to not pressed
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();    // Blink the current time while paused
                        }
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showBlinkingTitle();
                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text is blanked while the service is
                // stopped and the title is not no_track, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitleText(nowPlayingText);
            } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitleText(error);
            }
        }
    }

    /**
     * Receiver for broadcast intents fired by AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for broadcast intents fired by SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action))  {
                // Nothing to do.
            } else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Receiver for broadcast intents fired by PlaylistManager service
     */
    public class PlaylistManagerReceiver  extends BroadcastReceiver {
        /**
         * Takes finished lists from the playlist manager. LOADED and EXPANDED both adopt the
         * manager's current list, apply the saved modes, hand it to the service and refresh the
         * rows; LOADED also saves it and redraws the seek bar, while EXPANDED stops the spinner.
         * NOT_LOADED falls back to expandPlaylist, and an ERROR_EXPANDING status stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.brirenex.lagutherain.Audio552999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))  {
                // Computed before playlist is replaced, so it compares the service with the old
                // list; a service holding no list counts as synced.
                final boolean isPlaylistSynced =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                // The list comes from a static field on the manager, not from the intent.
                Playlist newList = Audio552999_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(Audio552999.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    savePlaylist();

                    // If it's the playlist that is playing now, hand it to the service.
                    if (isPlaylistSynced) {
                        // isPlaylistSynced is true only with audioService set, so the service can
                        // be used here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            } else if ("com.brirenex.lagutherain.Audio552999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brirenex.lagutherain.Audio552999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))  {
                // Computed before playlist is replaced, as in the loaded case.
                final boolean isPlaylistSynced =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist newList = Audio552999_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(Audio552999.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // If it's the playlist that is playing now, hand it to the service.
                    if (isPlaylistSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.brirenex.lagutherain.Audio552999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))  {
            } else if ("com.brirenex.lagutherain.Audio552999.PlaylistManager.broadcast.ERROR".equals(action))  {
                PlaylistStatus status;
                String statusName = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                     // The STATUS extra must hold a PlaylistStatus constant name; valueOf throws
                     // for any other text.
                     status = PlaylistStatus.valueOf(statusName);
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

    /*
     * Brings the cache state of the playlist entries in line with the cached files and the
     * audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads it with no null check.
         */
        Audio552999 owner;
        /**
         * Runs on a worker thread and reads the activity's fields. For each row the cache service
         * knows, a cached flag is cleared when caching is off or the file is gone, and a
         * DOWNLOADED row gets the flag back if its file exists or drops to NONE. With the service
         * bound it also starts QUEUED downloads when auto-download is on, sets stale PLAYING or
         * STREAMING rows to STOPPED, and copies the service's state onto the current row. It
         * returns whether anything changed.
         */
        @Override protected final Object doInBackground(final Object[] params) {
            boolean statusChanged = false;

            if (owner.playlist == null || owner.audioCacheService == null) {
                return Boolean.valueOf(statusChanged);
            }

            final boolean cacheItemsNew = CacheSettings.isCacheEnabled();
            final boolean downloadItemsNew = CacheSettings.isAutoDownloadEnabled();

            if (owner.audioService != null) {
                Playlist playingList = owner.audioService.getPlaylist();
                final boolean isServiceAndPlaylistSame = owner.playlist.isSamePlaylist(playingList);

                AudioItem serviceTrack = isServiceAndPlaylistSame ? owner.audioService.getCurrentItem() : AudioItem.empty();

                final int count = owner.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        break;
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String path = item.uri;
                        boolean isPlayingTrack = item.isSameAs(serviceTrack);

                        if (owner.audioCacheService.hasItem(path)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                            // Example: a row flagged cached whose file was deleted, or any cached
                            // row while caching is disabled, loses its flag.
                            if (cacheItem.cached) {
                                // The cached file may have gone away; clear the flag if so.
                                boolean itemHasCache = cacheItemsNew &&
                                        owner.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getItemPath(
                                                cacheItem.fileName)).exists();
                                if (!itemHasCache) {
                                    owner.audioCacheService.setItemFlag(path, false);
                                    statusChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Is it actually there? If not, set to NONE.
                                boolean itemHasCache = cacheItemsNew &&
                                        owner.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getItemPath(
                                                cacheItem.fileName)).exists();
                                if (itemHasCache) {
                                    owner.audioCacheService.setItemFlag(path, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                // A DOWNLOADED row counts as changed whether its file was
                                // confirmed or its state reset.
                                statusChanged = true;
                            }

                            CacheItem.CacheState entryStatus = cacheItem.state;

                            // Queued rows start downloading only when auto-download is on and the
                            // item is downloadable and not a live stream.
                            if (downloadItemsNew && entryStatus == CacheItem.CacheState.QUEUED) {
                                // Start any queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadItem(item.uri);
                                }
                            } else if ((entryStatus == CacheItem.CacheState.PLAYING ||
                                    entryStatus == CacheItem.CacheState.STREAMING) &&
                                    (!isServiceAndPlaylistSame || !isPlayingTrack)) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track on this list is set to STOPPED.
                                owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                statusChanged = true;
                            }
                        }

                        // Mirror the service's playback state on the current track.
                        if (isPlayingTrack && isServiceAndPlaylistSame) {
                            // Only the current row is touched; a stopped service leaves its state
                            // unchanged.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming())
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                else
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                statusChanged = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                statusChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without the service only the file checks run; no playback state is written.
                final int count = owner.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        break;
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String path = item.uri;
                        if (owner.audioCacheService.hasItem(path)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                            if (cacheItem.cached) {
                                // The cached file may have gone away; clear the flag if so.
                                boolean itemHasCache = cacheItemsNew &&
                                        owner.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getItemPath(
                                                cacheItem.fileName)).exists();
                                if (!itemHasCache) {
                                    owner.audioCacheService.setItemFlag(path, false);
                                    statusChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Is it actually there? If not, set to NONE.
                                boolean itemHasCache = cacheItemsNew &&
                                        owner.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getItemPath(
                                                cacheItem.fileName)).exists();
                                if (itemHasCache) {
                                    owner.audioCacheService.setItemFlag(path, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                statusChanged = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(statusChanged);
        }

        /**
         * Runs on the main thread; a change redraws every row while the list view exists.
         */
        @Override protected final void onPostExecute(final Object statusChanged) {
            if (!isCancelled() && (Boolean)statusChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override protected final void onCancelled() {
        }
    }
}
