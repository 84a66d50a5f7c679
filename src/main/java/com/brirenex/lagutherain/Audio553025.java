/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while an AudioCacheService tracks
 * downloaded files. The list is either built at once from resource arrays or loaded and expanded
 * by Audio553025_PlaylistManager, which reports back through local broadcasts handled by the inner
 * receivers. The playlist field is the shared state: UI updates, seeks and previous/next routing
 * reach the service only when isCurrentPlaylistPlaying finds the service holding the same list.
 * Services are bound and receivers registered in onStart and released in onStop, and shuffle and
 * repeat modes persist in preferences.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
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

import com.brirenex.lagutherain.AudioService.PlaybackState;
import com.brirenex.lagutherain.CacheItem.CacheState;
import com.brirenex.lagutherain.Playlist.AdvanceReason;
import com.brirenex.lagutherain.Playlist.PlaylistBuilder;
import com.brirenex.lagutherain.Playlist.PlaylistSource;
import com.brirenex.lagutherain.Playlist.RepeatMode;
import com.brirenex.lagutherain.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The main activity for your audio app.
 */
public class Audio553025 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Receives the player's local broadcasts, registered in onStart for five actions and
     * unregistered in onStop. Every broadcast is dropped while no service is bound or while the
     * service holds a different list. A second list playing elsewhere therefore never moves this
     * activity's seek bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

                // The state extra is parsed with Enum.valueOf, so a missing extra throws
                // NullPointerException and an unknown name throws IllegalArgumentException. Each
                // case then sets the buttons, seek bar, time text and blinking to match the new
                // state.
                switch (PlaybackState.valueOf(stateString)) {
                    // A new track is loading. Its title comes from the service, and the pause
                    // button is shown ahead of playback. The bar and time restart from 0:00
                    // because the old position belongs to the previous track.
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

                    // updatePlaybackUi reads duration and position from the service and, while
                    // playing, schedules progressUpdater to poll every second. Any blinking left
                    // over from an earlier pause is stopped.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // A pause keeps the position on screen but starts the blinker, whose runnable
                    // toggles the current-time view between visible and invisible.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop clears the cached seek bar, so a stop that arrives after a
                        // restart looks the bar up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the title unless it shows the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Refresh the list so the track views show the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar, whose maximum
                // updatePlaybackUi takes from getDuration. A missing extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. Otherwise the title is blanked
                // when the service is stopped and the title shows something other than no_track.
                // For example, a stopped player announcing "Song A" over a title of "Song A"
                // leaves an empty title, the same result the Stopped case gives.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A broadcast without the extra leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist, keep the user's shuffle and repeat modes on it and pass it to the service.
     * NOT_LOADED falls back to expansion from resources, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was on this list is decided before the field is replaced,
                // because afterwards the comparison would be made against the new list. The value
                // is also true when the service has no list yet, so a fresh service is handed the
                // new list as well.
                final boolean isListPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(Audio553025.this.playlist));

                // The modes are read before the swap and copied onto the incoming list. The
                // preference values therefore replace whatever modes the loaded list arrived with.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio553025_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio553025.this.playlist = playlist;
                    Audio553025.this.playlist.repeatMode = repeatMode;
                    Audio553025.this.playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track index over to the
                    // new list before the service receives it. refreshPlaylistAdapter then shows
                    // the list and may start a pending autoplay.
                    syncServicePlaylist(Audio553025.this.playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The playlist loaded. Now we need to make sure we save it.
                    savePlaylist();

                    // isListPlaying can only be true when audioService was non-null, so here the
                    // service is given the new list again with its start position reset to 0.
                    if (isListPlaying) {
                        audioService.setPlaylist(Audio553025.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // If there is a player and it's paused, start blinking
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == PlaybackState.Paused &&
                            blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the saved file, so the list is rebuilt from the
                // resource arrays. The manager answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that no save is requested, because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // progress stops even when the manager has no playlist to hand over.
                final boolean isListPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(Audio553025.this.playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio553025_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio553025.this.playlist = playlist;
                    Audio553025.this.playlist.repeatMode = repeatMode;
                    Audio553025.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio553025.this.playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isListPlaying) {
                        audioService.setPlaylist(Audio553025.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING is
                // handled, and it ends the refresh progress that expandPlaylist started. A missing
                // extra is ignored.
                String statusString = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Resource id of the app name, filled in by onCreate while it is still -1. When no track text
     * is available, share actions fall back to "listening to" this name.
     */
    int stationId = -1;
    private static boolean initialFlag = true;
    /**
     * The field is static, so every instance of this activity shares one helper. isParentReachable
     * asks it about the "material" theme.
     */
    private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved with the instance state and applied
     * after the description text is set, and prepareTrackInfoDialog resets it to 0 for each new
     * dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the track info dialog. onPrepareDialog reads it to
     * choose the lookup, and it is saved as a Parcelable so the request survives recreation.
     * clearTrackInfo or a cancel of the progress dialog clears it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream URI with this value. On a match, onPrepareDialog skips the
     * stream query and opens the dialog with empty metadata. The value is saved and restored with
     * the instance state.
     */
    volatile String lastBad7Html;
    /**
     * True when Playlist.isExpandable accepts the resource arrays. Such a list goes through the
     * playlist manager, is saved in onStop and may be reloaded or expanded again in onRestart;
     * other lists are built directly in onCreate.
     */
    private boolean playlistExpandable;
    private boolean startPlaylistPending;
    /**
     * Set when the activity hands over a non-configuration instance during a configuration change,
     * and cleared again by onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress should show once the menu exists. startRefreshProgress sets
     * it while refreshMenuItem is still null, onCreateOptionsMenu replays it, and it is saved
     * across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * Holds the sound request (1 ringtone, 2 notification, 3 alarm) and its track index across the
     * rationale dialog, the system settings screen and the permission prompt. A value of -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Settings.System.canWrite exists only from API 23, so older versions report true and skip the
     * settings screen.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Defaults to true, so a device where the telephony service is unavailable still counts as a
     * phone; only PHONE_TYPE_NONE makes it false. Both the ringtone menu entry and ringtone
     * requests depend on this result.
     */
    private boolean hasCellularPhone() {
        boolean hasCellularPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellularPhone = false;
            }
        }
        return hasCellularPhone;
    }

    /**
     * Setting a sound needs mounted external storage. setAsSound checks this first and, when
     * storage is missing, shows an error naming the sound type.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    /**
     * Second step of setting a sound. The request code and track index are stored first so the
     * asynchronous answers can find them. When storage permission is already granted, the sound is
     * set at once and the pending values are cleared. Otherwise the system prompt is shown,
     * preceded by an explanation dialog when Android asks for one. The same 1, 2 or 3 code comes
     * back to onRequestPermissionsResult, which maps it to a RingtoneManager type.
     */
    private void applyWithStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When the user has already declined once, the rationale dialog explains the request.
            // OK asks for the permission, while Cancel, any other button or dismissing the dialog
            // drops the pending request.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio553025.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                // No explanation is needed, so the system prompt is shown directly. The pending
                // values stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * First step when the app may not change system settings. The pending values are kept, and OK
     * opens the system screen where this package can be allowed to write settings, using request
     * code 50. onActivityResult checks the permission again and continues with
     * applyWithStoragePermission. Cancel or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                                startActivityForResult(intent, 50);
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
     * serviceBindingStarted is set when bindService is called, and serviceBound once the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a binding still in progress is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is taken from the binder's serviceRef. The null checks that follow cover
            // the case where that yields null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update the UI for the current state (if playing)
            updatePlaybackUi();
            // A service still paused on this list when the activity returns makes the time text
            // blink again.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Make sure the player is in sync with the UI
            if (playlist != null) {
                // If the service already holds a non-empty copy of this list, the activity adopts
                // the service's object, so list and service share one current index and order, and
                // the adapter is pointed at it. A different non-empty list is left playing
                // untouched. A service with no list, or an empty one, is given this activity's
                // list with autoplay off.
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            playlist = currentPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Once the service is available, an index from the launching intent is played
                    // and then cleared, so a later reconnect does not start it again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlaylistPending = false;
                    } else if (startPlaylistPending) {
                        playTrack(0);
                        startPlaylistPending = false;
                    }
                }
            }

            // Get the playlist mode set on the player and show it in the UI
            updateShuffleIndicator(getShuffleMode());

            // Get the repeat mode set on the player and show it in the UI
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes. audioService keeps its reference, so calls made before the next
        // connection still reach the old object.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * selectCache runs before mergeAndDelete, so entries from the older per-activity file are
     * handled while audio_cache.dat is the selected cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Select the cache file used by this activity
            audioCacheService.selectCache(AUDIO_CACHE_FILENAME);

            audioCacheService.mergeAndDelete(OLD_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            bindingWatcher = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Last title text passed to setTrackTitle, kept even when the title view is missing. It is
     * compared with the no_track string to decide whether a title may be cleared or replaced, and
     * it is saved with the instance state.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaylistLoader bindingWatcher;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent, read only on a fresh
     * start; -1 means none. Whichever of onServiceConnected or refreshPlaylistAdapter runs with
     * both a list and a service plays it and then resets it.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for enabled and disabled controls. applyThemeColors replaces both from the toolbar
     * theme, and the shuffle and repeat indicators switch between them by mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * These flags gate the context menu entries and the matching actions in onContextItemSelected.
     * All of them start as true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The blinker's runnable flips blinkVisible on each run and applies it to the current-time
     * view. stopBlinking makes the view visible again whichever phase it stopped in.
     */
    private boolean blinkVisible = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * The handler is created along with the activity, which ties it to the main thread. The
     * runnables that showTrackInfo and onPrepareDialog post to it therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays. A position of -1 sets progress to -1, which
     * the seek bar clamps to 0, and shows 0:00. The runnable reposts itself only while isPlaying
     * is true, so a pause ends the loop and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Reschedule the next update
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Screen rotation read from the default display in onCreate; it is -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Class names read from a string array resource identify the possible parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553025_activity_title);
    }

    /**
     * Compares list identity only, not playback state. It is true when a service is bound, the
     * activity has a list and isSamePlaylist matches it with the service's list, so a stopped
     * service holding this list still counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null ?
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
    }

    /**
     * True only when the cache service is bound, the file name is non-empty and a file exists on
     * disk at the path the cache service gives for that name.
     */
    private static boolean isLiveOrAvailable(Audio553025 activity, String ringtoneUri) {
        boolean isLive = activity.audioCacheService != null && ringtoneUri != null && ringtoneUri.length() > 0 &&
                new File(activity.audioCacheService.getItemPath(ringtoneUri)).exists();

        return isLive;
    }

    /**
     * In the background, reconciles the cache records with the files on disk and with the player's
     * state, then refreshes the list when anything changed. The activity field must be set before
     * execute, since doInBackground reads it on the worker thread. onStop cancels a running task,
     * and the loops check isCancelled for each track.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio553025 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean. The adapter is refreshed only when something
            // changed, the task was not cancelled and the list view still exists.
            Boolean changedResult = (Boolean)result;
            if (!isCancelled() && changedResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without both a list and a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // wifiOnly holds CacheSettings.isAutoDownloadEnabled(); it decides whether queued
                // items start downloading below.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean wifiOnly = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is on another list, tracks are compared with an empty item
                    // rather than with that list's track. Per-track player state is then applied
                    // only to tracks of this list.
                    final boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem playingTrack = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int audioLen = activity.playlist.size();
                    for (int i = 0; i < audioLen; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            final boolean sameTrack = item.isSameAs(playingTrack);

                            // Sync the cache with the UI
                            if (activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);

                                // Two repairs keep the cached flag in line with the disk. A cached
                                // item loses the flag when its file is gone or caching is
                                // disabled. A DOWNLOADED item without the flag gains it when
                                // caching is on and its file exists, and otherwise goes back to
                                // NONE so it shows as downloadable again. Both repairs count as a
                                // change.
                                if (cacheItem.cached) {
                                    // Sync the available flag against the file on disk
                                    if (!(cacheEnabled && isLiveOrAvailable(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isLiveOrAvailable(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        // The file isn't there so show it as downloadable
                                        activity.audioCacheService.setItemStatus(audioUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;

                                // Queued items that are downloadable and not live streams start
                                // downloading when wifiOnly is true.
                                if (wifiOnly && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING ||
                                        cacheState == CacheState.STREAMING) {
                                    // Reset a playing/streaming state that the player no longer has
                                    if (!sameList || !sameTrack) {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Sync track state in the UI to the actual state in the player
                            if (sameList && sameTrack) {
                                // For the track the service is on, the cache status follows the
                                // player: STREAMING or PLAYING while playing, PAUSED while paused.
                                // Other player states leave the status unchanged.
                                if (activity.audioService.isPlaying()) {
                                    CacheState cacheState = activity.audioService.isStreaming() ?
                                            CacheState.STREAMING : CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(audioUri, cacheState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the flag and file repairs run. No downloads
                    // start and no playing states are reset.
                    final int audioLen = activity.playlist.size();
                    for (int i = 0; i < audioLen; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;

                            // Sync the cache with the UI
                            if (activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.cached) {
                                    // Sync the available flag against the file on disk
                                    if (!(cacheEnabled && isLiveOrAvailable(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isLiveOrAvailable(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        // The file isn't there so show it as downloadable
                                        activity.audioCacheService.setItemStatus(audioUri, CacheState.NONE);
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

            return changed;
        }
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up on every call
     * because onStop drops the cached one. When the service is on this list, the bar is enabled
     * and scaled to the duration once the player is prepared, it gets a fresh seek listener, and
     * the play/pause buttons follow isPlaying. Otherwise every control is reset to the idle
     * no_track state.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title is used only when no title view is cached yet, no text
                    // was set, or the text is no_track. An error text or other title already on
                    // screen therefore stays.
                    if (this.trackTitleView == null || this.statusText == null ||
                            this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentTime = this.audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentTime != -1) {
                        this.seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int totalTime = this.audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    if (this.audioService.isPlaying()) {
                        // Polling starts only while playing. When playback starts later, the
                        // Playing broadcast calls this method again and the polling starts then.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only when it is on this list,
                        // while the time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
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

                // The branch condition already required audioService to be non-null.
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            // Idle state: the bar is disabled at zero, the play button shown, both times set to
            // 0:00, the title set to no_track and blinking stopped, and then the list rows are
            // redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is playing. The
     * check is made against the activity's own list, which the receivers have already set to
     * newPlaylist. If that list is not identical to the service's list and is a different
     * playlist, the method returns with no change. If it is the same playlist, the current index
     * is carried over. Example: the service's index is -1 and its current item sits at 5 in
     * newPlaylist, so indexOf gives 5. If indexOf finds nothing, indexOfUri matches by URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the track the player is on in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the item is looked up, first as an object and then by
                    // URI, and a null item gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects leaves the current index of newPlaylist
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied only when the service already had a list.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no list, so a new list always becomes the
            // service's list. startPosition goes back to 0 every time this activity hands the
            // service a list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog with back or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * A toolbar color of -1 means none was found; otherwise the music controls bar takes the
     * toolbar's color. Control tints are reapplied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(themeTextColor);
    }

    /**
     * Sets activeColor from the argument, or, when the argument is -1, from the primary text color
     * of the toolbar theme; if that theme attribute does not resolve, activeColor keeps its
     * earlier value. inactiveColor starts equal to activeColor and is derived from it through the
     * toolbar theme when one resolves. Transport buttons and texts get the active tint, and the
     * shuffle and repeat indicators get the inactive tint until their update methods choose one
     * per mode.
     */
    private void applyThemeColors(int defaultInactiveColor) {
        // -1 means the color is taken from the toolbar theme
        if (defaultInactiveColor != -1) {
            this.activeColor = defaultInactiveColor;
        } else {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultInactiveColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = defaultInactiveColor;
            }
        }

        this.inactiveColor = this.activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusText = (TextView) findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(this.activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * The manager works on its static current playlist, so this list is published there before the
     * SAVE service request. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553025.PlaylistManager.action.SAVE",
                null,
                this,
                Audio553025_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio553025_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Sets the list's current index first, so the index moves even when the adapter has no item
     * there. With a service present, the service is given this list and a play action carrying
     * TRACK_INDEX, and the title view is dropped so the next setTrackTitle looks it up again. If
     * the service object exists but the connection was lost, the play intent is also used to bind
     * again; otherwise the UI refreshes at once.
     */
    private void playTrack(int trackIndex) {
        // Mark the new track as the current track in the playlist
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }

        if (this.audioService != null) {
            // Mark the playlist as the current playlist for the service
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            trackTitleView = null;

            if (!this.serviceBound) {
                this.serviceBindingStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the share text for a track. With title "T", album "Al", artist "Ar" and year "Yr" it
     * gives "T (Al, Ar, Yr)". With only artist and year it gives "T (Ar, Yr)", and with none of
     * the three just "T". A track with a link gets a space and its URI added. An empty title falls
     * back to the URI alone, and a null item to "". A non-empty result goes through the
     * listening_to format; otherwise "" is returned.
     */
    private String getListeningText(AudioItem audioItem) {
        String strAudioFinal = "";

        if (audioItem != null) {
            // Get the track title if it's valid (should always be)
            String strAudio = audioItem.title;
            if (strAudio != null && strAudio.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the artist/album info if any of the fields have data
                if (hasAlbum || hasArtist || hasYear) {
                    strAudio += " (";

                    if (hasAlbum) {
                        strAudio += album;
                        if (hasArtist) {
                            strAudio += ", " + artist;
                            if (hasYear) {
                                strAudio += ", " + year;
                            }
                        } else if (hasYear) {
                            strAudio += ", " + year;
                        }
                    } else if (hasArtist) {
                        strAudio += artist;
                        if (hasYear) {
                            strAudio += ", " + year;
                        }
                    } else if (hasYear) {
                        strAudio += year;
                    }

                    strAudio += ")";
                }

                // Append the track link if it has one
                if (audioItem.isRemote()) {
                    if (strAudio.length() > 0) {
                        strAudio += " ";
                    }
                    strAudio += audioItem.uri;
                }

                strAudioFinal = strAudio;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    strAudioFinal = audioItem.uri;
                }
            }
        }

        return strAudioFinal.length() > 0 ? getString(R.string.listening_to, strAudioFinal) : "";
    }

    /**
     * Fills the track info fields and shows the dialog. The work is posted to the main-thread
     * handler, so it runs on the UI thread whichever thread calls. The progress dialog is removed
     * first. Artist, album and year are cleared because only the title, stream data and
     * description are filled in here.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        clearTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastData = "";

                    // StreamMetadata.empty() is a sentinel compared by reference. A song title
                    // goes under the item title after a blank line: item "Radio" and song "Tune"
                    // give "Radio", two line separators, then "Tune". The status, listener counts
                    // and bitrate lines follow, joined by the system line separator.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online, and zero as offline.
                        shoutcastData = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcastData += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newline;
                        shoutcastData += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newline;
                        shoutcastData += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newline;
                        shoutcastData += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastData;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    updateTrackInfoViews();
                    // The flag is set before showDialog because onPrepareDialog refills the views
                    // only while the flag is true.
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished track info request, so a later state save does not restart it.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Fills the track info dialog views from the stored fields; does nothing until the view
     * exists. Each optional section (artist, album, year, stream info, description) is shown with
     * its heading and divider only when its text is non-empty. Otherwise the whole group is hidden.
     */
    void updateTrackInfoViews() {
        if (this.trackInfoView != null) {
            final TextView titleView = (TextView)this.trackInfoView.findViewById(
                    R.id.title_text);
            if (titleView != null) {
                // An empty or missing title shows the track_has_no_title text instead.
                String titleString = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleView.setText(titleString);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine    = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine    = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutCastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutCastHeading != null) {
                    shoutCastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutCastLine != null) {
                    shoutCastLine.setVisibility(View.VISIBLE);
                }
                if (shoutCastView != null) {
                    shoutCastView.setText(trackInfoShoutcast);
                    shoutCastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutCastHeading != null) {
                    shoutCastHeading.setVisibility(View.GONE);
                }
                if (shoutCastLine != null) {
                    shoutCastLine.setVisibility(View.GONE);
                }
                if (shoutCastView != null) {
                    shoutCastView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // Scroll to the remembered position (if any)
                    final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        // The scroll is posted so that it runs after the view has laid out the new
                        // description text.
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Readies the track info dialog to open at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null URI that differs from lastBad7Html. When lastBad7Html is null, every
     * non-null URI counts as new; a null URI never does.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = url != null && !url.equals(lastBad7Html);
        return isNew;
    }

    /**
     * statusText changes even when the view cannot be found, so later comparisons and the saved
     * state use the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view lookup is cached. currentTimeView is also the view the blinker toggles and
     * stopBlinking makes visible again.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets up the views, then decides how the playlist arrives. The control stub is inflated
     * before the buttons are looked up, since the buttons come from R.layout.music_controls. Saved
     * state restores the track info, title and menu flags. An expandable list is requested from
     * the playlist manager and arrives later by broadcast, while a fixed list is built from
     * resource arrays and shown at once. When the manager is already busy, only the flags and the
     * refresh progress are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553025_activity_title);

        ViewStub musicControlViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlViewStub != null) {
            musicControlViewStub.setLayoutResource(R.layout.music_controls);
            musicControlViewStub.setInflatedId(View.NO_ID);
            View inflatedViewStub = musicControlViewStub.inflate();

            if (inflatedViewStub == null) {
                musicControlViewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) this.findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check here and in the
        // adapter code.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.stationId == -1) {
            this.stationId = AppInfo.getAppNameResId(this);
        }

        boolean startProgress = false;

        // Restores what onSaveInstanceState wrote; missing keys give false, null or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            // A track info request was still running
            if (trackInfoItem != null) {
                // A lookup that was running before recreation makes the following load use a max
                // age of 0.
                startProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        intent = this.getIntent();
        // The extra is read only on a fresh start, so recreating the activity, for example after
        // rotation, does not replay the autoplay request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startPlaylistPending = false;

        // If the playlist manager is already loading, only show the refresh progress
        if (!Audio553025_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio553025_track_types, R.array.Audio553025_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A max age of 0 is used while track info is shown or pending; otherwise it is
                // 86,400,000 ms (24 hours). PlaylistManagerReceiver handles the replies.
                loadPlaylist(showingTrackInfo || startProgress ? 0 : 86400000L);
            } else {
                // The playlist is pre-populated so use that
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // expandPlaylist uses the same id, so both paths build the list under one id.
                builder.id = "Audio553025/playlist_32";
                PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio553025_track_files,
                        R.array.Audio553025_track_titles,
                        R.array.Audio553025_track_descriptions, R.array.Audio553025_track_types);

                tracksBuilder.source = PlaylistSource.AUTOMATIC;

                ShuffleMode sm = this.getShuffleMode();
                tracksBuilder.shuffleMode = sm;
                RepeatMode rm = this.getRepeatMode();
                tracksBuilder.repeatMode = rm;

                tracksBuilder.ownerClassName = this.getClass().getName();

                this.playlist = tracksBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the flags come from the saved state, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio553025_track_types, R.array.Audio553025_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio553025_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        android.view.Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // An argument of -1 makes the colors come from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise
     * progressWhenReady stays true, so onCreateOptionsMenu starts the progress later.
     */
    private void startRefreshProgress() {
        boolean setProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            setProgress = false;
        }
        progressWhenReady = setProgress;
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not show progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; the two must stay in step.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Managed dialog ids used by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private int toolbarColor;
    /**
     * File the playlist manager saves this activity's list to and loads it from.
     */
    private static final String PLAYLIST_FILENAME = "Audio553025_playlist.json";
    /**
     * Older cache file name. When the cache service connects, its entries are merged into the
     * shared audio_cache.dat and the file is deleted.
     */
    private static final String OLD_CACHE_FILENAME = "Audio553025_cache.dat";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * The dialog's scroll offset is read from the view only while the dialog is showing. Otherwise
     * the key is left out and onCreate falls back to 0. The track info text fields are written in
     * every case.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, this.trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, this.lastBad7Html);

            outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View v = this.trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    this.trackInfoScrollY = v.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
                }
            }
            outState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
            outState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
            outState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
            outState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
            outState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
            outState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);

        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list position is saved on every pause and read back when refreshPlaylistAdapter builds
     * or swaps the list.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the player service with a START action unless a binding exists or is under way, and
     * always binds the cache service. The three local receivers are registered when their fields
     * are null, which onStop ensures. updatePlaybackUi then shows the state known so far, and
     * onServiceConnected refreshes it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBindingStarted) {
            this.serviceBindingStarted = true;
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553025.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Only expandable lists are refreshed on return. A status of EXPANDED triggers a new
     * expansion, and SAVED triggers a load that accepts a saved file up to 86,400,000 ms old. Any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio553025_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache task and unbinds both services. The receivers are unregistered and their fields nulled
     * so onStart registers fresh ones. The cached title view and seek bar are dropped so the next
     * lookups find the views again, and refresh progress is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio553025_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.serviceBindingStarted) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindingStarted = false;
        }
        // Blinking is stopped while currentTimeView is still cached, since stopBlinking does
        // nothing without it.
        this.stopBlinking();
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A running track info lookup is cancelled and the service reference dropped before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, using 0 when no row is
     * fully visible, for example with an empty list. The player state name and the current index
     * are stored too, and name() requires playerState to be non-null.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * When sharing is shown, the share item is forced to an always-visible action with the share
     * icon; otherwise it is removed. The refresh item stays only when needRefreshAction is set.
     * Its reference is kept so startRefreshProgress can expand it, which also replays a request
     * saved in progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Remove the refresh item if no refresh is needed
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, result);
    }

    /**
     * Checks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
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
                RepeatMode repeatMode = getRepeatMode();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text is chosen in this order. First comes the service's now-playing text
            // while the player is prepared, ignored when it is no_track, with the track URI
            // appended for remote tracks. Next comes the list's current track through
            // getListeningText, and last "listening to" with the app name. Example: now playing
            // "Song" on a remote item gives the listening_to text for "Song", a space, then the
            // URI.
            case R.id.share: {
                String nowPlayingText = "";

                // Get the now playing text if it's available
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }

                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null) {
                        if (audio.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audio.uri;
                        }
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audio = this.playlist.getCurrentItem();
                    nowPlayingText = this.getListeningText(audio);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to, AppInfo.getAppName(this, this.stationId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // The position is saved first, so restoreListPosition returns the list to the same row
            // once the expanded list arrives.
            case R.id.refresh:
                saveListPosition();

                this.expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;

            // The shuffle entries set the mode but leave handled false, so the superclass also
            // sees the selection.
            case R.id.shuffle_mode_off: {
                ShuffleMode sm = ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(sm, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                ShuffleMode sm = ShuffleMode.SHUFFLE;
                this.setShuffleMode(sm, null);
                break;
            }

            // The repeat entries apply only when a list is present; without one, the selection
            // falls through to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    RepeatMode rm = RepeatMode.OFF;
                        this.setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    RepeatMode rm = RepeatMode.ONE_TRACK;
                        this.setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    RepeatMode rm = RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            // This entry only shows the no_current_track text in a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return (handled == true) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Creates the adapter on first use or gives the existing adapter the current list, then
     * scrolls to the saved row. With both a list and a service present, it then serves a pending
     * autoplay: the requested track plays only when the service is stopped, or paused on another
     * list. Example: the service is paused on this list and autoPlayTrack is 2, so nothing plays,
     * and the request is still cleared.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this,
                        this.playlist, R.layout.audio_list_row_audio553025);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            restoreListPosition();

            if (this.playlist == null || this.audioService == null) {
                // Nothing to do so just return
                return;
            }

            if (this.autoPlayTrack >= 0) {

                boolean isListPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isListPlaying)) {
                    playTrack(this.autoPlayTrack);
                }

                // Clear out the autoplay request so it isn't activated again
                this.autoPlayTrack = -1;
            } else {
                if (!this.startPlaylistPending) {
                    // Just return if there's nothing to do
                    return;
                }

                boolean isListPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isListPlaying)) {
                    playTrack(0);
                }
            }

            this.startPlaylistPending = false;
    }

    /**
     * A missing preference gives OFF, while a stored name that is not a RepeatMode constant makes
     * valueOf throw. Null is returned only when no preferences object is available.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }

        return (repeatMode);
    }

    /**
     * The stored preference wins. Only when none could be read does the mode come from the list,
     * then from the service, and finally defaults to OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if (this.audioService == null) {
                    repeatMode = RepeatMode.OFF;
                } else {
                    repeatMode = this.audioService.getRepeatMode();
                }
            }
        }

        return (repeatMode);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";

        return (eventName);
    }

    /**
     * Gives the play and pause buttons opposite visibility. Playing counts only when the service
     * is on this list, so while another list plays, the play button still shows here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && this.isCurrentPlaylistPlaying();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until the current-time view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();

            // Just in case we ended up on the blink turn-off phase
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the row that saveListPosition stored, or 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity's own preferences, which hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The key PLAYLIST_MODE holds the shuffle mode name, SEQUENTIAL when unset; an unknown name
     * makes valueOf throw.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }

        return (shuffleMode);
    }

    /**
     * Uses the same fallback order as getRepeatMode: preference, then list, then service, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService == null) {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                } else {
                    shuffleMode = this.audioService.getShuffleMode();
                }
            }
        }

        return (shuffleMode);
    }

    /**
     * Applies the mode to the activity's list first, shuffling it when the mode is SHUFFLE. The
     * service's list then gets the mode too, and is shuffled only when there is no activity list
     * or hasSameOrder reports that its order differs from the activity's. Switching to SEQUENTIAL
     * makes no reorder call here. Finally the mode is saved with commit and an optional toast is
     * shown.
     */
    private void setShuffleMode(ShuffleMode sm, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = sm;

            if (sm == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlistWorkingCopy = null;
        if (this.audioService != null) {
            playlistWorkingCopy = this.audioService.getPlaylist();
        }

        if (playlistWorkingCopy != null) {
            playlistWorkingCopy.shuffleMode = sm;

            if (sm == ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = this.playlist == null;
                if (!shouldShuffle && this.playlist != null) {
                    shouldShuffle = !playlistWorkingCopy.hasSameOrder(this.playlist);
                }
                if (shouldShuffle) {
                    playlistWorkingCopy.shuffle();
                }
            }
        }

        updateShuffleIndicator(sm);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", sm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and any
     * other mode restore the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode sm) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = 0;
            switch (sm) {
                case SHUFFLE:
                    color = this.activeColor;
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while ALL_TRACKS and OFF use the plain repeat
     * icon. The tint set after the switch decides the final color: active for either repeat mode
     * and inactive for OFF. For ALL_TRACKS it replaces the colorPrimary filter set inside the
     * case.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = 0;
            switch (repeatMode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;

                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the list, then updates the indicator. The mode name
     * is saved under REPEAT_MODE with commit, and the optional message is shown.
     */
    private void setRepeatMode(RepeatMode rm, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(rm);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = rm;
        }

        updateRepeatIndicator(rm);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * For the progress dialog, this picks and starts the lookup for trackInfoItem. Live streams
     * use StreamInfoTask unless isNewHtml rejects the URI, assets use AssetInfoTask on a file
     * descriptor, and anything else uses FileInfoTask. The task is kept in trackInfoTask so
     * cancelling the progress dialog can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = trackInfoItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Only query the stream if its URL hasn't failed before
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;

                            StreamInfoTask task = new StreamInfoTask(new TrackInfoLoadListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        } else {
                            // A stream URI that matches lastBad7Html is not queried again; the
                            // dialog opens with empty metadata.
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;

                        TrackInfoCallback listener = new TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetPath = audioItem.uri;
                                String audiofolder = playlist != null ? playlist.folder : null;
                                // Asset paths are taken relative to the playlist folder when it
                                // has one: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (audiofolder != null && !"".equals(audiofolder)) {
                                    assetPath = audiofolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the request, and the
                                // dialog is still shown from the UI thread, with empty metadata.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // There is no item to look up, so the progress dialog is dismissed and the
                    // failure reported.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Transport controls. Play hands this list to the service and starts at the current index, or
     * at 0 when there is no list. Previous and next go to the service only when it is on this
     * list. Otherwise the list's own position moves and the rows are redrawn, and a later play
     * starts from there.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Mark the playlist as the current playlist for the service
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {

                if (this.isCurrentPlaylistPlaying()) {
                    // The list is playing, so let the service go to the previous track
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    // In this case the list is not playing so just change the playlist. The user
                    // can press play to start the track at its new position.
                    if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio553025.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {

                if (this.isCurrentPlaylistPlaying()) {
                    // The list is playing, so let the service go to the next track
                    Intent intent =
                            new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    // In this case the list is not playing so just change the playlist. The user
                    // can press play to start the track at its new position.
                    if (this.playlist != null) {
                        this.playlist.next(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio553025.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // mode in a toast.
                ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * A negative index is ignored; any other index is passed to playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Requests a rebuild of the list from the resource arrays. Before the request, an empty list
     * with the same id, source, modes and owner is published as the manager's current playlist.
     * The resource ids and file name travel in the intent with SAVE_AFTER_EXPANDING set, so the
     * manager saves the result itself. Refresh progress then runs until PLAYLIST_EXPANDED or ERROR
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brirenex.lagutherain.Audio553025.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio553025_PlaylistManager.class);

        // Preinitialize the next playlist
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio553025/playlist_32";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist nextPlaylist = builder.build();
        Audio553025_PlaylistManager.setCurrentPlaylist(nextPlaylist);

        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553025_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553025_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553025_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553025_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio553025.this.startService(intent);

        startRefreshProgress();
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id, and
     * onContextItemSelected reads both back. Track info needs a non-null item, and the ringtone
     * entry needs a phone-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled && this.hasCellularPhone()) {
                    menu.add(GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        String name = getString(nameId);
        return (name);
    }

    /**
     * Checks, in order, that external storage is mounted, a list exists, the index is valid and
     * has an item, the item is not a live stream, and, for ringtones, that the device has a phone.
     * The first failure shows its toast. An item that passes goes to SetRingtoneService with the
     * list folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasCellularPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", soundType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String errorFormat = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(Audio553025.this, errorFormat, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio553025.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            String errorFormat = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(Audio553025.this, errorFormat, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Context menu group ids; the item id of each entry is the track index.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;

    /**
     * Dispatches on the group id and uses the item id as the track index; an item id of -1 and
     * unknown groups go to the superclass. The three sound entries check the write-settings
     * permission first and storage permission second, passing request code 1, 2 or 3. Example: on
     * API 23 or later without the settings permission, a ringtone request opens the settings
     * screen, and onActivityResult with code 50 continues with applyWithStoragePermission(1,
     * index).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        int groupId = item.getGroupId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            case GROUP_ID_TRACK_INFO:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        this.trackInfoItem = audioItem;
                        this.showDialog(Audio553025.DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case GROUP_ID_RINGTONE:
                if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                }
                break;

            case GROUP_ID_NOTIFICATION:
                if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                }
                break;

            case GROUP_ID_ALARM:
                if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                }
                break;

            case GROUP_ID_SHARE:
                if (this.shareEnabled) {
                    Intent shareIntent = null;

                    // Sharing uses getListeningText for the chosen track and falls back to
                    // "listening to" with the app name. A missing list or item shows an error
                    // instead.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            String nowPlayingText = getListeningText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                        getString(R.string.listening_to, AppInfo.getAppName(this, this.stationId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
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

            // Downloads a downloadable, non-live track and plays it once it is cached. The play
            // intent for this track and list also carries a pending intent that reloads the saved
            // playlist file. The play intent itself is wrapped in a PendingIntent and given to the
            // cache service, directly when bound or through a DOWNLOAD start request otherwise.
            // Separate RequestCodes.next() values keep the two PendingIntents apart, because
            // Android treats PendingIntents that differ only in extras as the same.
            case 11:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            final String trackTitle = audioItem.title;

                            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", id);
                            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                            }

                            String actionPrefix = Audio553025_PlaylistManager.getActionPrefix();
                            intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.brirenex.lagutherain.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio553025_PlaylistManager.createLoadIntent(
                                    this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // Start playing once the file is downloaded
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    // Start the download through the cache service with autoplay
                                    Intent startIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI",
                                            audioItem.uri);
                                    startIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY",
                                            true);
                                    startIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    this.startService(startIntent);
                                }

                                this.getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Downloads a downloadable, non-live track without playing it. The download goes
            // through the bound cache service or, when the service is unbound, through a DOWNLOAD
            // service request with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.downloadItem(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            // A download is cancelled only when the cache service is bound.
            case 13:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Both groups play the track at the item's index.
            case 14:
            case 15:
                this.playTrack(id);

                this.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;

            case 16: // Pause track
                if (this.audioService != null && this.playlist != null) {
                    // Acts only when the service is on this list and the index is its current
                    // track.
                    boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(id);
                    if (isPlaying) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case 17: // Stop track
                if (this.audioService != null && this.playlist != null) {
                    // Uses the same check as pausing: only the service's current track on this
                    // list is stopped.
                    boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(id);
                    if (isPlaying) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case 18: // Reset track time
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    // If this list's track is the one playing, it is sought to 0 and its stored
                    // position cleared. For any other track, only the stored integer for its URI
                    // is reset, which needs the cache service. The rows are redrawn when either of
                    // these happened.
                    boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(id);
                    if (isPlaying) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemInt(this.playlist.getUri(id), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        // If the track is not playing, still reset its stored position
                        this.audioCacheService.setItemInt(this.playlist.getUri(id), 0);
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

            // Deletes the cached file for the track, through the bound service or through a DELETE
            // service request.
            case 19:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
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
     * One Toast is created lazily and reused, so a new message replaces the text of the previous
     * one. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved file, passing the accepted age in milliseconds.
     * PlaylistManagerReceiver handles the replies.
     */
    private void loadPlaylist(long refreshRate) {
        Intent intent = new Intent(
                "com.brirenex.lagutherain.Audio553025.PlaylistManager.action.LOAD",
                null, this, Audio553025_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshRate);
        this.startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The track info view is kept in trackInfoView because updateTrackInfoViews and
     * onSaveInstanceState read it. Closing that dialog with OK or by cancelling clears
     * showingTrackInfo. Cancelling the progress dialog stops the running lookup and removes the
     * dialog so the next showDialog builds a fresh one; it does nothing when no task is recorded.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        LayoutInflater inflater;
        switch (id) {
            case Audio553025.DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(Audio553025.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio553025.this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case Audio553025.DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio553025.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    /**
     * True from showTrackInfo until the dialog is dismissed. It is saved so a recreated activity
     * refills the restored dialog.
     */
    boolean showingTrackInfo;

    /**
     * Request code 50 belongs to the write-settings screen that requestWriteSettingsPermission
     * opens. If the permission is now held and a request is pending, the storage permission step
     * follows; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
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
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm, and a grant sets that
     * sound for pendingTrackIndex. The pending values are cleared after every result, whether
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}
