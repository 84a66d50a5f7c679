/*
 * Drives a track-list screen with a small player bar, and links it to a playback service and a
 * download-cache service through bound connections and local broadcasts. onStart binds both
 * services and registers three receivers, and onStop saves an expandable playlist, unbinds and
 * unregisters them. The playlist is either built at once from resource arrays or loaded and
 * expanded by a playlist manager service, which hands the result over through a static slot and
 * announces it by broadcast. PlaylistManagerReceiver then swaps in the new list, passes it to the
 * playback service and redraws. Playback commands go out as service intents, and state broadcasts
 * from the service update the seek bar, times, title and play/pause buttons. Row context menus
 * open track-info dialogs filled by background tasks, set a track as ringtone, notification or
 * alarm sound after permission steps, share it, or run cache actions.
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
 * Acts as its own click listener for the player-bar buttons and as the adapter's listener for row
 * taps and row context menus, so every user action on the list or bar arrives in one of this
 * class's methods.
 */
public class Audio552702 extends AndromoActivity implements View.OnClickListener,
 PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper serves every instance of this screen; it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();
    private static boolean initialFlag = true;

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks for
     * null first, because the bind finishes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistLoader cacheMonitor;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * serviceStarted is set as soon as a bind is requested, so together they stop onStart and
     * playTrack from binding twice and tell onStop whether unbindService must be called.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * Tracks the cache-service binding; it goes false on disconnect or in onStop.
     */
    private boolean cacheBound;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Flipped by the blink runnable on every tick, so the elapsed-time view alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity; track-info
     * callbacks use it to reach the UI thread.
     */
    private final Handler mainHandler;
    /**
     * True while the track-info dialog (id 2) is meant to be showing. It is saved in the bundle,
     * and the dialog's OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * These six strings are the text of the track-info dialog. applyTrackInfo fills them,
     * updateTrackInfoViews shows them, and they are saved and restored with the instance state so
     * the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and read in
     * onPrepareDialog, which uses it to choose the kind of fetch task.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream URL that isNewUrl compares against. It is volatile because background fetch code
     * may touch it, and it is saved under the key "LastBad7Html".
     */
    volatile String lastUrl;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved only while the dialog shows, and
     * it is reset to 0 before each new dialog.
     */
    int trackInfoScrollY;
    private PlayerType playerType;
    int themeId;
    private int lastRotation;
    /**
     * pendingRequestCode and pendingItemId carry one sound-setting request (1 ringtone, 2
     * notification, 3 alarm) and the track index across the permission dialog and the system
     * settings screen. -1 in either means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingItemId;
    private Playlist playlist;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either when the service connects or in refreshPlaylistView.
     */
    private int autoPlayTrack;
    /**
     * Both tints start as 0xdfffffff; applyThemeColors replaces them once the theme or toolbar
     * colour is known.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Mirrors the last text passed to setTrackTitle. It is compared with the no_track string to
     * tell the placeholder from real titles, and it is saved across recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Asks for track 0 to be played once the service and playlist are both ready; onCreate resets
     * it to false.
     */
    private boolean playFirstPending;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from the resource
     * arrays; this decides the load and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity is being retained for a configuration change and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows it then.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;
    /**
     * One reused Toast, so a new message replaces the text on screen instead of queueing behind
     * the old one.
     */
    private Toast toast;

    private Runnable progressUpdater;
    private Blinker blinkController;

    /**
     * Sets defaults and builds the anonymous service connections and runnables. Because they are
     * built here, they capture this instance and can reach its fields for the activity's whole
     * life.
     */
    public Audio552702() {
        super();
        themeId = -1;
        pendingRequestCode = -1;
        pendingItemId = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        serviceStarted = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        blinkVisible = false;
        mainHandler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;

        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder service) {
                // The binder carries the service through its serviceRef field, and the cast
                // assumes the bound service is an AudioService.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                refreshPlayerUi();
                Playlist localPlaylist = null;
                if (audioService != null) {
                    // If the service is already paused on this screen's playlist, the elapsed time
                    // starts blinking right away.
                    if (isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
                if (playlist != null) {
                    if (audioService != null) {
                        localPlaylist = audioService.getPlaylist();
                        // When the service has no list yet, it receives this one, starting at
                        // position 0 without autoplay.
                        if ((localPlaylist == null) || (localPlaylist.size() == 0)) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.isSamePlaylist(localPlaylist)) {
                            playlist = localPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(localPlaylist);
                            }
                        }
                        // An explicit autoplay index wins over the play-first request; both are
                        // cleared after one use, so reconnecting does not start playback again.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            playFirstPending = false;
                        } else if (playFirstPending) {
                            playTrack(0);
                            playFirstPending = false;
                        }
                    }
                }
                refreshModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared here; audioService keeps its last reference until
                // onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder service) {
                // Selects the shared cache file "audio_cache.dat", then folds the per-screen file
                // "Audio552702_cache.dat" into it, so entries stored under the per-screen name are
                // kept in the shared file.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.selectCache("audio_cache.dat");
                cacheService.mergeAndDelete("Audio552702_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                // Dropping the monitor on disconnect keeps it from holding onto a service that is
                // gone.
                cacheMonitor = null;
            }
        };
        // Each tick shows or hides the elapsed-time view and flips blinkVisible, so the text
        // flashes; the tick rate is set inside Blinker.
        blinkController = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = (!blinkVisible);
                }
            }
        });
        // Reads the position once and then reschedules itself every 1000 ms only while the service
        // reports playing, so the loop stops by itself on pause or stop. A position of -1 is
        // passed to the bar as it is, and the text shows "0:00".
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int iPosition = audioService.getCurrentPosition();
                        if (iPosition != -1) {
                            seekBar.setProgress(iPosition);
                            setCurrentTime(TimeFormatter.format(iPosition));
                        } else {
                            seekBar.setProgress(iPosition);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Yields "audio_event"; the text is built at run time by lower-casing "Audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types handled here.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.brirenex.lagutherain.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.brirenex.lagutherain.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.brirenex.lagutherain.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Builds the line "title (album, artist, year)" and leaves out empty parts. For example, title
     * "Intro", artist "Band" and year "1999" give "Intro (Band, 1999)", and with none of the three
     * it is just "Intro". URL items append a space and the URI, and an item without a title falls
     * back to its URI. The result is wrapped in the listening_to string, and is empty when there
     * is nothing to describe.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        String artist;
        String album;
        String year;
        String seperator;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = (album != null) && (album.length() > 0);
                hasArtist = (artist != null) && (artist.length() > 0);
                hasYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty. For example, album "Live" and year "2001" with no artist give "T
                // (Live, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    seperator = trackTitle + " (";
                    if (hasAlbum) {
                        seperator = seperator + album;
                        if (hasArtist) {
                            seperator = seperator + ", " + artist;
                        }
                        if (hasYear) {
                            seperator = seperator + ", " + year;
                        }
                    } else if (hasArtist) {
                        seperator = seperator + artist;
                        if (hasYear) {
                            seperator = seperator + ", " + year;
                        }
                    } else if (hasYear) {
                        seperator = seperator + year;
                    }
                    trackTitle = seperator + ")";
                }
                // In this branch the title is non-empty, so a remote item always gets a space
                // before its URI, for example "Intro (Band) " followed by the stream URI.
                if (item.isRemote()) {
                    title = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    title = trackTitle;
                }
            } else {
                // With no title, the URI alone is used; if it is also empty, the result stays ""
                // and the caller must supply its own fallback text.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    title = item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(com.brirenex.lagutherain.R.string.listening_to, title) : "";
    }

    /**
     * Stores the request first, so the dialog and permission callbacks can finish it later.
     * Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog or asks at once, and the
     * answer comes back in onRequestPermissionsResult under the same code. With the permission it
     * starts setting the sound immediately and clears the pending pair.
     */
    private void requestSoundPermissionAndSet(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform reports that an explanation is
            // due, which is after an earlier denial; otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.brirenex.lagutherain.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Asks with the stored pendingRequestCode rather than the
                                // parameter, so the answer is keyed to whatever request is pending
                                // when OK is pressed.
                                ActivityCompat.requestPermissions(
                                        Audio552702.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, and any other button value, drops the pending request so
                                // a later permission answer cannot act on it.
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 match the context-menu group ids; any other code does nothing here
            // but still clears the pending pair.
            switch (requestCode) {
                case 1:
                    startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Used when the app cannot write system settings. After confirmation it opens the system
     * screen for this package with request code 50, and onActivityResult resumes the chain from
     * there.
     */
    private void requestWriteSettingsAndSet(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(com.brirenex.lagutherain.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                        // The 50 is matched in onActivityResult, which re-checks canWriteSettings
                        // before going on.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android M (API 23) the write-settings permission is granted at install time, so only
     * newer versions need the runtime check.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Reports telephony unless the manager says PHONE_TYPE_NONE; a missing TelephonyManager counts
     * as telephony.
     */
    private boolean hasTelephony() {
        boolean isCellularRadio = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            isCellularRadio = false;
        }
        return isCellularRadio;
    }

    /**
     * Checks run in this order: storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and for ringtones a device with telephony. Each failure shows its own
     * long toast. Only when all pass does SetRingtoneService receive the item, the playlist folder
     * and the sound type.
     */
    private void startSetRingtone(int itemId, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                boolean checkItem;
                AudioItem item;
                // An out-of-range index gives a null item and the "could not get selected item"
                // toast instead of an exception.
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                } else {
                    item = null;
                }
                if (item != null) {
                    checkItem = true;
                } else {
                    checkItem = false;
                }
                if (checkItem) {
                    // Live streams cannot be stored as sounds, and a ringtone needs a phone radio;
                    // a notification or alarm sound on a device without one still goes ahead.
                    if (item.type.isLiveStream()) {
                        android.widget.Toast.makeText(
                                this,
                                getString(
                                        com.brirenex.lagutherain.R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                        android.widget.Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        android.widget.Toast.makeText(
                                this,
                                com.brirenex.lagutherain.R.string.unable_to_set_ringtone_on_wifi,
                                android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    android.widget.Toast.makeText(
                            this,
                            com.brirenex.lagutherain.R.string.error_could_not_get_selected_item,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            } else {
                android.widget.Toast.makeText(
                        this,
                        com.brirenex.lagutherain.R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            android.widget.Toast.makeText(
                    this,
                    getString(
                            com.brirenex.lagutherain.R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                            android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener serves both buttons, so it has to branch on the button value; cancelling
     * by back press or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   final android.content.DialogInterface.OnClickListener listener,
                                   final android.content.DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored. The Toast is built once with empty text and then has its
     * text replaced on each call.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing. The view is looked up lazily and cached,
     * and playTrack and onStop clear the cache so the next call looks it up again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(com.brirenex.lagutherain.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle; does nothing if the layout has no elapsed-time view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.brirenex.lagutherain.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total-duration view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.brirenex.lagutherain.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A colour of -1 means the primary text colour of the toolbar theme should be used. If that
     * theme attribute does not resolve (0), activeColor keeps its previous value. The inactive
     * tint is derived from the active one through the toolbar theme. onCreate calls this with -1,
     * and onToolbarSwatchReady calls it with the swatch text colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, com.brirenex.lagutherain.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // Without a toolbar theme the inactive tint simply equals the active one, so the shuffle
        // and repeat icons look the same in both states.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.brirenex.lagutherain.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView imageView = (ImageView)findViewById(com.brirenex.lagutherain.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.brirenex.lagutherain.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(com.brirenex.lagutherain.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(com.brirenex.lagutherain.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(com.brirenex.lagutherain.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.brirenex.lagutherain.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode icons get the inactive tint here; refreshModeIndicators or the update methods
        // later give the active tint to whichever mode is on.
        imageView = (ImageView)findViewById(com.brirenex.lagutherain.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.brirenex.lagutherain.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(com.brirenex.lagutherain.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter, so without an adapter or
     * without a service nothing is played. The play intent carries the track index, and the
     * service receives this list at position 0 without autoplay first.
     */
    private void playTrack(int index) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // trackList is assigned in onCreate, so this must not run before onCreate has set it.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,  this, audioService.getClass());
                intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
                startService(intent);
                // Drops the cached title view so the next setTrackTitle looks it up again.
                titleView = null;
                // If the service is not bound, a bind is requested and the UI refresh is left to
                // onServiceConnected, which calls refreshPlayerUi once the service is available.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                refreshPlayerUi();
            }
        }
    }

    /**
     * Builds an empty playlist that carries only the id, the current modes and the owner class,
     * and passes it through the manager's static slot. The manager then expands it from the four
     * resource arrays and saves it as "Audio552702_playlist.json". The finished list arrives as a
     * PLAYLIST_EXPANDED broadcast, and the refresh spinner is shown until then.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.brirenex.lagutherain.Audio552702.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552702_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio552702/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist temp = builder.build();
        // The playlist object goes through a static slot instead of the intent; savePlaylist and
        // PlaylistManagerReceiver use the same slot.
        Audio552702_PlaylistManager.setCurrentPlaylist(temp);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", com.brirenex.lagutherain.R.array.Audio552702_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", com.brirenex.lagutherain.R.array.Audio552702_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.brirenex.lagutherain.R.array.Audio552702_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.brirenex.lagutherain.R.array.Audio552702_track_types);

        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
                "Audio552702_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The file name is shared rather than per screen, so the PLAYLIST_MODE and REPEAT_MODE keys
     * apply to every screen that opens this file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. Because the loader supplies SEQUENTIAL as its default, it
     * returns null only when getPrefs does, so the playlist, service and SEQUENTIAL fallbacks are
     * reached only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the saved value with an OFF default, then the playlist, the
     * service, and finally OFF when nothing else is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Looks up the seek bar if it is not cached, then sets it to 0 and the elapsed text to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(com.brirenex.lagutherain.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the service's list counts as the same as this screen's list by isSamePlaylist; it
     * does not mean audio is playing, so paused and stopped states also pass.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    private void refreshModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll row. A pending autoplay or play-first request is honoured only when the
     * service is stopped, or paused on a different list. For example, with the service paused on
     * this list and autoPlayTrack 2, nothing plays and the request is still cleared. Without a
     * playlist or service the request stays pending.
     */
    private void refreshPlaylistView() {
        boolean doPlay;
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552702));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                doPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && (!doPlay))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                doPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && (!doPlay))) {
                    playTrack(0);
                }
            } else {
                // With no request pending there is nothing to clear; playFirstPending is already
                // false here.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Looks up the seek bar again on every call, because onStop drops the cached one. It has two
     * outcomes: either the full live state of the service's current track, or a reset bar with the
     * no_track title and redrawn rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(com.brirenex.lagutherain.R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown or the
                    // placeholder is shown, so an error message set by the receiver stays visible.
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(com.brirenex.lagutherain.R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int iPosition = audioService.getCurrentPosition();
                    if (iPosition != -1) {
                        seekBar.setProgress(iPosition);
                        setCurrentTime(TimeFormatter.format(iPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    iPosition = audioService.getDuration();
                    if (iPosition != -1) {
                        setTotalTime(TimeFormatter.format(iPosition));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop only while playing; progressUpdater
                    // reschedules itself after that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reacts only to user drags. It seeks only if the service still plays this list,
                // but the elapsed text follows the thumb either way.
                SeekBar.OnSeekBarChangeListener listener =  new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is missing or on another list, so the bar is disabled and zeroed and
                // the play button is shown.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.brirenex.lagutherain.R.string.no_track));
                stopBlinking();
                // Redraw the rows so they match the player state
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * When the argument is true and the service is on this list, the play button is hidden and
     * pause is shown; in every other case play shows and pause is hidden. Both buttons are looked
     * up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean alwaysShowPlayButton) {
        boolean showPlayButton;
        showPlayButton = alwaysShowPlayButton && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.brirenex.lagutherain.R.id.play);
        }
        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.brirenex.lagutherain.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on the local list and on the service's list. On SHUFFLE the local list is
     * reshuffled, and the service list too unless hasSameOrder reports it already matches the
     * local order. Switching to SEQUENTIAL only changes the flag here. The mode name is then saved
     * with commit, which writes synchronously, before the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? (!servicePlaylist.hasSameOrder(playlist)) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it active; the other modes reset the
     * shuffle drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(com.brirenex.lagutherain.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            com.brirenex.lagutherain.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(
                            inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(
                            activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            com.brirenex.lagutherain.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(
                            inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon, saves the name
     * under REPEAT_MODE, and shows the message only if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(com.brirenex.lagutherain.R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            com.brirenex.lagutherain.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            com.brirenex.lagutherain.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            com.brirenex.lagutherain.R.drawable.ic_repeat_black_24dp));
                    // The next call sets another filter on the same view, so ALL_TRACKS ends up
                    // shown in activeColor.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            com.brirenex.lagutherain.R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            com.brirenex.lagutherain.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the manager to load "Audio552702_playlist.json", passing the caller's age limit in
     * milliseconds (86400000 is 24 hours). The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist in the receiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.brirenex.lagutherain.Audio552702.PlaylistManager.action.LOAD",
                null, this, Audio552702_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
                "Audio552702_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name, so
     * only names written by setRepeatMode belong under this key.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode mode = null;
        prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * The same rule applies here: the PLAYLIST_MODE value must be a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode;
        mode = null;
        prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1). When a
     * playlist exists it also saves the player state name and the current index. Nothing is saved
     * before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // getPreferences is keyed by the activity class, so the list position is kept per
            // screen. The modes live in the shared "com.brirenex.lagutherain.AudioActivity" file
            // instead.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Scrolls back to the saved row, with 0 as the default, so a first visit opens at the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A null URL is never new; any other URL is new when it differs from lastUrl, including while
     * lastUrl is still null.
     */
    private boolean isNewUrl(String url) {
        return ((url != null) && (!url.equals(lastUrl)));
    }

    /**
     * Static with an explicit activity so the background task can call it. It needs a bound cache
     * service and a non-empty path, and checks whether the resolved cache file exists on disk.
     */
    private static boolean hasCachedFile(Audio552702 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getItemPath(path)).exists();
    }

    /**
     * Hands a playlist to the service without breaking its current track. If the service holds a
     * different list (by isSamePlaylist) than the one given, it returns and leaves the service
     * alone. Otherwise it keeps the service's index when the item there is still the current item,
     * and else looks for the current item in the new list by identity and then by URI. It then
     * copies the player state and hands the list over at position 0.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        AudioItem audioItem;
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers pass the same object that is already in the playlist field, so this test
                // compares the service's list with the new one.
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            // The URI search is the second chance when the item itself is not
                            // found, for example after reloading from JSON produced new item
                            // objects; -1 leaves the new list's index unchanged.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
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

    /**
     * Puts the current list into the manager's static slot and asks it to write
     * "Audio552702_playlist.json"; the manager reports back with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.brirenex.lagutherain.Audio552702.PlaylistManager.action.SAVE",
                null, this, Audio552702_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
                "Audio552702_playlist.json");
        Audio552702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only a non-null metadata object that is not the StreamMetadata.empty() instance (compared by
     * reference) adds stream details. The song title goes under the item title after a blank line,
     * and a five-line block lists online or offline status (status != 0 means online), listeners,
     * peak, maximum and bitrate. Artist, album and year are set to "" so those dialog sections
     * hide.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
        String resString = "";

        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator
                        + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            resString = getString(metadata.status != 0
                    ? com.brirenex.lagutherain.R.string.metadata_status_online
                    : com.brirenex.lagutherain.R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(com.brirenex.lagutherain.R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners) + lineSeparator
                    + getString(com.brirenex.lagutherain.R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                    + getString(com.brirenex.lagutherain.R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + getString(com.brirenex.lagutherain.R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = resString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Forgets the finished track info fetch.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Readies the track info dialog to open at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch bookkeeping on the calling thread, then posts the dialog work to the main
     * handler because callers may run off the UI thread. The posted step removes the progress
     * dialog, fills and shows the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        clearTrackInfo();
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 rather than dismissing it makes the next showDialog(3)
                    // build a fresh progress dialog.
                    removeDialog(3);
                    applyTrackInfo(item, metadata);
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Blinking starts only if a controller exists; stopBlinking reverses it.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Does nothing until the elapsed-time view has been looked up; otherwise it stops the ticks
     * and leaves the text visible, whatever state the last tick left.
     */
    private void stopBlinking() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, progressPending is set instead, so onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the indicator if it exists and clears the deferred request in every case.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Negative positions, such as a row not bound to any index, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index; onContextItemSelected decodes both. The ringtone entry
     * needs both the feature flag and telephony, and the info entry appears only when the item
     * exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.brirenex.lagutherain.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.brirenex.lagutherain.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, com.brirenex.lagutherain.R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, com.brirenex.lagutherain.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, com.brirenex.lagutherain.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, com.brirenex.lagutherain.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552702_activity_title);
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
        // Delegates to the shared static helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen. If the app can now write settings and a
     * request is pending, it goes on to the storage-permission step; otherwise the pending request
     * is dropped. Every result is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                        requestSoundPermissionAndSet(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop become service intents and do
     * nothing without a service. Prev and next either drive the service or only move the local
     * cursor. The two mode icons toggle or cycle their mode.
     */
    @Override
    public void onClick(View view) {
        String activityTitle;
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == com.brirenex.lagutherain.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the list's current index, or 0 without a list; player type 0 is
                    // sent with it.
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.brirenex.lagutherain.R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.brirenex.lagutherain.R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.brirenex.lagutherain.R.id.prev) {
                // With the service on this list it does the skipping. Otherwise only the local
                // cursor moves and the rows are redrawn, so no playback starts.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(
                            this,
                            com.brirenex.lagutherain.R.string.error_no_playlist,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            } else if (id == com.brirenex.lagutherain.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(
                            this,
                            com.brirenex.lagutherain.R.string.error_no_playlist,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            } else if (id == com.brirenex.lagutherain.R.id.indicator_shuffle) {
                // Anything that is not SEQUENTIAL switches to SEQUENTIAL, so the toggle has only
                // two states.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    activityTitle = getString(com.brirenex.lagutherain.R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    activityTitle = getString(com.brirenex.lagutherain.R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, activityTitle);
            } else if (id == com.brirenex.lagutherain.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.brirenex.lagutherain.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.brirenex.lagutherain.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.brirenex.lagutherain.R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index, and -1 goes straight to super. Every known group returns
     * true even when its checks stop it from doing anything, while unknown groups fall through to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemGuid = item.getItemId();
        if (itemGuid != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem itm = playlist.getItem(itemGuid);
                        if (itm != null) {
                            trackInfoItem = itm;
                            showDialog(3);
                        }
                    }
                    break;

                // Write-settings access is checked first, then storage. The full chain can be
                // requestWriteSettingsAndSet, onActivityResult(50), requestSoundPermissionAndSet,
                // onRequestPermissionsResult and finally startSetRingtone.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(1, itemGuid);
                        } else {
                            requestWriteSettingsAndSet(1, itemGuid);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(2, itemGuid);
                        } else {
                            requestWriteSettingsAndSet(2, itemGuid);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(3, itemGuid);
                        } else {
                            requestWriteSettingsAndSet(3, itemGuid);
                        }
                    }
                    break;

                // Shares plain text built by describeItem, falling back to "listening to" plus the
                // app name when the item gives no text.
                case 4:
                    if (shareEnabled) {
                        AudioItem itemToShare = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            itemToShare = playlist.getItem(itemGuid);
                            if (itemToShare != null) {
                                String itemDesc = describeItem(itemToShare);
                                if (itemDesc.length() == 0) {
                                    itemDesc = getString(
                                            com.brirenex.lagutherain.R.string.listening_to,
                                            AppInfo.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDesc);
                            } else {
                                android.widget.Toast.makeText(
                                        this,
                                        com.brirenex.lagutherain.R.string.error_could_not_get_selected_item,
                                        android.widget.Toast.LENGTH_LONG).show();
                            }
                        } else {
                            android.widget.Toast.makeText(
                                    this,
                                    com.brirenex.lagutherain.R.string.error_no_playlist,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11:
                    // Download the track and start playing it once it is cached
                    if (playlist != null) {
                        AudioItem itm = playlist.getItem(itemGuid);
                        if (itm != null && itm.isDownloadable() && !itm.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so it is not matched to an earlier
                            // PendingIntent with the same code and equal intent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = itm.title;
                            // The play intent carries the track, player type 0, playlist id,
                            // manager action prefix, optional title, and a nested PendingIntent
                            // that reloads the saved playlist file. It is wrapped so the cache can
                            // start playback once the download finishes.
                            Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", itemGuid);
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio552702_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio552702_PlaylistManager.createLoadIntent(this,
                                    "Audio552702_playlist.json");
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service takes the download call directly;
                                // otherwise a DOWNLOAD intent carries the URI, the autoplay flag
                                // and the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(itm.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", itm.uri);
                                    downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                android.widget.Toast.makeText(
                                        this,
                                        com.brirenex.lagutherain.R.string.error_unable_to_start_audio_service,
                                        android.widget.Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay, directly when the cache is bound and
                // otherwise through a DOWNLOAD intent with AUTOPLAY false; live streams and items
                // that cannot be downloaded are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem itm = playlist.getItem(itemGuid);
                        if (itm != null && itm.isDownloadable() && !itm.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent queueIntent = new Intent(
                                        "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                queueIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", itm.uri);
                                queueIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            } else {
                                cacheService.downloadItem(itm.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache; without one nothing happens.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem itm = playlist.getItem(itemGuid);
                        if (itm != null) {
                            cacheService.cancelDownload(itm.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(itemGuid);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when this row is the current track of the list the service is
                // playing; other rows do nothing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemGuid)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                // Same check as pause, but sends the stop action.
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemGuid)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // For the current track it seeks to 0 and also stores 0 through setItemInt when
                // the cache is bound; for any other row it needs the cache. The rows are redrawn
                // only if something was changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemGuid)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemInt(playlist.getUri(itemGuid), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemInt(playlist.getUri(itemGuid), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, directly when the cache is bound and otherwise through
                // a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem itm = playlist.getItem(itemGuid);
                        if (itm != null) {
                            if (cacheService == null) {
                                Intent removeIntent = new Intent(
                                        "com.brirenex.lagutherain.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                removeIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", itm.uri);
                                startService(removeIntent);
                            } else {
                                cacheService.deleteItem(itm.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up views and listeners, restores saved state, then picks the playlist source. While the
     * manager is busy it waits for its broadcast. An expandable list is requested from the
     * manager, and a fixed list is built from the resource arrays and shown at once. Ads, the
     * rotation and the initial tint come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552702_activity_title);

        // Inflates the player bar into its stub. View.NO_ID (-1) as the inflated id lets the
        // inflated root keep the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(com.brirenex.lagutherain.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.brirenex.lagutherain.R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.brirenex.lagutherain.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.brirenex.lagutherain.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(com.brirenex.lagutherain.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.brirenex.lagutherain.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.brirenex.lagutherain.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.brirenex.lagutherain.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view must be in the layout, since it is dereferenced here without a check.
        trackList = (RecyclerView)findViewById(com.brirenex.lagutherain.R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        boolean hasTrackInfo;
        // Restores the info-dialog state, the title and the menu flags. hasTrackInfo records
        // whether a fetch was in progress, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = (trackInfoItem != null);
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While the manager is loading or expanding, no list is built here;
        // PlaylistManagerReceiver fills it when the broadcast arrives. On a fresh start the
        // expandable flag is computed so the menu keeps its refresh item.
        if (Audio552702_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        com.brirenex.lagutherain.R.array.Audio552702_track_types,
                        com.brirenex.lagutherain.R.array.Audio552702_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio552702_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    com.brirenex.lagutherain.R.array.Audio552702_track_types,
                    com.brirenex.lagutherain.R.array.Audio552702_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // Age 0 is passed when track info was showing or being fetched, and 24 hours
                // otherwise.
                loadPlaylistIfStale(
                        (showingTrackInfo || hasTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio552702/playlist_6";
                builder = builder.addTracks(this,
                        com.brirenex.lagutherain.R.array.Audio552702_track_files,
                        com.brirenex.lagutherain.R.array.Audio552702_track_titles,
                        com.brirenex.lagutherain.R.array.Audio552702_track_descriptions,
                        com.brirenex.lagutherain.R.array.Audio552702_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);

        // initialize the ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(com.brirenex.lagutherain.R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Stores the current rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress, and cancelling it cancels the
     * fetch. Dialog 2 inflates the info layout and keeps it in trackInfoView for
     * updateTrackInfoViews. The platform builds each dialog once and calls onPrepareDialog on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(com.brirenex.lagutherain.R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling does something only while a fetch is running; it drops the
                        // task and item and removes the dialog so it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDlg.setOnCancelListener(cancelListener);
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.brirenex.lagutherain.R.layout.audio_track_info, null);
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Share is shown as an icon action or removed. The refresh item is kept only when
     * refreshPending is set; otherwise it is removed and refreshItem is nulled, so
     * showRefreshAction defers through progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mInflater = getMenuInflater();
        mInflater.inflate(com.brirenex.lagutherain.R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (showShareAction) {
            item = menu.findItem(com.brirenex.lagutherain.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.brirenex.lagutherain.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.brirenex.lagutherain.R.id.share);
        }
        if (refreshPending) {
            refreshItem = menu.findItem(com.brirenex.lagutherain.R.id.refresh);
            // Shows a spinner that was asked for before the menu existed.
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mInflater,
                menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // initialize the ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(com.brirenex.lagutherain.R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running fetch and drops the service reference; unbinding has already happened in
     * onStop.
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
     * Handles the menu actions. goto_current_track only shows a "no current track" toast, and
     * refresh saves the scroll row and re-expands the list. Stop sends the service's stop action.
     * The mode entries set their mode without a toast, and the repeat ones only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId;
        handled = false;
        itemId = item.getItemId();
        switch (itemId) {
            case com.brirenex.lagutherain.R.id.goto_current_track:
                Toast.makeText(this, com.brirenex.lagutherain.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // With a prepared service, the text is "listening to" with the now-playing text,
            // unless that is the placeholder, plus the URI of a remote current item. Without one
            // it describes the list's current item, and the app name is the last fallback.
            case com.brirenex.lagutherain.R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(com.brirenex.lagutherain.R.string.no_track))) {
                        text = getString(com.brirenex.lagutherain.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(com.brirenex.lagutherain.R.string.listening_to, AppInfo.getAppName(this, themeId))
                        : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case com.brirenex.lagutherain.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case com.brirenex.lagutherain.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.brirenex.lagutherain.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.brirenex.lagutherain.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.brirenex.lagutherain.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.brirenex.lagutherain.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        return (((handled || super.onOptionsItemSelected(item)) ? true : false));
    }

    /**
     * Saves the scroll row and player cursor every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields; does nothing until the
     * dialog's view exists.
     */
    void updateTrackInfoViews() {
        ScrollView scrollView;
        TextView titleView;
        TextView itemView;
        View headingView;
        View lineView;
        // Until dialog 2 has been created there is no view, so nothing happens; onPrepareDialog
        // calls this again when the dialog is shown.
        if (trackInfoView != null) {
            titleView = (TextView)trackInfoView.findViewById(com.brirenex.lagutherain.R.id.title_text);
            if (titleView != null) {
                // An empty or null title shows the track_has_no_title text instead of a blank
                // heading.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(com.brirenex.lagutherain.R.string.track_has_no_title));
                }
            }
            // Each of the artist, album, year, stream-info and description sections shows its
            // heading, divider and text only when the field is non-empty, and hides all three with
            // GONE otherwise.
            headingView = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.artist_heading);
            lineView = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.artist_line);
            itemView = (TextView)trackInfoView.findViewById(com.brirenex.lagutherain.R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (itemView != null) {
                    itemView.setText(trackInfoArtist);
                    itemView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (itemView != null) {
                    itemView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.album_heading);
            lineView = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.album_line);
            itemView = (TextView)trackInfoView.findViewById(com.brirenex.lagutherain.R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (itemView != null) {
                    itemView.setText(trackInfoAlbum);
                    itemView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (itemView != null) {
                    itemView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.year_heading);
            lineView = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.year_line);
            itemView = (TextView)trackInfoView.findViewById(com.brirenex.lagutherain.R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (itemView != null) {
                    itemView.setText(trackInfoYear);
                    itemView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (itemView != null) {
                    itemView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.shoutcast_line);
            itemView = (TextView)trackInfoView.findViewById(com.brirenex.lagutherain.R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (itemView != null) {
                    itemView.setText(trackInfoShoutcast);
                    itemView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (itemView != null) {
                    itemView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.description_heading);
            lineView = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.description_line);
            itemView = (TextView)trackInfoView.findViewById(com.brirenex.lagutherain.R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (itemView != null) {
                    itemView.setText(trackInfoDescription);
                    itemView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is restored only when a description is present, and
                    // the scroll is posted so it runs after the new text has been laid out.
                    scrollView = (ScrollView)trackInfoView.findViewById(com.brirenex.lagutherain.R.id.scrollview);
                    if (scrollView != null) {
                        final ScrollView scroll = scrollView;
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (itemView != null) {
                    itemView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * For dialog 2 it refills the views while the dialog is meant to show. For dialog 3 it chooses
     * how to fetch info for trackInfoItem: a stream-info task for a live stream at a new URL, the
     * details without metadata for the same URL, an asset task, or a file task. It reports failure
     * when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == 3) {
            final AudioItem itm = trackInfoItem;
            if (itm != null) {
                if (itm.type.isLiveStream()) {      // live stream
                    // A stream URL equal to lastUrl skips the network fetch and shows the details
                    // at once with the empty metadata marker.
                    if (isNewUrl(itm.uri)) {
                        // Start a new task to get and parse stream info if we are
                        // tracking a different stream from last time
                        trackInfoItem = itm;
                        Audio552702_StreamInfoListener trackInfoCallback = new Audio552702_StreamInfoListener(this, itm);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                        trackInfoTask = streamInfoTask;
                        // The listener receives the parsed stream result for this item; the task
                        // runs off the UI thread.
                        streamInfoTask.execute(new String[]{ itm.uri });
                    } else {
                        // Same stream as last time, so show the track info without metadata
                        showTrackInfo(
                                itm,
                                StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = itm;
                    Audio552702_TrackInfoListener trackInfoCallback = new Audio552702_TrackInfoListener(this, itm);
                    if (itm.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetInfoTask;
                        // local asset, so open asset file descriptor and process it
                        try {
                            String file = itm.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3". A null or empty
                            // folder, or no playlist yet, uses the uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                            AssetFileDescriptor trackfd = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{trackfd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Audio552702_ShowTrackInfoRunnable(this, itm));
                            }
                        }
                    } else {        // file on file system
                        FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                        trackInfoTask = fileInfoTask;
                        // Files on disk are read by URI in a separate task with the same kind of
                        // listener.
                        fileInfoTask.execute(new String[]{ itm.uri });
                    }
                }
            } else if (mainHandler != null) {
                // No item to describe, so dismiss the progress dialog and tell the failure
                mainHandler.post(new Audio552702_TrackInfoErrorRunnable(this));
            }
        }

    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, so the menu
     * shows the state that the icons show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item;

        item = menu.findItem(com.brirenex.lagutherain.R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = null;
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        item = subMenu.findItem(com.brirenex.lagutherain.R.id.shuffle_mode_off);
                        break;

                    case SHUFFLE:
                        item = subMenu.findItem(com.brirenex.lagutherain.R.id.shuffle_mode_on);
                        break;

                    default:
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.brirenex.lagutherain.R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = null;
                switch (getRepeatMode()) {
                    case OFF:
                        item = subMenu.findItem(com.brirenex.lagutherain.R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        item = subMenu.findItem(com.brirenex.lagutherain.R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = subMenu.findItem(com.brirenex.lagutherain.R.id.repeat_mode_all);
                        break;

                    default:
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones requestSoundPermissionAndSet asked with. An empty result array,
     * such as from an interrupted request, counts as a denial. The pending pair is cleared
     * afterwards for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Only expandable lists do anything. If the saved status is EXPANDED the list is expanded
     * again; if it is SAVED it is reloaded with the 24-hour age limit. The ads are refreshed
     * first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio552702_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is captured only while the info dialog shows; otherwise the key is left
     * out and onCreate restores 0. All other dialog texts and menu flags are always written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(com.brirenex.lagutherain.R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, then binds the playback service with the START action unless a bind
     * is already in place or requested. The cache service is bound on every start, to pair with
     * the unbind in onStop. Each receiver is registered once while its field is null. The final
     * refresh shows a reset bar until onServiceConnected brings live state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound) && !serviceStarted) {
            serviceStarted = true;
            Intent it = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            it.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(it, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // This bind is made on every onStart and released by the unconditional unbind in onStop,
        // so the two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.brirenex.lagutherain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache task, unbinds both services, and unregisters and nulls the receivers. Cached views are
     * dropped so the next start looks them up again, and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio552702_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarted covers a bind that was requested but has not connected yet, so that bind
        // is released too.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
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
        stopBlinking();
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A colour of -1 leaves the player bar background unchanged. The text colour always goes to
     * applyThemeColors, where -1 means the theme's own colour should be used.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(com.brirenex.lagutherain.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(com.brirenex.lagutherain.R.layout.audio_main);
    }


    /**
     * Ignores every broadcast while the service is on another list. STATE_CHANGED must carry a
     * PlaybackState name, since valueOf fails on anything else. The states map as follows:
     * Preparing shows pause and resets time, Stopped shows play and blanks the title, Playing runs
     * a full refresh, and Paused shows play and blinks. The rows are redrawn after each state
     * change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState
                        = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not the placeholder, so the
                        // no_track text stays after a stop.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(com.brirenex.lagutherain.R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }


                // Redraw the rows so they match the new player state
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0; nothing happens before the seek bar has
                // been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. If the service is stopped, real
                // text is replaced by "", unless the placeholder is already shown.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(com.brirenex.lagutherain.R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) &&
                            (!statusText.equals(getString(
                                    com.brirenex.lagutherain.R.string.no_track)))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text, so the message stays in the bar until the
                // next title update.
                String errorMsg = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Brings the cache records into line with the files on disk and with playback. The activity
     * field must be set before execute, because doInBackground reads its playlist and services
     * from a background thread. The result is a Boolean saying whether any record changed.
     */
    final class CacheSyncTask  extends AsyncTask {

        Audio552702 activity;

        @Override
        protected final Object doInBackground(Object args[]) {
            boolean changed = false;
            if ((activity.playlist != null) &&
                    (activity.cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                // With a service, each item is first checked against its file. Then items still
                // marked PLAYING or STREAMING that are not the current track become STOPPED, and
                // QUEUED downloadable non-live items are downloaded when auto-queue is on. Last,
                // the current track is marked STREAMING, PLAYING or PAUSED.
                if (activity.audioService != null) {
                    boolean selectedItemPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem =
                            selectedItemPlaying ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    String itemUrl;
                    final int len = activity.playlist.size();
                    for (int i = 0; (i < len) && !(isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            itemUrl = item.uri;
                            boolean playingThisItem = item.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheInfo = activity.cacheService.getCacheItem(itemUrl);
                                // An item flagged as cached loses the flag when caching is off or
                                // its file is gone. A DOWNLOADED item gains the flag when caching
                                // is on and its file exists, and otherwise is reset to NONE.
                                if (cacheInfo.cached) {
                                    if (!(cachingEnabled) ||
                                            !(hasCachedFile(activity, cacheInfo.fileName))) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled &&
                                            (hasCachedFile(activity, cacheInfo.fileName))) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = cacheInfo.state;
                                // The first branch runs unless auto-queue is on and the item is
                                // QUEUED. For example, with auto-queue on a QUEUED item skips to
                                // the download branch, while with auto-queue off only the
                                // stale-playing check runs.
                                if ((!(autoQueue) ||
                                        (itemState != CacheItem.CacheState.QUEUED))) {
                                    if ((itemState == CacheItem.CacheState.PLAYING) ||
                                            (itemState == CacheItem.CacheState.STREAMING)) {
                                        if (!(selectedItemPlaying) ||
                                                !playingThisItem) {
                                            activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                }
                            }
                            // Runs whether or not the item has a cache record, so the current
                            // track's state is set even when the record is new.
                            if (selectedItemPlaying && playingThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(
                                            itemUrl,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {        // no audio service
                    AudioItem item;
                    CacheItem cacheInfo;
                    String itemUrl;
                    final int len = activity.playlist.size();
                    for (int i = 0; (i < len) && !(isCancelled()); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            itemUrl = item.uri;
                            if (activity.cacheService.hasItem(itemUrl)) {
                                cacheInfo = activity.cacheService.getCacheItem(itemUrl);
                                if (cacheInfo.cached) {
                                    if (!(cachingEnabled) ||
                                            (!(hasCachedFile(activity, cacheInfo.fileName)))) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled &&
                                            (hasCachedFile(activity, cacheInfo.fileName))) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only if the task was not cancelled and something changed, and only
         * while the list view exists.
         */
        @Override
        protected final void onPostExecute(Object arg) {
            boolean changed;
            changed = ((Boolean) arg).booleanValue();
            if (!(isCancelled()) && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context,  Intent intent1) {}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();
            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. A loaded list is taken from the static slot, given the saved
     * modes, reconciled with the service, redrawn and saved back. A load that fails starts an
     * expansion, and an expanded list is installed the same way but without saving back or
     * refreshing the player bar. An error with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();
            boolean isPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist tempPlaylist;
            String errorMsg;
            PlaylistStatus resultStatus;

            if ("com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it is true when the service
                // has no list or holds one matching the previous local list.
                isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) ?
                        true :
                        false;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                tempPlaylist = Audio552702_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist may leave the service alone when it plays another list, but
                    // the isPlaying step below still hands the new list over when the old one
                    // matched.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();
                    // Writing the loaded list back keeps the file current with the modes just
                    // applied.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a loaded list: computed before the playlist field is replaced.
                isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) ?
                        true :
                        false;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                tempPlaylist = Audio552702_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the slot held no playlist, so it does not keep
                // spinning.
                hideRefreshAction();
            } else if ("com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirenex.lagutherain.Audio552702.PlaylistManager.broadcast.ERROR".equals(action)) {
                errorMsg = intent.getStringExtra(
                        "com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (errorMsg != null) {
                    // The STATUS extra must name a PlaylistStatus, since valueOf fails on other
                    // text; statuses other than ERROR_EXPANDING are ignored.
                    resultStatus = PlaylistStatus.valueOf(errorMsg);
                    switch (resultStatus) {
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

}
