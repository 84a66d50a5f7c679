/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView and
 * drives a separately bound player service and cache service through intents and direct calls.
 * onStart binds both services and registers local broadcast receivers, and onStop saves an
 * expandable playlist, unbinds and unregisters, so the service fields are only dependable between
 * those calls. Playback changes come back as broadcasts that update the title, seek bar and
 * play/pause buttons, while a playlist manager service loads, expands and saves the playlist and
 * reports through its own broadcasts. Shuffle and repeat modes persist in shared preferences,
 * which take precedence over the playlist's values.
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
 * Serves as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener; the menu items built in onCreateItemContextMenu come back to
 * onContextItemSelected, which decodes them by group and item id.
 */
public class Audio553048 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Last primary swatch passed to onToolbarSwatchReady, used as the background of the inflated
     * music controls so they match the toolbar.
     */
    private int toolbarColor;

    /**
     * Registered in onStart on the local broadcast manager for the ringtone service's "set" and
     * "error" actions, and unregistered in onStop.
     */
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

    /**
     * Reacts to the playlist manager service's broadcasts: a loaded or expanded playlist replaces
     * the current one and is handed to the player service, a not-loaded result triggers an
     * expansion, and an expansion error stops the refresh animation. Registered in onStart and
     * unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying = false;

            if ("com.brirenex.lagutherain.Audio553048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced so it compares the service against the old
                // playlist; it is true when the service has no playlist at all or holds the same
                // playlist, which is when the fresh copy must be pushed to the service below.
                wasPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the assignment so that, when no preference is stored,
                // the fallback in getRepeatMode and getShuffleMode uses the old playlist and the
                // user's modes carry over to the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio553048_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist lines the new playlist's current index up with the track
                    // the service is on before handing it over, so the highlighted row stays on
                    // the playing track after a reload.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Writes the loaded playlist straight back through the manager; savePlaylist
                    // also registers it as the manager's current playlist.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        // Resetting startPosition after setPlaylist follows the same order used
                        // wherever this class hands a playlist to the service.
                        audioService.startPosition = 0;
                    }
                    shouldRefreshControls();
                    updateControls();
                    isVerboseLogging();
                    // A service that is paused on this playlist gets the time display blinking
                    // again, matching what the Paused state broadcast does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.brirenex.lagutherain.Audio553048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing was saved or the save was too old, so the playlist is rebuilt from the
                // resource arrays; expandPlaylist also starts the refresh animation that the
                // EXPANDED or ERROR broadcast later stops.
                expandPlaylist();
            } else if ("com.brirenex.lagutherain.Audio553048.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same takeover as the loaded case, without calling savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding; the refresh
                // animation is stopped even when no playlist came back.
                wasPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio553048_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheSyncEnabled();
                }
                stopRefreshAnimation();
            } else if ("com.brirenex.lagutherain.Audio553048.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.brirenex.lagutherain.Audio553048.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is turned into a PlaylistStatus with valueOf, so a name that is
                // not one of its constants throws IllegalArgumentException; only ERROR_EXPANDING
                // needs handling, to stop the spinner that expandPlaylist started.
                String statusString = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Reconciles the cache service's records for every track with the files on disk and with what
     * the player service is doing, on a background thread, and returns whether any record changed
     * so onPostExecute can redraw the list. The activity field must be assigned before execute,
     * since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio553048 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Both a playlist and a bound cache service are required; with either missing the task
            // does nothing and reports no change.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // wasPlaying means the service holds this playlist; when it does not,
                    // AudioItem.empty() is used as the current item so that the play-state updates
                    // further down are skipped for every track.
                    boolean wasPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = wasPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Cancellation is checked before each track, so cancel(true) in onStop ends
                    // the loop after the current track at most.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached loses its flag when its file is gone;
                                // with caching disabled fileExists is always false, so every
                                // cached flag is cleared.
                                if (cacheItem.cached) {
                                    boolean fileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // enabled and the item is downloadable and not a live stream; live
                                // streams stay queued.
                                if (downloadingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadItem(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!wasPlaying || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // it alone.
                            if (wasPlaying && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is autoboxed to the Object result that onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task or one with no changes leaves the list alone,
         * otherwise the whole adapter is refreshed so rows show the new cache states.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String getEventName() {
        // Lower-cases the fixed prefix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text from a track's tags. For title "Song", artist "A", no album and year
     * "1999" the name becomes "Song (A, 1999)"; a remote track then gets a space and its uri
     * appended. With no title the uri alone is used. The result is wrapped in the listening_to
     * string, and an item with neither title nor uri, or a null item, gives "", which callers
     * replace with the app name.
     */
    private String buildTrackDescription(AudioItem trackItem) {
        String trackDesc = "";

        if (trackItem != null) {
            String trackName = trackItem.title;
            if (trackName != null && trackName.length() > 0) {
                String artistName = trackItem.artist;
                String albumName = trackItem.album;
                String yearName = trackItem.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = yearName != null && yearName.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artistName;
                        if (hasAlbum) {
                            trackName += ", " + albumName;
                        }
                        if (hasYear) {
                            trackName += ", " + yearName;
                        }
                    } else if (hasAlbum) {
                        trackName += albumName;
                        if (hasYear) {
                            trackName += ", " + yearName;
                        }
                    } else if (hasYear) {
                        trackName += yearName;
                    }
                    trackName += ")";
                }
                if (trackItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += trackItem.uri;
                }
                trackDesc = trackName;
            } else {
                trackName = trackItem.uri;
                if (trackName != null && trackName.length() > 0) {
                    trackDesc = trackItem.uri;
                }
            }
        }

        return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
    }

    /**
     * Sets track position as a ringtone (mode 1), notification sound (2) or alarm (3) once storage
     * can be written. mode doubles as the permission request code, so onRequestPermissionsResult
     * sees the same 1..3 and reads the track index back from pendingRingtoneType. Both pending
     * fields are reset to -1 once the request is settled, whichever way it ends.
     */
    private void requestStorageAndSetSound(int mode, int position) {
        pendingRequestCode = mode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean explanationNeeded = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When no rationale is needed the system dialog is shown at once; otherwise the user
            // first sees an explanation and only OK goes on to the system request.
            if (!explanationNeeded) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
            } else {
                showConfirmDialog(getString(R.string.file_save_permission_request), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, dismissal or any other button clears the pending
                                        // request so a later permission result cannot act on a
                                        // stale track.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio553048.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
        } else {
            // Already granted: the mode picks the RingtoneManager type directly; a mode outside
            // 1..3 does nothing but still clears the pending fields.
            switch (mode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The trackInfo fields hold what the track info dialog shows; fillTrackInfo sets them,
     * updateTrackInfoViews reads them, and they are saved and restored across recreation so a
     * reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState while the dialog shows
     * and applied after layout in updateTrackInfoViews; prepareTrackInfoDialog resets it to 0 for
     * a new dialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; being non-null is what marks a fetch as in progress, and
     * it is saved so onCreate can tell that a fetch was running.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewHtml with a live stream's uri; a stream whose uri equals it gets its info
     * dialog without a fetch. volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Set when the refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu starts the animation when it finds the flag set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and restored
     * across recreation.
     */
    private boolean needRefreshAction;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    boolean showingTrackInfo;
    private boolean retainingInstance;
    /**
     * Whether the playlist is built by the manager service from resource arrays; decides whether
     * onCreate loads or builds it, whether onStop saves it and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio553048.AudioServiceReceiver audioServiceReceiver;
    /**
     * -1 marks the accent color as not yet set, so onCreate fills it only once.
     */
    int accentColor = -1;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Set when the first track should start once the service connects; onCreate clears it, and
     * refreshPlaylistView and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent to play once both a playlist and the service exist; -1
     * means none.
     */
    private int autoPlayTrack = -1;
    private String statusText;
    private PlaylistLoader cacheTask;
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts from a fixed default that applyThemeColors replaces; inactiveIconColor begins equal
     * to it and is derived from it again there.
     */
    private int activeIconColor = -0x20000001;
    private int inactiveIconColor = activeIconColor;
    /**
     * serviceBound is true only after onServiceConnected; serviceBindRequested is set as
     * bindService is called, so a second onStart does not bind again while the first connection is
     * pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity and bound to its thread's looper, so runnables posted to it touch
     * views on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Settings and storage permissions can take several round trips; these two hold the requested
     * mode (1..3) and the track index between them, with -1 meaning nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Once the player service is connected, this takes its reference from the binder, refreshes
     * the controls and reconciles playlists: a non-empty service playlist that is the same as ours
     * is adopted so both share one instance and current index, while an empty or missing one is
     * replaced by ours. A non-empty service playlist that differs is left alone. Any autoplay
     * deferred from onCreate runs here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands the service over through a reference whose get() can return null,
            // which is why the steps below check audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            isVerboseLogging();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's instance means index changes made by the service
                        // show up in this list without copying.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // An explicit track from the launching intent wins over plain autoplay; either is
                // cleared after one use, and unlike refreshPlaylistView this path plays regardless
                // of the service's current state.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service's reference comes out of the binder the same way as the player
            // service's; from here audioCacheService is used directly by the menu actions and the
            // sync task.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache is selected before mergeAndDelete runs with the screen-specific file name;
            // keep that order.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553048_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and cacheTask; audioCacheService keeps its reference, so
            // callers that test it for null still see the old service.
            cacheBound = false;
            cacheTask = null;
            isCacheSyncEnabled();
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the track number as their item id and the action as their group id; see
        // onCreateItemContextMenu.
        int trackNum = item.getItemId();
        // An item id of -1 is not a track entry and goes to the base class.
        if (trackNum == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackEvent = false;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as a sound. Without the system write-settings permission
            // the user is first sent to settings, and onActivityResult later continues into the
            // storage check with the same mode and track.
            case 1:
                // Set as ringtone.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, trackNum);
                    } else {
                        requestWriteSettingsPermission(1, trackNum);
                    }
                }
                break;
            case 2:
                // Set as notification sound.
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, trackNum);
                    } else {
                        requestWriteSettingsPermission(2, trackNum);
                    }
                }
                break;
            case 3:
                // Set as alarm sound.
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, trackNum);
                    } else {
                        requestWriteSettingsPermission(3, trackNum);
                    }
                }
                break;
            case 4: {
                // Share this track.
                if (shareMenuEnabled) {
                    // Shares the chosen track's description, or the app name when the track has
                    // neither title nor uri; a missing item or playlist shows an error toast
                    // instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackNum);
                        if (trackItem != null) {
                            String trackDesc = buildTrackDescription(trackItem);
                            // If trackDesc is empty, trackItem has no title or url.
                            if (trackDesc.length() == 0) {
                                String appPackageName = com.brirenex.lagutherain.AppInfo.getAppName(this, accentColor);
                                trackDesc = getString(R.string.listening_to, appPackageName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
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
            }
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNum);
                    if (trackItem != null) {
                        // Remembers the track and opens progress dialog 3; onPrepareDialog(3) then
                        // starts the metadata fetch for pendingTrackItem.
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: {
                // Downloads a track and plays it afterwards: a PLAY intent for the player service,
                // carrying the track index, playlist id, manager prefix and a pending intent that
                // reloads the saved playlist, is wrapped in a PendingIntent and handed to the
                // cache service as the thing to run when the download completes. Each
                // PendingIntent takes its own request code from RequestCodes.next().
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackNum);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist1 = playlist;
                        String title = item1.title;
                        Intent actionIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this,
                                AudioService.class);
                        actionIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackNum);
                        actionIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null) {
                            actionIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", playlist1.id);
                        }
                        actionIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio553048_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            actionIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio553048_PlaylistManager.createLoadIntent(this,
                                "Audio553048_playlist.json");
                        actionIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the request goes straight to it;
                            // otherwise the DOWNLOAD action starts the cache service with the same
                            // uri and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Queues a plain download with autoplay off; live streams and non-downloadable
                // items are skipped.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackNum);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(item1.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one the menu action does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(trackNum);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(trackNum);
                trackEvent = true;
                break;
            }
            case 16: {
                // Pause (group 16) and stop (17) apply only when the chosen row is the service's
                // current track on this same playlist; autoplay is switched off first so the
                // service does not continue to another track.
                if (audioService != null && playlist != null) {
                    boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNum);
                    if (isActiveTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNum);
                    if (isActiveTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case 18: {
                // Rewinds a track: the active track seeks to 0, and for any track the cache
                // service's integer for that uri is set to 0. The list is redrawn only when one of
                // these happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNum);
                    if (isActiveTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getUri(trackNum), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemInt(playlist.getUri(trackNum), 0);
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
            }
            case 19: {
                // Deletes the track's cache entry, directly when the cache service is bound and
                // through the DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackNum);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item1.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Only playback and download-to-play actions count as track events; the two analytics
        // helpers are called for them.
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Follows the player service's broadcasts while it plays this screen's playlist; any broadcast
     * for another playlist is dropped before its action is read. Registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException and an unknown
                // name IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button and zeroes the seek bar
                    // and time; Stopped resets them and clears the title unless it already reads
                    // no_track; Playing re-reads everything through updateControls; Paused
                    // switches to the play button and blinks the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showTimeDisplay();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldRefreshControls();
                        updateControls();
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so row icons reflect the current
                // track's state; recyclerView is assumed to exist, as onCreate set it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar maximum, which
                    // updateControls sets from getDuration, so it can be applied directly; 0 is
                    // used when the extra is missing.
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isVerboseLogging();
                }
            } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                String nowPlaying = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text that arrives while the service is
                // stopped is blanked, unless the title already reads no_track, so a stale title
                // does not reappear after stop.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Clear the status text while stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // Service errors replace the title line; a broadcast with no message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the player service as
     * intents and do nothing until it is bound; previous and next go to the service only when it
     * plays this playlist, otherwise they just move this playlist's current index and redraw the
     * list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the PLAY intent so the service plays this
                    // list starting at its current index, or track 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackNum = 0;
                    if (playlist != null) {
                        trackNum = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackNum);
                    playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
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
                // If we're the current playlist, ask the AudioService to do this.
                if (isPlayingThisPlaylist()) {

                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Otherwise, operate any temporary Playlist we might have.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Otherwise, complain.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // If we're the current playlist, ask the AudioService to do this.
                if (isPlayingThisPlaylist()) {

                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Otherwise, operate any temporary Playlist we might have.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Otherwise, complain.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // mode in a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
    }

    /**
     * Builds the screen in this order: controls stub, button listeners, list, restored state,
     * autoplay request, then the playlist itself, either waiting for a manager job already
     * running, asking the manager to load or expand, or building it from resource arrays. Services
     * are not bound yet, so playback decisions are left to onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;

        // Get a reference to our broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553048_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(-1) keeps the id the inflated layout already has, which is what
            // onToolbarSwatchReady looks up later to color the controls' background.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        // Get a reference to the shuffle indicator.
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        // Get a reference to the repeat indicator.
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own size, so it
        // skips relayout for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If our accent color hasn't been set yet, get it from our resources.
        if (accentColor == -1) {
            accentColor = com.brirenex.lagutherain.AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the status text also puts it back into the title view.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle auto-play requests.
        intent = getIntent();
        // The autoplay track is read only on a fresh launch, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Don't auto-play just because onCreate() was called.
        autoPlayPending = false;

        // A manager job is already running, so its broadcast will deliver the playlist; the
        // expandable flag is computed only on a fresh start because otherwise it was restored
        // above.
        if (Audio553048_PlaylistManager.isLoadingOrExpanding(this)) {

            // The playlist manager is already loading the playlist; its broadcast finishes the setup.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553048_track_types,
                        R.array.Audio553048_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Did we suspend the task while it was running?
            if (Audio553048_PlaylistManager.isExpanding(this)) {
                // Yes, restore the progress indicator.
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553048_track_types,
                    R.array.Audio553048_track_files);
            if (playlistExpandable) {
                // Yes, we'll need a status indicator now.
                needRefreshAction = true;
                // Reload the playlist, ignoring its age while track info is involved.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // No, update the playlist view with the pre-loaded playlist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist gets the same id that expandPlaylist uses, so
                // isSamePlaylist can match it against the service's copy.
                playlistBuilder.id = "Audio553048/playlist_47";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio553048_track_files,
                        R.array.Audio553048_track_titles, R.array.Audio553048_track_descriptions,
                        R.array.Audio553048_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show our advertisement.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Get our current display rotation.
        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the default icon colors.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when dismissed by OK or cancel; dialog
     * 3 is the progress shown during a metadata fetch, and cancelling it cancels the fetch.
     * onPrepareDialog fills both each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case 3: // Progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // removeDialog is called so the next showDialog(3) creates a fresh dialog
                        // and onPrepareDialog starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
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
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its own icon when visible, and removed
        // from the menu otherwise.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; its reference lets
        // startRefreshAnimation expand it, and an animation requested earlier starts now that the
        // item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class overload that takes the inflater, whatever that overload
        // adds to the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show our advertisement.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so it cannot report to a destroyed activity; the service
        // reference is dropped as well.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before asking the manager to rebuild the playlist, so
                // the list can return to it once the new one arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                rc = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;
            case R.id.share: {
                rc = true;
                Intent shareIntent = null;
                String shareText = "";
                // With a prepared player the share text is the now-playing text, skipped when it
                // reads no_track, plus the uri of a remote item; otherwise it describes the
                // playlist's current track when there is one. An empty result falls back to the
                // app name.
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0
                        && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildTrackDescription(currentItem);
                    }
                }
                // If shareText is empty, trackItem has no title or url.
                if (shareText.length() == 0) {
                    String appPackageName = com.brirenex.lagutherain.AppInfo.getAppName(this, accentColor);
                    shareText = getString(R.string.listening_to, appPackageName);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                rc = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                break;
        }

        // Items this switch marks as handled return true; any other item goes on to the base
        // class.
        return rc || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored here so the list returns to it when it is rebuilt.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields; nothing is filled until the dialog
     * view exists.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        // The title falls back to track_has_no_title. Each optional section below, artist, album,
        // year, stream details and description, shows its heading, divider and text only when its
        // text is non-empty and hides all three otherwise.
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
            String title = null;
            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                title = getString(R.string.track_has_no_title);
            } else {
                title = trackInfoTitle;
            }
            tv.setText(title);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoArtist);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            // No text.
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoAlbum);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            // No text.
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoYear);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            // No text.
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoShoutcast);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            // No text.
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoDescription);
                tv.setVisibility(View.VISIBLE);
                final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    // Restore the saved scroll position once the layout is done.
                    sv.post(new Runnable() {
                        @Override
                        public final void run() {
                            sv.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            // No text.
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set. Dialog 3 starts the right
        // metadata fetch for pendingTrackItem: a stream info task for live streams, an asset task
        // for bundled files and a file task for everything else, with the listener holding the
        // activity and the item for the result.
        switch (id) {
            case 2:
                // Nothing is filled unless track info is meant to be showing.
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    if (trackItem.type.isLiveStream()) {
                        // isNewHtml is false for a null uri or one equal to lastBadHtml; that
                        // stream is shown with empty metadata instead of being fetched again.
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            Audio553048_StreamInfoListener listener = new Audio553048_StreamInfoListener(this, trackItem);
                            StreamInfoTask siTask = new StreamInfoTask(listener);
                            metadataTask = siTask;
                            siTask.execute(new String[]{trackItem.uri});
                        } else {
                            // This stream failed last time, so show the track info without metadata.
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        Audio553048_TrackInfoListener listener = new Audio553048_TrackInfoListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask aiTask = new AssetInfoTask(listener);
                            metadataTask = aiTask;
                            try {
                                String fileName = trackItem.uri;
                                // An asset path is resolved against the playlist folder: folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                                // empty folder leaves the uri as it is.
                                String assetPath = playlist != null ? playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    String resolvedPath = assetPath + "/" + fileName;
                                    fileName = resolvedPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                aiTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio553048_ShowTrackInfoRunnable(this, trackItem));
                                }
                            }

                        } else {
                            FileInfoTask fiTask = new FileInfoTask(listener);
                            metadataTask = fiTask;
                            fiTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // Nothing to fetch, for example after a restore with no pending item, so the
                    // progress dialog is removed again and the failure is shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio553048_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current shuffle mode and then the one for the current
        // repeat mode, so the menu matches the stored preferences each time it opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from requestStorageAndSetSound and pick the ringtone type; the
        // track index is read from pendingRingtoneType, and both pending fields are cleared
        // afterwards for every request code.
        switch (requestCode) {
            case 1: {
                // If a request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If a request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If a request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If we are expandable refresh the playlist.
        if (playlistExpandable) {

            com.brirenex.lagutherain.AdHelper.refresh();
            PlaylistStatus status = Audio553048_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        // Set when the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrackItem is written only when a fetch is pending, so onCreate can tell from its
        // presence that one was running.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows; otherwise the last
        // stored value is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read each time the screen becomes visible.
        playerType = com.brirenex.lagutherain.PodcastPreferences.getPlayerType(this);

        // The player service is bound with the START action and player type 0; the guard keeps a
        // pending or existing binding from being requested twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its own connection.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter;

        // Receivers are created and registered only when their field is null; onStop unregisters
        // them and clears the fields, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            // Build intent filter for service state changes.
            filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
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
            // Build intent filter for ringtone set events.
            filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Build intent filter for playlist loaded events.
            filter = new IntentFilter("com.brirenex.lagutherain.Audio553048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Listen for playlist expand events.
            filter.addAction("com.brirenex.lagutherain.Audio553048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lagutherain.Audio553048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lagutherain.Audio553048.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar and buttons at once; with the service not yet connected this
        // shows the disabled no_track state until onServiceConnected calls it again.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // If we are expandable save the playlist.
        if (playlistExpandable && !Audio553048_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound so it stops using the
        // service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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
        // Cached views are dropped so the next lookup finds them again; showTimeDisplay stops the
        // blinker and leaves the time visible.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // onServiceConnected starts the blinker again after the next onStart binds.
        showTimeDisplay();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int accentColor) {
        // -1 means no primary swatch; then only the icon colors are refreshed, using the accent
        // color.
        if (primarySwatch != -1) {
            // Give the music controls the same color as our toolbar background.
            toolbarColor = primarySwatch;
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

    /**
     * Picks activeIconColor from the accent color, or for -1 from the toolbar theme's primary text
     * color (left unchanged when the theme attribute does not resolve), derives inactiveIconColor
     * from it and tints the controls: play, pause, previous, next and the times use the active
     * color, the shuffle and repeat indicators the inactive one. updateShuffleIcon and
     * updateRepeatIcon later switch an indicator to the active color when its mode is on.
     */
    private void applyThemeColors(int accentColor) {
        // activeIconColor is used for most of the controls, inactiveIconColor for the mode indicators.
        if (accentColor == -1) {
            int toolbarTheme = com.brirenex.lagutherain.ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeIconColor = com.brirenex.lagutherain.ThemeUtils.getPrimaryTextColor(
                        com.brirenex.lagutherain.ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeIconColor = accentColor;
        }
        inactiveIconColor = activeIconColor;

        int toolbarTheme = com.brirenex.lagutherain.ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = com.brirenex.lagutherain.ThemeUtils.getInactiveColor(
                    com.brirenex.lagutherain.ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the shuffle indicator color.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the repeat indicator color.
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than
     * maxAgeMillis; the outcome is handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.brirenex.lagutherain.Audio553048.PlaylistManager.action.LOAD", null, this,
                Audio553048_PlaylistManager.class);
        loadIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
                "Audio553048_playlist.json");
        loadIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the info fields for a track. Real metadata (anything but the StreamMetadata.empty()
     * instance) appends the current song after two line separators, so "Radio" playing "Song"
     * becomes "Radio", a blank line, then "Song", and builds the stream details as lines for
     * status, current and unique listeners, peak, max and bitrate. Artist, album and year are
     * always cleared and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem trackItem, StreamMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? trackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : trackItem.title;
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
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Clears the fetch state at once, then on the handler's thread closes the progress dialog,
     * fills and shows the info dialog; the order matters because dialog 2 reads the fields filled
     * just before it opens.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
        clearTrackInfo();
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(trackItem, metadata);
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished track info fetch.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Readies the track info dialog to open at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved file exists, so any
     * record checked while the cache service is away counts as missing.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is playing. A
     * service playlist identical to the current one only passes its player state on; one that is
     * not the same playlist stops the hand-over entirely. Otherwise the service's index is kept
     * when it still points at the current item, and is otherwise searched for in newPlaylist,
     * first by item and then by uri; a service track found at 5 makes 5 the new current index.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up only when not already cached; onStop clears the cache.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        // The blinker flips the current time's visibility on each tick until showTimeDisplay stops
        // it.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean shouldRefreshControls() {
        return true;
    }

    private static boolean isVerboseLogging() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private boolean isNewHtml(String html) {
        // Returns false for a null uri or one equal to lastBadHtml, and true otherwise.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Starts trackNum: the playlist's current index moves even without a service, but playback
     * needs the adapter's item at that row and a service reference. The title view is dropped so
     * setTrackTitle looks it up again; a service known but no longer bound is rebound with the
     * same play intent, otherwise the controls refresh at once.
     */
    private void playTrackAt(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackNum);
        }
        if (trackItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackNum);

            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Puts the playlist into the list, creating the adapter on first use and otherwise swapping
     * its playlist, then scrolls to the saved row. Deferred autoplay runs only when the service is
     * stopped, or paused on another playlist; a track from the launching intent is cleared even
     * when it was not played, and autoPlayPending is cleared whenever either request was present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio553048));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int trackNum) {
        // Negative positions are ignored, since the adapter uses them for rows that are not
        // tracks.
        if (trackNum < 0) {
            return;
        }
        playTrackAt(trackNum);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private SharedPreferences getAudioPrefs() {
        // A preferences file shared across audio screens holds the repeat and shuffle modes; the
        // per-screen list position uses getPreferences instead.
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", 0);
    }

    /**
     * Stored preference first, then the playlist's mode, then the service's, then OFF.
     * loadRepeatMode returns OFF when nothing is stored, so the later fallbacks are reached only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored name is not one of the
            // enum's constants.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int position = 0;
            // -1 means no row is fully visible, so the top is saved instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index != -1) {
                position = index;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playlist's player state is stored by enum name and must not be null;
                        // the current track index goes alongside it.
                        editor.putString("playerState", playlist.playerState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is connected and holds the same playlist as this screen;
        // transport buttons, the seek bar and the state receiver all depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no runtime write-settings permission, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have a radio; only PHONE_TYPE_NONE
        // rules it out.
        boolean hasPhoneRadio = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneRadio;
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brirenex.lagutherain.Audio553048.PlaylistManager.action.SAVE", null, this,
                Audio553048_PlaylistManager.class);
        saveIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
                "Audio553048_playlist.json");
        // The playlist is registered with the manager before the service starts, so the manager
        // saves this instance.
        Audio553048_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The empty playlist registered first carries the fixed id and current modes;
     * PLAYLIST_EXPANDED later delivers the filled playlist and stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.brirenex.lagutherain.Audio553048.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553048_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio553048/playlist_47";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist intentPlaylist = playlistBuilder.build();
        Audio553048_PlaylistManager.setCurrentPlaylist(intentPlaylist);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553048_track_files);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553048_track_titles);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553048_track_descriptions);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553048_track_types);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
                "Audio553048_playlist.json");
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package with request code 50; onActivityResult picks up the pending mode and track from
     * there.
     */
    private void requestWriteSettingsPermission(final int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new
                DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:com.brirenex.lagutherain"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The settings screen returns no grant result, so access is checked again; when
            // granted the flow continues into the storage permission step with the saved mode and
            // track, otherwise the pending fields are cleared.
            case 50: {
                boolean granted = canWriteSettings();
                if (granted) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestStorageAndSetSound(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that trackNum is
     * valid, that the track is not a live stream and that a ringtone target has a phone radio;
     * each failure shows its own toast. The item, playlist folder and type then go to
     * SetRingtoneService, whose result comes back as the broadcasts SetRingtoneReceiver listens
     * for.
     */
    private void setAsSound(int trackNum, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem trackItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackNum)) {
                    trackItem = playlist.getItem(trackNum);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", trackItem);
                    setIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the one showing instead of
     * queueing behind it; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void startRefreshAnimation() {
        // Without a refresh menu item yet, start the animation once the menu is created.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Collapsing is skipped without a menu item, but the deferred start flag is always
            // cleared so a later menu does not restart the animation.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and fills it from the service when it plays this playlist: the maximum
     * is the duration, a position of -1 shows as 0 and "0:00", and the periodic updater starts
     * while playing. Otherwise every control is reset to the disabled no_track state and the list
     * is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                boolean isPlaying = audioService.isPrepared();
                if (isPlaying) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when no title view is cached
                    // yet or the status is missing or reads no_track, so an error message set
                    // earlier is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    String timeTxt = null;
                    // Player position can be -1 if the player is not prepared to return data.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeTxt = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        timeTxt = "0:00";
                    }
                    setCurrentTimeText(timeTxt);
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeTxt = TimeFormatter.format(totalTime);
                    } else {
                        timeTxt = "0:00";
                    }
                    setTotalTimeText(timeTxt);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this playlist; the time
                // label follows the drag whenever the service is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Passing true shows the pause button; updatePlayPauseButtons reads its argument
                // that way.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeDisplay();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and current time, then reschedules itself every 1000 ms while the
     * service is playing; once playback stops it stops rescheduling. A -1 position shows as
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isVerboseLogging();
            }
        }
    };

    private void showTimeDisplay() {
        // Only works once the current time view has been looked up; the blinker is stopped and the
        // time left visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick sets the current time to the state held in blinkOn and then flips it, so the time
     * alternates between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The same click listener serves both buttons, which is why callers switch on which to tell OK
     * from Cancel.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelLinstener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelLinstener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean paused) {
        // The play button shows when the argument is false or the service is not on this playlist;
        // for example true while the service plays another list still shows play.
        boolean buttonState_IsPlayButtonShowing = !paused || !isPlayingThisPlaylist();

        // Show/hide the play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonState_IsPlayButtonShowing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        // Show/hide the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonState_IsPlayButtonShowing) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            // SEQUENTIAL and any other mode get the shuffle icon in the inactive color; SHUFFLE
            // keeps the icon and uses the active color.
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, shuffling each only when
     * switching to SHUFFLE, then updates the icon and stores the mode under PLAYLIST_MODE; the
     * stored value is what getShuffleMode returns from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // If this is shuffle mode, shuffle the order of the tracks.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            // If this is shuffle mode and the services
            // is playing a different list than us, shuffle the playback order of the tracks.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = false;
                if (playlist != null) {
                    // After the shuffle above, a service playlist in the same order, such as the
                    // same adopted instance, is not shuffled a second time.
                    sameList = svcPlaylist.hasSameOrder(playlist);
                }
                if (!sameList) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            // OFF uses the plain repeat icon in the inactive color, ONE_TRACK the single-track
            // icon in the active color, and ALL_TRACKS the plain icon ending in the active color,
            // since the SRC_IN tint is applied last.
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = com.brirenex.lagutherain.ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    btn.setColorFilter(accentColor);
                    btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service gets the mode first, then this playlist, the icon and the REPEAT_MODE preference
     * that getRepeatMode reads back; the toast appears only when a message is given, so menu
     * choices change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setCurrentTimeText(String timeTxt) {
        // The view is looked up lazily and cached; a layout without the view drops the text
        // silently.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeTxt);
        }
    }

    private void setTotalTimeText(String timeTxt) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeTxt);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no view exists, because it is saved to instance state and
        // compared with no_track elsewhere.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the long-press menu for a valid track: the group id names the action and the item id
     * carries the track number, which is how onContextItemSelected decodes them. The ringtone
     * entry appears only on devices with a phone radio, and the track info entry only when the
     * item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackNum) {
        if (playlist != null && playlist.isValidIndex(trackNum)) {
            AudioItem trackItem = playlist.getItem(trackNum);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, trackNum, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, trackNum, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackNum, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackNum, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackNum, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title reported to analytics, the same string used for the toolbar title.
        return getString(R.string.Audio553048_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reports whether the parent screen is reachable, as answered by the shared theme helper
        // for the "material" theme.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base class installs; it must contain the recycler, the controls
        // stub and the ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
