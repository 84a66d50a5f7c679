/*
 * Shows one audio playlist with player controls and lets a track be shared, set as a ringtone,
 * notification or alarm sound, downloaded or inspected. Between onStart and onStop it binds
 * AudioService for playback and AudioCacheService for cached files, keeping its own Playlist in
 * step with the player's, sometimes as one shared instance. For expandable track arrays,
 * Audio553057_PlaylistManager loads, expands and saves the list and returns it through a static
 * current playlist and local broadcasts. Player broadcasts update the controls only while the
 * player holds this playlist. Shuffle and repeat choices persist in shared preferences and
 * override a loaded list's modes.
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

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener; refreshAdapter passes this activity for those roles when it creates
 * the adapter.
 */
public class Audio553057 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static helper shared by every instance; isParentReachable asks it, with the key "material",
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    /**
     * Last background colour other than -1 from onToolbarSwatchReady, painted behind the music
     * controls bar.
     */
    private int swatchColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state, and several handlers compare it with the no_track string to decide
     * whether a real title is showing.
     */
    private String statusText;
    /**
     * Set when the player connection comes up and cleared only in onDestroy, so it can still point
     * at the service after onStop unbinds; every use checks for null because it stays null until
     * the first bind completes.
     */
    private AudioService playerService;
    /**
     * Registered with the local broadcast manager in onStart and set back to null in onStop; the
     * null check in onStart prevents registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection until its loss or onStop.
     */
    private boolean cacheBound;
    /**
     * Set on cache connection; download, delete and rewind actions fall back to sending intents to
     * AudioCacheService, or do nothing, while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background task that reconciles cache states; onStop cancels it and drops the reference.
     */
    private Audio553057.CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog; updateTrackInfoViews
     * and onSaveInstanceState leave the dialog alone until it exists.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog, saved in onSaveInstanceState, restored in
     * onCreate and reset to 0 before a new dialog is shown.
     */
    int infoScrollY;
    /**
     * These six fields back the info dialog sections; an empty or null value hides its section,
     * and all six travel through the instance state bundle so a recreated dialog shows the same
     * text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose details are being looked up; set before showDialog(3) so onPrepareDialog knows
     * what to fetch, and saved in the bundle so a recreated activity reopens the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A live stream whose uri equals this value skips the metadata lookup and opens the info
     * dialog with empty metadata; it is saved to and restored from the bundle under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding by the playlist manager; it decides whether
     * onRestart reloads or re-expands and whether onStop saves, and it survives recreation through
     * the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the player service are available;
     * onCreate resets it and each place that plays because of it clears it.
     */
    private boolean playFirstOnConnect;
    /**
     * Set while the activity hands out its non-configuration instance and cleared in the next
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress; null until the options
     * menu is built or when the refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu honours it, and it is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from when showTrackInfo posts the info dialog until OK or cancel closes it;
     * onPrepareDialog refills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; after the player connects it may be the very instance the service
     * plays, so changes to it can reach the player directly.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheObserver;
    /**
     * Cached control views, looked up lazily with findViewById; onStop clears seekBar and
     * titleView, and playTrackAt clears titleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through AppInfo.
     */
    int appLabelResId = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) kept while a permission prompt or the
     * write settings screen is open, so the result callbacks know what to finish; -1 means nothing
     * pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the track the pending request applies to; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text rather than queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyControlColors overwrites it in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off, derived from primaryColor by
     * applyControlColors.
     */
    private int indicatorColor = -536870913;
    /**
     * serviceBound is true between connection and disconnection; bindingService is true from a
     * bind call until onStop, so onStart does not bind twice and onStop unbinds even before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Which way the next blink tick goes; the blinker below flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread building the activity, the main thread, so posted
     * runnables run where views may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and it is cleared once used.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * On connect it records the service, refreshes the controls, resumes blinking if this playlist
     * is paused, reconciles the two playlists and carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // onStop stopped the blinker, so a paused player on this playlist needs it started
            // again here.
            if (playerService != null && isPlaylistActive() && playerService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                // A non-empty service playlist for the same playlist wins: the activity adopts the
                // service's instance so both sides share index and state. An empty or missing
                // service playlist is replaced by the local one instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start position and auto play are reset whenever a playlist changes hands
                        // here, before any explicit play request below.
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                }
                // A launch-time AutoPlayTrack takes precedence over playing the first track; both
                // requests are cleared so neither fires again on a later reconnect.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }
            // Icons come from the stored preferences, which may differ from the modes of a service
            // playlist just adopted.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at the shared audio_cache.dat, then has it merge in and
            // delete this activity's own Audio553057_cache.dat.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio553057_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Resets cacheObserver; cacheService itself keeps its last reference.
            cacheBound = false;
            cacheObserver = null;
        }
    };
    // toggles the current time label while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the current time label has been looked up.
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                // With blinkVisible true this tick shows the label (VISIBLE, 0); with it false the
                // label is hidden with INVISIBLE (4), which keeps its space so the controls do not
                // shift. The flag then flips for the next tick.
                if (blinkVisible) {
                    view = currentTimeView;
                    visibility = 0;
                } else {
                    view = currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress ticker started by updatePlayerControls: it moves the seek bar and time label to the
     * player's position and reposts itself every 1000 ms only while the player is playing, so
     * pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getCurrentPosition();
                    // A position of -1 has no time to show, so the label reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(Audio553057.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for a track. Title "Song", artist "Band", no album and year "Y"
     * give "Song (Band, Y)"; album only gives "Song (Album)". For an item with a public URI, a
     * space and the URI follow. An item without a title falls back to its URI, and a null item to
     * empty text. Non-empty text passes through R.string.listening_to; empty text is returned
     * as is.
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
                // Example: title "Song" with artist "Band", album "Album" and year "Y" gives "Song
                // (Band, Album, Y)"; with none of the three set the title stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // A year alone gives "Song (Y)".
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
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Entry point for setting a sound once system settings access is settled. It records the
     * request so the permission callback can finish it, asks for storage write permission when it
     * is not granted (0 is PERMISSION_GRANTED), and otherwise sets the sound at once and clears
     * the pending state.
     */
    private void startSetSoundFlow(int request, int index) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, a confirm dialog explains first;
            // OK (-1, BUTTON_POSITIVE) launches the request with the stored code, while Cancel
            // (-2), other buttons and back all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio553057.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                return;
                            case -2:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code doubles as the sound choice, so onRequestPermissionsResult can map
            // 1, 2 and 3 back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Request codes map to sound types 1, 2 and 4, the values getSoundTypeName accepts;
        // request 3, for example, becomes type 4, the alarm sound.
        switch (request) {
            case 1:
                setSound(index, 1);
                break;
            case 2:
                setSound(index, 2);
                break;
            case 3:
                setSound(index, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved Audio553057_playlist.json, passing
     * maxAge as the MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the second makes PlaylistManagerReceiver expand the list from
     * the track arrays instead.
     */
    private void reloadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553057.PlaylistManager.action.LOAD", null, this,
                Audio553057_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553057_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the fields the track info dialog shows. The test compares references, so only the
     * instance returned by StreamMetadata.empty() counts as no metadata. With metadata, the title
     * becomes the item title, a blank line and the stream's current title. The shoutcast text then
     * lists online state, listeners, peak, maximum and bitrate on separate lines. Artist, album
     * and year are always cleared, which hides their sections in updateTrackInfoViews.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            infoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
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
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Shows the info dialog for a finished lookup. The pending lookup is cleared at once, and the
     * dialog work is posted to the main-thread handler so it runs in UI order whichever thread
     * calls. Inside, the progress dialog (3) is removed first, the fields are filled, and
     * showingTrackInfo is set before showDialog(2) so onPrepareDialog refills the views.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Readies the info dialog to open at the top.
     */
    void prepareTrackInfoDialog() {
        infoScrollY = 0;
    }

    /**
     * Shuffle on keeps the current icon and tints it with primaryColor; sequential resets the
     * shuffle icon with the inactive indicatorColor, as does any other mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both playlists, refreshes the icon, persists the mode and shows the
     * optional message; a null or empty message shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service plays the same instance, it was just shuffled and hasSameOrder is
            // true, so the list is not shuffled a second time; a separate instance with a
            // different order is shuffled on its own, and with no local playlist the service's
            // list is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under the enum name so loadShuffleModePref can read it back with valueOf;
                // commit writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain repeat icon in indicatorColor, one track shows the repeat-one icon and
     * all tracks the plain icon, both in primaryColor; any other mode falls back to the off look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The colorPrimary filter set here is replaced by the SRC_IN filter applied
                    // after the switch, so all tracks ends up tinted with primaryColor.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist, which may be one instance,
     * then updates the icon, persists the mode under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSettingsPrefs();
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // back or touching outside goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause ends VISIBLE (0) with the other GONE (8). Pause appears
        // only when playing is true and the service holds this playlist, so another playlist
        // playing still shows play here.
        boolean showPause = playing && isPlaylistActive();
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

    /**
     * False without a cache service or for a null or empty key; otherwise checks the file at the
     * path cacheService.getItemPath gives.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    private boolean differsFromLastBad(String uri) {
        // True for any non-null uri other than lastBadHtml; a null uri gives false, and a null
        // lastBadHtml lets every non-null uri through.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Used when the sound change needs permission to modify system settings. The request is
     * recorded, and OK opens the system's write settings screen for this package with request code
     * 50, which onActivityResult resumes; Cancel, other buttons or back clear the pending request.
     */
    private void requestWriteSettings(int request, int index) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    case -2:
                    default:
                        {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // hands the given playlist to the service, keeping the service's current track where possible
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the very instance in the playlist field, only the
                // player state is copied. When it holds a different instance of another playlist,
                // nothing is handed over, so a list the service is playing is left alone.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service is playing; otherwise that item is looked up in the new list, first
                    // with indexOf and then by uri, and with no current item the index is -1.
                    // Example: a playing track that moved from position 3 to 5 in the reloaded
                    // list is found at 5 and becomes current there.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem current = playerService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current position
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = playerService.getState();
            }
            // The hand-over also happens when the service had no playlist at all.
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The toast is created once with empty text and
        // duration 0 (LENGTH_SHORT), then reused.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means none was supplied; the primary text colour of the toolbar theme is used
     * then, and if that theme attribute does not resolve (0) primaryColor keeps its previous
     * value. The indicator colour is the toolbar theme's inactive variant of primaryColor, or
     * primaryColor itself without that theme. Each control found is then tinted, shuffle and
     * repeat with indicatorColor.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        indicatorColor = this.primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes),
                    this.primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream and, for a ringtone, that the device has a phone; the
     * first failure shows a long toast (1, LENGTH_LONG) and returns. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setSound(int index, int type) {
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
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1)
                                .show();
                        return;
                    }
                    // Type 1 is the ringtone, which is refused when isPhone reports no phone.
                    if (!isPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes index current in the local playlist, then, only when the adapter has an item there and
     * the service is known, hands the playlist over and starts the service with the play action
     * and TRACK_INDEX. Starting with startService keeps the service running apart from the
     * binding. If not bound yet, it binds with the same intent (flag 1, BIND_AUTO_CREATE) and the
     * connection callback refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the next setTrackTitle to look the title view up again.
            titleView = null;
            if (!serviceBound) {
                bindingService = true;
                bindService(intent, playerConnection, 1);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts the sound types setSound uses: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws; type 3, for example, throws with the message "Invalid type: 3".
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so saved state and later
        // comparisons see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Has the manager build the playlist from the track arrays and save it afterwards. The
     * template goes through the manager's static setCurrentPlaylist before the service starts,
     * under the same id onCreate uses for a directly built list. showRefreshAction keeps the
     * indicator going until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553057.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553057_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553057/playlist_55";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio553057_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553057_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553057_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553057_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553057_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553057_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, with this activity as item click and context menu
     * listener, or gives the existing adapter the current playlist; the saved scroll position is
     * then restored and any pending auto-play is carried out.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio553057));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && playerService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(playerService.getPlaylist());
                // && binds tighter than ||: the track plays when the service is stopped, or paused
                // on a different playlist. A service paused on this same playlist is not
                // restarted, and the pending track is dropped either way.
                if (playerService.isStopped() || playerService.isPaused() && !sameAsService) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // Without a pending track and without a play-first request there is nothing to
                // start.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Private preferences file, mode 0 (MODE_PRIVATE), holding the shuffle and repeat choices; the
     * list scroll position lives in the activity's own getPreferences file instead.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatModePref returns OFF when nothing is stored, so the playlist, service and OFF
        // fallbacks are reached only when getSharedPreferences yields null.
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: a stored choice or the SEQUENTIAL default wins, and the
        // playlist and service modes matter only when the preferences object is null.
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences preferences = getSettingsPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences preferences = getSettingsPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved first visible row, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when no row is fully visible (-1), together
     * with the playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Seek bar progress and time label go back to zero; the seek bar is looked up if not cached.
     */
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
     * True only when the service is known, a local playlist exists and the service's playlist is
     * the same playlist. Most control updates and broadcast handling depend on it, so a service
     * playing a different list does not drive this screen.
     */
    private boolean isPlaylistActive() {
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * From API 23 changing system settings needs a separate user grant, which
     * Settings.System.canWrite reports; older versions need none.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhone() {
        // A missing telephony manager counts as a phone; otherwise the device is a phone unless
        // its phone type is 0 (PHONE_TYPE_NONE).
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the MEDIA_MOUNTED state, the only one accepted here.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view now when the menu exists; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh action if present and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control area from the service; the seek bar is looked up afresh, and without it
     * nothing changes. While the service holds this playlist the bar is enabled and, if the player
     * is prepared, gets the duration as maximum, the position, both time labels, a title when none
     * is shown and the progress ticker while playing. Otherwise every control returns to the idle
     * state and the list is redrawn.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (playerService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (playerService.isPrepared()) {
                    this.seekBar.setMax(playerService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, nothing was shown yet, or the no_track text is showing.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int position = playerService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = playerService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (playerService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags move playback, and only while this playlist is active; the time
                // label follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isPlaylistActive()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(playerService.isPlaying());
                return;
            }
            // Idle state: disabled bar, zero times, play button, the no_track title and a steady
            // time label.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes through the manager's static setCurrentPlaylist before the save starts,
     * under the same file name that reloadPlaylist and the download flow use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553057.PlaylistManager.action.SAVE", null, this,
                Audio553057_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553057_playlist.json");
        Audio553057_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Draws both indicator icons from the stored choices.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlinking() {
        // Besides stopping the blinker, makes the label VISIBLE, since the last tick may have left
        // it INVISIBLE; needs the label to have been looked up.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(0);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position plays that row.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsCategory();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu entries carry the action in the group id and the row position in the item id, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. Nothing is added for an invalid position; the info entry needs a non-null item
        // and the ringtone entry a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhone()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553057_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the return from the write settings screen opened by
        // requestWriteSettings. If access is now granted and a request is pending, the storage
        // permission step runs next; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    startSetSoundFlow(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and starts its current index, or index
            // 0 without a playlist; play, pause and stop do nothing until the service is known.
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    return;
                }
            } else {
                // Previous and next go through the service only while it holds this playlist;
                // otherwise just the local current position moves and the list is redrawn, without
                // starting playback.
                if (id == R.id.prev) {
                    if (isPlaylistActive()) {
                        startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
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
                    if (isPlaylistActive()) {
                        startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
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
                // Shuffle toggles between sequential and shuffle, with a toast naming the new
                // state.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles off, one track, all tracks, then off again, each with a toast.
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
        // The item id is the row position set when the menu was built, and an id of -1 goes to the
        // superclass. Group 6 starts a track info lookup; the other known groups act on the track
        // at that row and return true; unknown groups go to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Sound changes first need system settings write access: with it the
                        // storage permission flow starts directly, without it requestWriteSettings
                        // asks and onActivityResult continues later.
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                startSetSoundFlow(1, itemId);
                                break;
                            }
                            requestWriteSettings(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                startSetSoundFlow(2, itemId);
                                break;
                            }
                            requestWriteSettings(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                startSetSoundFlow(3, itemId);
                                break;
                            }
                            requestWriteSettings(3, itemId);
                        }
                        break;
                    case 4:
                        // A track whose share text comes out empty is shared as listening to the
                        // app name instead; no share sheet opens when the playlist or track is
                        // missing.
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String shareText = getShareText(track);
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId))
                                            : shareText;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case 11:
                        // downloads the track and plays it once the download is done
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next, because with flags 0 the system returns an
                                // existing PendingIntent whose request code and intent match,
                                // keeping its old extras, so a later download would otherwise
                                // carry an earlier track's index.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = track.title;
                                // The play intent names the track index, this playlist's id, the
                                // manager's action prefix and, when present, the title, plus a
                                // PendingIntent that reloads the saved playlist file; all of it
                                // travels inside the PendingIntent handed to the downloader.
                                Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio553057_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio553057_PlaylistManager.createLoadIntent(this,
                                        "Audio553057_playlist.json");
                                playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // A bound cache service gets the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                                // starts AudioCacheService.
                                if (service != null) {
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT",
                                                service);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsCategory();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Queues a plain download, with AUTOPLAY false when sent as an intent;
                        // live streams and tracks that are not downloadable are skipped.
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    break;
                                }
                                cacheService.downloadItem(track.uri);
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (this.playlist != null && cacheService != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrackAt(itemId);
                        getAnalyticsCategory();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop act only on the row that is current in a playlist the
                        // service holds; other rows do nothing.
                        if (playerService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(playerService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
                            startService(new Intent(playerService.getPauseAction(), null, this,
                                    playerService.getClass()));
                        }
                        break;
                    case 17:
                        if (playerService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(playerService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
                            startService(new Intent(playerService.getStopAction(), null, this,
                                    playerService.getClass()));
                        }
                        break;
                    case 18:
                        // rewinds the track to its start
                        if (playerService != null && this.playlist != null) {
                            // For the playing row the player seeks to 0 and the stored per-item
                            // value is reset; for any other row only the stored value is reset,
                            // which needs the cache service. The list is redrawn when either
                            // happened.
                            boolean updated = false;
                            if (this.playlist.isSamePlaylist(playerService.getPlaylist())
                                    && this.playlist.isCurrentIndex(itemId)) {
                                playerService.startPosition = 0;
                                playerService.setAutoPlay(false);
                                playerService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemInt(this.playlist.getUri(itemId), 0);
                                }
                                updated = true;
                            } else if (cacheService != null) {
                                cacheService.setItemInt(this.playlist.getUri(itemId), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Deletes the cached file through the bound service, or with a DELETE
                        // intent to AudioCacheService when unbound.
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent(
                                            "com.brirenex.lagutherain.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", track.uri);
                                    startService(deleteIntent);
                                    break;
                                }
                                cacheService.deleteItem(track.uri);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // The track is stored in pendingItem before showDialog(3), whose onPrepareDialog
                // starts the lookup.
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Builds the screen, wires the control buttons, restores info dialog and menu state from
        // the bundle, then gets a playlist: built straight from the track arrays, or, when
        // expandable, requested from the playlist manager, whose answer arrives through the
        // receiver registered in onStart.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio553057_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated root with the id given in its own layout.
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
        // The app name resource is needed for the fallback share text.
        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringDialog;
        // restoringDialog becomes true when the info dialog was showing or a lookup was in
        // progress; the reload below then passes a maximum age of 0 instead of one day.
        if (bundle != null) {
            restoringDialog = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringDialog;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringDialog = true;
            }
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay the
        // auto-play track.
        if (intent != null && bundle == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // When the manager is idle, an expandable list gets the refresh action and is loaded from
        // the saved file with a maximum age of one day (86400000 ms); otherwise the playlist is
        // built here, with the same id expandPlaylist uses, and shown at once.
        if (!Audio553057_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553057_track_types,
                    R.array.Audio553057_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                reloadPlaylist(!showingTrackInfo && !restoringDialog ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553057/playlist_55";
                Playlist.PlaylistBuilder filledBuilder = builder.addTracks(this, R.array.Audio553057_track_files,
                        R.array.Audio553057_track_titles,
                        R.array.Audio553057_track_descriptions,
                        R.array.Audio553057_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy the playlist arrives later by broadcast; on a fresh start
            // the expandable flags are computed here, since no bundle supplies them, and progress
            // shows if an expansion is running.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio553057_track_types,
                        R.array.Audio553057_track_files);
            }
            if (Audio553057_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the toolbar theme colours until onToolbarSwatchReady supplies real ones.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs: 2 is the track info dialog, 3 the indeterminate lookup progress.
        // infoView is kept so updateTrackInfoViews can fill the info dialog, and closing it with
        // OK or cancel clears showingTrackInfo.
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // When a lookup is running, cancelling the progress dialog cancels it
                            // and removes the dialog, so the next showDialog(3) builds and
                            // prepares a fresh one.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar (2, SHOW_AS_ACTION_ALWAYS) with its icon,
        // or removed when sharing is off.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed, and a progress request
        // made before the menu existed is carried out now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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
        // Cancels any running lookup and drops the service reference before the superclass
        // teardown.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // goto_current_track only reports that there is no current track, and refresh saves the
        // scroll position and rebuilds the list from the track arrays. The repeat items need a
        // playlist; the shuffle items leave handled false, so the superclass also sees them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    saveListPosition();
                    expandPlaylist();
                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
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
            case R.id.share:
                {
                    // Share prefers the player's now-playing text when it is prepared, adding the
                    // current item's uri for remote items; otherwise the local current track is
                    // used, and empty text falls back to listening to the app name.
                    String shareText = "";
                    if (playerService != null && playerService.isPrepared()) {
                        String nowPlaying = playerService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = playerService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getShareText(playlist.getCurrentItem());
                    }
                    String text = shareText.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId)) : shareText;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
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
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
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
        // Saves the list position and player state each time the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the info fields while it is meant to show; dialog 3 starts the
     * lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == 3) {
            // Starts the lookup for pendingItem. With none set, the progress dialog is removed at
            // once with an error toast.
            final AudioItem track = pendingItem;
            if (track != null) {
                // Live streams go to StreamInfoTask unless their uri matches lastBadHtml, in which
                // case the dialog opens directly with empty metadata.
                if (track.type.isLiveStream()) {
                    if (differsFromLastBad(track.uri)) {
                        pendingItem = track;
                        StreamInfoTask metadataTask = new StreamInfoTask(new Audio553057_StreamInfoListener(this, track));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, StreamMetadata.empty());
                    return;
                }
                pendingItem = track;
                Audio553057_TrackInfoListener tagListener = new Audio553057_TrackInfoListener(this, track);
                // Assets are opened through the AssetManager, relative to the playlist folder; an
                // IOException clears the lookup and posts Audio553057_ShowTrackInfoRunnable for
                // the track instead. Any other track is read from its uri by FileInfoTask.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    pendingTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder, or no playlist yet, leaves the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio553057_ShowTrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                FileInfoTask urlTask = new FileInfoTask(tagListener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{track.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio553057_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Each section (artist, album, year, shoutcast, description) shows its heading, line and text
     * only when the text is non-empty. Otherwise all three are GONE. Nothing happens until the
     * dialog's view exists.
     */
    void updateTrackInfoViews() {
        if (infoView != null) {
            TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title text.
                titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeading = infoView.findViewById(R.id.artist_heading);
            View artistLine = infoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistText != null) {
                    artistText.setText(infoArtist);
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
            View albumHeading = infoView.findViewById(R.id.album_heading);
            View albumLine = infoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText(infoAlbum);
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
            View yearHeading = infoView.findViewById(R.id.year_heading);
            View yearLine = infoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText(infoYear);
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
            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(infoShoutcast);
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
            View descriptionHeading = infoView.findViewById(R.id.description_heading);
            View descriptionLine = infoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(infoDescription);
                    descriptionText.setVisibility(0);
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // ScrollView clamps scrollTo to its content, so scrolling earlier could
                        // land short. Only this section restores infoScrollY.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, infoScrollY);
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
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes; repeat defaults
        // to the off entry for any mode not listed.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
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
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes a storage permission request made by startSetSoundFlow. Codes 1, 2 and 3 set
        // sound types 1, 2 and 4 when the first result is 0 (PERMISSION_GRANTED); an empty result
        // array counts as refused. The pending request is cleared in every case, including codes
        // handed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the activity, an EXPANDED status triggers a new expansion and a SAVED one a
        // reload with a one-day (86400000 ms) maximum age; any other status leaves the list as it
        // is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio553057_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                reloadPlaylist(86400000L);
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
        // Marks that a configuration change is retaining this instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The scroll offset is stored only while the info dialog is showing and its scroll view
        // exists; otherwise onCreate restores 0. Each key must match the one read in onCreate,
        // including "LastBad7Html".
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the player unless a bind is done or in progress, binds the cache service every
        // time because onStop always unbinds it, and registers the three local receivers once
        // each. The controls are refreshed last, before any connection has arrived.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            // Flag 1 (BIND_AUTO_CREATE) creates the service if needed; the START action and player
            // type 0 go with the bind intent.
            bindService(intent, playerConnection, 1);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brirenex.lagutherain.Audio553057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lagutherain.Audio553057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lagutherain.Audio553057.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on leaving unless the manager is saving or expanding.
        if (playlistExpandable && !Audio553057_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Teardown mirrors onStart: the cache task is cancelled, the player is unbound when bound
        // or still binding, the cache service is always unbound, and the receivers are
        // unregistered and nulled so onStart registers fresh ones.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindingService) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingService = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
        // onServiceConnected starts the blinker again after the next onStart binds.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch colour and leaves the controls bar as it is; the
        // foreground colour goes to applyControlColors, where -1 falls back to the toolbar theme.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyControlColors(foregroundColor);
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

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded lists replace the local
     * playlist with the manager's static current playlist, take the stored repeat and shuffle
     * modes, are synced with and possibly handed to the service, and redraw the list. A failed
     * load starts an expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.brirenex.lagutherain.Audio553057.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean attachToService = true;
            if (loaded) {
                // Hand-over to the service happens only when it exists and either has no playlist
                // or holds this same one; a service playing another list is left alone. Example: a
                // service holding no playlist gets the loaded list attached.
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                // Modes are read before the playlist is replaced, and the stored preferences
                // override the modes carried by the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio553057_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A loaded list is saved straight back under the same file name.
                    savePlaylist();
                    if (attachToService) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    // Unlike the expanded case, a load also refreshes the controls and resumes
                    // blinking when this list is paused.
                    updatePlayerControls();
                    if (playerService != null && isPlaylistActive()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.brirenex.lagutherain.Audio553057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.brirenex.lagutherain.Audio553057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio553057_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (attachToService) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Saved needs no action. An error with status ERROR_EXPANDING ends the refresh
            // progress; valueOf throws on status text that is not a PlaylistStatus name.
            if (!"com.brirenex.lagutherain.Audio553057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirenex.lagutherain.Audio553057.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every player broadcast is ignored while the service holds another playlist or none.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with the time reset; Stopped
                // resets progress, shows play and blanks a real title; Playing rebuilds the
                // controls, which restarts the progress ticker; Paused shows play and starts
                // blinking. The list is then redrawn so rows reflect the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                return;
            }
            if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. While the player is stopped and
                // a real title is showing, new text becomes an empty title, so a stopped player
                // shows no fresh now-playing line.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Track changes are ignored here; only an error message replaces the title.
            if (!"com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; those fields are read from the
         * background thread.
         */
        Audio553057 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per run.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean active = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // An inactive playlist compares against AudioItem.empty(); isCurrent only
                    // counts together with active, so on an inactive list no row is treated as
                    // playing.
                    AudioItem currentItem = active ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached flag whose file is gone, or any cached flag while
                                // caching is off, is cleared; a DOWNLOADED entry without the flag
                                // gets the flag when its file exists, or falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries download only when automatic download is on and
                                // the track is downloadable and not live; a PLAYING or STREAMING
                                // entry that is not the current track of this active playlist is
                                // set to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // player; when the player is neither playing nor paused its entry
                            // keeps whatever state it had.
                            if (active && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.playerService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; queued downloads and play states
                    // are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; redrawing is skipped after
            // cancellation or when nothing changed.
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
