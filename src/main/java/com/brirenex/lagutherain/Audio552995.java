/*
 * Hosts a playlist screen that lists tracks in a RecyclerView, sends play, pause, stop, previous
 * and next intents to a bound AudioService, and uses a bound AudioCacheService for downloads. The
 * playlist is built from resource arrays in onCreate, or loaded and expanded by
 * Audio552995_PlaylistManager, whose broadcasts PlaylistManagerReceiver applies.
 * AudioServiceReceiver updates the seek bar, times, title and buttons only while the service holds
 * a matching playlist. Track info runs from a context menu choice through dialog 3 and a
 * background task to dialog 2. onCreate must create broadcastManager before onStart registers
 * receivers and binds, and onStop undoes both.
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
 * The activity is its own listener for everything. PlaylistAdapter reports row taps to onItemClick
 * and long presses to onCreateItemContextMenu, and the control buttons and mode indicators bound
 * in onCreate report to onClick.
 */
public class Audio552995 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    
    // RecyclerView related.
    protected RecyclerView playlistView;
    /**
     * Kept so that saveListScrollPosition can read the first fully visible row and
     * restoreListScrollPosition can scroll back to it. It is set once in onCreate, and both
     * methods skip their work while it is null.
     */
    protected LinearLayoutManager playlistLayoutManager;

    // Menu items.
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction ran before the refresh menu item existed. onCreateOptionsMenu
     * checks it and expands the item then, and hideRefreshAction clears it. It is saved and
     * restored with instance state as StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    
    // Options
    private boolean needRefreshAction;
    /**
     * These flags gate the toolbar share action and the ringtone, notification, alarm and share
     * context entries. They start true, and this class never reassigns them, so every entry is
     * offered subject to its other checks, such as telephony for the ringtone.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * -1 means not set. onCreate replaces it with AppInfo.getAppNameResId(this), and the share
     * texts pass it to AppInfo.getAppName. applyColorTheme has a parameter with the same name and
     * never writes this field.
     */
    int accentColor = -1;
    /**
     * Both colors are replaced by applyColorTheme. The active color tints play, pause, previous,
     * next, title and times, and the active mode of an indicator. The inactive color tints the
     * shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Light vibrant swatch color that onToolbarSwatchReady stores and applies as the background of
     * the playback controls layout.
     */
    private int toolbarColor;

    /**
     * Despite the names, pendingRequestCode holds the set type (1 ringtone, 2 notification, 3
     * alarm) and pendingRequestType holds the playlist position. Both are -1 while no sound
     * request is waiting. They carry the request across the write settings screen and the
     * permission dialog, and are reset to -1 when the flow ends or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    
    private static boolean ready = true;

    /**
     * Shared by all instances. isParentReachable passes it this activity and the string material.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with the no_track string: refreshPlaybackUi replaces the title only when it is
     * null or no_track, and the Stopped and now-playing handlers treat any other value as text
     * already on screen.
     */
    private String statusText;

    // Set to play the first list item as soon as the service connects.
    private boolean pendingAutoPlay;

    // Service binding and receiving.
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind again while the first bind is pending. onStop unbinds when either this or
     * serviceBound is set, and clears both.
     */
    private boolean serviceBindRequested = false;

    /**
     * Service object taken from the binder. onServiceDisconnected leaves it set and only onDestroy
     * clears it, so a null check alone does not show whether the service is bound. playTrack uses
     * serviceBound for that question.
     */
    private AudioService audioService;
    /**
     * Binding handshake for AudioService. It stores the service, redraws the playback controls,
     * reconciles the two playlists, starts any waiting auto-play and finally refreshes the shuffle
     * and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // refreshPlaybackUi runs right after the service is stored, so the controls reflect
            // the connection before the playlist work below. If the playlist is swapped below,
            // later broadcasts bring the controls up to date.
            refreshPlaybackUi();
            // Update UI.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start blinking play time.
                if (timeBlinker != null) {
                    // A paused service that holds this playlist blinks the time, the same as a
                    // Paused broadcast would, so a screen that reconnects to paused playback shows
                    // the pause state at once.
                    timeBlinker.start();
                }
            }

            // Reconciles the two playlists. If the service's list is non-empty and the same list,
            // it replaces the activity's playlist, so both sides use one object and the adapter is
            // pointed at it. An empty or missing service playlist is replaced by the activity's. A
            // non-empty different list is left in place, and the service keeps playing it.
            if (playlist != null && audioService != null) {
                // Check if service playlist matches.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack from the launching intent wins over pendingAutoPlay.
                // Whichever is used is cleared, together with pendingAutoPlay, so a later
                // reconnect does not replay it. Example: autoPlayTrack 3 plays index 3 and is
                // reset to -1. With no explicit track and pendingAutoPlay set, index 0 plays.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            
            // The indicators are refreshed last because getShuffleMode and getRepeatMode can fall
            // back to the playlist adopted just above.
            refreshPlaymodeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference, which is why playTrack
            // can still reach it and bind again when serviceBound is false.
            serviceBound = false;
        }
    };
    /**
     * Each receiver is created and registered in onStart only while it is null. onStop unregisters
     * it and sets it back to null, so registration happens once per start and never twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * LocalBroadcastManager for this app. It is created in onCreate, which must run before onStart
     * registers the three receivers with it and before onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * First step of the sound flow, used when system settings can't be written. It remembers the
     * type and position, asks the user, and on OK opens the write settings screen for this package
     * with request code 50. onActivityResult matches that code to continue. OK, Cancel and back
     * all reach the listeners below.
     */
    private void requestWriteSettingsAndSet(final int setType, final int setPosition) {
        // Ask the user to allow this app to modify system settings.
        pendingRequestCode = setType;
        pendingRequestType = setPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, 
                            int which) {
                        // showPermissionDialog gives this listener to both buttons. Anything but
                        // BUTTON_POSITIVE, including Cancel, counts as a refusal and clears the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // Permission not granted. Clear request vars.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Permission not granted. Clear request vars.
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime check, and writing is taken as allowed. From API 23 on,
     * Settings.System.canWrite decides. Callers go straight to the storage step when this returns
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Second step of the sound flow. If storage permission is already granted, it sets the sound
     * at once and clears the pending values. Otherwise it requests the permission, showing the
     * rationale dialog first when the platform asks for one. The request code is the set type, 1
     * to 3, which onRequestPermissionsResult switches on. The pending values stay set until that
     * result arrives.
     */
    private void requestStoragePermissionAndSet(final int setType, final int setPosition) {
        // Storage permission is needed to set an audio file as a sound.
        pendingRequestCode = setType;
        pendingRequestType = setPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, 
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals setType here, so the result
                                        // arrives with the same 1 to 3 code as the direct request
                                        // in the else branch.
                                        ActivityCompat.requestPermissions(Audio552995.this, 
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Permission not granted. Clear request vars.
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Permission not granted. Clear request vars.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, 
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        setType);
            }
        } else {
            // Permission has already been granted. Set the track directly.
            switch (setType) {
                // Set types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm,
                // matching the context menu groups. setTrackAs takes the position first and the
                // type second. Any other type does nothing but still clears the pending values.
                case 1:
                    setTrackAs(setPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(setPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(setPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear request vars.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Builds a two-button prompt. The same click listener serves OK and Cancel, so it must branch
     * on which. The cancel listener covers back presses and other cancellations that never reach a
     * button.
     */
    private void showPermissionDialog(String prompt,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * View references looked up lazily by the setters below and by refreshPlaybackUi. onStop nulls
     * titleView and seekBar so they are found again after a restart. currentTimeView,
     * totalTimeView and the buttons are kept.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Turns AudioService broadcasts into UI updates. Every action is dropped unless the service
     * holds the same playlist as this activity, so playback of another playlist leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore irrelevant broadcasts.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must hold an exact PlaybackState constant name, since valueOf
                // accepts nothing else.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                // Playing and Preparing show the pause button and stop the blink. Paused shows
                // play and starts the blink. Stopped resets progress and time, shows play and
                // blanks the title unless it reads no_track. Other states only cause the redraw
                // below.
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Preparing:
                        // Update UI.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop blinking play time.
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        // Update UI.
                        updatePlayPauseButtons(false);
                        // Start blinking play time.
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        // Update UI.
                        if (seekBar == null) {
                            // The seek bar is looked up again here because onStop clears the
                            // cached reference and a Stopped broadcast can arrive before
                            // refreshPlaybackUi runs.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stop blinking play time.
                        stopTimeBlink();
                        // Clear current track description
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            // Any shown text other than no_track is cleared here, error messages
                            // included. A null statusText or no_track is left as it is.
                            setTrackTitle("");
                        }
                        break;
                        
                    default:
                        break;
                }
                
                // Bounce list view item to force a redraw.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is applied only when a seek bar exists.
                    // TimeFormatter turns it into the current time text.
                    int seekPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text =
                        intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Example: a null or empty text becomes no_track. With the service Stopped and
                // statusText showing an error, any non-empty text becomes "", and
                // setTrackTitle("") then clears statusText as well.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && 
                        audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && 
                        !statusText.equals(getString(R.string.no_track))) {
                    // Don't display description when player is stopped 
                    // but a status message is displayed.
                    text = "";
                }
                setTrackTitle(text);

            } else if (ACTION_TRACK_CHANGED.equals(action)) {
                // Nothing to do.

            } else if (ACTION_ERROR.equals(action)) {
                // The error text becomes both the shown title and statusText. A missing extra
                // changes nothing.
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * True only when service and playlist both exist and isSamePlaylist matches. The playback
     * state is not checked, so a stopped service that holds this playlist still counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && 
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * The list shown and played. onServiceConnected may swap in the service's own object for the
     * same list, and the playlist manager broadcasts replace it with the loaded or expanded list.
     */
    private Playlist playlist;

    /**
     * Prepares a freshly loaded playlist for a service that may already be playing. With no
     * service playlist, the new list is handed over as is. A service playlist for a different list
     * stops the method without touching the service. Otherwise the current track index is carried
     * over and the player state copied, and then the new list replaces the service's. A null
     * service or null list returns at once.
     */
    private void matchPlaylists(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // isIdentical is tested against the playlist field, which callers have already set to
            // newPlaylist. The index lookup below only runs when the two are not already the same.
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Keep the service current track if it still matches, otherwise look it up.
                int currentTrack = servicePlaylist.getCurrentIndex();
                if (currentTrack == -1 || !AudioItem.areSame(
                        servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Try to find the service current item in the new playlist.
                        currentTrack = newPlaylist.indexOf(currentItem);
                        if (currentTrack == -1) {
                            // If not found, try to find the track by url.
                            currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentTrack = -1;
                    }
                }

                // Set current playlist position.
                if (newPlaylist.isValidIndex(currentTrack)) {
                    newPlaylist.setCurrentIndex(currentTrack);
                }
            }
            // Reached for any non-null service playlist that is identical or the same list, so the
            // new object reports the service's current player state.
            newPlaylist.playerState = audioService.getState();
        }
        // startPosition is reset whenever the service takes the new list, so playback does not
        // resume at a position carried over from earlier.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the new playlist, NOT_LOADED
     * starts an expansion, SAVED is ignored, and an expanding error hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Update the service only if it has no playlist or plays this one.
                boolean updateServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the user's current choice is copied onto
                // the loaded list instead of whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update playlist.
                Playlist loadedPlaylist = 
                        Audio552995_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Match playlists.
                    matchPlaylists(playlist);
                    refreshPlaylistAdapter();
                    
                    refreshPlaymodeIndicators();

                    // Saving right after loading writes the list back with the modes just applied,
                    // and makes it the manager's current playlist again through savePlaylist.
                    savePlaylist();

                    // Skipped when the service plays another list. matchPlaylists also returns
                    // early in that case, so the other list keeps playing.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    
                    // Update UI.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking play time.
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
                
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // Playlist is not created or file has been deleted. Run expander.
                expandPlaylist();

            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Update the service only if it has no playlist or plays this one.
                boolean updateServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Same order as the LOADED branch: the service check and the modes are taken
                // before the new list replaces the old one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = 
                        Audio552995_PlaylistManager.getCurrentPlaylist();
                // Unlike the LOADED branch, this one does not call savePlaylist, because
                // expandPlaylist already asked the manager to save through
                // EXTRA_SAVE_AFTER_EXPANDING. The refresh action is hidden afterwards even when no
                // playlist arrived.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Match playlists.
                    matchPlaylists(playlist);
                    refreshPlaylistAdapter();

                    // Update status indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    //  Update audio service.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // Hide the refresh action.
                hideRefreshAction();
                
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do.

            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (stateName != null) {
                    // The status extra must be an exact PlaylistStatus name for valueOf. A missing
                    // extra is ignored, and only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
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

    /**
     * Item whose track info is being fetched. It is set by the track info context entry and read
     * when dialog 3 is prepared. It is cleared when a result is handled, when the lookup is
     * cancelled or fails to start, and in onDestroy. It is saved as GettingTrackInfo.
     */
    private AudioItem pendingTrackInfoItem;
    /**
     * Stream uri compared by isNewErrorHtml. A live stream whose uri equals it is shown without a
     * lookup. Saved and restored as LastBad7Html.
     */
    volatile String lastErrorHtml;
    /**
     * True while dialog 2 should show the trackInfo fields. The track info paths set it before
     * showDialog(2), the dialog's OK and cancel handlers clear it, and onCreate restores it from
     * instance state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of dialog 2's scroll view. prepareTrackInfoDialog sets it to 0,
     * onSaveInstanceState captures it from the live view, onCreate restores it, and the runnable
     * posted by updateTrackInfoViews applies it.
     */
    int trackInfoScrollY;
    /**
     * Text shown in dialog 2, written by the track info listeners and showTrackInfo and kept
     * across recreation through instance state. Null or empty values hide their section. An empty
     * title falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated when dialog 2 is first created and null before that, so updateTrackInfoViews does
     * nothing until then.
     */
    private View trackInfoView;
    /**
     * The running lookup, if any. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared through clearTrackInfo when a result is handled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Phase of the blink. Each run applies it and then flips it, so starting from false the first
     * run hides the time and the next shows it.
     */
    private boolean timeBlinkVisible = false;
    /* Handles time blinking. */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Hide/show the playback time to indicate pause.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    
    /**
     * Stops the blink and forces the time visible, so a blink that ended on the hidden phase does
     * not leave the time hidden. Nothing happens while the time view has not yet been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            // Stop blinking progress
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position about once a second. It sets the seek bar and time text, then
     * reposts itself on the seek bar only while the service reports playing, so the loop ends on
     * pause or stop. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position. The time then reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Update again after 1 second if playing.
                    if (audioService.isPlaying()) {
                        // The seek bar's message queue carries the repost, so the next poll runs
                        // on the UI thread.
                        seekBar.postDelayed(Audio552995.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * The stored preference comes first. readRepeatModePref returns null only when no preferences
     * object is available, so the playlist, service and OFF fallbacks apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readRepeatModePref();
        if (result == null) {
            // If no repeat mode has been set, check if something
            // is currently playing.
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
     * Same fallback order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readShuffleModePref();
        if (result == null) {
            // If no shuffle mode has been set, check if something
            // is currently playing.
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

    private void refreshPlaymodeIndicators() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Reads the stored shuffle name under PLAYLIST_MODE, defaulting to SEQUENTIAL. The stored text
     * must still be a ShuffleMode constant name for valueOf. setPlaylistMode writes it.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = 
                getPreferences5();
        if (preferences != null) {
            result = Playlist.ShuffleMode
                    .valueOf(preferences.getString(
                            PREF_PLAYLIST_MODE, 
                            Playlist.ShuffleMode.SEQUENTIAL
                                .name()));
        }
        return result;
    }
    
    /**
     * Same as readShuffleModePref, for the repeat mode under REPEAT_MODE, defaulting to OFF.
     * setRepeatMode writes it.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = 
                getPreferences5();
        if (preferences != null) {
            result = Playlist.RepeatMode
                    .valueOf(preferences.getString(
                            PREF_REPEAT_MODE, 
                            Playlist.RepeatMode.OFF
                                .name()));
        }
        return result;
    }
    
    /**
     * The mode keys live in the named file PREFS_NAME. That file is separate from the activity's
     * own getPreferences file, which holds listIndex, playerState and currentTrack.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_NAME = 
            "com.brirenex.lagutherain.AudioActivity";
    private SharedPreferences getPreferences5() {
        return getSharedPreferences(PREFS_NAME, 
                        Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index. A
     * row value of -1, meaning no row is fully visible or the list is empty, is stored as 0.
     * commit writes synchronously. restoreListScrollPosition reads back only listIndex.
     */
    private void saveListScrollPosition() {
        if (playlistLayoutManager != null) {
            int listIndex = playlistLayoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = 
                    getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
    }

    /**
     * Scrolls to the saved row, or 0 if none was saved. refreshPlaylistAdapter calls it after
     * setting or updating the adapter, so the position is reapplied each time the playlist
     * changes.
     */
    private void restoreListScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private PlaylistLoader pendingCacheRequest;

    private AudioCacheService audioCacheService;
    /**
     * Connection to the cache service. On connect, selectCache with audio_cache.dat runs before
     * mergeAndDelete is given ACTIVITY_CACHE_FILE. The rest of the class reaches the service
     * through audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Initialize the cache once connected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete(ACTIVITY_CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect clears the flag and the pending loader but leaves audioCacheService set.
            // The code below checks only for null.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };
    private boolean cacheBound;

    /**
     * False for no cache service or for a null or empty name. Otherwise it asks the service for
     * the item's path and checks that file on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the audio service is playing. It returns whether any record changed, and
     * onPostExecute uses that to decide on a redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio552995 activity;
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed Boolean from doInBackground. Rows are redrawn only when
            // something changed, the task was not cancelled and the list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // With the keep downloads setting off, every file counts as missing, so cached flags
            // are cleared and DOWNLOADED records go back to NONE. The auto-download setting only
            // affects QUEUED records.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Check if user keeps downloaded items.
                final boolean keepDownloads = CacheSettings.isCacheEnabled();
                // Check if user queues items automatically.
                final boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                // Read service item status, then synchronize UI and service info.
                if (activity.audioService != null) {
                    // Check to see if audio service is playing activity item list.
                    AudioItem currentItem = null;
                    // When the service plays another list, an empty item stands in for the current
                    // one, and the STOPPED rule below applies to every PLAYING or STREAMING
                    // record.
                    boolean serviceIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (serviceIsPlaying) {
                        // If audio service is playing, get current item.
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // If audio service is not playing, use an empty item.
                        currentItem = AudioItem.empty();
                    }
                    // For each playlist item, check if the cache state needs to be updated.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Check if the AsyncTask has been cancelled.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            // Check if cache needs to be reset or backups updated.
                            if (activity.audioCacheService.hasItem(url)) {
                                // Get the cache state.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Reset cache if things don't add up.
                                if (cacheItem.cached) {
                                    // If item is backed up but file doesn't exist, clear backup flag.
                                    boolean fileExists = keepDownloads
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    // A record flagged as cached loses the flag when its file is
                                    // gone, or when keeping downloads is off.
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unflagged DOWNLOADED record is flagged when its file
                                    // exists and reset to NONE when it does not. changed is set
                                    // either way.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If item is downloaded but file doesn't exist, clear downloaded status.
                                        boolean fileExists = keepDownloads
                                                && activity.cachedFileExists(cacheItem.fileName);
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // QUEUED records start downloading only with auto-download on, and
                                // only for downloadable items that are not live streams. A PLAYING
                                // or STREAMING record is set to STOPPED unless it is the current
                                // item of the list the service is playing.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Start queued downloads.
                                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                // Check if previously playing item is no longer playing and update 
                                // its status.
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!serviceIsPlaying || !itemIsCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // If the audio service is playing
                            // and item is current item, update its play state.
                            if (serviceIsPlaying && itemIsCurrent) {
                                // The current item of the played list gets STREAMING or PLAYING
                                // while the service plays, and PAUSED while paused. In other
                                // states its record is left alone.
                                final AudioCacheService cacheService = activity.audioCacheService;
                                final CacheItem.CacheState playState;
                                // Check to see if the media player is playing,
                                // and whether it is streaming.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setItemStatus(url, playState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                    cacheService.setItemStatus(url, playState);
                                    changed = true;
                                }
                            }
                        }
                    }
                // If there is no audio service, update the cache state only.
                } else {
                    // Without an audio service only the file consistency rules run, and play
                    // states are not touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Check if the AsyncTask has been cancelled.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Check if cache needs to be reset or backups updated.
                            if (activity.audioCacheService.hasItem(url)) {
                                // Get the cache state.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Reset cache if things don't add up.
                                if (cacheItem.cached) {
                                    // If item is backed up but file doesn't exist, clear backup flag.
                                    boolean fileExists = keepDownloads
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If item is downloaded but file doesn't exist, clear downloaded status.
                                        boolean fileExists = keepDownloads
                                                && activity.cachedFileExists(cacheItem.fileName);
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }
        
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Dispatches the control buttons and indicators by view id. Play hands the activity playlist
     * to the service and starts its play action at the current index, or 0 with no playlist. Pause
     * and stop go to the service whenever it is referenced. Previous and next go to the service
     * only when it holds this playlist; otherwise they move the playlist's index locally and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Play.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                // Pause player.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                // Stop player.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                    
                        // Bounce list view item to force a redraw.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                    
                        // Bounce list view item to force a redraw.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. The repeat
                // indicator below cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change
                // shows a toast with the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String onMessage = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(shuffleMode, onMessage);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String offMessage = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(shuffleMode, offMessage);
                }

            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String singleMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, singleMessage);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String allMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, allMessage);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        String offMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, offMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the options menu. Refresh saves the scroll position before re-expanding. The shuffle
     * items leave handled false, so the superclass also sees them. The repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListScrollPosition();
                expandPlaylist();

                // Send analytics event.
                String eventName = getEventName(); 
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows the no_current_track toast; no scrolling happens.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            case R.id.share:
                // With a prepared service, the text comes from its now-playing text and current
                // item. Example: title Song and a remote item with uri u give the listening_to
                // text for Song, a space, then u. A title equal to no_track gives only u, and an
                // empty result falls back to listening_to with the app name.
                if (audioService != null && audioService.isPrepared()) {
                    // Format share text using service values.
                    String shareText = "";
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }

                    if (shareText.length() == 0) {
                        // If no format was possible, provide default text.
                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                    }

                    // Construct the intent.
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);

                } else {
                    // Format share text using playlist values.
                    String shareText = "";
                    // Otherwise the playlist's current item is formatted by buildNowPlayingText.
                    // An index of -1, or an empty result, uses the app name text.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(playItem);
                    }

                    if (shareText.length() == 0) {
                        // If no format was possible, provide default text.
                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                    }
                    
                    // Construct the intent.
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                }
                if (intent != null) {
                    startActivity(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the analytics event name audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Context menu entries carry the list position as item id and the action as group id.
     * onCreateItemContextMenu in this class adds only groups 1, 2, 3, 4 and 6; the other groups
     * are handled if a menu supplies them. An id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            // Unable to get position from menu data.
            // Call superclass to allow app to successfully release the menu.
            return super.onContextItemSelected(menuItem);
        }

        // Handle context menu action
        switch (menuItem.getGroupId()) {
            case 1:         // Ringtone.
                if (ringtoneEnabled) {
                    // Without permission to write system settings, ask for it first.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;
                
            case 2:         // Notification.
                if (notificationEnabled) {
                    // Without permission to write system settings, ask for it first.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;
                
            case 3:         // Alarm.
                if (alarmEnabled) {
                    // Without permission to write system settings, ask for it first.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;
                
            case 4:         // Share.
                if (shareEnabled) {
                    // Shares the chosen row, not the playing one: the buildNowPlayingText output,
                    // or the app name text when that is empty.
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, 
                                                      AppInfo.getAppName(this, accentColor));
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(intent);
                        } else {
                            // Can't get selected item.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // No playlist.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                
            case 6:         // Track info.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // The item is parked for onPrepareDialog(3), which starts the lookup when
                        // showDialog prepares the progress dialog.
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
                
            case 11:        // Download and play.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    // Download and play needs a downloadable item that is not a live stream. Other
                    // rows do nothing.
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Build the play command the cache service sends when the download completes.
                        int onCompleteRequestCode = RequestCodes.next();
                        Playlist serviceKey = playlist;
                        String title = cacheItem.title;

                        // The play intent targets AudioService with ACTION_PLAY. It carries the
                        // row position, the playlist id, the manager's action prefix, the title
                        // when non-empty, and a PendingIntent that loads PLAYLIST_FILE through the
                        // playlist manager.
                        Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        // Set representation of the playlist to use in the service intent.
                        if (serviceKey != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, serviceKey.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, 
                            Audio552995_PlaylistManager.getActionPrefix());

                        // Add title to intent.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }

                        // Make intent to load playlist when activity is not available.
                        Intent loadPlaylistIntent = Audio552995_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILE);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, 
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent onCompleteIntent = PendingIntent.getService(
                                this, onCompleteRequestCode, playIntent, 0);
                        if (onCompleteIntent != null) {
                            // A bound cache service gets the completion intent directly. Otherwise
                            // the same request goes out as an ACTION_CACHE_DOWNLOAD intent with
                            // autoplay set and the completion intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true, onCompleteIntent);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, 
                                        getApplicationContext(), AudioCacheService.class);
                                // AudioCacheService requires the item URL.
                                intent.putExtra(EXTRA_FROM_URI, cacheItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, onCompleteIntent);
                                startService(intent);
                            }
                            // Send analytics event.
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                
            case 12:        // Download.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null) {
                        if (downloadItem.isDownloadable()) {
                            if (!downloadItem.type.isLiveStream()) {
                                // Only downloadable items that are not live streams are
                                // downloaded. The unbound case sends ACTION_CACHE_DOWNLOAD with
                                // autoplay false and no completion intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(downloadItem.uri);
                                } else {
                                    Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, 
                                            getApplicationContext(), AudioCacheService.class);
                                    // AudioCacheService requires the item URL.
                                    intent.putExtra(EXTRA_FROM_URI, downloadItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
                
            case 13:        // Cancel download.
                if (playlist != null) {
                    // Cancelling needs a bound cache service; without one this choice does
                    // nothing.
                    if (audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                }
                break;

            case 14:        // Play.
            case 15:        // Stream and play.
                // Play and stream-and-play both go through playTrack, so this code does not choose
                // between them.
                playTrack(position);
                // Send analytics event.
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case 16:        // Pause.
                // Send pause command to audio service if it plays the selected track.
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause and stop act only when the service holds this list and the chosen
                        // row is its current index. Both reset startPosition and turn auto-play
                        // off before sending the command.
                        boolean selectedItemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        selectedItemIsPlaying = selectedItemIsPlaying && playlist.isCurrentIndex(position);
                        if (selectedItemIsPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // Pause player.
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                
            case 17:        // Stop.
                // Send stop command to audio service if it plays the selected track.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean selectedItemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        selectedItemIsPlaying = selectedItemIsPlaying && playlist.isCurrentIndex(position);
                        if (selectedItemIsPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // Stop player.
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                
            case 18:        // Rewind to start.
                boolean itemChanged = false;
                // For the current row of the played list the service seeks to 0. In both branches
                // the item's stored value is set to 0 when the cache service is bound, and the
                // rows are redrawn when anything changed. Without a playlist or service nothing
                // happens.
                if (playlist != null && audioService != null) {
                    boolean selectedItemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    selectedItemIsPlaying = selectedItemIsPlaying && playlist.isCurrentIndex(position);
                    if (selectedItemIsPlaying) {
                        // Reset the player to the start of the track.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getUri(position), 0);
                        }
                        itemChanged = true;
                    } else if (audioCacheService != null) {
                        // Reset the saved position of the item.
                        audioCacheService.setItemInt(playlist.getUri(position), 0);
                        itemChanged = true;
                    }
                    // If item status has been changed, refresh the UI.
                    if (itemChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:       // Delete.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        // Delete goes to the bound cache service, or out as an ACTION_CACHE_DELETE
                        // intent with the item uri when unbound.
                        if (audioCacheService == null) {
                            // Delete the audio file.
                            Intent intent = new Intent(ACTION_CACHE_DELETE, null, 
                                    getApplicationContext(), AudioCacheService.class);
                            // AudioCacheService requires the item URL.
                            intent.putExtra(EXTRA_FROM_URI, cacheItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(cacheItem.uri);
                        }
                    }
                }
                break;
                
            default:
                return super.onContextItemSelected(menuItem);
        }
        
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Toolbar overrides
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
     * A light vibrant swatch of -1 means none, so the controls keep their background. The vibrant
     * swatch, -1 or not, goes to applyColorTheme, which treats -1 as use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantSwatchRgb, int vibrantSwatchRgb) {
        // Use the first swatch as background of the playback controls.
        if (lightVibrantSwatchRgb != -1) {
            toolbarColor = lightVibrantSwatchRgb;
            LinearLayout playbackLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackLayout != null) {
                playbackLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(vibrantSwatchRgb);
    }
    
    /**
     * Works out the active and inactive colors and tints the controls. The parameter hides the
     * accentColor field, which stays unchanged. With -1 the toolbar theme's primary text color is
     * used; if the theme can't be resolved, activeColor keeps its previous value. inactiveColor is
     * then derived from activeColor through the theme, or equals it without one.
     */
    private void applyColorTheme(int accentColor) {
        // Update the play button icons and indicators.
        if (accentColor == -1) {
            // Get current theme color to determine playback control colors.
            int theme_style_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme_style_id != 0) {
                Context theme_attrs = ThemeUtils.getThemedContext(this, theme_style_id);
                accentColor = ThemeUtils.getPrimaryTextColor(theme_attrs);
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }
        // Use active color as default inactive color.
        inactiveColor = activeColor;
        // Derive the inactive color from the toolbar theme.
        int theme_style_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme_style_id != 0) {
            Context theme_attrs = ThemeUtils.getThemedContext(this, theme_style_id);
            inactiveColor = ThemeUtils.getInactiveColor(theme_attrs, activeColor);
        }
        // Set some colors based on current theme and color style.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // Play, pause, previous and next are tinted with SRC_IN, so their shapes keep their
            // alpha and take the active color.
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // The indicators start in the inactive color. updateShuffleIndicator and
            // updateRepeatIndicator later switch the one whose mode is on to the active color.
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Created on the thread that constructs the activity, so posted work runs on the UI thread.
     * The track info paths use it to defer dialog changes until the current dialog call has
     * returned.
     */
    private final Handler handler = new Handler();

    /**
     * These setters look up their view on first use, so they work before the views are cached and
     * after onStop drops the references.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later no_track checks see the
     * latest text.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552995_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected or refreshPlaylistAdapter plays it, whichever runs with both a playlist
     * and a service, and then resets it.
     */
    private int autoPlayTrack = -1;
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private final static String AUDIO_TYPE_BASE_FILENAME = "Audio552995";
    /**
     * Gives "Audio552995_cache.dat", merged into the shared cache on connect.
     */
    final static String ACTIVITY_CACHE_FILE = AUDIO_TYPE_BASE_FILENAME + "_cache.dat";
    /**
     * JSON file the playlist manager loads, saves and expands into. PLAYLIST_REFRESH_MILLISECS is
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, passed as the maximum age on normal loads.
     */
    private final static String PLAYLIST_FILE = "Audio552995_playlist.json";
    private final static long PLAYLIST_REFRESH_MILLISECS = 86400000L;

    private boolean configChanging;
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag that the configuration is changing.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Only expandable playlists are refreshed here. Example: status EXPANDED expands again, SAVED
     * reloads the file with the one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Refresh the playlist when returning to the activity
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = 
                    Audio552995_PlaylistManager.readStatus(this);
            // Expand the playlist again if it was expanded, otherwise try to load it.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_REFRESH_MILLISECS);
            }
        }
    }
    
    /**
     * Starts a fresh expansion. An empty playlist with the current modes and the id
     * Audio552995/playlist_13 becomes the manager's current playlist. The intent then names the
     * four track arrays and PLAYLIST_FILE, and asks the manager to save after expanding. The
     * receiver handles PLAYLIST_EXPANDED and ERROR_EXPANDING. The id equals the one onCreate uses
     * when no expansion is needed.
     */
    private void expandPlaylist() {
        Intent expanderIntent = 
                new Intent(ACTION_PLAYLIST_EXPAND, null,
                        getApplicationContext(), Audio552995_PlaylistManager.class);
        // Set an empty playlist as the one to fill.
        String instanceId = "Audio552995";
        String infiniteListName = "playlist_13";
        Playlist.PlaylistBuilder listBuilder = 
                new Playlist.PlaylistBuilder(this);
        listBuilder.id = instanceId + "/" + infiniteListName;
        listBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        listBuilder.shuffleMode = getShuffleMode();
        listBuilder.repeatMode = getRepeatMode();
        listBuilder.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = listBuilder.build();
        Audio552995_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        // Add extras for expanding.
        expanderIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio552995_track_files);
        expanderIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio552995_track_titles);
        expanderIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio552995_track_descriptions);
        expanderIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio552995_track_types);
        expanderIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
        expanderIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expanderIntent);
        // Show the refresh action.
        showRefreshAction();
    }

    /**
     * Saves the list position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the current position of the playlist and player status.
        saveListScrollPosition();

        configChanging = false;
    }

    /**
     * Broadcast actions and extras from AudioService. The receivers filter on these exact strings
     * and read these exact keys.
     */
    private static final String 
        ACTION_STATE_CHANGED = "com.brirenex.lagutherain.broadcast.STATE_CHANGED";
    private static final String 
        ACTION_TRACK_CHANGED = "com.brirenex.lagutherain.broadcast.TRACK_CHANGED";
    private static final String 
        ACTION_POSITION_CHANGED = "com.brirenex.lagutherain.broadcast.POSITION_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_ERROR = "com.brirenex.lagutherain.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.brirenex.lagutherain.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.brirenex.lagutherain.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.brirenex.lagutherain.extra.ERROR_MESSAGE";

    /**
     * Service commands and extras. ACTION_START is used only for the bind in onStart, and
     * ACTION_PLAY only for download and play. The play button uses the service's own play action
     * instead.
     */
    private static final String ACTION_START = "com.brirenex.lagutherain.audio.action.START";
    private static final String ACTION_PLAY = "com.brirenex.lagutherain.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.brirenex.lagutherain.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.brirenex.lagutherain.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lagutherain.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.brirenex.lagutherain.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Intents for the cache service, used when it is not bound.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.brirenex.lagutherain.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.brirenex.lagutherain.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.brirenex.lagutherain.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.brirenex.lagutherain.extra.AUTOPLAY_INTENT";

    /**
     * Playlist manager actions carry the Audio552995 prefix, while its extras share one
     * PlaylistManager prefix.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.brirenex.lagutherain.Audio552995.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.brirenex.lagutherain.Audio552995.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.brirenex.lagutherain.Audio552995.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_LOADED = "com.brirenex.lagutherain.Audio552995.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.brirenex.lagutherain.Audio552995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.brirenex.lagutherain.Audio552995.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.brirenex.lagutherain.Audio552995.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.brirenex.lagutherain.Audio552995.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.brirenex.lagutherain.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.brirenex.lagutherain.PlaylistManager.extra.STATUS";

    /**
     * Ringtone service broadcast actions, and the extras setTrackAs sends to SetRingtoneService.
     */
    private static final String ACTION_RINGTONE_SET = "com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.brirenex.lagutherain.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE";
    
    /**
     * Binds both services and registers the receivers each time the screen starts; onStop undoes
     * all of it. The player is bound with an ACTION_START intent, but bindService only creates and
     * binds the service and does not deliver the intent to onStartCommand. The UI refresh at the
     * end shows the unbound state until onServiceConnected refreshes it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read the preferred player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the audio service unless it is already bound or requested.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent(ACTION_START, null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

            // Bind to Audio service.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receive updates from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Receive updates from the set ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Receive updates from the playlist manager service.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Set the UI.
        refreshPlaybackUi();
    }

    /**
     * Sets every playback control from the service. When the service holds this playlist the seek
     * bar is enabled, and if the track is prepared its max, position, times and possibly the title
     * are filled in, and polling starts while playing. Otherwise the controls are disabled and
     * reset to 0:00 and no_track, and all rows are redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call rather than taken from the cache, since onStop clears the
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Check to see if current track title is empty or "No track".
                    // Then update track title and player position.
                    if (titleView == null || statusText == null || 
                                statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when nothing meaningful shows: no cached
                        // view, no text, or no_track. playTrack clears titleView, which makes this
                        // test pass on the next refresh.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTimeString = "0:00";
                    int currentTime = audioService.getCurrentPosition();
                    // -1 from the service means unknown, and the time then reads 0:00. The
                    // duration below follows the same rule for the total time.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeString = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);
                    currentTime = audioService.getDuration();
                    String totalTimeString = "0:00";
                    if (currentTime != -1) {
                        totalTimeString = TimeFormatter.format(currentTime);
                    }
                    setTotalTimeText(totalTimeString);
                    // Update the progress bar.
                    if (audioService.isPlaying()) {
                        // Start progress update runnable.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Add seek handler.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this list. The
                        // time text follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Adjust controls to show play or pause.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Disable the seekbar since there is no audio service.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // This also sets statusText to no_track, which lets a later refreshPlaybackUi
                // replace the title with the service's now-playing text.
                setTrackTitle(getString(R.string.no_track));
                // Stop blinking progress
                stopTimeBlink();
                // Bounce list view item to force a redraw.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } 
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing and while the service holds this playlist. In every other
        // case play shows. Both buttons are found lazily and kept.
        boolean playCurrentTrack = isPlaying && isCurrentPlaylistPlaying();
        // Adjust controls to show play or pause.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Managed dialogs. Dialog 2 shows the track info layout and clears showingTrackInfo on OK or
     * cancel. Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog menuDialog;
        switch (id) {
            case 2:
                // Get the dialog layout and bind views.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                
                final AlertDialog.Builder fileInfoBuilder = 
                        new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, 
                                int whichButton) {
                            // Dialog dismissed, reset state.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            // Dialog cancelled, reset state.
                            showingTrackInfo = false;
                        }
                    });
                menuDialog = fileInfoBuilder.create();
                return menuDialog;

            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With a running task, cancel it, forget the pending item and remove
                        // dialog 3, so the next showDialog(3) builds and prepares a fresh one.
                        // Without a task nothing is reset.
                        if (trackInfoTask != null) {
                            // Cancel dialog and task.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                menuDialog = trackInfoDialog;
                return menuDialog;

            default:
                return super.onCreateDialog(id);
        }
    }
    
    /**
     * Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch here. No pending item means the request was lost, so the
            // dialog is removed and an error shown. Live streams and files use different tasks and
            // listeners.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // Live streams use StreamInfoTask with the uri. Other items use an asset or file
                // reader that reports to a TrackInfo listener.
                if (item.type.isLiveStream()) {
                    // Example: a stream whose uri equals lastErrorHtml, or whose uri is null,
                    // skips the lookup and goes straight to showTrackInfo with empty metadata,
                    // which shows only title and description.
                    boolean needsUpdate = isNewErrorHtml(item.uri);
                    if (needsUpdate) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio552995_StreamInfoListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Audio552995_TrackInfoListener listener = new Audio552995_TrackInfoListener(this, item);
                    // Assets are read through a file descriptor from the asset manager; other
                    // files are read by path.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String itemPath = item.uri;
                            // Check if an intermediate path needs to be specified.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                itemPath = assetFolder + "/" + itemPath;
                            }
                            // openFd throws IOException for a missing or compressed asset. The
                            // catch clears the task state and shows the item without tags.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemPath)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // Posting runs the dialog swap after the current showDialog(3)
                                // call has finished, instead of inside its preparation.
                                handler.post(new Audio552995_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        // Other files are read by FileInfoTask, with the uri as its input.
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // The error runnable removes dialog 3 and shows the failure toast, again after
                    // preparation has finished.
                    handler.post(new Audio552995_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Fills dialog 2's views from the trackInfo fields; does nothing until the dialog's view
     * exists. Each optional section, with its heading and line, is hidden when its text is null
     * or empty. The scroll restore is posted so it runs after the new text has been laid out.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            // Set the title in the UI.
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title;
                // Example: a null or empty title shows track_has_no_title. The title line is never
                // hidden.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(title);
            }

            // Set the artist in the UI.
            View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, shoutcast and description follow one pattern. Hidden parts use
            // GONE, so they take no space in the dialog, and each view is null-checked on its own.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
            } else {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.GONE);
                }
                if (artistLineTextView != null) {
                    artistLineTextView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Set the album in the UI.
            View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
            } else {
                if (albumHeadingTextView != null) {
                    albumHeadingTextView.setVisibility(View.GONE);
                }
                if (albumLineTextView != null) {
                    albumLineTextView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Set the year in the UI.
            View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
            } else {
                if (yearHeadingTextView != null) {
                    yearHeadingTextView.setVisibility(View.GONE);
                }
                if (yearLineTextView != null) {
                    yearLineTextView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // Set the Shoutcast metadata in the UI.
            View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
            } else {
                if (shoutcastHeadingTextView != null) {
                    shoutcastHeadingTextView.setVisibility(View.GONE);
                }
                if (shoutcastLineTextView != null) {
                    shoutcastLineTextView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // Set the description in the UI.
            View descriptionHeadingTextView = 
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineTextView = 
                    trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = 
                    (TextView) trackInfoView.findViewById(
                            R.id.description_text);
            if (trackInfoDescription != null && 
                    trackInfoDescription.length() > 0) {
                if (descriptionHeadingTextView != null) {
                    descriptionHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineTextView != null) {
                    descriptionLineTextView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Scroll dialog to the position.
                    final ScrollView scrollView = 
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The saved scroll is applied only in this branch, so a dialog without
                    // description text does not restore a scroll position.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // trackInfoScrollY is read when the runnable runs, not when it is
                                // posted, so a reset made right after this call still takes
                                // effect.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingTextView != null) {
                    descriptionHeadingTextView.setVisibility(View.GONE);
                }
                if (descriptionLineTextView != null) {
                    descriptionLineTextView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fills dialog 2 from stream metadata. The pending request is cleared at once on the calling
     * thread. The rest runs on the handler: dialog 3 is removed, the fields are filled, and dialog
     * 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        clearTrackInfo();

        if (handler != null) {
            // Show the track details in a dialog.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The test below compares by reference with StreamMetadata.empty(), so any
                    // other object, even one without data, takes the metadata branch.
                    String shoutcastInfo;
                    // Dismiss the dialog.
                    removeDialog(3);
                    // Show the track metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title. A non-zero status selects the online text,
                        // zero the offline one.
                        String newLine = System.getProperty("line.separator");
                        // Set the title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            // Use the item title, if empty or unavailable.
                            trackInfoTitle = item.title;
                        }

                        // Set the Shoutcast metadata.
                        shoutcastInfo = getString(metadata.status != 0 ? 
                                R.string.metadata_status_online : 
                                R.string.metadata_status_offline) + 
                                        newLine + getString(R.string.metadata_current_listeners, 
                                        metadata.currentListeners, metadata.uniqueListeners) + 
                                                newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + 
                                                        newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + 
                                                                newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                        // The shoutcast text has five lines, joined by the line separator: online
                        // or offline, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each formatted from its string resource.
                        trackInfoShoutcast = shoutcastInfo;
                        // Streams don't have artist or album info.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        // Set the description.
                        trackInfoDescription = item.description;

                    } else {
                        // Use the item title, if metadata is empty or unavailable.
                        trackInfoTitle = item.title;

                        // Clear the Shoutcast metadata.
                        shoutcastInfo = "";
                        trackInfoShoutcast = shoutcastInfo;

                        // Streams don't have artist, album or year info.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        // Set the description.
                        trackInfoDescription = item.description;
                    }

                    // The views are filled, the flag is set and the scroll is reset before
                    // showDialog(2). Because onPrepareDialog refills the views from the same
                    // fields while showingTrackInfo is true, a newly created dialog also shows
                    // them.
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    // Reset the scroll position.
                    prepareTrackInfoDialog();
                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished track info request.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Readies dialog 2 to open at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
    
    /**
     * True for a non-null uri that differs from lastErrorHtml. A null uri gives false.
     */
    private boolean isNewErrorHtml(String streamUrl) {
        return streamUrl != null && 
                !streamUrl.equals(lastErrorHtml);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The keys written here are read back in onCreate, not in onRestoreInstanceState. The scroll
     * position is taken from the live view only while dialog 2 is showing; otherwise no
     * TrackInfoScrollY is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Pending track info item and last error url.
        if (pendingTrackInfoItem != null) {
            // Only a waiting request is saved. onCreate reads it back, and it makes fromInfo true,
            // which changes the maximum age of the playlist load to 0.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        
        // Track info popup and scroll position.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Get the last scroll position.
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

        // Action bar items that may have been hidden. No need to store the item itself.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Playlist expanding state.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Title bar text.
        outState.putString("StatusText", statusText);
    }

    /**
     * Nothing extra happens here; onCreate restores the saved fields.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * superclass teardown.
     */
    @Override
    public void onDestroy() {
        // Cancel any active track info task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Clear any retained service references.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Undoes onStart. The playlist is saved first unless the manager is already saving or
     * expanding it. The player connection is unbound even if the bind was only requested, and the
     * cache connection is unbound without a check because onStart binds it each time.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless it is being saved or expanded.
        if (playlistExpandable && !Audio552995_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
    
        // Check if cache sync task is active.
        if (cacheSyncTask != null) {
            // Clear the cache sync task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Disconnect from music service.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister receivers.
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
        // stopTimeBlink runs while currentTimeView is still set. Afterwards titleView and seekBar
        // are dropped and currentTimeView is kept.
        stopTimeBlink();

        // Clear track title and progress bar references.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsAndSet. The
     * result code is not used; canWriteSettings is checked again, and access that was granted
     * continues with the storage permission step for the remembered type and position.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {  // Write settings permission screen.
            // Check if we have write settings access.
            if (canWriteSettings()) {
                // Continue a pending request.
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRequestType);
                }
            } else {
                // Can't write settings. Clear request vars.
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are set types. Example: code 2 granted with pendingRequestType 5 sets
     * item 5 as the notification sound. The pending values are reset after every result, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the track as ringtone.
                    setTrackAs(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the track as notification sound.
                    setTrackAs(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the track as alarm sound.
                    setTrackAs(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // Clear request vars.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * One Toast is reused and its text replaced, so repeated mode changes update a single toast
     * instead of creating one per tap.
     */
    private Toast toast = null;

    private void showToast(String text) {
        // Don't show a toast without text.
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }
    
    /* Show refresh action does the following:
     * 1. If the refresh menu item is available, show its progress.
     * 2. Otherwise set the "show progress when ready" flag.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears startProgressWhenReady, so a menu created later does not expand the refresh item
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Label for the error toasts. Any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int setTypeId) {
        int resourceId = -1;
        switch (setTypeId) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setTypeId);
        }
        return getString(resourceId);
    }
    
    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and telephony when the type is ringtone. Each failed check shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAs(int position, int setType) {
        boolean externalStorageAvailable = isExternalStorageMounted();
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream can't be set as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream, getSetTypeLabel(setType)), 
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs telephony.
                        if (!hasTelephony() && setType == RingtoneManager.TYPE_RINGTONE) {
                            // Example: on a device whose phone type is PHONE_TYPE_NONE,
                            // notification and alarm sounds can still be set, but a ringtone
                            // request shows the wifi toast.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Send the request to the set ringtone service.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(EXTRA_AUDIO_ITEM, item);
                            intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(EXTRA_RINGTONE_TYPE, setType);
                            startService(intent);
                        }
                    }
                } else {
                    // Unable to get item.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage available.
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(setType)), 
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is available. Otherwise a phone type of
     * PHONE_TYPE_NONE means no telephony.
     */
    private boolean hasTelephony() {
        boolean telephonyFound = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyFound = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephonyFound;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        return externalStorageAvailable;
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        
        // Send analytics event.
        String eventName = getEventName(); 
        String activityTitle = getActivityTitleForAnalytics();
    }
    
    /**
     * Item ids are the row position, and group ids are the actions that onContextItemSelected
     * switches on. Track info (6) is offered only when the row has an item, and the ringtone entry
     * (1) only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, 
            int menuPosition) {
        if (playlist == null || !playlist.isValidIndex(menuPosition)) {
            return;
        }

        AudioItem item = playlist.getItem(menuPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // In menu.add, the group picks the action, the item id carries the row, and order 0
            // keeps insertion order.
            menu.add(6, menuPosition,
                    0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, menuPosition, 
                    0, R.string.audio_context_menu_ringtone);
        }

        // Notification.
        if (notificationEnabled) {
            menu.add(2, menuPosition, 
                    0, R.string.audio_context_menu_notification_sound);
        }

        // Alarm.
        if (alarmEnabled) {
            menu.add(3, menuPosition, 
                    0, R.string.audio_context_menu_alarm_sound);
        }

        // Share.
        if (shareEnabled) {
            menu.add(4, menuPosition, 
                    0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Setup order matters. broadcastManager is created before onStart uses it, the control layout
     * is inflated before its buttons are bound, and the RecyclerView and layout manager exist
     * before any adapter is set. Saved state is restored next, then the playlist is loaded or
     * built, and colors are applied last from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552995_activity_title);

        // Inflate the music controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id given in its own layout file.
            stub.setInflatedId(-1);

            View mainLayout = stub.inflate();
            if (mainLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Bind control events.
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
        ImageButton shuffleIndicatorButton = 
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = 
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // Set up RecyclerView.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes don't alter its own size, so
        // it can skip some layout passes.
        playlistView.setHasFixedSize(true);
        // Use a linear layout manager.
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean fromInfo = false;
        if (savedInstanceState != null) {
            // Restore track info state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fromInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                fromInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Initialize refresh action variables.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Initialize playlist variables.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Extract the autoplay track position from the intent.
        Intent intent = getIntent();
        // The auto-play position is read only on a fresh start, so recreation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Determine if loading or expanding is already in progress.
        if (!Audio552995_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist needs to be expanded.
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio552995_track_types, 
                    R.array.Audio552995_track_files);

            // An expandable playlist needs the refresh menu item. The maximum age passed to
            // loadPlaylist is one day on a normal start, and 0 when track info was showing or
            // pending before recreation.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Try to load the playlist. If no file exists, the receiver
                // runs the expander.
                long maxAge = !showingTrackInfo && !fromInfo ? PLAYLIST_REFRESH_MILLISECS : 0L;
                loadPlaylist(maxAge);

            } else {
                // Create the playlist if playlist doesn't need to be expanded.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A playlist that needs no expansion is built synchronously from the four track
                // arrays with the current modes and shown at once. Its id matches the one
                // expandPlaylist uses.
                builder.id = "Audio552995/playlist_13";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio552995_track_files,
                        R.array.Audio552995_track_titles,
                        R.array.Audio552995_track_descriptions,
                        R.array.Audio552995_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist is expanding or loading.
            if (savedInstanceState == null) {
                // When a load or expansion is already running, no new one starts; the receiver
                // gets its result. On a fresh start expandability is recomputed, while after
                // recreation the restored value is kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Audio552995_track_types, 
                        R.array.Audio552995_track_files);
            }

            // Set refresh action if playlist is expanding.
            if (Audio552995_PlaylistManager.isExpanding(this)) {
                // If an expansion is running, the refresh action starts now, or once the menu is
                // created if it does not exist yet.
                showRefreshAction();
            }
        }
        // Set volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show the content ad.
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Theme colors are used until onToolbarSwatchReady supplies a swatch.
        applyColorTheme(-1);
    }

    // Create the refresh and share menu items.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action if it is enabled.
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

        // The refresh item exists only when the playlist can be expanded. A showRefreshAction that
        // ran before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Playlist mode.
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the current modes. An unexpected repeat mode falls
        // through to the off entry.
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                // Check current shuffle mode menu item.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode.
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                // Check current repeat mode menu item.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILE with the given maximum age. The receiver
     * handles PLAYLIST_LOADED, and handles PLAYLIST_NOT_LOADED by expanding.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = 
                new Intent(ACTION_PLAYLIST_LOAD, null, this, 
                        Audio552995_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = 
                new Intent(ACTION_PLAYLIST_SAVE, null, this, 
                        Audio552995_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
        // The intent carries only the file name, so the playlist is set as the manager's current
        // playlist before the service is started.
        Audio552995_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Points the adapter at the current playlist, creating the adapter the first time, restores
     * the scroll and then runs any waiting auto-play. An explicit track plays only when the
     * service is stopped, or paused on another list, and it is cleared either way. Example: with
     * the service paused on this same list and autoPlayTrack 2, playback is left alone and
     * autoPlayTrack becomes -1.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, 
                    this, playlist, R.layout.audio_list_row_audio552995));
        } else {
            PlaylistAdapter adapter = 
                    (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll is restored each time the playlist changes, using the row saved on refresh or
        // pause.
        restoreListScrollPosition();

        // Start a pending auto-play once the playlist is available.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play specified track.
                // Check if service and activity playlists match.
                boolean playlists_match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && 
                        !playlists_match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    // Without an explicit track and with no pending auto-play there is nothing to
                    // start, and pendingAutoPlay keeps its value.
                    return;
                }
                // Play first file.
                // Check if service and activity playlists match.
                boolean playlists_match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && 
                        !playlists_match)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Plays a row. It selects the index, takes the item from the adapter at the same position, and
     * needs both an item and a service reference. titleView is dropped so the next refresh looks
     * the view up and replaces the title. A service that is referenced but no longer bound is
     * bound again with the play intent; otherwise the UI is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the service checks, so it changes even when nothing ends up
            // playing.
            playlist.setCurrentIndex(position);
        }

        // Get the audio item from the active playlist.
        PlaylistAdapter adapter = 
                (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The same position indexes the adapter, so the adapter's order must match the
            // playlist's.
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            // Set player and create an intent that will start playing.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);

            startService(intent);

            titleView = null;
            if (!serviceBound) {
                // Bind to the service; the UI is refreshed once it connects.
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True when Playlist.isExpandable finds that the track arrays need expanding. It chooses
     * between loading from file and building directly, enables the refresh item and the saves in
     * onStop, and is kept in instance state.
     */
    private boolean playlistExpandable;

    /**
     * Applies a shuffle mode to both playlists, updates the indicator, stores the choice and shows
     * onText if one is given. The service's list is shuffled separately unless it already has the
     * activity list's order. Menu entries pass null, so they change the mode without a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String onText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // If playlist is being shuffled, shuffle it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service playlist too unless it already shares this order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = 
                getPreferences5();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (onText != null && onText.length() > 0) {
            showToast(onText);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator, stores the
     * mode under REPEAT_MODE and shows displayText when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
            String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = 
                getPreferences5();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, 
                        mode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE gets the active color and keeps its current icon. SEQUENTIAL gets the plain
        // shuffle icon in the inactive color.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the active
        // color, and OFF with the inactive one.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Miscellaneous methods
     */
    
    private String buildNowPlayingText(AudioItem playItem) {
        // Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Album only gives
        // "Song (B)". No details gives "Song". Remote items also get a space and their URL. With
        // no title only the URL is used. A non-empty result goes through R.string.listening_to.
        String nowPlayingText = "";
        if (playItem != null) {
            if (playItem.title != null && playItem.title.length() > 0) {
                nowPlayingText = playItem.title;
                
                // Include non-empty details fields.
                boolean containsArtist =  playItem.artist != null && playItem.artist.length() > 0;
                boolean containsAlbum =  playItem.album != null && playItem.album.length() > 0;
                boolean containsYear =  playItem.year != null && playItem.year.length() > 0;
                if (containsArtist || containsAlbum || containsYear) {
                    nowPlayingText = nowPlayingText + " ("; 
                    if (containsArtist) {
                        nowPlayingText = nowPlayingText + playItem.artist;
                        if (containsAlbum) {
                            nowPlayingText = nowPlayingText + ", " + playItem.album;
                        }
                        if (containsYear) {
                            nowPlayingText = nowPlayingText + ", " + playItem.year;
                        }
                    } else if (containsAlbum) {
                        nowPlayingText = nowPlayingText + playItem.album;
                        if (containsYear) {
                            nowPlayingText = nowPlayingText + ", " + playItem.year;
                        }
                    } else if (containsYear) {
                        nowPlayingText = nowPlayingText + playItem.year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                
                // Include the URL of remote items.
                if (playItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + playItem.uri;
                }
            } else {
                // No title, so include URL only.
                if (playItem.uri != null && playItem.uri.length() > 0) {
                    nowPlayingText = playItem.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }
}
