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
 * This is the main activity for playing music streams.
 */
public class Audio553046 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * This broadcast receiver listens to broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        /**
         * CONSTRUCTOR
         */
        public AudioServiceReceiver() {
        }

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param c The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context c, Intent intent) {
            // Get intent action
            String action = intent.getAction();
            // Set visual state according to player state
            if (isPlayingThisPlaylist()) {
                // Every broadcast is ignored unless the service is playing this activity's
                // playlist, so another playlist's state never changes these controls.
                if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                    intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
        
                    // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                    // Senders must put the enum name exactly.
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            // Set track title to current track
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
        
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            {
                                setCurrentTimeText("0:00");
                            }
                            break;
                        case Stopped:
                            // Find the seekbar if we don't have it yet
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            // See if we now have the seekbar
                            if (seekBar != null) {
                                // Set the seekbar to 0
                                seekBar.setProgress(0);
                            }
                            {
                                // Set the current time to 0:00
                                setCurrentTimeText("0:00");
                            }
                            // Set the play/pause buttons
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // If we have something other than the station name, clear it.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
        
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are rebound on every state change so per-track play and pause
                    // indicators follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position falls back to 0 when the extra is missing, which also
                        // resets the time label to its start.
                        int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
        
                    // Empty or missing now-playing text shows the no_track placeholder. Non-empty
                    // text is replaced by an empty title when the service is already stopped and
                    // the title holds something other than the placeholder.
                    if (status == null || status.length() == 0) {
                        status = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                               (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                               (statusText != null) &&
                               !statusText.equals(getString(R.string.no_track)))
                    {
                        // Interpret stop command meaning the user no longer wants to play the stream
                        status = "";
                    }
                    setTrackTitleText(status);
                } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                    // A missing error message leaves the current title in place.
                    if (status != null) {
                        setTrackTitleText(status);
                    }
                }
            }
        }
    }

    /**
     * This task performs background synchronization of UI and cache / download state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * owner must be assigned before execute; doInBackground reads the owner's playlist and
         * services without a null check on owner itself.
         */
        Audio553046 owner;

        /**
         * Overridden in order to perform the background task.
         * @param taskParams Not used.
         * @return Boolean
         */
        @Override
        protected final Object doInBackground(Object[] taskParams) {
            // result becomes true whenever any cache state was written. onPostExecute uses it to
            // decide whether the list rows need rebinding.
            boolean result = false;
            // Sync cache UI if possible
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean cacheWifiOnly = CacheSettings.isCacheEnabled();
                boolean downloadWifiOnly = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // Here isPlaying means the service's playlist is this playlist, not that audio
                    // is audible. The audible state is checked separately through
                    // audioService.isPlaying and isPaused.
                    boolean isPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem = null;
                    if (isPlaying) {
                        playingItem = owner.audioService.getCurrentItem();
                    } else {
                        // When another playlist is active, the comparand is AudioItem.empty(), so
                        // isSameAs is called with a value that came from AudioItem rather than
                        // null.
                        playingItem = AudioItem.empty();
                    }
                    int trackCount = owner.playlist.size();
                    // Check each file in list
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        CacheItem.CacheState listState = CacheItem.CacheState.NONE;
                        if (item != null) {
                            String id = item.uri;
                            boolean isPlayingThisItem = item.isSameAs(playingItem);
                            // If the item is in the service, make sure the state matches
                            if (owner.audioCacheService.hasItem(id)) {
                                CacheItem ci = owner.audioCacheService.getCacheItem(id);
                                if (ci.cached) {
                                    // Verify the cached copy exists
                                    boolean cacheExists = false;
                                    if (cacheWifiOnly &&
                                        (owner.audioCacheService != null) &&
                                            (ci.fileName != null) &&
                                            (ci.fileName.length() > 0))
                                    {
                                        // The stored cache file name is resolved to a full path by
                                        // the cache service before its existence is checked on
                                        // disk.
                                        String cacheFilePath = owner.audioCacheService.getItemPath(ci.fileName);
                                        File file = new File(cacheFilePath);
                                        cacheExists = file.exists();
                                    }
                                    if (!cacheExists) {
                                        // A cached flag whose file check did not succeed is
                                        // cleared, so the row stops showing the item as cached.
                                        owner.audioCacheService.setItemFlag(id, false);
                                        result = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify the cached copy exists
                                    boolean cacheExists = false;
                                    if (cacheWifiOnly &&
                                        (owner.audioCacheService != null) &&
                                            (ci.fileName != null) &&
                                            (ci.fileName.length() > 0))
                                    {
                                        String cacheFilePath = owner.audioCacheService.getItemPath(ci.fileName);
                                        File file = new File(cacheFilePath);
                                        cacheExists = file.exists();
                                    }
                                    // When a DOWNLOADED item's file is found, the cached flag is
                                    // set again. When it is not found, the state drops to NONE.
                                    // Either branch counts as a change.
                                    if (cacheExists) {
                                        // Shouldn't need to set the item status if the item is set to
                                        // downloaded, but if we detect that it was identified as existing,
                                        // reset the status for safety.
                                        owner.audioCacheService.setItemFlag(id, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // Verify item is in the correct state
                                listState = ci.state;

                                // With download-on-Wi-Fi-only set, items still QUEUED are
                                // re-submitted for download on each sync. Non-downloadable items
                                // and live streams are skipped.
                                if (downloadWifiOnly &&
                                    (listState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable()) {
                                        // Live streams are not downloaded
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.downloadItem(item.uri);
                                        }
                                    }
                                } else if ((listState == CacheItem.CacheState.PLAYING) ||
                                           (listState == CacheItem.CacheState.STREAMING))
                                {
                                    // PLAYING and STREAMING are valid only for the item the
                                    // service is on in this playlist. Any other item still marked
                                    // that way is set to STOPPED.
                                    if (!isPlaying || !isPlayingThisItem) {
                                        owner.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED to match the
                            // service. When the service is preparing or stopped, isActiveCheck
                            // stays false and the stored state is left alone.
                            if (isPlaying && isPlayingThisItem) {
                                // Set the flag file for the current item
                                CacheItem.CacheState desiredState = CacheItem.CacheState.NONE;
                                boolean isActiveCheck = false;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        desiredState = CacheItem.CacheState.STREAMING;
                                        isActiveCheck = true;
                                    } else {
                                        desiredState = CacheItem.CacheState.PLAYING;
                                        isActiveCheck = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    desiredState = CacheItem.CacheState.PAUSED;
                                    isActiveCheck = true;
                                }
                                if (isActiveCheck) {
                                    // Set file flag for this item
                                    owner.audioCacheService.setItemStatus(id, desiredState);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached-file checks run. No
                    // play-state corrections are made, because there is no current item to compare
                    // against.
                    int trackCount = owner.playlist.size();
                    // Check each file in list
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            // If the item is in the service, make sure the cached state is valid
                            if (owner.audioCacheService.hasItem(id)) {
                                CacheItem ci = owner.audioCacheService.getCacheItem(id);
                                if (ci.cached) {
                                    // Verify the cached copy exists
                                    boolean cacheExists = false;
                                    if (cacheWifiOnly &&
                                        (owner.audioCacheService != null) &&
                                            (ci.fileName != null) &&
                                            (ci.fileName.length() > 0))
                                    {
                                        String cacheFilePath = owner.audioCacheService.getItemPath(ci.fileName);
                                        File file = new File(cacheFilePath);
                                        cacheExists = file.exists();
                                    }
                                    if (!cacheExists) {
                                        owner.audioCacheService.setItemFlag(id, false);
                                        result = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify the cached copy exists
                                    boolean cacheExists = false;
                                    if (cacheWifiOnly &&
                                        (owner.audioCacheService != null) &&
                                            (ci.fileName != null) &&
                                            (ci.fileName.length() > 0))
                                    {
                                        String cacheFilePath = owner.audioCacheService.getItemPath(ci.fileName);
                                        File file = new File(cacheFilePath);
                                        cacheExists = file.exists();
                                    }
                                    if (cacheExists) {
                                        // Shouldn't need to set the item status if the item is set to
                                        // downloaded, but if we detect that it was identified as existing,
                                        // reset the status for safety.
                                        owner.audioCacheService.setItemFlag(id, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                @SuppressWarnings("unused")
                AudioCacheService ccs = owner.audioCacheService;
            }
            return result;
        }

        /**
         * Called when the running background operation is cancelled.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Overridden in order to refresh the track list after synchronization.
         * @param taskResult Task result (Boolean indicating that something changed).
         */
        @Override
        protected final void onPostExecute(Object taskResult) {
            // doInBackground always returns a Boolean, so this unboxing cast cannot see null.
            // AsyncTask calls onCancelled instead of this method after cancel, and isCancelled is
            // checked again here as well.
            boolean trackListChanged = (boolean) taskResult;
            if (!isCancelled() && trackListChanged) {
                // If something changed, notify adapter to force it to update UI
                if ((owner.recyclerView != null)) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * This broadcast receiver listens to broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        /**
         * CONSTRUCTOR
         */
        public AudioCacheServiceReceiver() {
        }

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param c The Context in which the receiver is running.
         * @param i The Intent being received.
         */
        @Override
        public void onReceive(Context c, Intent i) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.brirenex.lagutherain.Audio553046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shouldPlay is computed before the playlist field is replaced, because it
                // compares the service's playlist against the old playlist. It is true only when
                // the service has no playlist or is already on this list; with no bound service it
                // stays false.
                boolean shouldPlay = false;
                if (audioService != null) {
                    shouldPlay = ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                // The repeat and shuffle modes are read before the swap and copied onto the new
                // playlist, so loading a playlist never resets the user's modes. getRepeatMode and
                // getShuffleMode fall back to the playlist fields, so reading them after the swap
                // could return the new playlist's values.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio553046_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Update the current playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    
                    // The field has already been set to newPlaylist, so inside syncServicePlaylist
                    // the field and the argument are the same playlist. Syncing must come before
                    // refreshTrackList so that any auto-play started there sees the service
                    // already holding this list.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistToFile();
                    
                    // audioService is non-null here, because shouldPlay can only be true when it
                    // was non-null above.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    // Update the current track information
                    updateSeekBar();
                    // Set the play / pause buttons
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.brirenex.lagutherain.Audio553046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist
                expandPlaylist();
            } else if ("com.brirenex.lagutherain.Audio553046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering rule as PLAYLIST_LOADED: decide shouldPlay and capture the modes
                // before the playlist field is replaced. Unlike the load path, this path does not
                // call savePlaylistToFile, because the expand intent already asks the manager to
                // save after expanding.
                boolean shouldPlay = false;
                if (audioService != null) {
                    shouldPlay = ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio553046_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Update the current playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops whether or not the manager produced a playlist, so a
                // failed or empty expansion does not leave the spinner running.
                stopRefreshAnimation();
            } else if ("com.brirenex.lagutherain.Audio553046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirenex.lagutherain.Audio553046.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = i.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus constant name. The extra must carry the enum name exactly.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch(ps) {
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

    /**
     * Unused static flag.
     */
    private static boolean enabledByDefault = true;
    /**
     * The ID of the radio station.
     */
    int stationId = -1;
    /**
     * The code for getting permissions. This is used to determine if permissions were being retrieved in order to set an item
     * to a device sound or not.
     */
    private int permissionRequestCode = -1;
    /**
     * When getting storage permission to do something with a track (like set as sound),
     * the pending track index is stored here while waiting for the permission to be granted.
     */
    private int pendingTrackPosition = -1;
    // Player type
    /**
     * The player type.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    // Display settings
    /**
     * The toolbar / status bar color.
     */
    private int toolbarColor;
    /**
     * A reusable toast.
     */
    private Toast toast = null;
    /**
     * The accent color for the UI.
     */
    private int accentColor = -536870913;
    /**
     * The color used for deactivated items.
     */
    private int inactiveColor = -536870913;
    /**
     * Status text.
     */
    private String statusText;
    // Services and related entities
    /**
     * The Bound AudioService.
     */
    private AudioService audioService;
    /**
     * The bound AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Indicates whether audioservice is bound.
     */
    private boolean serviceBound = false;
    /**
     * Indicates that service binding was requested and we are waiting for positive response from service.
     */
    private boolean serviceBindRequested = false;
    /**
     * Indicates whether cache service is bound.
     */
    private boolean cacheServiceBound;
    /**
     * The ringtone broadcast receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The audio broadcast receiver.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * The playlist manager broadcast receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The UI handler for posting to the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The local broadcast manager used for registering receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The main song list.
     */
    protected RecyclerView recyclerView;
    /**
     * The current playlist.
     */
    private Playlist playlist;
    /**
     * The recycler list layout manager.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The previous screen rotation.
     */
    private int lastRotation = -1;
    /**
     * Indicate that the time label is visible during buffering blink.
     */
    private boolean timeLabelVisible = false;

    /**
     * The background task used for synchronizing the audio UI and audio cache state.
     */
    private Audio553046.CacheSyncTask cacheSyncTask;
    /**
     * The view for track information.
     */
    private View trackInfoView;
    // Dialogs
    /**
     * The scroll position in track information text view.
     */
    int trackInfoScrollY;
    /**
     * The title of the track (for track information popup).
     */
    String trackInfoTitle;
    /**
     * The album of the track (for track information popup).
     */
    String trackInfoAlbum;
    /**
     * The artist of the track (for track information popup).
     */
    String trackInfoArtist;
    /**
     * The year of the track (for track information popup).
     */
    String trackInfoYear;
    /**
     * Shoutcast metadata (for track information popup).
     */
    String trackInfoShoutcast;
    /**
     * The description of the track (for track information popup).
     */
    String trackInfoDescription;
    /**
     * The track for which we are currently getting information.
     */
    AudioItem pendingTrackItem;
    /**
     * The current track information load task.
     */
    TrackInfoTask infoLoadTask;
    /**
     * The last checked html to to prevent checking it more than once.
     */
    volatile String lastCheckedHtml;
    // Browsing
    /**
     * Indicates whether playlist can be expanded.
     */
    private boolean playlistExpandable;
    /**
     * Use this to auto-play first track on activity entry
     */
    private boolean autoPlayFirstTrack;
    /**
     * Indicates that an orientation change is occurring and don't clean up data while finishing.
     */
    private boolean retainingConfig;
    /**
     * Indicates that the refresh action should be shown in the options menu.
     */
    private boolean needsRefreshAction;
    /**
     * The refresh menu item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Indicates that the refresh progress should be started when the refresh menu item is ready.
     */
    private boolean refreshInProgress;
    private SeekBar seekBar;
    // UI
    /**
     * The time label indicating current position.
     */
    private TextView currentTimeView;
    /**
     * The time label indicating total track time.
     */
    private TextView totalTimeView;
    /**
     * The play button.
     */
    private ImageButton playButton;
    /**
     * The pause button.
     */
    private ImageButton pauseButton;
    private TextView trackTitleView;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * This returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Precedence is saved preference, then playlist, then service, then OFF. When preferences
     * exist, loadRepeatMode returns OFF by default, so the fallbacks apply only if no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Same precedence as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Both modes are stored under the keys REPEAT_MODE and PLAYLIST_MODE in this named preferences
     * file, separately from the per-activity file used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        // Load repeat state
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            String repeatModeName = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored name is no longer a RepeatMode constant, so renaming a
            // constant breaks values already saved.
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        // Load shuffle state
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            String shuffleModeName = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule as the repeat mode: the stored text must still be a ShuffleMode constant
            // name.
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return result;
    }

    /**
     * Brings the service playlist in line with a newly loaded or expanded playlist and hands it to the service.
     * @param newPlaylist The loaded or expanded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                        // Callers assign the playlist field before calling, so this compares the service's
                // playlist with the new one. When they are equal, only the playback state is
                // copied and the service gets the new instance.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // If the service is playing some other playlist, the method returns without
                    // calling setPlaylist, so the service keeps that playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Not playing the loaded / expanded playlist. Don't replace it.
                        return;
                    }
                    // Update the track index
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is actually on. Otherwise the current item is searched for in the
                    // new playlist, first with indexOf and then by path. The path search lets the
                    // index survive a reload that created new item objects.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Try to find the service's current item in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // Change the track if it's valid
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Update the playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // This also runs when the service had no playlist at all, so a bound service always
            // ends up holding the new playlist unless it is playing another one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * This method is called when track information is loaded.
     * @param trackItem The item we got information for.
     * @param trackInfo The track information.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamMetadata trackInfo) {
        // Prevent more than 1 event from firing. Clearing the task and the item first means a
        // cancel from the progress dialog after this point finds no task to cancel.
        clearTrackInfo();

        // Create a handler to post events to the main thread
        if (uiHandler != null) {
            // Dialog work is posted to the main thread, so it runs there whichever thread the
            // loader's callback arrives on.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Get rid of the dialog
                    removeDialog(3);
                    // Add results to display string
                    String info = "";
                    // The check is by reference against StreamMetadata.empty(). Only that exact
                    // object counts as no data; other metadata objects take the detailed branch.
                    if ((trackInfo != null) && (trackInfo != StreamMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        StringBuilder infoBuilder = new StringBuilder();
                        if (trackInfo.getSongTitle().length() > 0) {
                            // A non-empty song title is shown under the track title after a blank
                            // line, for example "Station" + separator + separator + "Song".
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // A non-zero status is shown as online and 0 as offline.
                        infoBuilder.append(getString((trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)));
                        infoBuilder.append(lineSeparator);
                        infoBuilder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        infoBuilder.append(lineSeparator);
                        infoBuilder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        infoBuilder.append(lineSeparator);
                        infoBuilder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        infoBuilder.append(lineSeparator);
                        infoBuilder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        info = infoBuilder.toString();

                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(2);

                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished track information request.
     */
    void clearTrackInfo() {
        infoLoadTask = null;
        pendingTrackItem = null;
    }

    /**
     * Readies the track information dialog to open at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The request codes are 1 for ringtone, 2 for notification and 3 for alarm, matching the
     * context-menu group IDs. The code and the track position are stored so the flow can continue
     * after a permission dialog or the settings screen. -1 in either field means nothing is
     * pending.
     */
    private void requestStoragePermissionForSound(final int permissionRequestCode, int pendingTrackPosition) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackPosition = pendingTrackPosition;
        // Check for storage permission. This permission is needed when setting as sound.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            // Should we show a dialog explaining the permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Get permission request text
                String permissionRationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining, dismissing or any other button clears both pending
                                // fields, so a later grant cannot act on a stale track.
                                Audio553046.this.permissionRequestCode = -1;
                                Audio553046.this.pendingTrackPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound-type code is used as the permission request code, so
                                // the permission result comes back as 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio553046.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio553046.this.permissionRequestCode);
                                break;
                            default:
                                Audio553046.this.permissionRequestCode = -1;
                                Audio553046.this.pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio553046.this.permissionRequestCode = -1;
                        Audio553046.this.pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }
        } else {
            // Storage permission has been granted. Set the track as a sound.
            switch (permissionRequestCode) {
                case 1:
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Pending fields are cleared after acting, so the same request is not replayed from
            // onActivityResult.
            this.permissionRequestCode = -1;
            this.pendingTrackPosition = -1;
        }
    }

    /**
     * Before API 23 there is no runtime write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Telephony is assumed when TelephonyManager is unavailable; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusToast) {
        // Update the playlists
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the playlist immediately; switching back to SEQUENTIAL
            // does not restore the order here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's playlist is shuffled separately only when its order differs
                    // from the activity's, so one shared playlist is not shuffled twice.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        // The service playlist is different from the main playlist. Shuffle it too.
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        // Save the change
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread, so the mode is stored before
                // the toast is shown.
                editor.commit();
            }
        }
        if (statusToast != null && statusToast.length() > 0) {
            // This generates a toast letting the user know the shuffle state has changed
            showToast(statusToast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusToast) {
        // Get repeat state
        if (audioService != null) {
            // The service is updated first, so playback follows the new mode even if this activity
            // holds no playlist.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Save repeat state
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusToast != null && statusToast.length() > 0) {
            // This generates a toast letting the user know the repeat state has changed
            showToast(statusToast);
        }
    }

    /**
     * maxAge is in milliseconds; 86400000 is 24 hours. 0 is passed when track info is being
     * restored.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent loadIntent = new Intent("com.brirenex.lagutherain.Audio553046.PlaylistManager.action.LOAD", null, this, Audio553046_PlaylistManager.class);
        loadIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553046_playlist.json");
        loadIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.brirenex.lagutherain.Audio553046.PlaylistManager.action.SAVE", null, this, Audio553046_PlaylistManager.class);
        saveIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553046_playlist.json");
        // The save intent carries only the file name. The playlist to write is handed over through
        // setCurrentPlaylist, so it must be set before startService.
        Audio553046_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Set audio as
    private void setAsSound(int position, int soundType) {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, then telephony. The telephony check applies only to ringtones; notification
        // and alarm sounds are allowed without it.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager constants, so soundType must be one of them.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist() {
        // Expand playlist
        Intent expandIntent = new Intent("com.brirenex.lagutherain.Audio553046.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553046_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This name must match the one built in onCreate for non-expandable playlists.
        // isSamePlaylist checks between this activity and the service are made against playlists
        // built from it.
        builder.id = "Audio553046/playlist_45";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // An empty placeholder playlist with the current modes is registered before the expand
        // request. The manager expands the shared current playlist, and the receiver later copies
        // the modes from it.
        Audio553046_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add intent extras
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553046_track_files);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553046_track_titles);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553046_track_descriptions);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553046_track_types);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553046_playlist.json");
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show user the expansion is occurring
        startRefreshAnimation();
    }

    /**
     * This is false whenever the service or the playlist is missing, so callers can use
     * audioService after it returns true.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * If the menu item does not exist yet, the request is only remembered. onCreateOptionsMenu
     * calls this again once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even without a menu item, so a stop that arrives first
        // cancels a queued start.
        refreshInProgress = false;
    }

    /**
     * Refresh the seekbar and its label.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop nulls the field and the
        // view may have been recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
    
        if (seekBar != null) {
            // Refresh seekbar max to match track length
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unset or still the placeholder, so an
                    // error message or custom title is not overwritten on refresh.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getCurrentPosition();
                    String time = "0:00";
                    // -1 from the service means no position is known. The bar then goes to 0 and
                    // the label to 0:00, and the same applies to a duration of -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    
                    int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        // This starts the once-per-second progress loop; progressUpdater reposts
                        // itself while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Add seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this callback and
                        // must not seek.
                        if (fromUser && (audioService != null)) {
                            // Set the playback position
                            if (isPlayingThisPlaylist()) {
                                // The label follows the drag even when the service is on another
                                // playlist, but seeking happens only for this playlist.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When the service is missing or playing another list, the bar is disabled, the
                // times reset to 0:00 and the title shows the placeholder.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Clear indicators
    private void stopBlinking() {
        // The label is forced visible after stopping, because the blinker may have stopped on an
        // invisible phase.
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void restoreListPosition() {
        // Restore list position
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Get view index
            int listIndex = sp.getInt("listIndex", 0);
            
            if (layoutManager != null) {
                // Scroll to view index
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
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
     * This returns false for a null path or for the path last checked. For example, with
     * lastCheckedHtml "x", "x" gives false and "y" gives true.
     */
    private boolean hasNewHtml(String html) {
        boolean result = (html != null);
        if (result) {
            // Since html exists, check if it's new
            result = !html.equals(lastCheckedHtml);
        }
        return result;
    }

    /**
     * The user is sent to the system write-settings screen with request code 50. onActivityResult
     * continues with the storage-permission step for the stored track when settings access was
     * granted.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, int pendingTrackPosition) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackPosition = pendingTrackPosition;
        // Prompt user for permission
        String permissionRationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRationale,
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch(which) {
                                         case DialogInterface.BUTTON_NEGATIVE:
                                             Audio553046.this.permissionRequestCode = -1;
                                             Audio553046.this.pendingTrackPosition = -1;
                                             break;
                                         case DialogInterface.BUTTON_POSITIVE:
                                             // Launch system settings activity
                                             Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                             permissionIntent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                                             startActivityForResult(permissionIntent, 50);
                                             break;
                                         default:
                                             Audio553046.this.permissionRequestCode = -1;
                                             Audio553046.this.pendingTrackPosition = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     Audio553046.this.permissionRequestCode = -1;
                                     Audio553046.this.pendingTrackPosition = -1;
                                 }
                             });
    }

    /**
     * Shows a toast with the specified message.
     * @param message The message to display.
     */
    private void showToast(String message) {
        // One Toast is reused, so quick successive messages replace each other instead of queuing.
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

    private void showPermissionDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                       .setMessage(text)
                       .setPositiveButton(android.R.string.ok, onClickListener)
                       .setNegativeButton(android.R.string.cancel, onClickListener)
                       .setOnCancelListener(onCancelListener)
                       .create().show();
    }

    // Play/pause buttons
    /**
     * Set the play/pause buttons depending on playing status.
     * @param isPlaying Indicates that the current station is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // If the stream is playing,
        boolean playingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
        // Find the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play and pause are shown one at a time; pause is visible only when playing is
            // reported and this playlist is the service's.
            if (playingThisPlaylist) {
                // hide it
                playButton.setVisibility(View.GONE);
            } else {
                // show it
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Find the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                // show it
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // hide it
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the text of the total time label.
     * @param time The time to set as text.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Periodically updates the seek bar and current time while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop stops itself when the service or the seek bar is gone, or once playback is
            // no longer playing. Each run schedules at most one more run, 1000 ms later.
            if (audioService != null) {
                if (seekBar != null) {
                    String time = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(time);
        
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The blinking effect for the time label while paused.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it, so the label alternates
            // between visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Sets the text of the current time label.
     * @param time The time to set as text.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void applyColorTheme(int accentColor) {
        // -1 means the accent comes from the toolbar theme. If the theme attribute resolves to 0,
        // the previous accent is kept.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        // The inactive color starts as the accent and is replaced only when a toolbar theme is
        // available.
        inactiveColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Updates the shuffle indicator for the given shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tintColor = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                // SHUFFLE keeps whatever drawable is set and only changes the tint to the accent.
                case SHUFFLE:
                    tintColor = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the repeat indicator for the given repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tintColor = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio553046.this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result = "";
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return result;
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still saves
        // the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                if (hasAlbum || hasArtist || hasYear) {
                    // Metadata is joined in album, artist, year order. For example, title "Song"
                    // with artist "Band" and year "2001" and no album gives "Song (Band, 2001)".
                    trackText = item.title + " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                } else {
                    trackText = item.title;
                }
                
                // Append the item path when it should be shared
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                // Without a title, the path stands in. With neither, the text stays empty.
                if (item.uri != null && item.uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; empty text is returned as is.
        String trackInfo = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
        return trackInfo;
    }

    /**
     * Refreshes the track list adapter and handles any pending auto-play.
     */
    private void refreshTrackList() {
        // The adapter is created once and afterwards only receives the new playlist, so scroll
        // state and view holders are kept across reloads.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553046));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }
            // The list position is restored after the adapter has the new playlist; scrolling an
            // empty adapter would have no effect.
            restoreListPosition();
            
            if ((playlist != null) && (audioService != null)) {
                // Auto-play
                if (autoPlayTrackIndex >= 0) {
                    // Determine if current and new playlists are equal
                    boolean doPlay = false;
                    boolean playlistsEqual = false;
                    if (playlist != null && audioService != null) {
                        // Check new playlist
                        playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    // Auto-play rule: a stopped service always starts the requested track. A
                    // paused service starts it only if it holds a different playlist, so a paused
                    // track in this list keeps its position. A playing or preparing service is
                    // never interrupted.
                    if (audioService.isStopped()) {
                        // If the service is stopped, playlist is not relevant
                        doPlay = true;
                    } else if (audioService.isPaused()) {
                        // If the service is paused, playlist is relevant
                        doPlay = !playlistsEqual;
                        // Use existing position if playlists are the same
                    } else {
                        // If the service is playing or preparing, don't interrupt
                        doPlay = false;
                    }
                    if (doPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    // The requested index is cleared after one attempt, whether or not it played,
                    // so later refreshes do not restart it.
                    autoPlayTrackIndex = -1;
                } else if (autoPlayFirstTrack) {
                    // Determine if current and new playlists are equal
                    boolean doPlay = false;
                    boolean playlistsEqual = false;
                    if (playlist != null && audioService != null) {
                        // Check new playlist
                        playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    if (audioService.isStopped()) {
                        // If the service is stopped, playlist is not relevant
                        doPlay = true;
                    } else if (audioService.isPaused()) {
                        // If the service is paused, playlist is relevant
                        doPlay = !playlistsEqual;
                        // Use existing position if playlists are the same
                    } else {
                        // If the service is playing or preparing, don't interrupt
                        doPlay = false;
                    }
                    if (doPlay) {
                        playTrackAt(0);
                    }
                }
                // autoPlayFirstTrack is cleared whenever a playlist and a service are both
                // present, including when autoPlayTrackIndex was the branch taken.
                autoPlayFirstTrack = false;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the title for the activity, for use in analytics.
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553046_activity_title);
    }

    /**
     * Indicates whether this is a detail activity.
     * @return Boolean
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Indicates that this activity uses a toolbar.
     * @return Boolean
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Indicates whether the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    // Parent checker
    /**
     * Checks whether the parent activity is reachable.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Overridden to track activity start.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get player type
        playbackType = PodcastPreferences.getPlayerType(this);

        // Connect to audio service
        if (!serviceBound && !serviceBindRequested) {
            // Start service and stay running
            serviceBindRequested = true;
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Connect to the cache service
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Listen to audio intents
        if (audioReceiver == null) {
            // Listen for state change broadcasts
            IntentFilter iFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            iFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.brirenex.lagutherain.Audio553046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.brirenex.lagutherain.Audio553046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.brirenex.lagutherain.Audio553046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.brirenex.lagutherain.Audio553046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.brirenex.lagutherain.Audio553046.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }
        // The UI is refreshed before the service connects, showing the disabled state until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Overridden to track activity stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio553046_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            // Both flags are reset together so the next onStart binds again.
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        // Remove any stream listeners
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are dropped so the lazy lookups find the current views after a restart.
        trackTitleView = null;
        seekBar = null;
        // Stop the progress animation
        stopRefreshAnimation();
        // onServiceConnected starts the blinker again after the next onStart binds.
        stopBlinking();
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
    
            serviceBound = true;
            // Update the seekbar
            updateSeekBar();
    
            if ((audioService != null)) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
    
            // Tie current service playlist to this one, if they match the current playlist
            if (playlist != null && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist.
                // Auto-prepare is turned off so binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The audio service has no playlist. Sync the loaded playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Jump to the current track for this playlist, but don't play it yet.
                    audioService.setAutoPlay(false);
                } else
                // See if we should replace the loaded playlist with the service one
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When the service already plays this playlist, its instance replaces the
                    // local one. The list then shows the service's current index and state instead
                    // of a stale copy loaded from file.
                    playlist = servicePlaylist;
                    
                    // Jump to the current track for this playlist, but don't play it yet.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    
                    // Reinitialize the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Auto-play runs here as well as in refreshTrackList, whichever happens first.
                // Both flags are cleared so the other path does not start the track again.
                if (autoPlayTrackIndex >= 0) {
                    // Play the specified track
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    // Play the first track
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
    
            cacheServiceBound = true;
    
            // The shared cache is selected before merging, so this activity's own cache file is
            // merged into it and then deleted.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553046_cache.dat");
        }
    
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingInfoLoader = null;
        }
    };

    /**
     * The pending track information loader.
     */
    private PlaylistLoader pendingInfoLoader;
    /**
     * Indicates that track information is showing or should be restored.
     */
    boolean showingTrackInfo;
    /**
     * The track index for a track item we need to auto play.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Plays the specified track.
     * @param trackIndex The track index in the playlist.
     */
    private void playTrackAt(int trackIndex) {
        // Use the specified track index
        if (playlist != null) {
            // The local playlist gets the index first, because the same playlist object is handed
            // to the service next. The index also travels in the intent.
            playlist.setCurrentIndex(trackIndex);
        }
        // Initialize the track data
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (pa != null) {
            // The item comes from the adapter; when there is none at that index, nothing is
            // started.
            item = (AudioItem) pa.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // Set the current playlist to the service
                audioService.setPlaylist(playlist);
                // Jump to the current track
                audioService.startPosition = 0;
                // Auto-prepare is off because the play intent that follows starts playback.
                audioService.setAutoPlay(false);
                
                Intent serviceIntent = null;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
                // Run the service to play the station
                startService(serviceIntent);
                // The title view is dropped so the next title update looks it up again.
                trackTitleView = null;
                // startService alone does not bind, so binding is requested here if needed, using
                // the same intent.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update UI
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Overridden to create UI.
     * @param savedInstanceState The saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set content
        super.onCreate(savedInstanceState);

        // This must be set before onStart, which registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553046_activity_title);

        // Inflate custom controls
        ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the ID from their own layout.
            stubControls.setInflatedId(View.NO_ID);
            View stubContent = stubControls.inflate();
            if (stubContent == null) {
                stubControls.setVisibility(View.GONE);
            }
        }

        // Connect event handlers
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
        // Prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // Next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Shuffle
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        // Repeat
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the default station
        if (stationId == -1) {
            stationId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        if ((savedInstanceState != null)) {
            // Restore track information state
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastCheckedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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
                setTrackTitleText(statusText);
            }
            
            // Restore action bar control state
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get the intent
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // AutoPlayTrack is a row index; -1 means no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // While the manager is already loading, no new load is started; the PLAYLIST_LOADED
        // broadcast will deliver the result.
        if (!Audio553046_PlaylistManager.isLoadingOrExpanding(this)) {
            // Set playlist expandable status
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553046_track_types, R.array.Audio553046_track_files);
            if (playlistExpandable) {
                // The playlist is expandable. Show the refresh button.
                needsRefreshAction = true;

                // Determine the allowed age of the existing file
                long maxAge = 86400000L;
                // maxAge 0 is used while track info is being restored.
                if (showingTrackInfo || trackInfoPending) {
                    // Track information is being restored
                    maxAge = 0;
                }
                // Load playlist from disk if valid or expand it if expired
                loadPlaylistFromFile(maxAge);
            } else {
                // Create a new playlist as expected by the rest of this activity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553046/playlist_45";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                       R.array.Audio553046_track_files,
                       R.array.Audio553046_track_titles,
                       R.array.Audio553046_track_descriptions,
                       R.array.Audio553046_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
    
                refreshTrackList();
            }
        } else {
            // On a restore, the saved flags are already set, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                // Set the playlist as expandable so if the refresh button submits an expand command,
                // it knows to handle the expand properly.
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio553046_track_types, R.array.Audio553046_track_files);
            }

            if (Audio553046_PlaylistManager.isExpanding(this)) {
                // Queue the refresh event. If ready, the animation will start now, otherwise
                // it will be queued and displayed when the menu item is created.
                startRefreshAnimation();
            }
        }
        
        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Request a new ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme derive the accent from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Overridden to submit the ad request once ads may be loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Request a new ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. Only a pending request
        // with both a code and a position is resumed; otherwise the pending fields are reset.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Try to set the sound again if we have permission to write settings and a request was going on when we got permission.
                if (permissionRequestCode != -1 && pendingTrackPosition != -1) {
                    requestStoragePermissionForSound(permissionRequestCode, pendingTrackPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request codes of requestStoragePermissionForSound; they set sound
        // types 1, 2 and 4. An empty grantResults, as after an interrupted request, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result.
        permissionRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Music Control Button Event Handler
     * Updates the music controls.
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this activity's playlist to the service, so it switches
                    // the service to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    
                    // Without a playlist, the service is asked to play index 0.
                    int currentTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", currentTrackIndex);
                    serviceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    // Run the service to play the track
                    startService(serviceIntent);
    
                    String analyticsId = getAnalyticsEventName();
                    String analyticsName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Intent to run this service with
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    // Run the service to inform it to go into the paused state
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Intent to run this service with
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    // Run the service to inform it to stop
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    // Intent to run this service with
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    // Run the service to inform it to go to the previous track
                    startService(serviceIntent);
                } else {
                    // When the service is on another playlist, prev and next only move this list's
                    // selection and rebind the rows.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    // Intent to run this service with
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    // Run the service to inform it to go to the next track
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Set shuffle mode to true and update buttons
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Set shuffle mode to false and update buttons
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Set repeat mode to false and update buttons
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the currently selected item
        int position = item.getItemId();
        // Don't mess with anything if there's nothing selected
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Set as ringtone
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first; the storage permission is
                        // requested only once it is held. On API levels below 23, canWriteSettings
                        // is always true.
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String trackInfo = buildNowPlayingText(item2);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Show track information
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            pendingTrackItem = item2;
                            // Showing dialog 3 triggers onPrepareDialog, which starts the loader
                            // for pendingTrackItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play once cached
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (item2.isDownloadable()) {
                                boolean isSelectable = true;
                                if (item2.type.isLiveStream()) {
                                    isSelectable = false;
                                }
                                if (isSelectable) {
                                    // Auto-play station after first cache event
                                    int notifyNumber = RequestCodes.next();
                                    // Create listener intent
                                    Playlist playlist = this.playlist;
                                    final String title = item2.title;
                                    Intent listenerIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
                                    listenerIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
                                    listenerIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        listenerIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    listenerIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553046_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        listenerIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                                    }
                                    // A pending playlist-load intent travels with the auto-play
                                    // intent, so the playlist can be reloaded from its file when
                                    // the download finishes.
                                    Intent loadIntent = Audio553046_PlaylistManager.createLoadIntent(this, "Audio553046_playlist.json");
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                    listenerIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                    // Flag 0 means an existing PendingIntent with the same code
                                    // and equal intent is reused as is, so its extras are not
                                    // replaced.
                                    PendingIntent listenerPendingIntent = PendingIntent.getService(this, notifyNumber, listenerIntent, 0);
                                    // Start listening to the cache
                                    if (listenerPendingIntent != null) {
                                        // Download
                                        if ((audioCacheService != null)) {
                                            audioCacheService.download(item2.uri, false, true, listenerPendingIntent);
                                        } else {
                                            // Without a bound cache service, the download is
                                            // requested by starting the cache service with the
                                            // URI, the auto-play flag and the listener intent as
                                            // extras.
                                            Intent callbackIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            callbackIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item2.uri);
                                            callbackIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                            callbackIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", listenerPendingIntent);
                                            startService(callbackIntent);
                                        }
                                        String analyticsId = getAnalyticsEventName();
                                        String analyticsName = getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download without playing
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Live streams and non-downloadable items are skipped without a
                            // message.
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(item2.uri);
                                } else {
                                    Intent callbackIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    callbackIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item2.uri);
                                    callbackIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                                    startService(callbackIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Refresh download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track immediately.
                case 14:
                case 15:
                    // Play when ready / play now
                    {
                        playTrackAt(position);
                        // Log analytics
                        String analyticsId = getAnalyticsEventName();
                        String analyticsName = getActivityTitleForAnalytics();
                    }
                    break;
                case 16:
                    // Pause
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            // Pause and stop act only when the selected row is the current track
                            // of the playlist the service is playing. For other rows, nothing
                            // happens.
                            boolean isSelectedTrack = isCurrentPlaylist;
                            if (isSelectedTrack) {
                                isSelectedTrack = playlist.isCurrentIndex(position);
                            }
                            if (isSelectedTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false); // Don't start playback on its own
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isSelectedTrack = isCurrentPlaylist;
                            if (isSelectedTrack) {
                                isSelectedTrack = playlist.isCurrentIndex(position);
                            }
                            if (isSelectedTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false); // Don't start playback on its own
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    // Reset
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean positionReset = false;
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isSelectedTrack = isCurrentPlaylist;
                            if (isSelectedTrack) {
                                isSelectedTrack = playlist.isCurrentIndex(position);
                            }
                            if (isSelectedTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false); // Don't start playback on its own
                                // Resetting the current track seeks the service to 0 and also
                                // zeroes the stored position. For any other track, only the stored
                                // position in the cache service is zeroed.
                                audioService.seekTo(0);
                                if ((audioCacheService != null)) {
                                    audioCacheService.setItemInt(playlist.getUri(position), 0);
                                }
                                positionReset = true;
                            } else if ((audioCacheService != null)) {
                                audioCacheService.setItemInt(playlist.getUri(position), 0);
                                positionReset = true;
                            }
                            if (positionReset) {
                                // Refresh the UI
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // Clear file
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if ((audioCacheService != null)) {
                                audioCacheService.deleteItem(item2.uri);
                            } else {
                                Intent callbackIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                callbackIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item2.uri);
                                startService(callbackIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass. Every handled group returns true, even
                    // if nothing was done because a flag or a service was missing.
                    return super.onContextItemSelected(item);
            }
            // Eat the context selection
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Plays the track at the clicked list position.
     * @param index The position of the list item clicked.
     */
    @Override
    public final void onItemClick(int index) {
        // Use list index as track index
        if (index >= 0) {
            playTrackAt(index);
            // Log analytics
            String analyticsId = getAnalyticsEventName();
            String analyticsName = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the context menu with music options for the specified position.
     * @param menu The menu to build.
     * @param position The position of the item to build a context menu for.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group IDs used here must match the cases in onContextItemSelected; the item
                // ID carries the row position there.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // Only show set ringtone on devices with telephony
                if (hasTelephony()) {
                    // Use group ID so we can handle this separately in the context menu handler
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                // Use group ID so we can handle this separately in the context menu handler
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                // Use group ID so we can handle this separately in the context menu handler
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                // Use group ID so we can handle this separately in the context menu handler
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Overridden to create menu dialogs.
     * @param dialogId The dialog ID.
     * @return Dialog
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result = null;
        switch(dialogId) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                             .setView(trackInfoView)
                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int id) {
                                     showingTrackInfo = false;
                                 }
                             })
                             .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     showingTrackInfo = false;
                                 }
                             }).create();
                break;
            case 3:
                // Track info progress dialog
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader only while one is running, and removes the
                        // dialog so the next request builds a new one.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(dialogId);
                break;
        }
        return result;
    }

    /**
     * Fills the track info dialog from the trackInfo fields; does nothing until the dialog's view
     * exists.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            // Update dialog contents with track information
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A null or empty title shows the no-title string.
                tv.setText(((trackInfoTitle == null) || (trackInfoTitle.length()) == 0) ? getString(R.string.track_has_no_title) :trackInfoTitle);
            }
            View vHeading = trackInfoView.findViewById(R.id.artist_heading);
            View vLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section and its heading and line are hidden when its text is null or empty.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (vHeading != null) {
                    vHeading.setVisibility(View.VISIBLE);
                }
                if (vLine != null) {
                    vLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vHeading != null) {
                    vHeading.setVisibility(View.GONE);
                }
                if (vLine != null) {
                    vLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            vHeading = trackInfoView.findViewById(R.id.album_heading);
            vLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (vHeading != null) {
                    vHeading.setVisibility(View.VISIBLE);
                }
                if (vLine != null) {
                    vLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vHeading != null) {
                    vHeading.setVisibility(View.GONE);
                }
                if (vLine != null) {
                    vLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            vHeading = trackInfoView.findViewById(R.id.year_heading);
            vLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (vHeading != null) {
                    vHeading.setVisibility(View.VISIBLE);
                }
                if (vLine != null) {
                    vLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vHeading != null) {
                    vHeading.setVisibility(View.GONE);
                }
                if (vLine != null) {
                    vLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            vLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (vHeading != null) {
                    vHeading.setVisibility(View.VISIBLE);
                }
                if (vLine != null) {
                    vLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vHeading != null) {
                    vHeading.setVisibility(View.GONE);
                }
                if (vLine != null) {
                    vLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            vHeading = trackInfoView.findViewById(R.id.description_heading);
            vLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (vHeading != null) {
                    vHeading.setVisibility(View.VISIBLE);
                }
                if (vLine != null) {
                    vLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the text has been laid out; an
                        // earlier scrollTo could be clamped to 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio553046.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (vHeading != null) {
                    vHeading.setVisibility(View.GONE);
                }
                if (vLine != null) {
                    vLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Overridden to prepare menu dialogs.
     * @param dialogId The dialog ID.
     * @param dialog The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Fields are filled only while showingTrackInfo is set; the OK and cancel handlers
            // clear it.
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (dialogId == 3) {
            // A loader is started each time dialog 3 is prepared, so it must only be shown with
            // pendingTrackItem set or deliberately null.
            if (pendingTrackItem != null) {
                // Load track information
                final AudioItem item = pendingTrackItem;
                // Live-stream info is fetched only when the stream path differs from the last one
                // checked. Asking again for the same stream shows the dialog at once with empty
                // metadata.
                if (item.type.isLiveStream()) {
                    // Check for changes
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask streamLoadTask = new StreamInfoTask(new Audio553046_StreamInfoListener(this, item));
                        infoLoadTask = streamLoadTask;
                        streamLoadTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Audio553046_TrackInfoListener trackInfoListener = new Audio553046_TrackInfoListener(this, item);
                    // Asset paths are relative to the playlist folder when it is set. For example,
                    // folder "music" and path "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetLoadTask = new AssetInfoTask(trackInfoListener);
                        infoLoadTask = assetLoadTask;
                        try {
                            String path = item.uri;
                            String playlistPath = playlist != null ? playlist.folder : null;
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                path = playlistPath + "/" + path;
                            }
                            assetLoadTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the progress dialog is replaced by
                            // the info dialog with the item's title and description, so the user
                            // is not left waiting.
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingTrackItem = null;
                            // Create a handler to post events to the main thread
                            if (uiHandler != null) {
                                uiHandler.post(new Audio553046_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileLoadTask = new FileInfoTask(trackInfoListener);
                        infoLoadTask = fileLoadTask;
                        fileLoadTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after a restore that saved none, the progress
                // dialog is closed with an unable-to-get message instead of starting a loader.
                if (uiHandler != null) {
                    uiHandler.post(new Audio553046_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Overridden to set checked menu item states.
     * @param menu The menu to prepare.
     * @return Boolean
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Enable current shuffle mode
                MenuItem menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Enable current repeat mode
                int iId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        iId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        iId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        iId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(iId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Call superclass
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Overridden to create the options menu.
     * @param menu The options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Use the menu inflater to make the menu
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // Adjust share button based on flag
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    int shareIcon = R.drawable.ic_share_black_24dp;
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(shareIcon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // If the refresh menu item should be available, save it and determine if it should show progress.
        if (needsRefreshAction) {
            // The item is kept so animation requests made before the menu existed can be applied
            // now.
            refreshMenuItem = menu.findItem(R.id.refresh);
    
            // If progress is pending and there is a refresh button,
            // start progress on the item. Otherwise, clear the flag.
            if (refreshInProgress) {
                // A refresh queued earlier, for example from onCreate or a restore, starts here.
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call the superclass
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Overridden to handle menu item selection.
     * @param item The item selected.
     * @return Boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Refresh the current list
                saveListPosition();
                expandPlaylist();
                String analyticsId = getAnalyticsEventName();
                String analyticsName = getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String audioStatus = "";
                // Share text prefers the service's now-playing text and playing URL, then this
                // list's current item, then the station name.
                if (audioService != null && audioService.isPrepared()) {
                    // This local shadows the statusText field.
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        audioStatus = getString(R.string.listening_to, statusText);
                    }
                    // Add the path of the playing item if it should be shared
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.isRemote()) {
                            if (audioStatus.length() > 0) {
                                audioStatus += " ";
                            }
                            audioStatus += playingItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    audioStatus = buildNowPlayingText(item2);
                }
                if (audioStatus.length() == 0) {
                    audioStatus = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }
                // Send an intent to share the currently playing track.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, audioStatus);
                startActivity(shareIntent);
                // Don't use the super class to handle
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            default:
                break;
        }
        // Call the base class
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Overridden to do final cleanup when activity is finishing.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            // The info loader is cancelled so its callback cannot post dialogs to a destroyed
            // activity.
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        // Prevent memory leak
        pendingTrackItem = null;
        // Clear components
        audioService = null;
        // Call superclass
        super.onDestroy();
    }

    /**
     * Overridden to handle back pressed.
     */
    @Override
    public void onBackPressed() {
        // Call superclass to go back
        super.onBackPressed();
    }

    /**
     * Overridden to handle configuration changes.
     * @param outState The bundle to save the instance state in.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Save html digest
        outState.putString("LastBad7Html", lastCheckedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save old scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is read from the live view, so a restored dialog opens at
                // the same spot.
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
        
        // Handle refresh menu item
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    /**
     * Overridden to save the list state and clear the retaining config flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the current list position
        saveListPosition();
        
        retainingConfig = false;
    }

    /**
     * Overridden to handle configuration changes.
     * @return The non-configuration instance data to save.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This is set only during a configuration change; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Overridden to handle configuration changes.
     * @param savedState The saved instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Overridden to show activity.
     */
    @Override
    public void onResume() {
        // Call base handler
        super.onResume();
    }

    /**
     * Overridden to start the appropriate auto-refresh operation.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check auto-expansion
        if (playlistExpandable) {
            AdHelper.refresh();
            
            // Get playlist status
            PlaylistStatus status = Audio553046_PlaylistManager.readStatus(this);
    
            // An expanded playlist is expanded again on restart, and a saved one is loaded if it
            // is no more than 24 hours old. Any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                // expand it
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load it
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    /**
     * Overridden to apply the toolbar colors to the music controls.
     * @param toolbarColor The toolbar color, or -1 if none.
     * @param accentColor The accent color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar color; the accent is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(accentColor);
    }

    /**
     * Overridden to set handling of the user leaving the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Overridden to set UI.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
