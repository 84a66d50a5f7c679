/*
 * Shows an audio playlist with play, pause, seek, previous and next controls, and drives a
 * separate AudioService by sending it intents while mirroring that service's state from local
 * broadcasts. The playlist is either built directly from resource arrays or loaded and expanded by
 * the Audio552700_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so the two must stay paired. Shuffle
 * and repeat modes are stored in shared preferences and take precedence over the modes carried by
 * any playlist. Long-pressing a row offers track info, saving the track as a ringtone,
 * notification or alarm sound after the needed permission steps, sharing, and cache download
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
import android.content.res.Resources;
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
 * UI for playback of audio streams.
 */
public class Audio552700 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Passed to the playlist manager for load, expand and save requests and to createLoadIntent,
     * so every request names the same saved file.
     */
    private static final String PLAYLIST_FILENAME = "Audio552700_playlist.json";

    /**
     * Given as the playlist id both when the list is built from resources in onCreate and when it
     * is rebuilt in expandPlaylist, so both ways of building the list produce the same id.
     */
    private static final String SAVED_PLAYLIST_ID = "Audio552700/playlist_4";

    /**
     * Name of the shared-preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys
     * written by setPlaylistMode and setRepeatMode.
     */
    private static final String PLAYER_PREFERENCES = "com.brirenex.lagutherain.AudioActivity";

    /**
     * Non-null only while registered: onStart creates and registers a receiver only when this is
     * null, and onStop unregisters it and sets it back to null, which keeps a second registration
     * from piling up on repeated starts.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Turns AudioService broadcasts into changes to the play/pause buttons, seek bar, time texts
     * and title for this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless this activity's playlist is the one the service
            // holds, so playback of some other playlist never changes these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name outside the enum and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: the title is taken from the service, the pause
                    // button is shown, and the seek bar and elapsed time go back to zero.
                    case Preparing:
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

                    // The seek bar field is null after onStop, so it is looked up again before
                    // being reset. The title is blanked unless it already shows the no_track text,
                    // in which case that text stays; a null statusText also leaves the title
                    // alone.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi reloads the duration and position from the service and
                    // restarts the once-a-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused the elapsed time blinks; every other state calls stopBlinking
                    // so it ends visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The rows are rebound after every state change so the list reflects the new
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only reach the bar while the field holds it; after onStop it is
                // null and updates are dropped until refreshPlaybackUi finds the bar again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no_track string. Non-empty text is replaced by an
                // empty title when the service is stopped and the title is not already no_track,
                // matching what the Stopped branch does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String error = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set.
            } else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handles results from the playlist manager service: a loaded or expanded playlist replaces
     * the current one, a failed load triggers expansion from resources, and an expansion error
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced. It is true only when the service
                // is bound and either has no playlist or holds one that is the same as the old
                // activity playlist; for example a service playing some other list gives false, so
                // that playback is left alone. Being false whenever audioService is null is what
                // makes the later setPlaylist call reach only a bound service.
                boolean syncNeeded = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));

                /* Update playlist while preserving the saved modes. */
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Both modes are read before the playlist field changes; the playlist fallback
                // inside getShuffleMode and getRepeatMode would otherwise see the new list's own
                // modes.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps the current playlist in static state; a null result leaves the
                // screen unchanged.
                Playlist loadedPlaylist = Audio552700_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the loaded list, now carrying the preference modes, back through the
                    // manager.
                    savePlaylist();

                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // refreshPlaybackUi never starts blinking itself, so a paused player has its
                    // blinking restarted here.
                    refreshPlaybackUi();
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, the tracks are rebuilt from the resource arrays;
                // the manager answers later with PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption steps as for a loaded playlist, except that no save is started
                // here because expandPlaylist already asks the manager to save after expanding.
                boolean syncNeeded = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio552700_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not an expanded playlist came back, so the refresh progress
                // always stops.
                hideRefreshAction();

            } else if ("com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do after saving.

            } else if ("com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // valueOf throws for a status name outside PlaylistStatus. Only ERROR_EXPANDING
                // changes the screen, by stopping the refresh progress.
                String statusString =
                        intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");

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

    /** Brings the cache state of every playlist item in line with the player state. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step of the task reads the playlist and both services
         * through this activity.
         */
        Audio552700 activity;

        /**
         * Walks every playlist item on a background thread and calls the cache service for each.
         * It returns a Boolean that is true when at least one cache flag or status was changed,
         * which onPostExecute uses to decide on a redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepFile = CacheSettings.isCacheEnabled();

                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, cache entries are also matched to the playing
                // state; the else branch only reconciles the cached flags.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service holds another playlist, current comes from
                    // AudioItem.empty(), and each later use of isCurrent is also combined with
                    // samePlaylist.
                    AudioItem current = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per item so that cancel(true) from onStop ends the walk early;
                        // the work already done on earlier items stays.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        boolean isCurrent = item.isSameAs(current);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A cached flag survives only when caching is enabled and its file is
                            // on disk; otherwise it is cleared. A DOWNLOADED entry becomes cached
                            // under the same two conditions, or drops to NONE. For example, with
                            // caching disabled a DOWNLOADED entry always becomes NONE.
                            if (cacheItem.cached) {
                                /* A kept entry loses its status when its local file is gone. */
                                if (!(keepFile && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFile && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download on, queued items are fetched, but only
                            // downloadable items that are not live streams.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadItem(item.uri);
                                }

                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                // Any item other than the service's current one that still reads
                                // PLAYING or STREAMING is set to STOPPED, so only one row can show
                                // as playing.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING depending on isStreaming, or
                        // PAUSED; when the player is in neither state its status is left as it
                        // was.
                        if (samePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService
                                            .setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService
                                            .setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }

                } else {
                    // Without the audio service, only the cached flags are reconciled; play states
                    // are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                /* A kept entry loses its status when its local file is gone. */
                                if (!(keepFile && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFile && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean because the raw AsyncTask returns Object.
            return updated;
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // Runs on the main thread; rows are redrawn only when the task was not cancelled and
            // reported a change.
            Boolean updated = (Boolean) resultObject;

            if (!isCancelled() && updated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /* Request codes for saving a sound. */
    private final static int REQUEST_RINGTONE = 1;

    /**
     * These request codes serve both as runtime-permission request codes and as the key that
     * selects the RingtoneManager type to set.
     */
    private final static int REQUEST_NOTIFICATION = 2;

    private final static int REQUEST_ALARM = 3;

    /* Remembers the requested sound across permission requests. */
    private int pendingRequestCode = -1;

    /**
     * -1 in both pending fields means no save request is waiting; every outcome of a request
     * resets both together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Records the request, then takes one of three paths: with storage permission granted the
     * sound is set at once; when a rationale is due a confirm dialog asks first; otherwise the
     * system permission prompt opens and onRequestPermissionsResult finishes the job using the
     * stored track index.
     */
    private void requestSaveSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        /* Test for permission first. */
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog requests with pendingRequestCode, so the result arrives with
            // the same code; declining or cancelling clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio552700.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                /* Request the permission. */
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            /* Permission is already granted, do the action. */
            switch (requestCode) {
                // Maps the request code to a RingtoneManager type; an unknown code sets nothing
                // but still clears the pending fields below.
                case REQUEST_RINGTONE:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The track to save comes from pendingTrackIndex, stored when the request was made, since the
     * result carries only the code. An empty grantResults array counts as denied. The pending
     * fields are cleared afterwards for every request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Determine whether runtime permission is granted
        boolean granted = false;
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // Fall through
            case REQUEST_NOTIFICATION:
                // Fall through
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reached only for the three save codes, because granted stays false on the default path.
        if (granted) {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }

        /* Reset pending status. */
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /* Request code for the write settings screen. */
    private final static int WRITE_SETTINGS_REQUEST_RINGTONE = 50;

    /**
     * Used when the app may not change system settings: after confirmation it opens the system
     * write-settings screen, and onActivityResult picks up the stored request once the user
     * returns.
     */
    private void requestWriteSettingsSave(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for the package named in this uri.
                                intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_RINGTONE);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share clickListener, which tells them apart by which; the cancel listener
     * covers dismissal by back press or touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Set to null in onStop and looked up again by refreshPlaybackUi, which also sets its maximum
     * to the service's track duration.
     */
    protected SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle; compared with the no_track string to decide whether the
     * title may be replaced, and kept across recreation through the saved state.
     */
    private String statusText;

    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int lastRotation = -1;

    /* Handy reference to the main toast object. */
    private Toast toast = null;

    /**
     * Both colors start as the ARGB literal 0xdfffffff until applyColorTheme replaces them.
     */
    private int activeColor = 0xdfffffff;

    private int inactiveColor = 0xdfffffff;

    /**
     * These four flags decide which save and share entries onCreateItemContextMenu adds and
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationSoundEnabled = true;

    private boolean alarmSoundEnabled = true;

    private boolean shareTrackEnabled = true;

    /**
     * Controls whether onCreateOptionsMenu keeps the share action and always shows it, or removes
     * it.
     */
    private boolean shareActionShown = true;

    /**
     * Works out the active color and a dimmer inactive one, then tints the playback buttons and
     * time and title texts with the active color and the shuffle and repeat indicators with the
     * inactive one. When -1 is passed and the toolbar theme cannot be resolved, activeColor keeps
     * its previous value.
     */
    private void applyColorTheme(int newColor) {
        /* -1 means: take the color from the toolbar theme. */
        if (newColor == 0xffffffff) {
            int foregroundId =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (foregroundId != 0) {
                newColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, foregroundId));
                activeColor = newColor;
            }
        } else {
            activeColor = newColor;
        }

        // Without a toolbar theme the inactive color equals the active one.
        inactiveColor = activeColor;
        int foregroundId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (foregroundId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, foregroundId),
                    activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators are tinted inactive here whatever the current modes;
        // updateShuffleIndicator and updateRepeatIndicator apply the active tint for enabled
        // modes.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Set by onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;

    /**
     * Marks that bindService was already called and the connection is still pending, so onStart
     * does not bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;

    private AudioService audioService;

    /**
     * On connection the screen is refreshed, the activity and service playlists are reconciled,
     * and any track waiting to auto-play is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over a reference whose get() can return null, so every later use
            // checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            /* Refresh the state shown to the user whenever the service (re)connects. */
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes the activity's playlist without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    /* If the service is empty and the Activity is not,
                     * replace the service playlist with the Activity playlist.
                     */
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // For the same playlist the activity adopts the service's instance, and the
                    // adapter is pointed at it, so both sides share one current index and player
                    // state.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra; it plays
                // once, is reset to -1 and wins over startPlayPending. Neither runs without a
                // playlist, since this block needs one.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;

                } else if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs when the cache service binds: the service is taken from the binder, the shared
        // cache file is selected and then the older file named after this activity is merged into
        // it.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            /* Select cache preference file. */
            audioCacheService.selectCache("audio_cache.dat");

            /* Move old cache to new preference file. */
            audioCacheService.mergeAndDelete("Audio552700_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A cache request object does not outlive the binding it was made under.
            cacheRequest = null;
        }
    };

    /**
     * Cleared whenever the cache service disconnects.
     */
    private PlaylistLoader cacheRequest;

    private CacheSyncTask cacheSyncTask;

    /**
     * Each run flips the elapsed-time view between visible and invisible; starting from visible
     * false, the first run hides it. stopBlinking forces it visible because the toggle can stop on
     * either value.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        private boolean visible = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                /* Flip between visible and invisible rather than gone, so the layout
                 * does not reflow while blinking.
                 */
                if (visible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                visible = !visible;
            }
        }
    });

    /**
     * -1 until onCreate resolves the app name resource id; the share actions use it for their
     * fallback text.
     */
    int sourceId = -1;

    /**
     * Updates the seek bar and elapsed time, then reposts itself one second later while the
     * service is playing; the chain ends once playback stops, the service is gone or the seek bar
     * field is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the position is unknown, and the elapsed time then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. Title "Intro", artist "A" and album "B" give "Intro (A, B)". Album
     * "B" alone gives "Intro (B)". With a link, the uri follows after a space. Without a title the
     * uri alone is used, and with neither the result is empty. Otherwise it is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        // Example: title Intro with only year 1999 gives Intro (1999); artist A with year 1999
        // gives Intro (A, 1999).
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
                // The parenthesized part is added only when at least one of artist, album or year
                // is non-empty; a bare title stays as it is.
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
                // The title is non-empty at this point, so for a remote item the uri always
                // follows after a space.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An item with neither title nor uri, or a null item, yields the empty string, not a
        // wrapped message.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the manager service to load the saved playlist file; maxAgeMillis reaches it as
     * MAX_AGE_MILLISECS, and onCreate passes 0 when track info is being restored and a day,
     * 86,400,000 ms, otherwise.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.brirenex.lagutherain.Audio552700.PlaylistManager.action.LOAD",
                null, this, Audio552700_PlaylistManager.class);
        loadIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /** Fills the track info fields from the item and its stream metadata. */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // With metadata, the title gains the stream's song title after two line separators, so
        // title Radio and song Tune give Radio, a blank line, then Tune. The stream text holds
        // five lines: online or offline status, current and unique listeners, peak, maximum and
        // bitrate.
        String shoutcastText;
        // The metadata is compared with StreamMetadata.empty() by reference.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            // A status of 0 reads offline; any other value reads online.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so the dialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Forgets the finished track info fetch.
     */
    void clearTrackInfo() {
        // Called once a fetch has delivered its result, so a later save of instance state no
        // longer records a pending fetch.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Readies the track info dialog to open at the top.
     */
    void prepareTrackInfoDialog() {
        // Zero makes the description scroll to the top when updateTrackInfoViews runs.
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state, then posts the dialog work to handler, which was created with the
     * activity and runs on its thread. The steps run in order: close progress dialog, fill fields,
     * update views, reset scroll, show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    setTrackInfo(item, metadata);
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * service's path for that name on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /** Hands the given playlist to the service, keeping the service's current track. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping its place. If the service list is a
        // different object from the activity's but the same playlist as newPlaylist, the playing
        // track's index is carried over; a different playlist makes the method return with nothing
        // handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used when its item matches the service's
                    // current item; otherwise the current item is searched in newPlaylist, first
                    // as an item and then by uri. For example, an index of -1 with a uri found at
                    // row 5 gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index that is not valid for newPlaylist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied only when the service already held a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both indicators follow the effective modes from getShuffleMode and getRepeatMode, which
     * prefer the saved preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Finds the view lazily and does nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop become intents to the
     * service; previous and next go through the service only when it holds this playlist; shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                /* Update the audioService playlist to match the activity
                 * playlist just before starting.
                 */
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Play first hands the service the activity's playlist, then asks it to start at
                // the list's current index, or 0 without a list.
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (viewId == R.id.prev) {
            // isCurrentPlaylistPlaying is true only with a non-null audioService, so the service
            // calls in this branch have one.
            if (isCurrentPlaylistPlaying()) {
                /* If we are playing the current playlist, rely on the AudioService callback
                 * to update the playlist.
                 */
                Intent previousIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(previousIntent);

            } else {
                /* If the current playlist is stale, change tracks in the UI. */
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                /* If we are playing the current playlist, rely on the AudioService callback
                 * to update the playlist.
                 */
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);

            } else {
                /* If the current playlist is stale, change tracks in the UI. */
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click switches it back to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Modes outside these three are left unchanged.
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
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action and the item id is the row position, which
     * onContextItemSelected uses as the track index: group 6 shows track info, 1 to 3 save the
     * track as ringtone, notification or alarm sound, and 4 shares it. An invalid row adds
     * nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry exists only for a row with an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with phone service.
            if (ringtoneEnabled && hasPhoneService()) {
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

    /**
     * Handles the entries by group id, with the item id as the track index; an item id of -1 and
     * unknown groups go to super, and every other group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // trackInfoItem is set before showDialog because onPrepareDialog reads it to choose and
        // start the info fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Saving a sound first needs permission to change system settings; without it the
                // settings screen comes first, and onActivityResult resumes with requestSaveSound.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSaveSound(REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsSave(REQUEST_RINGTONE, itemId);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSaveSound(REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsSave(REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSaveSound(REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsSave(REQUEST_ALARM, itemId);
                    }
                }
                break;

            case 4:
                if (shareTrackEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String message = describeItem(selected);
                            // When describeItem returns nothing, the text falls back to the
                            // listening_to string with the app name.
                            String text = message.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppInfo.getAppName(this, sourceId))
                                    : message;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download and play: a PLAY intent for the track is wrapped in a PendingIntent and
            // handed to the cache service, which the code passes autoplay true. It is sent to the
            // bound service directly or, when unbound, inside a DOWNLOAD intent.
            case 11:
                /* Download the track and play it when done. */
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next keep these PendingIntents
                        // apart, since PendingIntents that differ only in extras are treated as
                        // the same.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio552700_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                        }
                        // A PendingIntent for a playlist load request goes along with the play
                        // intent.
                        Intent loadIntent = Audio552700_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (autoPlayIntent != null) {
                            // Without a bound cache service the download goes through a DOWNLOAD
                            // intent with the same autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI",
                                        selected.uri);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, again limited to downloadable items that are not live streams; an
            // unbound cache service is reached by intent.
            case 12:
                /* Download the track without playing it. */
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI",
                                    selected.uri);
                            downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadItem(selected.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            // Both groups play the track from the top through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; the start position and auto-play are reset before the intent is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 18:
                /* Rewind the track to its start. */
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the service's current track the player seeks to 0 and the cache entry's
                    // stored integer for the uri is set to 0; for any other row only that stored
                    // value is reset, and that needs a bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemInt(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the item's cached copy, by intent when the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.brirenex.lagutherain.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI",
                                    selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(selected.uri);
                        }
                    }
                }
                break;

            // The default returns early; every handled group falls through to return true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets the activity list's index, reads the item from the adapter, and when both the item and
     * the service exist hands the playlist to the service and sends PLAY with the position.
     * Without a service only the index changes.
     */
    private void playTrack(int position) {
        /* Set selected index in Player playlist. */
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Relies on playlistView, which onCreate sets before anything can call this.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            /* Update the audioService playlist to match the activity
             * playlist just before starting.
             */
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Clearing the cached view makes refreshPlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;

            // An unbound service is bound with the same intent, and onServiceConnected refreshes
            // the screen once it connects.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);

            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in order: controls, list, restored state, auto-play from the launching
     * intent, then the playlist itself, either built now from resources or requested from the
     * manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552700_activity_title);
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep their own layout id, which
            // onToolbarSwatchReady looks up.
            controlsViewStub.setInflatedId(View.NO_ID);
            View controlsView = controlsViewStub.inflate();
            if (controlsView == null) {
                controlsViewStub.setVisibility(View.GONE);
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = AppInfo.getAppNameResId(this);
        }

        // These locals shadow the fields and only steer the load age chosen below.
        boolean showingTrackInfo = false;
        boolean isGettingTrackInfo = false;

        /* Capture saved state. */
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isGettingTrackInfo = true;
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
        // Auto-play is read only on a fresh start, not after recreation, so a rotation does not
        // restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayPending = false;

        // When the manager is idle, an expandable list is loaded through it and a plain list is
        // built right away. When it is busy, its result arrives through the receiver registered in
        // onStart.
        if (!Audio552700_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio552700_track_types,
                    R.array.Audio552700_track_files);
            // needRefreshAction is set before the load so the refresh action stays in the options
            // menu.
            if (playlistExpandable) {
                /* When restoring track info, load regardless of the playlist's age. */
                long maxAgeMillis =
                        (!showingTrackInfo && !isGettingTrackInfo)
                                ? DateUtils.DAY_IN_MILLIS
                                : 0;
                needRefreshAction = true;
                startPlaylistLoad(maxAgeMillis);

            } else {
                /* Build the playlist from the static track resources. */
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The playlist built here uses the saved preference modes and this class as owner.
                builder.id = SAVED_PLAYLIST_ID;

                builder = builder.addTracks(this,
                        R.array.Audio552700_track_files,
                        R.array.Audio552700_track_titles,
                        R.array.Audio552700_track_descriptions,
                        R.array.Audio552700_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }

        } else {
            // After recreation both flags came from the saved state, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                // The chained assignment gives needRefreshAction and playlistExpandable the same
                // value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio552700_track_types,
                        R.array.Audio552700_track_files);
            }
            if (Audio552700_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the text color from the toolbar theme.
        applyColorTheme(0xffffffff);
    }

    /**
     * The info dialog's view is kept in trackInfoView so updateTrackInfoViews and
     * onSaveInstanceState can reach it; OK or cancel clears showingTrackInfo. The progress
     * dialog's cancel stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // The dialog is indeterminate because the fetch reports no progress.
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog makes onCreateDialog and onPrepareDialog run
                            // again the next time it is shown.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        /* For easy readability, use all lowercase. */
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service unless bound or already pending, always binds the cache service,
     * registers any receiver not already registered, then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        /* Refresh the player type every time so we stay in sync with the preference. */
        playerType = PodcastPreferences.getPlayerType(this);

        /* Always bind the AudioService so we know its state. */
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.brirenex.lagutherain.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        /* Re-register the receivers that were unregistered in onStop. */
        if (audioServiceReceiver == null) {
            // The receivers use the LocalBroadcastManager, so only broadcasts sent inside this
            // app's process reach them.
            IntentFilter intentFilter =
                    new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                    "com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.brirenex.lagutherain.Audio552700.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels cache syncing, unbinds both services
     * and unregisters the three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio552700_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag means bindService was called, so unbinding is due even before the connection
        // arrived.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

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
        stopBlinking();
        trackTitleView = null;
        // With the seek bar field null, progressRunnable stops rescheduling and position
        // broadcasts are ignored until the bar is found again.
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Looks the seek bar up again and fills the controls from the service. When the service holds
     * this playlist the bar is enabled and filled from a prepared player; otherwise the controls
     * are reset to a stopped, empty state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isCurrentPlaylistPlaying checks only that the playlists match, so a paused or
            // stopped service still enables the bar.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the service's now-playing text only when none is
                    // set, the view was cleared, or it shows no_track.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 position and duration both show as 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, so setProgress calls from the progress updates do
                        // not seek the player back; the elapsed time follows the drag even when
                        // this list is not playing.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Rows are also redrawn here so no row keeps showing play state after the
                // playlists stop matching.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the blinker that toggles the elapsed-time view.
     */
    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Does nothing until the elapsed-time view has been looked up, since it must end visible.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds the same playlist as the activity, whatever its playback
     * state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playback is on and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isCurrentPlaylistPlaying());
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
     * The saved preference wins; a missing key reads as SEQUENTIAL, so loadSavedShuffleMode
     * returns null only when no preferences object is available, and only then are the playlist,
     * the service and finally SEQUENTIAL consulted.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        /* Note that service or playlist may not exist... */
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    /**
     * Same order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        /* Note that service or playlist may not exist... */
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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

    /**
     * SEQUENTIAL, and any other value through the default case, resets the icon and tints it
     * inactive; SHUFFLE keeps the current icon and tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                default:
                    // Fall through
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon inactive, ALL_TRACKS the same icon active and ONE_TRACK the
     * repeat-one icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                default:
                    // Fall through
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(
                            Audio552700.this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity and service playlists, shuffling each for SHUFFLE, then stores
     * it and shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when it lacks an activity list to match or
                // its order differs; when both share one order the shuffle above is not repeated.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        /* Save the new mode into shared preferences. */
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity playlist, updates the indicator, stores
     * it and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        /* Save the new mode into shared preferences. */
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
     * the result arrives as PLAYLIST_EXPANDED, and the refresh action shows progress until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.brirenex.lagutherain.Audio552700.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio552700_PlaylistManager.class);

        /* The builder only carries the playlist attributes; the manager
         * fills in the tracks.
         */
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id, source and owner as the list built in onCreate, with the current preference
        // modes.
        builder.id = SAVED_PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The manager reads this playlist from its static state, since the intent carries only
        // resource ids and flags.
        Audio552700_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
                "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio552700_track_files);

        expandIntent.putExtra(
                "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio552700_track_titles);

        expandIntent.putExtra(
                "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio552700_track_descriptions);

        expandIntent.putExtra(
                "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio552700_track_types);

        expandIntent.putExtra(
                "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // Because of this flag, the expanded branch of PlaylistManagerReceiver does not call
        // savePlaylist itself.
        expandIntent.putExtra(
                "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        /* Show progress on the refresh action while expanding. */
        showRefreshAction();
    }

    /**
     * Reads listIndex from this activity's own private preferences; a missing key scrolls to the
     * top.
     */
    private void restoreListIndex() {
        /* Restore the scroll position on the playlist view. */
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstCompletelyVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisibleItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, plus the player state
     * and current index when a playlist exists.
     */
    private void saveListState() {
        /* Save the current scroll position on the playlist view. */
        if (layoutManager == null) {
            return;
        }

        int firstCompletelyVisibleItem =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION appears when no row is fully visible, for example with an empty list.
        if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
            firstCompletelyVisibleItem = 0;
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putInt("listIndex", firstCompletelyVisibleItem);

                // Stored under playerState and currentTrack in the same preferences as listIndex.
                if (playlist != null) {
                    preferenceEditor.putString("playerState", playlist.playerState.name());
                    preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                preferenceEditor.commit();
            }
        }
    }

    /**
     * Opened by name, so it is the same file wherever this name is used, unlike getPreferences,
     * which is tied to this activity.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PLAYER_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Below API 23 (Marshmallow) there is no separate write-settings grant, so the answer is
     * always true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a sound requires external storage in the mounted state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item does not exist yet, startProgressWhenReady makes onCreateOptionsMenu
     * start the progress once it creates the item.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred request, so a menu created later shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Throws IllegalArgumentException for any type other than alarm, notification or ringtone; the
     * callers here pass only those three.
     */
    private String getSetTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
        }
        return getString(labelId);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index gives an item, the
     * item is not a live stream, and for ringtones that the device has phone service; each failure
     * shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex))
                        ? playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused for every type.
                    if (item.type.isLiveStream()) {
                        /* A live stream cannot be saved as a sound. */
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSetTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        /* Device without phone service. */
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();

                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra(
                                "com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra(
                                "com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552700_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * One Toast is reused so a new message replaces the shown one instead of queuing after it;
     * null or empty messages show nothing.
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

    /**
     * Returning from the write-settings screen resumes the stored save request when the grant was
     * given and both pending values are set; without the grant the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSaveSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share action is either pinned to the toolbar or removed. The refresh item is kept only
     * when needRefreshAction is set; its reference is stored for showRefreshAction, and deferred
     * progress starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionShown) {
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
        // refreshMenuItem is null whenever refresh is not in the menu, so showRefreshAction defers
        // instead of expanding a removed item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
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
     * Cancels a running info fetch so its callback does not reach a destroyed activity, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields; does nothing until the
     * dialog's view exists. Each section (heading, divider line and text) is shown only when its
     * text is non-empty.
     */
    void updateTrackInfoViews() {
        // The dialog view exists only after onCreateDialog has built the info dialog.
        if (trackInfoView == null) {
            return;
        }

        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
        }

        // Artist, album, year, stream and description sections each hide their heading, line and
        // text together when the text is null or empty.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        } else {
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
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        } else {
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
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }

        } else {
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
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }

        } else {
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
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
            return;
        }

        if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Scrolling is posted so it happens after layout, to trackInfoScrollY: 0 when freshly
            // shown or the saved offset after recreation. It runs only when a description is
            // shown.
            final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
    }

    /**
     * Preparing the progress dialog starts the info fetch for trackInfoItem: live streams use
     * StreamInfoTask or basic info, assets use AssetInfoTask on an opened descriptor, and other
     * items use FileInfoTask on their uri.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // A null item, for example after the fetch was cleared, reports an error through
                // the posted runnable instead of starting a task.
                final AudioItem infoItem = trackInfoItem;

                if (infoItem == null) {
                    if (handler != null) {
                        handler.post(new Audio552700_TrackInfoErrorRunnable(this));
                    }
                    return;
                }

                if (infoItem.type.isLiveStream()) {
                    // The stream is queried only when its uri differs from lastHtml; a null uri
                    // also falls to basic info.
                    if (isDifferentHtml(infoItem.uri)) {
                        trackInfoItem = infoItem;
                        StreamInfoTask task = new StreamInfoTask(new Audio552700_StreamInfoListener(this, infoItem));
                        trackInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                        return;
                    }
                    /* Without a stream status page only the basic info can be shown. */
                    showTrackInfo(infoItem, StreamMetadata.empty());
                    return;
                }

                trackInfoItem = infoItem;
                Audio552700_TrackInfoListener callback = new Audio552700_TrackInfoListener(this, infoItem);

                if (infoItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String uri = infoItem.uri;

                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when present, so folder sounds and uri
                        // a.mp3 open sounds/a.mp3.
                        String filePath = (folder != null && !"".equals(folder))
                                ? (folder + "/" + uri)
                                : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});

                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and the
                        // dialog shows the item's basic info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio552700_ShowTrackInfoRunnable(this, infoItem));
                        }
                    }
                    return;
                }

                // Any item that is neither a live stream nor an asset is read through its uri.
                FileInfoTask task = new FileInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{infoItem.uri});
                break;
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the on entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes other than ONE_TRACK and ALL_TRACKS check the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
     * position, and then starts any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // This activity serves as context, click listener and context menu listener for the
        // adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio552700));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after each refresh so a new playlist opens at the saved row.
        restoreListIndex();

        if (playlist != null && audioService != null) {
            // Pending playback starts only when the service is stopped, or paused on another
            // playlist, so ongoing playback is never interrupted; autoPlayTrack is cleared either
            // way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Nothing is pending, so the method returns.
                if (!startPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            startPlayPending = false;
        }
    }

    /**
     * Share builds a message and sends it; stop asks the service to stop; the repeat entries need
     * a playlist; the shuffle entries leave handled false so super also receives them; refresh
     * saves the scroll position and re-expands the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled = false;
        switch (itemId) {
            case R.id.share:
                String message = "";
                // A prepared service supplies the now-playing text, skipped when it is no_track,
                // followed by the remote uri of the current item.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service the playlist's current item is described instead.
                    message = describeItem(playlist.getCurrentItem());
                }

                // An empty message falls back to listening_to with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this,
                            sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The scroll position is saved first so the rebuilt list can return to it.
            case R.id.refresh:
                /* User can rescan for new tracks. */
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list scroll position and player state are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * An expandable playlist is refreshed from the manager's last status: EXPANDED expands again,
     * SAVED loads with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // Other statuses leave the playlist as it is.
            PlaylistStatus playlistStatus = Audio552700_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info fields, title, dialog flags and playlist flags under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll offset is captured only while the info dialog is open and its view
        // exists.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The manager saves the playlist it holds in static state, so that is set before the SAVE
     * request that carries only the filename.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.brirenex.lagutherain.Audio552700.PlaylistManager.action.SAVE",
                null, this, Audio552700_PlaylistManager.class);
        saveIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Stored before startService so the manager reads this playlist and not an earlier one.
        Audio552700_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Created when the activity is constructed, so its posts run on the activity's thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background swatch of -1 leaves the controls bar's color alone; the foreground swatch goes
     * to applyColorTheme, where -1 means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundSwatch, int foregroundSwatch) {
        // The controls bar is found by the id it keeps after the stub inflates it.
        if (backgroundSwatch != 0xffffffff) {
            toolbarColor = backgroundSwatch;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(foregroundSwatch);
    }

    private boolean retainingInstance;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh progress request made before the menu existed; saved and restored with the
     * instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh action; set when the playlist can be expanded.
     */
    private boolean needRefreshAction;

    /**
     * Track index to play once the service and playlist are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * When true, the first track is played once the service and playlist are both ready.
     */
    private boolean startPlayPending;

    /* True when the playlist has tracks that must be expanded by the playlist manager. */
    private boolean playlistExpandable;

    /**
     * True while the info dialog is open; saved so a recreated activity can show it again with the
     * same fields.
     */
    boolean showingTrackInfo;

    /**
     * Content view of the info dialog, set by onCreateDialog.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the description, captured on save and reapplied by updateTrackInfoViews.
     */
    int trackInfoScrollY;

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    public static final int TRACK_INFO_DIALOG_ID = 2;

    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * The trackInfo strings are filled by setTrackInfo, shown by updateTrackInfoViews and saved in
     * the instance state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a fetch is pending, and it is saved so the
     * fetch can resume after recreation.
     */
    AudioItem trackInfoItem;

    /**
     * The running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * volatile because it is read and written from more than one thread; saved under LastBad7Html.
     */
    volatile String lastHtml;

    /**
     * True for a non-null url that differs from lastHtml; a null url gives false.
     */
    private boolean isDifferentHtml(String liveUrl) {
        return (liveUrl != null && !liveUrl.equals(lastHtml));
    }
}
