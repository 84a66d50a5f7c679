/*
 * Shows one audio playlist with play, pause, seek, previous, next, shuffle and repeat controls,
 * and drives playback through a bound AudioService and cache state through a bound
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks
 * Audio553047_PlaylistManager to load or expand it; the manager's results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * and onStop undoes this. When the audio service connects, the activity and service are made to
 * share one playlist instance, and AudioServiceReceiver then mirrors the service's state into the
 * seek bar, buttons and title. Shuffle and repeat modes are saved in SharedPreferences and copied
 * onto both the local and the service playlist. Context menu items are routed by group id to
 * set-as-sound (behind write-settings and storage permission steps), share, download, cache and
 * track-info actions.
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

public class Audio553047 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * One helper shared by every instance of this activity; isParentReachable asks it about the
     * "material" theme.
     */
    private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();

    // SharedPreferences key for saving playlist shuffle mode
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    // SharedPreferences key for saving playlist repeat mode
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

    /** Activity event receivers */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * All three receivers are created and registered in onStart only while null, and are
     * unregistered and nulled in onStop, so each start registers each receiver exactly once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /** Local broadcast manager for sending and receiving intents */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every method
     * checks it for null, because the connection completes some time after onStart.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connection completes; the context menu falls back to starting
     * AudioCacheService with an intent when this is null.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled with interruption and dropped in onStop, so a sync pass never outlives the visible
     * activity.
     */
    private Audio553047.CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2); updateTrackInfoViews and
     * onSaveInstanceState do nothing with it while it is null.
     */
    private View trackInfoView;
    /**
     * -1 means not yet resolved; onCreate fills it with the app name resource, which supplies the
     * fallback share text.
     */
    int defaultTitleResId = -1;
    /** Permission code for pending permission */
    private int pendingPermissionCode = -1;
    /** Track for which permission request was invoked */
    private int pendingTrackIndex = -1;
    /** The default player type when starting the Audio Service */
    private PlayerType playerType = PlayerType.STREAM;
    /** Toast for messages */
    private Toast toast = null;
    /** Title of playing track set from message received from audio service. */
    private String statusText;
    /** Indicates whether "track info" dialog box is showing */
    boolean showingTrackInfo;
    /** Scroll position of track info text view */
    int trackInfoScrollY;
    /** Track title for track info dialog box */
    String trackInfoTitle;
    /** Track album for track info dialog box */
    String trackInfoAlbum;
    /** Track artist for track info dialog box */
    String trackInfoArtist;
    /** Track year for track info dialog box */
    String trackInfoYear;
    /** Shoutcast info */
    String trackInfoShoutcast;
    /** Description for track info dialog box */
    String trackInfoDescription;
    /** Item for which track info is pending */
    AudioItem pendingTrackItem;
    /** Track info task */
    TrackInfoTask pendingTask;
    /** URL that is compared against when deciding whether to fetch stream info */
    volatile String lastHtml;
    /** Default color of icons in media action bar */
    private int iconColor = -536870913;
    /** Button colors (shuffle & repeat icons, for example) */
    private int activeIconColor = -536870913;

    /** Flag for whether a refresh animation should be started */
    private boolean refreshAnimating;
    /** Flag for whether playlist should be updated from playlist definition */
    private boolean needRefresh;

    /**
     * May be replaced by the service's shared instance in onServiceConnected or by the manager's
     * loaded copy in PlaylistManagerReceiver, so other objects should not hold on to an older
     * reference.
     */
    private Playlist playlist;
    private PlaylistLoader trackInfoLoader;

    /** UI widgets */
    private TextView titleView;
    /**
     * These view references are looked up lazily by their setters; titleView and seekBar are
     * nulled in onStop and playTrack, and the next setter call finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** Playlist */
    protected RecyclerView trackList;
    /**
     * Used to read the first fully visible row when saving scroll position and to scroll back to
     * it when restoring.
     */
    protected LinearLayoutManager trackListLayout;
    /**
     * Non-null only when the options menu was created with needRefresh set; the refresh animation
     * expands and collapses this item's action view.
     */
    private MenuItem refreshMenuItem;

    // Toolbar color
    private int toolbarColor;
    /**
     * Set when the cache connection completes and cleared on disconnect or in onStop.
     */
    private boolean cacheServiceBound;
    // Whether the playlist can be updated automatically
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or track list refresh plays track 0 and then clears
     * it; onCreate sets it to false.
     */
    private boolean startFromFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBinding is raised just before bindService and serviceBound when the connection
     * completes; onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /** Indicates whether the context menu option "set as ringtone" is enabled */
    private boolean ringtoneMenuEnabled = true;
    /** Indicates whether the context menu option "set as notification sound" is enabled */
    private boolean notificationMenuEnabled = true;
    /** Indicates whether the context menu option "set as alarm sound" is enabled */
    private boolean alarmMenuEnabled = true;
    /** Indicates whether the context menu option "share" is enabled */
    private boolean shareMenuEnabled = true;
    // Whether the Share action is enabled
    private boolean shareActionEnabled = true;

    /**
     * Phase of the pause blinker; flipped after each tick is applied.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread
     * even when the caller is a background task.
     */
    private final Handler handler = new Handler();
    // Display rotation at creation time
    private int displayRotation = -1;
    // Track to start playing at startup
    private int autoPlayTrackIndex = -1;

    /** Connect to AudioService instance */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // The order matters: audioService must be assigned before updatePlaybackUi and
        // isPlayingThisPlaylist run, since both read it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is cast to ServiceBinder without a check; a binder of another type would
            // throw ClassCastException here.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times, title and buttons; the seek bar stays disabled unless
            // the service is playing this playlist.
            updatePlaybackUi();

            // onStop stops the blinker, so a service already paused on this playlist restarts the
            // blinking here after the activity comes back.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // When the service already holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts that object, so the current index, order and modes are one shared
            // state; otherwise the service is handed the activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist(); // Get the shared instance from the audio service
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // See if it is the same as this playlist. If it is, replace it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Before any playTrack below, the service's start position is reset to 0
                        // and its auto-play is turned off.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Set playlist in adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        // The adapter is null until refreshTrackList first runs, for instance
                        // while the playlist is still loading.
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // First time; set the shared instance
                    audioService.setPlaylist(playlist);
                    // Same reset as in the shared-playlist branch, so both paths leave the service
                    // in one state.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over startFromFirstTrack, and
                // both are cleared so a later reconnection does not replay. For example,
                // AutoPlayTrack=3 plays track 3 and resets autoPlayTrackIndex to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startFromFirstTrack = false;
                } else if (startFromFirstTrack) {
                    // Play the first track
                    playTrack(0);
                    startFromFirstTrack = false;
                }
            }

            // Update shuffle and repeat mode indicators
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Called when the service goes away without an unbind; only the bound flag is cleared
            // here.
            serviceBound = false;
        }

    };

    /** Connect to AudioCacheService instance */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Selects the shared cache file first, so the merge that follows writes the old
        // per-activity cache into that selected cache before the old file is deleted.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectCache("audio_cache.dat");

            String legacy = "Audio553047_cache.dat";
            cacheService.mergeAndDelete(legacy); // Merge into selected cache, then delete
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // trackInfoLoader is dropped along with the connection.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }

    };

    /** Blinks the current time while playback is paused */
    private Blinker titleBlinker = new Blinker(new Runnable() {

        // Each tick applies the current phase, then flips it; since titleBlinkVisible starts
        // false, the first tick after start hides the current time and the next shows it again.
        @Override
        public final void run() {
            // The label may not have been looked up yet; the tick then does nothing and the phase
            // is not flipped.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }

    });

    /** Updates the seek bar and current time once per second while playing */
    private Runnable progressUpdater = new Runnable() {

        // Reposts itself every 1000 ms only while the service reports isPlaying, so the loop ends
        // on its own once playback pauses or stops; updatePlaybackUi starts it.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The progress and label are refreshed once more before the loop stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Background pass that reconciles the cache service's record of each playlist track with the
     * files on disk and with the audio service's playback state, returning a Boolean that tells
     * onPostExecute whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute; doInBackground dereferences it without a check.
         */
        Audio553047 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returned through the Object result as an autoboxed Boolean and unboxed again in
            // onPostExecute.
            boolean changed = false;
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }
            boolean pinned;
            // Both settings are read once per pass, so a change during the pass takes effect on
            // the next one.
            boolean keepCached = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                // Play states are reconciled against the service only when it holds this same
                // playlist.
                boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // AudioService and playlist set; synchronize full track set
                AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                String url;
                AudioItem item;
                for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                    // Checked before each track, so cancel(true) from onStop ends the loop between
                    // items.
                    if (isCancelled()) break;
                    item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    url = item.uri;
                    // Computed once here and used both for the stale-state reset and for the
                    // live-state update at the end of the loop body.
                    boolean isCurrentTrack = item.isSameAs(currentItem);
                    if (activity.cacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        // Check whether pin state should be cleared
                        if (cacheItem.cached) {
                            // A track counts as pinned only when keeping cached files is on, the
                            // cache service is present, the record has a non-empty file name and
                            // that file exists; if any of these fails, the cached flag is cleared.
                            pinned = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                            if (!pinned) {
                                // Cached file was removed; remove flag
                                activity.cacheService.setItemFlag(url, false); // Clear pinned state
                                changed = true;
                            }
                        } else {
                            // A finished download that is not yet flagged is flagged when its file
                            // is present, or reset to NONE when it is not. For example, with
                            // caching turned off, a DOWNLOADED record goes back to NONE.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                pinned = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                if (pinned) {
                                    activity.cacheService.setItemFlag(url, true); // Set pinned state
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                        // If caching tracks at startup is enabled, queue it for caching
                        CacheItem.CacheState status = cacheItem.state;
                        // With auto-download on, a QUEUED track starts downloading unless it is a
                        // live stream or not downloadable; starting a download does not set
                        // changed.
                        if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                            // Do not download live streams or tracks that cannot be cached
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadItem(item.uri);
                            }
                        } else {
                            // Check whether track state should be reset
                            if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                // A PLAYING or STREAMING record left over on any track that is not
                                // the current one of this playlist is reset to STOPPED.
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED); // Update state
                                changed = true;
                            }
                        }
                    }
                    // The current track receives the service's live state: STREAMING or PLAYING
                    // while playing, PAUSED while paused. Any other state leaves the record alone.
                    if (isPlayingThisPlaylist && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            activity.cacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING); // Update state
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED); // Update state
                        } else {
                            // Skips the changed flag below, because no record was written.
                            continue; // Unchanged
                        }
                        changed = true;
                    }
                }
            } else {
                // AudioService not bound, but playlist and cache service are ready
                String url;
                // Without the audio service only the pin flags and downloaded states are
                // reconciled; play states are not touched, because there is nothing to compare
                // them with.
                AudioItem item;
                for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                    if (isCancelled()) break;
                    item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    url = item.uri;
                    if (activity.cacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        // Check whether pin state should be cleared
                        if (cacheItem.cached) {
                            pinned = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                            if (!pinned) {
                                // Cached file was removed; remove flag
                                activity.cacheService.setItemFlag(url, false); // Clear pinned state
                                changed = true;
                            } else {
                                // A cached track whose file is still present needs no update.
                                continue; // Unchanged
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            pinned = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                            if (pinned) {
                                activity.cacheService.setItemFlag(url, true); // Set pinned state
                            } else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            // True when any record was written during the pass.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cancellation check keeps a cancelled pass from redrawing the list; a null
            // adapter means nothing is showing yet.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        /**
         * Nothing to undo on cancellation; every write to the cache service was already made.
         */
        @Override
        protected final void onCancelled() {

        }

    }

    /** Broadcast receiver for events from the PlaylistManagerService */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // All actions share one receiver, so the action string alone picks the branch.
            String action = intent.getAction();
            if ("com.brirenex.lagutherain.Audio553047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: reset is true when the
                // service exists and either has no playlist or holds one that isSamePlaylist
                // matches. For example, a service playing a different playlist gives false, so
                // that playback is left alone.
                boolean reset = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Save current playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through a static holder instead of the intent.
                Playlist loaded = Audio553047_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The saved modes are copied onto the loaded playlist, which is then shared
                    // with the service, shown in the list and saved back through the manager, in
                    // that order.
                    playlist = loaded;

                    // Set playlist modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Share playlist with audio service
                    sharePlaylistWithService(playlist);

                    // Update track list
                    refreshTrackList();

                    // Update shuffle and repeat buttons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist so that the PlaylistManager can use it
                    savePlaylist();

                    // Only when reset is true is the service switched to the new instance and its
                    // start position set back to 0.
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Restarts the blinking for a service already paused on this playlist, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.brirenex.lagutherain.Audio553047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist was not loaded, request that it be expanded
                expandPlaylist();
            } else if ("com.brirenex.lagutherain.Audio553047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that no save is started here, since the expand
                // request asked the manager to save after expanding, and the refresh animation is
                // stopped even when no playlist came back.
                boolean reset = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Save current playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio553047_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    // Set playlist modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Share playlist with audio service
                    sharePlaylistWithService(playlist);

                    // Update track list
                    refreshTrackList();

                    // Update shuffle and repeat buttons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist was returned, so a failed expansion does not
                // leave the animation running.
                stopRefreshAnimation();
            } else if ("com.brirenex.lagutherain.Audio553047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.brirenex.lagutherain.Audio553047.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name.
                String status = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            // Cancel refresh operation
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

    }

    /** Broadcast receiver for events from the SetRingtoneService */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are accepted here and need no UI change.
            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /** Broadcast receiver for events from the AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service event is dropped unless the service is playing this activity's
            // playlist, which also drops all events before the service has connected.
            if (!isPlayingThisPlaylist()) return; // Ignore event
            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send one
                // of the PlaybackState constant names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // During preparation the pause button is already shown and the time is reset,
                    // so the controls react before audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0); // Reset progress bar
                        setCurrentTimeText("0:00"); // Set play time to "0:00"
                        break;
                    }
                    case Stopped: {
                        // Audio playback has finished
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0); // Clear progress bar
                        setCurrentTimeText("0:00"); // Set play time to "0:00"
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Now playing info
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked after playback ends unless it already shows the
                            // "no track" text.
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // While paused the play button returns and the current time blinks until
                    // playback resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Redraws every row so each track's play or pause icon matches the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged(); // Update play/pause icon
            } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position is in the same unit as the seek bar's max, which updatePlaybackUi
                    // sets from getDuration.
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position)); // Update visible position
                }
            } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // An empty text shows the "no track" string. A non-empty text arriving while the
                // service is stopped is replaced by "" unless the title already shows "no track",
                // so stale text does not reappear after a stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) text = "";
                    }
                }

                // Update status line in activity header
                setTrackTitle(text);
            } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line rather than in a toast.
                String message = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message); // Update status line in activity header
            }
        }

    }

    /** Broadcast receiver for events from the AudioCacheService */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as -1 for a row that has no position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates menu for playlist item
     * @param menu The menu
     * @param position The zero-based item index
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every menu item carries the track position as its item id and the action as its group id
        // (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
        // decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with phone service.
            if (ringtoneMenuEnabled && hasPhoneService()) {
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

    /**
     * Returns the full name representation of the specified {@code type}
     * @param type The sound type
     * @return The full name of the specified {@code type}
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        // Maps each RingtoneManager type to a display name used in error messages; any other type
        // throws IllegalArgumentException.
        switch (type)  {
            case RingtoneManager.TYPE_RINGTONE: {
                nameResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(nameResId);
    }

    /**
     * Sets a track as ringtone, notification sound, or alarm sound
     * @param index Index of track to set as sound
     * @param type Ringtone type, must be either {@link android.media.RingtoneManager#TYPE_RINGTONE [TYPE_RINGTONE]},
     * {@link android.media.RingtoneManager#TYPE_NOTIFICATION [TYPE_NOTIFICATION]}, or
     * {@link android.media.RingtoneManager#TYPE_ALARM [TYPE_ALARM]}
     */
    private void setAsSound(int index, int type) {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and phone service or a non-ringtone type; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Out-of-range indexes become null and fall into the "could not get selected item"
                // message.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // See if audio item is a live stream
                    boolean isLiveStream = item.type.isLiveStream();

                    if (isLiveStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // If this is not a phone, only allow notification sounds and alarms to be set
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The track, its folder and the sound type go to SetRingtoneService; a
                            // tablet asking for TYPE_RINGTONE gets the toast below instead, while
                            // notification and alarm sounds still pass.
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);

                        } else {
                            // On tablet
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current time that is playing
     * @param s The string
     */
    private void setCurrentTimeText(String s) {
        // The lookup is repeated while the view is null, so the setter keeps working after onStop
        // drops the reference.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(s);
    }

    /**
     * Sets the total time available in the audio track
     * @param s The string
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(s);
    }

    /**
     * Sets the title text of the playing track
     * @param s The string
     */
    private void setTrackTitle(String s) {
        // The text is stored even when the view is missing, because the Stopped and now-playing
        // handlers compare against it and onSaveInstanceState keeps it.
        statusText = s;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(s);
    }

    /**
     * Shows a short message
     * @param s The message; nothing is shown if {@code null} or empty
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // One toast is reused, so rapid messages replace each other rather than queue up.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Tells whether phone service is available
     * @return {@code true} if phone service is available; {@code false} otherwise
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu; -1 means the item did
        // not come from that menu and goes to super.
        int index = item.getItemId();
        AudioItem audioItem;

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Track info
        if (item.getGroupId() == 6) {
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    // showDialog(3) creates the progress dialog once, and each showing runs
                    // onPrepareDialog, which starts the background fetch for pendingTrackItem.
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;

        // Groups 1 to 3 double as sound codes and permission request codes. For example, group 2
        // on API 23 without write-settings access goes through the settings screen, then
        // onActivityResult(50), then setAsSoundWithPermission(2, index), and finally
        // TYPE_NOTIFICATION.
        switch (item.getGroupId()) {
            case 1: {
                // Set as ringtone
                if (ringtoneMenuEnabled) {
                    // On API 23 and above, writing system settings needs the user's approval
                    // before the storage step.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;
            }
            case 2: {
                // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;
            }
            case 3: {
                // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;
            }
            case 4: {
                // Share
                String message;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An empty message falls back to "listening to" plus the app name.
                            message = buildNowPlayingText(audioItem);
                            // buildNowPlayingText returns "" when the item has neither a title nor
                            // a URI.
                            if (message.length() == 0) {
                                String title = AppInfo.getAppName(this, defaultTitleResId);
                                message = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Download track, then play it
                if (playlist != null) {
                    AudioItem itemForDownload = playlist.getItem(index);
                    if (itemForDownload != null && itemForDownload.isDownloadable() && !itemForDownload.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps this one from matching an
                        // earlier one that differs only in extras, since extras take no part in
                        // PendingIntent matching.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = itemForDownload.title;
                        Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio553047_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                        }
                        // The play request also carries a PendingIntent that reloads this
                        // activity's playlist file, so the service can rebuild the playlist when
                        // the download finishes.
                        Intent loadIntent = Audio553047_PlaylistManager.createLoadIntent(this, "Audio553047_playlist.json");
                        playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flag 0 returns any existing matching PendingIntent unchanged, which is
                        // why the request code above is unique.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the call is direct; otherwise the same
                            // download is requested with an intent whose AUTOPLAY extra carries
                            // the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(itemForDownload.uri, false, true, playPendingIntent);
                            } else {
                                Intent i = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.brirenex.lagutherain.extra.FROM_URI", itemForDownload.uri);
                                i.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                i.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download track
                if (playlist != null) {
                    AudioItem itemForDownload = playlist.getItem(index);
                    // Avoid caching problem items and live streams
                    if (itemForDownload != null && itemForDownload.isDownloadable() && !itemForDownload.type.isLiveStream()) {
                        // A plain download without auto-play, with the same live-stream and
                        // downloadable guard as group 11.
                        if (cacheService != null) {
                            cacheService.downloadItem(itemForDownload.uri);
                        } else {
                            Intent i = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.brirenex.lagutherain.extra.FROM_URI", itemForDownload.uri);
                            i.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (cacheService != null) {
                        AudioItem itemToCancel = playlist.getItem(index);
                        if (itemToCancel != null) {
                            cacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play track
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause track
                if (audioService != null && playlist != null) {
                    // Pause applies only when the service holds this playlist and the chosen row
                    // is its current track.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // Stop track
                if (audioService != null && playlist != null) {
                    // Same guard as pause, so stopping from a non-current row does nothing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // Mark track as played
                if (audioService != null && playlist != null) {
                    // When the row is the current track, playback seeks to 0 as well as clearing
                    // the stored value; any other row only has its cache value set to 0. The list
                    // is redrawn only if something was written.
                    boolean missedTrack = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        // The stored per-track integer is set to 0 through the cache service when
                        // it is bound.
                        if (cacheService != null) cacheService.setItemInt(playlist.getUri(index), 0);
                        missedTrack = true;
                    } else if (cacheService != null) {
                        cacheService.setItemInt(playlist.getUri(index), 0);
                        missedTrack = true;
                    }
                    if (missedTrack) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // Delete cached track
                if (playlist != null) {
                    AudioItem itemForDeletion = playlist.getItem(index);
                    if (itemForDeletion != null) {
                        // Deletion goes directly to the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteItem(itemForDeletion.uri);
                        } else {
                            Intent i = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.brirenex.lagutherain.extra.FROM_URI", itemForDeletion.uri);
                            startService(i);
                        }
                    }
                }
                break;
            }
            default:
                // Unknown group ids return super's result instead of true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** Request permission to write external storage, then set the track as sound */
    private void setAsSoundWithPermission(int soundType, int index) {
        // The pending type and index are stored before the check so that the rationale dialog,
        // onRequestPermissionsResult and onActivityResult can find them later.
        pendingPermissionCode = soundType;
        pendingTrackIndex = index;
        // Zero is PackageManager.PERMISSION_GRANTED, so any other result means storage access is
        // still needed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            // Permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide rationale for requiring this permission, then request
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending sound type (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio553047.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            }
                            default: {
                                // Negative button clicked; reset pending data
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }

                };
                // Dismissing the rationale without a button clears the pending data, just as the
                // negative button does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dialog cancelled; reset pending data
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }

                };
                // Show rationale then proceed
                showPermissionDialog(rationale, listener, cancelListener);
            } else {
                // Did not need to show rationale
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
                // Leave pending data intact
            }
        } else {
            // We already have permission to write to external storage
            switch (soundType) {
                // Permission is already held: 1, 2 and 3 map to ringtone, notification and alarm,
                // and the pending data is cleared at once, since no callback will follow.
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                }
            }
            // Reset pending sound type and track index
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a dialog for requesting permission
     * @param message The message
     * @param okListener The responder for the dialog buttons
     * @param cancelListener The responder for the cancel event
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons; it tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onClick(View view) {
        // Click event for views that have click listeners
        if (view != null) {
            final int id = view.getId();
            // Play hands the activity's playlist to the service on every press and starts at its
            // current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                // Start audio playback
                if (audioService != null) {
                    // Setting the playlist first makes the service play from this list, even if it
                    // was holding another one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index can be -1 if the playlist has no current track; that value
                    // is passed to the service unchanged.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause audio playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop audio playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go through it; otherwise
                // only the local current index moves and the list is redrawn to show the new
                // selection.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Moves the highlighted track without starting playback.
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                String title;
                // If shuffle mode is off, turn it on, and vice versa
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode;
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    title = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, title);
                } else {
                    Playlist.ShuffleMode shuffleMode;
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    title = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, title);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and
                // the toast names the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below must already be in the content view, so everything here comes
        // after super.onCreate.
        super.onCreate(savedInstanceState);

        // Local broadcast manager for sending and receiving intents
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553047_activity_title);

        // Inflate layout for media controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The media controls live in a ViewStub; NO_ID keeps the id given in the inflated layout,
        // and onToolbarSwatchReady later looks the controls up by R.id.music_controls.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID tells the stub to leave the inflated root's own id in place.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
        }

        // Assign listener to play button
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // All six controls share this activity as click listener; onClick tells them apart by view
        // id.
        if (playButton != null) playButton.setOnClickListener(this);

        // Assign listener to pause button
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Assign listener to previous button
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) b.setOnClickListener(this);

        // Assign listener to next button
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) b.setOnClickListener(this);

        // Assign listener to shuffle indicator
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) b.setOnClickListener(this);

        // Assign listener to repeat indicator
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) b.setOnClickListener(this);

        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        // Set the layout manager
        trackListLayout = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackListLayout);

        // Resolved only once, while still -1.
        if (defaultTitleResId == -1) {
            defaultTitleResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        boolean haveInstanceData = false;

        // The restored fields match the keys written in onSaveInstanceState, so a recreated
        // activity reopens the track info dialog and keeps its refresh state.
        if (savedInstanceState != null) {
            haveInstanceData = true;
            // Saved state from previous instance
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // Item for pending track info task
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was under way when the previous
            // instance went away.
            gettingTrackInfo = pendingTrackItem != null;
            // Saved track info fields
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Saved track info scroll view position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Saved status text
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line before the service reconnects and supplies fresher text.
            if (statusText != null) setTrackTitle(statusText);
            // Saved refresh operation info
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Stored flag for whether a playlist refresh is needed
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            // Keeps the expandable flag from the previous instance, so a load still running is not
            // checked again below.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get track to start playing from intent extras
        Intent startAudioServiceIntent = getIntent();
        // The intent is read only on a fresh start, so recreation after rotation does not replay
        // the auto-play request.
        if (startAudioServiceIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startAudioServiceIntent.getIntExtra("AutoPlayTrack", -1);
            startAudioServiceIntent.getBooleanExtra("fromNotification", false);
        }
        // Playback never starts at track 0 on its own from onCreate; only an AutoPlayTrack extra
        // starts playback.
        startFromFirstTrack = false;

        // See if a playlist load or expansion is in progress
        if (!Audio553047_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist is not expandable if there are no asset files
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553047_track_types, R.array.Audio553047_track_files);
            // When the manager is idle, an expandable playlist is loaded through it and the list
            // fills in when PLAYLIST_LOADED arrives; a fixed playlist is built here and shown at
            // once. When a load or expansion is already running, only the flags are restored.
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // A maximum age of 0 is passed when a track info dialog was showing or being
                // fetched, and one day (86400000 ms) otherwise.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000; // Maximum age is one day
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds the same id, so both paths describe one playlist identity.
                playlistBuilder.id = "Audio553047" + '/' + "playlist_46";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio553047_track_files, R.array.Audio553047_track_titles, R.array.Audio553047_track_descriptions,
                        R.array.Audio553047_track_types);
                // The saved shuffle and repeat modes are applied to the built playlist, and the
                // owner class name is recorded along with them.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Now that playlist is ready, refresh track list, which uses playlist
                refreshTrackList();
            }
        } else {
            // A load or expand operation is in progress
            if (!haveInstanceData) {
                // The chained assignment sets needRefresh and playlistExpandable to the same
                // expandability result.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio553047_track_types, R.array.Audio553047_track_files);
            }
            // If playlist is expanding, start the refresh animation
            if (Audio553047_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Save display orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation at creation time, stored in displayRotation.
        if (display != null) this.displayRotation = display.getRotation();

        // Initialize toolbar and action bar colors
        int color = -1;
        // -1 selects the toolbar theme's primary text color; onToolbarSwatchReady recolors the
        // controls later with the dominant color.
        applyToolbarColors(color);
    }

    /**
     * Creates a dialog window for display
     * @param id The id for the dialog
     * @return The dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
        // managed dialogs are created once per id until removeDialog is called.
        switch (id) {
            case 2: {
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView for updateTrackInfoViews and
                // for saving the scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag on OK or cancel stops the dialog from being
                                // restored after recreation.
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;
            }
            case 3: {
                // Progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the task and removes dialog 3, so the next
                // showDialog(3) builds and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Without a task there is nothing to abort, and the dialog is left for the
                        // error path to dismiss.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item becomes a permanent action when enabled. The refresh item is kept only
        // for expandable playlists, and a refresh that began before the menu existed starts its
        // animation here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If the "share" action is enabled, show this item as action
        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Do not show this item
            menu.removeItem(R.id.share);
        }

        // Check whether Refresh action is enabled and set it in the menu
        if (needRefresh) {
            // startRefreshAnimation saw no menu item earlier and only set refreshAnimating; now
            // that the item exists, the animation really starts.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes false as the third argument to the base class's three-argument
        // onCreateOptionsMenu.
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
        // Cancel any pending track info task
        if (pendingTask != null) {
            // Cancelling with interruption stops a running info fetch whose result could no longer
            // be shown.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        // Cleanup
        audioService = null;

        super.onDestroy();
    }

    /**
     * Sets information about an audio track and shows it
     * @param item The track
     * @param result The stream metadata, or {@code null}
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        // Called once the fetch is done; the pending task and item are dropped before the UI work
        // is posted.
        clearTrackInfo();

        // Run on the UI thread
        if (handler != null) {
            // All dialog work is posted to the UI-thread handler, so callers may run on any
            // thread.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed, not only dismissed, so the next info request
                    // prepares it afresh.
                    removeDialog(3);
                    // Populate dialog fields
                    String shoutcastInfo;
                    // Without stream metadata only the track title and description are shown. With
                    // metadata the title gains the current song after a blank line: item "Radio"
                    // with song "Song A" becomes "Radio", an empty line, then "Song A".
                    if (result == null || result == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        // No station info is available
                        shoutcastInfo = "";
                    } else {
                        // The status, listener counts, peak, maximum and bitrate go on separate
                        // lines using the platform line separator.
                        String lineBreak = System.getProperty("line.separator");

                        // Show track name
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + result.getSongTitle() : item.title;
                        // Display station info
                        shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineBreak +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineBreak +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineBreak +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always empty from here, so updateTrackInfoViews
                    // hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description; // Can be null

                    // Views are filled now in case the dialog already exists; showDialog(2) then
                    // runs onPrepareDialog, which fills a newly created dialog again because
                    // showingTrackInfo is true by then.
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(2);
                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * Forgets the finished track info request
     */
    void clearTrackInfo() {
        // Called before the results are shown, so a later cancel finds no task to abort.
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Readies the track info dialog to open at the top
     */
    void prepareTrackInfoDialog() {
        // A new track's info opens scrolled to the top; a nonzero value is kept only when restored
        // after recreation.
        trackInfoScrollY = 0;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so a return to the activity or a refresh
        // scrolls back to the same row.
        saveListPosition();

        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields; does nothing until the dialog's view
     * exists. Each row (heading, rule and text) is shown only when its text is non-empty, and
     * hidden with GONE otherwise.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            // Falls back to a "no title" string, so the title row is never blank.
            if (textView != null) {
                // Show general track title if available
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Find elements for the Artist row
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Hide or show artist row
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            // Now album row
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            // Hide or show album row
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            // Now year row
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            // Hide or show year row
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            // Now Shoutcast row
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // Hide or show shoutcast row
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            // Now Description row
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            // Hide or show description row
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Scroll to previous position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posting defers the scroll until after the pending layout pass, since
                    // scrolling before the description is measured would be cut to zero.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prepares a dialog window for display
     * @param id The dialog ID
     * @param dialog The dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 only has its fields refreshed; dialog 3 starts the background fetch that ends
        // in showTrackInfo.
        super.onPrepareDialog(id, dialog);

        // Skipped when the info dialog was closed, so reopening shows what the last fetch
        // produced.
        if (id == 2) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            // Get info about the selected track
            if (item != null) {
                // A live stream is fetched only when its URL differs from lastHtml; otherwise the
                // dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    // Live stream; fetch stream info only for a new URL
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        // The task is kept in pendingTask, so cancelling the progress dialog or
                        // destroying the activity can abort it.
                        Audio553047_StreamInfoListener listener = new Audio553047_StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingTrackItem = item;
                Audio553047_TrackInfoListener listener = new Audio553047_TrackInfoListener(this, item);
                // Assets are opened from the playlist folder when it is set. For example, folder
                // "audio" and URI "a.mp3" give "audio/a.mp3", while an empty folder uses the URI
                // alone.
                if (item.isAsset()) {
                    // Audio asset
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    pendingTask = assetInfoTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An empty folder string is treated like null, so no leading slash is
                        // added.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor, as happens with compressed assets.
                        assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // The task never started, so the pending state is cleared and the info
                        // dialog is shown on the UI thread with the item's own title and description.
                        e.printStackTrace();
                        // The task never started, so nothing needs cancelling.
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            // Execute on UI thread
                            handler.post(new Audio553047_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Audio file
                FileInfoTask fileInfoTask = new FileInfoTask(listener);
                // Plain files and remote tracks are read by FileInfoTask from their URI.
                pendingTask = fileInfoTask;
                fileInfoTask.execute(new String[] {item.uri});
                return;
            }
            // No pending item, for instance after cancellation, so the empty progress dialog is
            // dismissed and the failure is shown.
            if (handler != null) {
                // Run on the UI thread
                handler.post(new Audio553047_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get the submenu from the menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The check marks mirror the saved modes each time the menu opens, so changes from the
        // on-screen buttons show up here as well.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // See which menu item should be checked
                boolean shuffleOff = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int subId = shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(subId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // See which menu item should be checked
                int subId = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK and ALL_TRACKS keeps the "off" entry checked.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        subId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        subId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = subMenu.findItem(subId);
                if (item != null) {
                    // Set the menu item that corresponds to the repeat mode to a "checked" state
                    item.setChecked(true);
                }
            }
        }
        // Super still runs, so the base class can adjust the same menu.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        // Items that set doReturn stop here; all others, including the two shuffle entries, also
        // reach super.
        boolean doReturn = false;
        switch (item.getItemId()) {
            // This item shows the "no current track" toast every time.
            case R.id.goto_current_track: {
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                doReturn = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so the refreshed list can scroll back to the
                // same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                doReturn = true;
                break;
            }
            // The repeat entries act only when a playlist exists; without one, they fall through
            // to super.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    doReturn = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    doReturn = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    doReturn = true;
                }
                break;
            }
            case R.id.share: {
                // The message is built from the service's now-playing text unless it is empty or
                // the "no track" text, then from the playlist's current item, and finally from the
                // app name.
                String message = "";
                // First see if the service has a track
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    // Add URL
                    AudioItem item1 = audioService.getCurrentItem();
                    // The URI is added only for remote items, separated by a space. For example,
                    // "Song" gives "listening to Song" followed by a space and the stream URI.
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get the now-playing text for the current track of the playlist
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // A message that is still empty falls back to "listening to" plus the app name.
                if (message.length() == 0) {
                    String title = AppInfo.getAppName(this, defaultTitleResId);
                    message = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                doReturn = true;
                break;
            }
            // The shuffle entries pass no message, so no toast appears for menu changes.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                doReturn = true;
                break;
            }
            default:
                break;
        }
        // A handled item still reaches super when doReturn was not set.
        return doReturn || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the sound types 1, 2 and 3 used by setAsSoundWithPermission. An
        // empty grantResults means the request was interrupted and nothing is set. Pending data is
        // cleared afterwards in every case, granted or not.
        switch (requestCode) {
            case 1: {
                // The track index comes from pendingTrackIndex, saved before the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Reset pending data
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked again on return: EXPANDED re-runs the expansion,
        // SAVED reloads with a one-day maximum age, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Whenever the activity becomes visible, see if the playlist needs to be loaded or updated
            PlaylistStatus status = Audio553047_PlaylistManager.readStatus(this);
            // Returns right after starting the expansion, so no load is also sent.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // One day is 86400000 ms, the same limit onCreate uses.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L); // Maximum age is one day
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
        // Marks that the activity is being recreated; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);
        // Save item for pending track info task
        if (pendingTrackItem != null) {
            // Written only when a fetch is pending, so a missing key reads back as null and
            // onCreate knows no fetch was under way.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        // Save track info dialog state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live view only while the dialog shows; otherwise
        // the key is left out and reads back as 0.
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
        // Save info about refresh operation in progress
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        // Saved so a recreated activity knows whether to keep the refresh menu item.
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // The player type comes from PodcastPreferences on every start.
        super.onStart();

        // Read player type (stream vs download)
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if it is not bound or being bound already
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is raised before bindService so that a second onStart before the
            // connection completes does not bind twice; the cache service is bound on every start
            // and unbound in every onStop.
            serviceBinding = true;
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START intent carries
            // player type 0.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register audioServiceReceiver
        if (audioServiceReceiver == null) {
            String[] broadcastList = new String[] {"com.brirenex.lagutherain.broadcast.STATE_CHANGED",
                    "com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.brirenex.lagutherain.broadcast.POSITION_CHANGED",
                    "com.brirenex.lagutherain.broadcast.TRACK_CHANGED",
                    "com.brirenex.lagutherain.broadcast.ERROR"};
            // The filter starts with the first action and adds the rest in a loop.
            IntentFilter intentFilter = new IntentFilter(broadcastList[0]);
            for (int i = 1, count = broadcastList.length; i < count; i++) {
                intentFilter.addAction(broadcastList[i]);
            }
            // An intent matches only if this filter lists every category the intent carries;
            // adding DEFAULT also lets in intents that carry that one category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register ringtoneReceiver
        if (ringtoneReceiver == null) {
            // Same registration pattern for the ringtone results.
            String[] broadcastList = new String[] {"com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET",
                    "com.brirenex.lagutherain.SetRingtoneService.ERROR"};
            IntentFilter intentFilter = new IntentFilter(broadcastList[0]);
            for (int i = 1, count = broadcastList.length; i < count; i++) {
                intentFilter.addAction(broadcastList[i]);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register playlistReceiver
        if (playlistReceiver == null) {
            // All five manager actions are registered, including PLAYLIST_SAVED, which the
            // receiver accepts without doing anything.
            String[] broadcastList = new String[] {"com.brirenex.lagutherain.Audio553047.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.brirenex.lagutherain.Audio553047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.brirenex.lagutherain.Audio553047.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.brirenex.lagutherain.Audio553047.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.brirenex.lagutherain.Audio553047.PlaylistManager.broadcast.ERROR"};
            IntentFilter intentFilter = new IntentFilter(broadcastList[0]);
            for (int i = 1, count = broadcastList.length; i < count; i++) {
                intentFilter.addAction(broadcastList[i]);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update UI (play/pause buttons may need to be updated)
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // The teardown order is: save the playlist, cancel the sync task, unbind both services,
        // unregister the receivers, then drop the view references and stop the animations.
        super.onStop();

        // Skipped while the manager is already saving or expanding, so two saves are not started
        // at once.
        if (playlistExpandable && !Audio553047_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist if it is not already being saved
            savePlaylist();
        }

        // Cancel cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) also stops the per-track loop at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from AudioService, but the service will be left running
        if (serviceBound || serviceBinding) {
            // The audio service is unbound even while still binding, since bindService was already
            // called; the service keeps running if it was also started.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        // Unregister receivers
        if (audioServiceReceiver != null) {
            // Each receiver is nulled after unregistering so that onStart registers a new one.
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

        // Cleanup
        titleView = null;
        // The setters find these views again when the activity restarts.
        seekBar = null;

        // Collapses the refresh view; a refresh still running is restarted from the manager's
        // state when onCreate runs again.
        stopRefreshAnimation();

        // onServiceConnected starts the blinker again after the next onStart binds.
        stopTitleBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int dominantColor) {
        // A default color of -1 leaves the controls background unchanged.
        int toolbarColor = defaultColor;
        // The media controls strip takes the toolbar color so the two look like one bar.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(this.toolbarColor);
        }
        int color = dominantColor;
        // Set icon colors to light or dark color
        applyToolbarColors(color);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity chain comes from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553047_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is allowed when themeChecker reports the "material" theme as
        // reachable.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 matches startActivityForResult in requestWriteSettingsThenSet. The
            // result code is ignored and the permission checked again, because the settings screen
            // reports nothing useful about the user's choice.
            if (canWriteSettings()) {
                // Retry setting the ringtone/notification sound/alarm
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    // Write access is granted, so the flow continues to the storage permission
                    // step with the same type and track.
                    setAsSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                // Access was not granted, so the pending request is dropped.
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Super still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Play, pause, previous, next and the time and title labels take iconColor; the shuffle and
     * repeat indicators take activeIconColor, until updateShuffleIcon and updateRepeatIcon recolor
     * them by mode.
     */
    private void applyToolbarColors(int themeColor) {
        // With -1 the icon color is the toolbar theme's primary text color. If the theme gives no
        // reference, iconColor keeps its previous value.
        if (themeColor == -1) {
            int colorRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorRef != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, colorRef));
                this.iconColor = themeColor;
            }
        } else {
            this.iconColor = themeColor;
        }
        // activeIconColor is the toolbar theme's secondary text color, or iconColor itself when no
        // toolbar theme is set.
        this.activeIconColor = this.iconColor;
        // Secondary color of the toolbar theme, iconColor when it has none
        int toolsBackgroundRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolsBackgroundRef != 0) {
            this.activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolsBackgroundRef), this.iconColor);
        }
        ImageView iconImageView;
        // SRC_IN tints each icon's opaque pixels with the chosen color and keeps their shape.
        iconImageView = (ImageView) findViewById(R.id.play);
        if (iconImageView != null) iconImageView.setColorFilter(this.iconColor,
                PorterDuff.Mode.SRC_IN);
        iconImageView = (ImageView) findViewById(R.id.pause);
        if (iconImageView != null) iconImageView.setColorFilter(this.iconColor,
                PorterDuff.Mode.SRC_IN);
        TextView label;
        label = (TextView) findViewById(R.id.track_title);
        if (label != null) label.setTextColor(this.iconColor);
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) label.setTextColor(this.iconColor);
        iconImageView = (ImageView) findViewById(R.id.prev);
        if (iconImageView != null) iconImageView.setColorFilter(this.iconColor,
                PorterDuff.Mode.SRC_IN);
        iconImageView = (ImageView) findViewById(R.id.next);
        if (iconImageView != null) iconImageView.setColorFilter(this.iconColor,
                PorterDuff.Mode.SRC_IN);
        iconImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconImageView != null) iconImageView.setColorFilter(this.activeIconColor,
                PorterDuff.Mode.SRC_IN);
        iconImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconImageView != null) iconImageView.setColorFilter(this.activeIconColor,
                PorterDuff.Mode.SRC_IN);
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) label.setTextColor(iconColor);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a playlist exists and the service's playlist is the
        // same one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // On API 23 and above, check write settings permission
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** Request permission to write settings, then set sound type */
    private void requestWriteSettingsThenSet(int soundType, int index) {
        // The pending type and index are stored before the dialog, so onActivityResult can
        // continue after the settings screen.
        pendingPermissionCode = soundType;
        pendingTrackIndex = index; // Index of track whose sound should be set
        // Show rationale for change, then proceed
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Go to settings activity for resolution
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                        // Code 50 links the result back to onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        // Negative button clicked; reset pending data
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Dialog cancelled; reset pending data
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }

        };
        // Show rationale then proceed
        showPermissionDialog(rationale, listener, cancelListener);
    }

    /**
     * Starts playback of the specified track
     * @param index The track index
     */
    private void playTrack(int index) {
        // The local current index moves even when no service is bound, so the list highlight
        // follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Playback starts only when the adapter returns an item at this index and the service
        // reference is set.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes the next setTrackTitle look it up again.
            titleView = null;
            // If the service is not currently bound, the play intent is also used to bind;
            // onServiceConnected then refreshes the UI, so the update here is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Shares the specified playlist with the audio service, keeping the service's current track
     * @param newPlaylist The playlist
     */
    private void sharePlaylistWithService(Playlist newPlaylist) {
        // Cases: with no service playlist the new one is simply handed over; when the service
        // holds the activity's current object, no index work is needed; when it holds an unrelated
        // playlist, nothing is shared; otherwise the service's track position is carried over into
        // the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist the index sync is skipped and the new playlist is handed
            // over directly.
            if (servicePlaylist != null) {
                // isIdentical is checked against the activity's current playlist object, not
                // against newPlaylist.
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted when it still points at the item being
                    // played. Otherwise the item is searched in the new playlist, first as an item
                    // and then by URI. For example, if the service's index is -1 and its current
                    // item sits at 5 in the new list, the new list's current index becomes 5.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // Synchronize if invalid or different track
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new playlist takes over the service's player state, so icons drawn from it
                // match playback.
                newPlaylist.playerState = audioService.getState();
            }
            // Runs in every case except the unrelated-playlist return above, and resets the
            // service's start position.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** Updates the seek bar, times, title and buttons based on the audio service state */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, since onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service plays this playlist; otherwise the controls reset to
            // an idle state.
            boolean enableSeekBar = audioService != null && isPlayingThisPlaylist();
            if (enableSeekBar) {
                int currentTime = 0, totalTimeMillisecs = 0;

                seekBar.setEnabled(true);
                // Before the player is prepared there is no duration or position, so the bar is
                // only reset to 0.
                if (audioService.isPrepared()) {
                    totalTimeMillisecs = audioService.getDuration();
                    seekBar.setMax(totalTimeMillisecs);
                    // Update now playing info
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Get current player position
                    currentTime = audioService.getCurrentPosition();
                    // -1 means no position is known and is shown as 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    totalTimeMillisecs = audioService.getDuration();
                    // A duration of -1 is shown as 0:00 rather than formatted.
                    setTotalTimeText(totalTimeMillisecs != -1 ? TimeFormatter.format(totalTimeMillisecs) : "0:00");
                    // Start the progress update if the track is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only while the service is on this playlist, but the label
                // follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress)); // Update visible time
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                // The service's own playing flag decides which of play and pause is shown.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Disable the seek bar
            seekBar.setEnabled(false);
            // The idle path clears progress, times and title, stops blinking, and redraws the list
            // so no row shows a playing icon.
            seekBar.setProgress(0);

            updatePlayPauseButtons(false); // Show play button
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // trackList is used without a null check and is set in onCreate.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged(); // Update play icons
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingMedia;
        // The pause button shows only when playback is requested and the service is on this
        // playlist; exactly one of play and pause is visible.
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlayingMedia = true;
        } else {
            isPlayingMedia = false;
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingMedia) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingMedia) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /** Stops blinking and shows the current time again */
    private void stopTitleBlink() {
        // Leaves the time label visible, since the blinker may have stopped in its hidden phase;
        // with no label looked up yet, the blinker is left alone.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        // With no menu item yet, the request is remembered in refreshAnimating and
        // onCreateOptionsMenu starts it once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Start once the menu item is available
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even when there is no item, so a later menu creation does not start
        // a stale animation.
        refreshAnimating = false;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL uses the dimmer activeIconColor and SHUFFLE uses the full iconColor, so
            // the icon's color alone shows the mode.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Turning shuffle on reorders the local playlist at once; turning it off only changes
            // the mode field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        // The service's own playlist gets the same mode, so playback follows the new setting.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled too, unless it has the same order as ours, so a
            // shared list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is saved under its enum name, which loadSavedShuffleMode reads back with
        // valueOf.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before the toast shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF keeps the plain repeat drawable in the dimmer activeIconColor, while ONE_TRACK
            // switches to the repeat-one drawable in iconColor.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told through its setter and the local playlist through its field, so both
        // stay in step.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved under its enum name for loadSavedRepeatMode.
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds a text representation of the now-playing information for the specified audio item
     * @param item The item
     * @return The text representation
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever details are non-empty. For example,
        // title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)".
        String trackName = "";
        if (item != null) {
            // Include album, artist, and year fields if they are available
            String name = item.title, album = item.album, artist = item.artist, year = item.year;
            boolean hasAlbum = album != null && album.length() > 0, hasArtist = artist != null && artist.length() > 0, hasYear = year != null && year.length() > 0;
            // Without a title, the URI stands in on its own and no details are added.
            if (name == null || name.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    // Name was not available; show URL instead
                    trackName = item.uri;
                }
            } else {
                // With no details the parentheses are left out entirely.
                if (hasAlbum || hasArtist || hasYear) {
                    // Start with title of track
                    String details = name + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    name = details + ")";
                }
                // Remote items also get their URI after a space, so shared text points at the
                // stream.
                trackName = item.isRemote() ? ((name.length() > 0) ? (name + " ") : name) + item.uri : name;
            }
        }
        // The result is wrapped in the "listening to" string only when there is text; callers test
        // for "" to choose their own fallback.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Requests that the playlist be expanded from its resource definition
     */
    private void expandPlaylist() {
        // The manager is given an empty playlist carrying only the id, modes, source and owner,
        // together with the resource array ids that list the tracks; PlaylistManagerReceiver takes
        // the result from PLAYLIST_EXPANDED, and an ERROR_EXPANDING status stops the animation.
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553047.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553047_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio553047" + '/' + "playlist_46";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode(); // Use last-used shuffle mode
        playlistBuilder.repeatMode = getRepeatMode(); // Use last-used repeat mode
        playlistBuilder.ownerClassName = getClass().getName();
        // Save playlist for PlaylistManagerService
        Audio553047_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // Resource ids are sent instead of the arrays, so the manager reads the files, titles,
        // descriptions and types itself.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553047_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553047_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553047_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553047_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553047" + '_' + "playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED branch of the
        // receiver starts no save of its own.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The animation starts after the request is sent and runs until the receiver stops it.
        startService(intent);
        startRefreshAnimation();
    }

    /** Saves the current playlist through the PlaylistManager */
    private void savePlaylist() {
        // The manager reads the playlist from its static holder, so it is set before the service
        // starts.
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553047.PlaylistManager.action.SAVE", null, this, Audio553047_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553047_playlist.json");
        // Hands over the live playlist object; a null playlist is passed through as is.
        Audio553047_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Refreshes track list from playlist */
    private void refreshTrackList() {
        // Safe to call before onCreate has found the recycler.
        if (trackList == null) return;

        // The adapter is created once, with this activity as the item click and context menu
        // listener; later calls only swap in the new playlist.
        if (trackList.getAdapter() == null) {
            int selectedResLayout = R.layout.audio_list_row_audio553047;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, selectedResLayout);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Restore scrolling state of the list
        restoreListPosition();

        // Start playing the requested track only if service is running
        if (playlist != null && audioService != null) {
            // The requested track plays only if the service is stopped, or paused on some other
            // playlist, so running playback is never cut off. For example, a service paused on
            // this same list keeps its place and the request is dropped.
            if (autoPlayTrackIndex >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback on this same list that is paused is left alone, as is anything playing.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1; // Reset
            } else {
                // Without a request, nothing else happens here.
                if (!startFromFirstTrack) {
                    return;
                }
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    // Play the first track
                    playTrack(0);
                }
            }
            // Cleared once the request has been handled, whether or not anything started playing.
            startFromFirstTrack = false;
        }
    }

    /** Returns preferences for the audio activity */
    private SharedPreferences getAppPreferences() {
        // A named file rather than getPreferences, so the saved modes are not tied to this
        // activity class.
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Retrieves the shuffle mode to be used for this playlist
     * @return The shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // First try to get shuffle mode setting from preference storage
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        // loadSavedShuffleMode falls back to SEQUENTIAL whenever preferences exist, so the
        // playlist and service fallbacks apply only if getSharedPreferences gives null.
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
     * Retrieves the repeat mode to be used for this playlist
     * @return The repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // First try to get repeat mode setting from preference storage
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        // Same order as the shuffle mode: saved value first, then the playlist, then the service,
        // then OFF.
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
     * Loads saved repeat mode from preferences
     * @return The saved repeat mode, {@code OFF} if none was saved, or {@code null} if preferences are unavailable
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Loads saved shuffle mode from preferences
     * @return The saved shuffle mode, {@code SEQUENTIAL} if none was saved, or {@code null} if preferences are unavailable
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        // The default SEQUENTIAL is used when no mode has been saved.
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /** Restores scroll position of the track list */
    private void restoreListPosition() {
        // getPreferences uses a file tied to this activity class, so the scroll position is kept
        // per activity.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // With nothing saved, the list scrolls to the first row.
            int listIndex = preferences.getInt("listIndex", 0);
            if (trackListLayout != null) {
                trackListLayout.scrollToPosition(listIndex);
            }
        }
    }

    /** Saves scroll position of the track list and playlist state */
    private void saveListPosition() {
        if (trackListLayout != null) {
            // Records the first fully visible row; -1, when no row is fully visible, is stored as
            // 0.
            int listIndex = trackListLayout.findFirstCompletelyVisibleItemPosition();
            // A stored 0 restores to the top of the list.
            if (listIndex == -1) listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's player state and current index are saved along with the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks if the specified URL is different than the last-used URL
     * @param cacheUrl The URL
     * @return {@code true} if the URL is not {@code null} and differs from the stored URL; {@code false} otherwise
     */
    private boolean isNewHtml(String cacheUrl) {
        // A null URL always counts as not new, so no stream fetch starts for it.
        return cacheUrl != null && !cacheUrl.equals(lastHtml);
    }

    /**
     * Loads a playlist that can be no older than the specified number of milliseconds
     * @param maxAge The maximum acceptable age of the playlist
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553047.PlaylistManager.action.LOAD", null, this, Audio553047_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553047_playlist.json");
        // The maximum age in milliseconds travels as a long extra to the manager's LOAD action.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

}
