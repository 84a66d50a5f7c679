/*
 * Runs a playlist screen that lists tracks in a RecyclerView, drives playback through a bound
 * AudioService and caching through a bound AudioCacheService, and offers per-track actions such as
 * track info, sharing, downloads and setting a track as ringtone, notification or alarm sound.
 * onCreate either builds the playlist from resource arrays or asks Audio553040_PlaylistManager to
 * load or expand it, and the manager's answers arrive as local broadcasts. onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters them. The
 * playlist field is the shared state: the service connection, the receivers and the click handlers
 * all hand it to the service or read it back.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
 * Acts as the click listener for the control buttons and as the PlaylistAdapter's row click and
 * context menu listener, so every user action on the screen ends up in one of this class's
 * handlers. Work that depends on the services checks audioService or audioCacheService for null
 * first, because the service connections fill both in asynchronously and either may still be null
 * when a handler runs.
 */
public class Audio553040 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultReady = true;
    /**
     * Shared by all instances of the activity; only isParentReachable uses it, passing this
     * activity and the "material" key.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Set by playlistServiceConnection when the bind completes and set back to null in onDestroy.
     * Until the connection arrives it is null, which is why nearly every control path tests it
     * before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; CacheSyncTask leaves its per-track loop as soon as it sees
     * the cancellation.
     */
    private CacheSyncTask cacheTask;
    /**
     * Background color for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady when one is available.
     */
    private int toolbarColor;
    /**
     * Inflated when dialog 2 is first created. updateTrackInfoViews does nothing while it is null,
     * and onSaveInstanceState reads the panel's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown in the track info panel. They are written to the saved state
     * and read back in onCreate, so a recreated activity can refill the panel without fetching the
     * info again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. It is saved under "GettingTrackInfo", so
     * after recreation onPrepareDialog sees it again and restarts the request; clearTrackInfo, the
     * progress dialog's cancel listener and onDestroy reset it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    // last html that did not contain metadata
    volatile String lastBadHtml;
    /**
     * True when the resource track list has to be expanded by Audio553040_PlaylistManager. The
     * playlist is then loaded, saved and refreshed through that manager instead of being built
     * locally in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next playlist hand-off to the service plays track 0; onServiceConnected and
     * refreshPlaylistView reset it after one use.
     */
    private boolean shouldRefreshPlaylist;
    /**
     * Set while a configuration change is retaining the instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null before the menu exists or when the refresh action was
     * removed; showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress should show once the menu is created. It is saved across
     * recreation so onCreateOptionsMenu can start the progress later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info panel is open. The panel's OK and cancel handlers clear it, and
     * onCreate uses it to ask for the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;   // blinks while paused
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for enabled and disabled controls; applyToolbarColors replaces both starting values
     * from the theme or from the toolbar body color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop, while
     * serviceBindRequested marks a bindService call whose connection may still be pending. onStart
     * binds only when both are false, which stops a second bind while the first is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These four flags each gate both adding a context menu entry in onCreateItemContextMenu and
     * acting on it in onContextItemSelected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies next; it flips after each run, so successive runs
     * alternate visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created without a Looper argument, so it uses the looper of the thread that builds the
     * activity, the main thread. Work posted to it from showTrackInfo and onPrepareDialog
     * therefore runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Fills audioCacheService when the bind started in onStart completes; onStop unbinds it on
     * every stop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through its serviceRef field, read here with get().
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Selects the cache named audio_cache.dat before handing the activity-named file to
            // mergeAndDelete, so the second call runs after the selection has been made.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553040_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Marks the cache service as unbound and drops any pending loader.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Polls the playback position once a second while the service plays. It reposts itself on the
     * seek bar only when isPlaying is true, so a pause or stop ends the polling, and it does
     * nothing once onStop has set seekBar to null; updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String formattedTime;
                    // -1 is the service's value for an unknown position; the time text then falls
                    // back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        formattedTime = "0:00";
                    }
                    setCurrentTimeText(formattedTime);

                    // Example: while playing, each run schedules the next poll one second later,
                    // so the bar and the time text advance about once a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Wraps the runnable that makes the current time text blink while playback is paused.
     * blinkTask.start is called for the Paused state, and stopTitleBlink stops it and leaves the
     * text visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * -1 means not yet set. onCreate fills it once from AppInfo.getAppNameResId, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * Syncs the screen with AudioService when the bind completes: it refreshes the seek bar,
     * resumes the blink for a paused track, reconciles the local playlist with the service's,
     * plays a pending auto-play track and finally redraws the shuffle and repeat indicators.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, time texts and play or pause buttons show the service
            // state straight away.
            updateSeekBar();

            // start the blink task if current track is paused
            if (audioService != null) {
                // The blink resumes only when the service holds this activity's playlist and is
                // paused, for example when the activity is started again while its track is
                // paused.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist counts as none, so the else branch
                    // gives the service the local playlist.
                    if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                        // When the service already plays the same playlist, the local object is
                        // replaced by the service's, so track index and order follow playback, and
                        // the adapter is pointed at that object.
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            playlist = currentPlaylist;
                            // Whenever the activity hands the service a playlist or a track, it
                            // also zeroes startPosition and passes false to setAutoPlay.
                            // Adopting the service's playlist does the same.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        // set the audio service to use our local playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // An auto-play index from the launch intent wins over shouldRefreshPlaylist.
                    // Both are reset after one use, so a later reconnection does not play the
                    // track again.
                    if (autoPlayTrackIndex >= 0) {
                        playTrackAt(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        shouldRefreshPlaylist = false;
                    }
                    else if (shouldRefreshPlaylist) {
                        playTrackAt(0);	// just play the first track in the new playlist
                        shouldRefreshPlaylist = false;
                    }
                }
            }

            // Done after the playlist choice, because getShuffleMode and getRepeatMode fall back
            // to the playlist and then to the service when no preferences object is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }	// onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceBindRequested stays true, so onStart does not bind again until onStop has
            // cleared both flags.
            serviceBound = false;
        }
    };
    /**
     * True from the cache service's onServiceConnected until a disconnect or onStop;
     * audioCacheService is the instance the binder handed over.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private PlaylistLoader pendingLoader;

    /**
     * Pending sound request, -1 when none. pendingRequestCode holds the sound kind 1, 2 or 3
     * (ringtone, notification, alarm) and pendingSoundType holds the playlist index of the track.
     * Both survive the trip through the settings screen or permission dialog and are cleared once
     * it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * The playlist shown in the list. It is built in onCreate, replaced by the playlist manager's
     * broadcasts or by the service's own copy, and handed to the service whenever playback starts
     * from this screen.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;	// overwritten in onStart
    /**
     * Single toast reused by showToast, so quick successive messages replace each other's text.
     */
    private Toast toast = null;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Index to play once the service and playlist are both ready; -1 means none. It is taken from
     * the "AutoPlayTrack" extra only on a fresh start.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount gives false, so applySoundToItem refuses to set
     * a sound then.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingSoundType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons and the shuffle and repeat indicators, which onCreate gave
     * this listener.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play always gives the service the local playlist and starts from position 0, then
            // asks it to play the playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // set the audio service to use our local playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // if we have an active playlist, use its track index
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service as intents for whatever it is playing,
                    // whether or not that is this playlist.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // If the service is on this playlist it moves the track itself; otherwise only the
                // local current index moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    // force views to refresh
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // force views to refresh
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // cycle through the different options
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a click while
                // repeating one track switches to repeating all tracks and shows that toast.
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
                }
            }
        }
    }

    // handle context menu item selections
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the playlist position as their item id and the action as their group
        // id; items with id -1 go straight to the superclass.
        if (item.getItemId() != -1) {
            int index = item.getItemId();
            int groupId = item.getGroupId();
            Intent intent = null;   // activity to start
            boolean isStateChanged = false;
            boolean trackEvent = false;

            switch (groupId) {
                // Group 6 is track info. The item is stored first, because showDialog(3) leads to
                // onPrepareDialog, which starts the fetch for pendingTrackItem.
                case 6:
                    if (playlist !=  null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // store the AudioItem being used and then show progress dialog
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
                // WRITE_SETTINGS the user is sent to the settings screen first and
                // onActivityResult resumes the request; with it, the storage permission is checked
                // next.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares a line describing the track as plain text through ACTION_SEND.
                case 4:
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String text = describeTrack(selectedItem);
                                // describeTrack returns an empty string when the item has neither
                                // title nor uri.
                                if (text.length() == 0) {
                                    // no description, so just use text
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 11 downloads a track and then plays it. Only downloadable items that are
                // not live streams qualify.
                case 11:
                    if (playlist !=  null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // make download PendingIntent
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String description = selectedItem.title;

                            // get play track intent
                            Intent trackIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
                            trackIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
                            trackIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                trackIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            trackIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553040_PlaylistManager.getActionPrefix());

                            if ((description != null) && (!description.isEmpty())) {
                                trackIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", description);
                            }

                            // get load playlist intent
                            Intent loadIntent = Audio553040_PlaylistManager.createLoadIntent(this, "Audio553040_playlist.json");
                            // The load request for the playlist file travels inside the play
                            // intent as a PendingIntent extra, for the service that receives the
                            // play action.
                            PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            trackIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            PendingIntent playPending = PendingIntent.getService(this, requestCode, trackIntent, 0);

                            // Without a play PendingIntent nothing is downloaded and a toast
                            // reports the failure.
                            if (playPending == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            else {
                                // start the service, which will download the file and then play
                                // or call directly on the audio cache service
                                if (audioCacheService != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // download is requested by intent, with AUTOPLAY true and the
                                    // play PendingIntent as the one to fire.
                                    audioCacheService.download(selectedItem.uri, false, true, playPending);
                                }
                                else {
                                    intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", playPending);

                                    startService(intent);
                                }
                                // Analytics names are fetched only once the download was actually
                                // requested.
                                trackEvent = true;
                            }
                        }
                    }
                    break;
                // Group 12 downloads without playing, the same way as group 11 but with AUTOPLAY
                // false.
                case 12:
                    if (playlist !=  null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                // send an intent to the service
                                intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                // call directly on the audio cache service
                                audioCacheService.downloadItem(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download. It needs the bound cache service, as there is no
                // intent fallback here.
                case 13:
                    if ((playlist !=  null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track at the chosen position.
                case 14:
                case 15:
                    playTrackAt(index);
                    trackEvent = true;
                    break;
                // Pause and stop (groups 16 and 17) act only when the chosen row is the current
                // track of the playlist the service is playing; other rows are ignored.
                case 16:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 18 resets the item's cache state to 0. For the current track the service
                // also seeks to 0; the rows are redrawn only when something was changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        // reset cache state, i.e. reset any downloading or downloaded state
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // if current track, rewind it to the start
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemInt(playlist.getUri(index), 0);
                            }

                            isStateChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getUri(index), 0);
                            isStateChanged = true;
                        }

                        if (isStateChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly if the cache service is bound or by a
                // DELETE intent otherwise.
                case 19:
                    if (playlist !=  null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                // send an intent to the service
                                intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                            else {
                                // call directly on the audio cache service
                                audioCacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            // Handled groups return true even when their checks made them do nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553040_activity_title);

        boolean hasTrackInfo = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps the inflated layout's own id instead of replacing it with another.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();
            // If nothing was inflated, the stub is hidden so the area takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // button onclick listeners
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setup recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // fixed size should improve performance
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Restores state written by onSaveInstanceState; the keys must match the ones used there,
        // including "LastBad7Html".
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                // set flag for possible refresh below
                hasTrackInfo = true;
            }

            lastBadHtml = icicle.getString("LastBad7Html");

            // if we were in the middle of getting track info, it will be restarted
            pendingTrackItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // set flag for possible refresh below
                hasTrackInfo = true;
            }

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            // Restores the last title line at once, before the service connection refreshes it.
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch reads the auto-play extra; after recreation the index stays -1 so
        // the track is not started twice.
        Intent intent = getIntent();
        if ((intent != null) && (icicle == null)) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        shouldRefreshPlaylist = false;

        // When the playlist manager is idle, an expandable list is requested from it, and its
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a plain list is built right
        // here from the resource arrays.
        if (!Audio553040_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553040_track_types, R.array.Audio553040_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;   // show spinner or stop button in toolbar

                // check cached age of saved playlist and use saved if it is less than a day old
                long minSaveAgeMS;
                // With track info open or pending the maximum age is 0; otherwise it is one day,
                // 24 × 3 600 000 = 86 400 000 ms.
                if (showingTrackInfo || hasTrackInfo) {
                    minSaveAgeMS = 0;
                }
                else {
                    final long MILLISECS_PER_HOUR = 3600000L;
                    final long MILLISECS_PER_DAY = 24 * MILLISECS_PER_HOUR;
                    minSaveAgeMS = MILLISECS_PER_DAY;
                }

                loadPlaylistWithMaxAge(minSaveAgeMS);
            }
            else {
                // Uses the same id as expandPlaylist. Shuffle and repeat come from the saved
                // preferences through getShuffleMode and getRepeatMode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553040/playlist_40";
                builder = builder.addTracks(this, R.array.Audio553040_track_files, R.array.Audio553040_track_titles,
                        R.array.Audio553040_track_descriptions, R.array.Audio553040_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = (getRepeatMode());
                builder.ownerClassName = (this.getClass().getName());
                playlist = builder.build();

                // since we have a playlist, we can refresh the list view now
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, a fresh start only records whether the list is
            // expandable, and a recreated activity keeps the restored flags. The refresh progress
            // is shown only while expanding, not while loading.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553040_track_types, R.array.Audio553040_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio553040_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // use media volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // display ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Records the display rotation at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for theme colors; onToolbarSwatchReady may apply the toolbar's body color later.
        applyToolbarColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Kept in a field so updateTrackInfoViews and onSaveInstanceState can reach the
                // panel's views.
                trackInfoView =  LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear showingTrackInfo, so the saved state will
                            // not reopen the panel.
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // create new loading dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3, so the next request builds a
                // fresh dialog whose prepare step starts a new task. With no task running, the
                // cancel does nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            // remove loading dialog
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    // create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A refresh progress requested before the menu existed is started here, now that
        // refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // display ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    // handle options menu item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // The list position is saved before expanding, so it can be restored when the expanded
            // playlist is shown.
            case R.id.refresh:
                        saveListState();
                        expandPlaylist();
                        getEventName();
                        getActivityTitleForAnalytics();
                        consumed = true;
                break;
            case R.id.share:
                    // Share text prefers what a prepared service reports: the listening_to string
                    // with the now-playing title, plus the item's uri for a remote item. Without a
                    // prepared service it describes the local current track, and with nothing at
                    // all it names the app.
                    String text = "";
                    if (audioService != null && (audioService.isPrepared())) {
                        String currentTitle = audioService.getNowPlayingText();
                        if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track)))) {
                            text = getString(R.string.listening_to, currentTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ((audioItem != null) && audioItem.isRemote()) {
                            if (text.length() >0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = describeTrack(playlist.getCurrentItem());
                    }

                    if (text.length() == 0) {
                        // no description, so just use text
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                    }

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices change nothing without a playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            // Only shows a toast.
            case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;

            // Three fetch paths: live streams read the stream's status page, assets are opened
            // from the app's assets through an AssetFileDescriptor, and other items are read by
            // uri. Each stores its task in pendingTask so it can be cancelled.
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // A live stream's page is fetched again only if its URL differs from
                    // lastBadHtml, the last URL whose status page could not be read. A null uri
                    // never counts as new. Example: after "x" failed, asking for "x" again shows an
                    // empty panel at once, while "y" starts a fetch.
                    if (item.type.isLiveStream()) {
                        // see if html page has changed
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Audio553040_StreamInfoListener(this, item));
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            // avoid calling task again, since html page hasn't changed
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        Audio553040_TrackInfoListener listener = new Audio553040_TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder when one is set,
                                // e.g. folder "music" and uri "a.mp3" give "music/a.mp3".
                                if ((playlist != null) && (playlist.folder != null) && (!("").equals(playlist.folder))) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                task.execute(getAssets().openFd(filename));
                            }
                            catch (IOException e) {
                                // A failed open started no task, so the state is cleared and the
                                // item's own info shown through the handler.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio553040_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Any item that is neither a stream nor an asset is read by its uri.
                            FileInfoTask task = new FileInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Audio553040_TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    // update options menu before it is shown
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // mark the selected shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // mark the selected repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                // The default label sits on the OFF case, so any mode not listed shows as off.
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio553040_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // check cached age of saved playlist and use saved if it is less than a day old
                final long ageMS = 24 * 60 * 60 * 1000L;    // 24 hours
                // 24 × 60 × 60 × 1000 = 86 400 000 ms, the same one-day limit onCreate uses.
                loadPlaylistWithMaxAge(ageMS);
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
    }  // onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live panel only while it is showing; otherwise no
        // offset is written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }   // onSaveInstanceState

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // bind to playlist service
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start and unbound on every stop, so the pair stays balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when none exists; onStop unregisters it and
        // sets the field to null, so the next start registers a new one. These are
        // LocalBroadcastManager receivers, so only broadcasts sent inside the app reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // register receiver here since it will stay the same
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // register receiver here since it will stay the same
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // set and register service broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.Audio553040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio553040.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is not bound yet this shows the no-track state; onServiceConnected calls
        // it again once the service arrives.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (!Audio553040_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from the player services
        if (serviceBound || serviceBindRequested) {
            // A requested or established binding is released. Both flags are cleared so the next
            // onStart binds again.
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        stopTitleBlink();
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

        // Dropping seekBar makes the posted progressRunnable stop on its next run; titleView is
        // looked up again when needed.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a restart does not resume the progress.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        // if we got a valid swatch color, use it as the music controls background
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bodyColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the row has an item; otherwise only the
                    // generic header is set.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneMenu && isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553040_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and dropping the brackets when
     * all three are empty. If the item has a shareable URL, its path is appended after a space.
     * Examples: "Song", "A", no album, "2001" gives "Song (A, 2001)"; "Song" with only album "B"
     * gives "Song (B)". With no title, only the path is used. A non-empty result goes through
     * R.string.listening_to; an empty one is returned as it is.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null) && (itemYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    description = itemTitle + " (";
                    if (hasArtist) {
                        description = description + itemArtist;
                        if (hasAlbum) {
                            description = description + ", " + itemAlbum;
                        }
                        if (hasYear) {
                            description = description + ", " + itemYear;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            description = description + itemAlbum;
                            if (hasYear) {
                                description = description + ", " + itemYear;
                            }
                        }
                        else if (hasYear) {
                            description = description + itemYear;
                        }
                    }

                    description = description + ")";
                }
                else {
                    description = itemTitle;
                }

                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + audioItem.uri;
                }
            }
            else {
                String itemFilePath = audioItem.uri;
                if (itemFilePath != null && (itemFilePath.length() > 0)) {
                    description = audioItem.uri;
                }
            }
        }

        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Second step of setting a sound, which needs storage write access. The request code and
     * playlist index are stored first so the permission callbacks can finish the job. Without
     * access it explains why when the system suggests a rationale, or asks directly, using the
     * sound kind as the permission request code; with access it applies the sound now and clears
     * the pending values.
     */
    private void setSoundWithPermission(int requestCode, int pendingSoundType) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = pendingSoundType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives this listener to both buttons, so only the
                        // positive one asks for the permission; any other button drops the
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio553040.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                Audio553040.this.pendingSoundType = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        Audio553040.this.pendingSoundType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestCode);
            }
        }
        else {
            // Codes other than 1 to 3 apply nothing but still clear the pending values below.
            switch (requestCode) {
                case 1:
                    applySoundToItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    applySoundToItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    applySoundToItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is not older than maxage ms;
     * onCreate passes 0 or one day, onRestart one day. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxage) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553040.PlaylistManager.action.LOAD", null, this, Audio553040_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553040_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }

    /**
     * Fills and opens the info panel from stream metadata; onPrepareDialog calls it with empty
     * metadata when the page is unchanged. It clears the pending request, then on the UI thread
     * closes the progress dialog, sets the panel fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        clearTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // Metadata is compared by reference with StreamMetadata.empty(), so only real
                    // metadata adds the song title and the listener lines.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        String metadataTitle = metadata.getSongTitle();
                        if (metadataTitle.length() > 0) {
                            // The song title follows the item title after a blank line, e.g.
                            // "Radio" and "Song" give "Radio", an empty line, then "Song".
                            trackInfoTitle += lineSeparator + lineSeparator + metadataTitle;
                        }

                        String status;
                        // Any non-zero status is shown as online.
                        if (metadata.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, joined with the platform line separator.
                        shoutcast = status + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream items have no artist, album or year, so updateTrackInfoViews hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoViews();

                    // show info panel
                    showingTrackInfo = true;
                    // Resets the scroll first so a newly fetched panel opens at the top, not at an
                    // old saved offset.
                    prepareTrackInfoDialog();
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished track info request.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Fills the track info panel from the stored fields; does nothing until its view exists. Each
     * optional field hides its heading, divider and text together when it is null or empty, so no
     * empty section appears. The title instead falls back to track_has_no_title.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    text.setText(trackInfoTitle);
                }
                else {
                    text.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // restore scroll position after dialog has been shown
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The saved offset is applied only inside the description branch, so without a
                    // description the panel is not scrolled; posting waits until the view can
                    // scroll.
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
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Readies the track info panel to open at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon and the inactive tint, while SHUFFLE keeps the
     * current drawable and uses the active tint. Any other mode is drawn as inactive.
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
                    color = activeColor;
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
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * preferences, then shows the optional toast. Turning shuffle on also reorders the playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // if we've enabled shuffle, then shuffle the local playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // After onServiceConnected adopts the service's playlist, both references can point at one
        // object. The hasSameOrder check then keeps that object from being shuffled twice.
        Playlist currentPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the service's playlist unless it already matches the local one
                if ((playlist == null) || (!currentPlaylist.hasSameOrder(playlist))) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // save the mode
        SharedPreferences settings = getAudioPreferences();
        // Stored under PLAYLIST_MODE with a synchronous commit; getShuffleMode reads this key
        // first, so the choice outlives the current playlist.
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // display optional notification
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF uses the plain repeat icon and the inactive tint, ONE_TRACK the repeat-one icon and the
     * active tint, ALL_TRACKS the plain icon and the active tint; any other mode is drawn as off.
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
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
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
     * Unlike shuffle, the service gets the mode through its setRepeatMode instead of a field on
     * its playlist, and nothing is reordered. The mode is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save the mode
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // display optional notification
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the which
     * argument; the cancel listener covers dismissing by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist. Example: the service plays another playlist, isPlaying becomes false and play is
     * shown.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        // if playing, but not the current playlist, then show play button and hide pause
        // if not playing, then show play button and hide pause
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String url) {
        boolean isNew = false;

        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                isNew = true;
            }
        }

        return isNew;
    }

    /**
     * First step of setting a sound when WRITE_SETTINGS is missing. After confirmation it opens
     * the system screen for this package with request code 50, and onActivityResult resumes; the
     * negative button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingSoundType) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = pendingSoundType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        Audio553040.this.pendingSoundType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                Audio553040.this.pendingSoundType = -1;
            }
        });
    }

    /**
     * statusText keeps the text even when the title view is missing, because it is saved in the
     * instance state and compared with no_track elsewhere.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Starts expanding the resource track list in the playlist manager. A playlist built without
     * tracks, carrying the id and the saved modes, is handed over through the manager's static
     * setter, while the resource array ids, the playlist file name and SAVE_AFTER_EXPANDING go in
     * the intent. The answer is a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553040.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553040_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553040/playlist_40";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = (getRepeatMode());
        builder.ownerClassName = (this.getClass().getName());
        Audio553040_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553040_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553040_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553040_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553040_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553040_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show the user that a background task is underway
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu can start it.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        else {
            // menu not created yet, so start when it is ready
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the action view if present and clears any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reuses one toast, so a new message replaces a showing one instead of queuing behind it.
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
     * Points the list at the current playlist, creating the adapter once and swapping its playlist
     * later, then scrolls back to the saved row. A pending auto-play or refresh starts only when
     * the service is stopped, or paused on a different playlist, so a paused track of this
     * playlist is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio553040));
        }
        else {
            // simply update the playlist if possible
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        // check whether to play or not based on service playlist and audio service state
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isLoadedCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!isLoadedCurrent))) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                shouldRefreshPlaylist = false;
            }
            else if (shouldRefreshPlaylist) {
                boolean isLoadedCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!isLoadedCurrent))) {
                    playTrackAt(0); // just play the first track
                }
                shouldRefreshPlaylist = false;
            }
        }
    }

    /**
     * A fixed preferences file name, not tied to this activity, holds the shuffle and repeat
     * modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", 0);
    }

    /**
     * The saved preference comes first. loadRepeatMode yields null only when no preferences object
     * is available, since a missing key already gives OFF; only then do the playlist and then the
     * service decide.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode toReuse = null;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            toReuse = Playlist.ShuffleMode.valueOf(modeName);
        }

        return toReuse;
    }

    /**
     * Reads the row saved by saveListState from this activity's own preferences; 0 when none was
     * saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * WRITE_SETTINGS needs a runtime grant from API 23 (M) on; earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot take a ringtone; if no TelephonyManager is
     * available the device is assumed capable.
     */
    private boolean isPhoneCapable() {
        boolean isCapable = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isCapable = false;
            }
        }

        return isCapable;
    }

    /**
     * Derives activeColor from the given window color, or, for -1, from the toolbar theme's
     * primary text color, keeping the old value when the theme has no toolbar_theme. inactiveColor
     * is derived from activeColor through the same theme, or equals it. Transport buttons and time
     * and title texts get the active tint; shuffle and repeat start inactive.
     */
    private void applyToolbarColors(int windowColor) {
        if (windowColor == -1) {
            // check for theme requesting standard toolbar text color
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int fgColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, attr));
                activeColor = fgColor;
            }
        } else {
            activeColor = windowColor;
        }

        inactiveColor = activeColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // track title
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        // current time
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // total time
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }


    // apply selected AudioItem as ringtone, notification, or alarm sound
    private void applySoundToItem(int item, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(item)) {
                    audioItem = playlist.getItem(item);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Streams cannot become a sound, so the toast names which kind of sound
                        // was refused.
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!isPhoneCapable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes the index current, reads the item through the adapter and, if both item and service
     * exist, hands the local playlist to the service and sends the play action for that index.
     * Nothing plays while the service is not connected or the adapter is missing.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // select the track in the existing playlist
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = ((adapter != null) ? (AudioItem) adapter.getItem(index) : null);
        if (audioItem != null) {
            if (audioService != null) {
                // set the audio service's playlist to use the local playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces setTrackTitle and updateSeekBar to look the title view up again.
                titleView = null;

                // If the service object is known but the flag says unbound, the play intent is
                // reused to bind again.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type is rejected with
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Finds the seek bar again each time because onStop drops it. It is enabled only while the
     * service holds this playlist; then the max is the duration, position and times come from the
     * service, and polling starts if playing. Otherwise everything resets to 0:00, the no-track
     * title is shown and the rows are redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // title may already be set by earlier STATE_PREPARING event
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String formattedTime;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTimeText(formattedTime);

                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only when the service plays this playlist, but the time text
                // follows the thumb whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // update time text
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlaybackButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlaybackButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // show no track message
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // force view to refresh to show current or no track correctly
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static setter before the SAVE intent, because
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553040.PlaylistManager.action.SAVE", null, this, Audio553040_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553040_playlist.json");
        Audio553040_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops only when the time view was already looked up; the view is then made visible, so
     * stopping the blink does not leave it hidden.
     */
    private void stopTitleBlink() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();

                // ensure visible and ready for next blink request
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // hand a reloaded playlist to the audio service, keeping its current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Gives the service a reloaded playlist. A service with no playlist gets it directly. If
        // the service holds a playlist that is not identical to ours and not the same playlist as the
        // new one, the service is left untouched. Otherwise the current index is carried over, and
        // the service's playback state is copied into the new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {

                if (!activePlaylist.isIdentical(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service's playlist has index 3 current, but the item there
                    // differs from the service's current item; the item is searched in the new
                    // playlist, first as an item and then by uri, and if found at 5 the new
                    // playlist's index becomes 5. A result of -1 leaves the new playlist's index
                    // as it was.
                    int currentIndex = activePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || (!AudioItem.areSame(activePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        // find the current track's position in the updated playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // try matching by path instead
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the service had a playlist, identical or
                // not.
                newPlaylist.playerState = audioService.getState();
            }

            // startPosition is reset with every hand-off.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only for a non-empty name whose file exists at the path the cache service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Checks every playlist track against the cache records and the service's playback. Its
     * activity field must be set before execute, since doInBackground reads the playlist and both
     * services through it without a null check. It reports true when any record changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio553040 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] o) {
            Playlist currentPlaylist = activity.playlist;
            boolean didWork = false;

            // Without a playlist or a cache service there is nothing to check, and the result is
            // false.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownloadCacheEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, isActive is false, which already keeps the
                    // playback updates below from running.
                    AudioItem playingItem = (isActive ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // check cache status for every track and possibly reset permanent download flag
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancelling in onStop ends the loop
                    // early.
                    for (int q = 0; (q < trackCount) && (!isCancelled()); ++q) {
                        AudioItem audioItem = activity.playlist.getItem(q);
                        if (audioItem != null) {
                            String path = audioItem.uri;

                            boolean isItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // check permanent status first
                                if (cacheItem.cached) {
                                    // if file does not exist, then mark non-permanent
                                    if (!(isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        // A record flagged as cached keeps the flag only while
                                        // caching is enabled and its file exists.
                                        activity.audioCacheService.setItemFlag(path, false);
                                        didWork = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if file does not exist, then mark download status none
                                    if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A downloaded record with its file becomes flagged as
                                        // cached; one without its file loses its download state
                                        // (NONE).
                                        activity.audioCacheService.setItemFlag(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    didWork = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading when auto-download is on and
                                // the item can be downloaded.
                                if (isAutoDownloadCacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    // auto download only online items
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it is the track the service is playing from this
                                    // playlist.
                                    if (!isActive || !isItem) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        didWork = true;
                                    }
                                }
                            }

                            // The track in play gets STREAMING or PLAYING from the service, or
                            // PAUSED; a service in any other state leaves it unchanged.
                            if (isActive && isItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                        didWork = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                        didWork = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    didWork = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // check cache status for every track and possibly reset permanent download flag
                    int trackCount = activity.playlist.size();
                    // Without a service only the file checks run; playback states are left alone.
                    for (int q = 0; (q < trackCount) && (!isCancelled()); ++q) {
                        AudioItem audioItem = activity.playlist.getItem(q);
                        if (audioItem != null) {
                            String path = audioItem.uri;

                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // check permanent status first
                                if (cacheItem.cached) {
                                    // if file does not exist, then mark non-permanent
                                    if (!(isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        didWork = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if file does not exist, then mark download status none
                                    if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    didWork = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boolean is boxed because this raw AsyncTask returns Object; onPostExecute
            // unboxes it.
            return didWork;
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean didWork = (Boolean) o;
            if (!isCancelled() && didWork && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the local one, a
     * missing saved playlist triggers an expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lagutherain.Audio553040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check whether the service is using our playlist before it gets replaced
                boolean isLoadedCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the swap; both read the saved preferences first, so the new playlist
                // keeps the user's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio553040_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // keep our previous repeat mode and shuffle mode in the new playlist
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // since we have a playlist, we can refresh the list view now
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted playlist is written back to the playlist file.
                    savePlaylist();

                    // set the audio service to use our local playlist
                    if (isLoadedCurrent && (audioService != null)) {
                        // Given to the service again only if it was using our playlist or none, so
                        // playback of an unrelated playlist is not replaced.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // make sure seekbar state remains in sync
                    updateSeekBar();

                    // start the blink task if current track is paused
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.brirenex.lagutherain.Audio553040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so the list is built again by expansion.
                expandPlaylist();
            }
            else if ("com.brirenex.lagutherain.Audio553040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, without the savePlaylist call the loaded
                // case makes.
                boolean isLoadedCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio553040_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // since we have a playlist, we can refresh the list view now
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // set the audio service to use our local playlist
                    if (isLoadedCurrent && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The expansion is over, so the progress is hidden whether or not a playlist came
                // back.
                hideRefreshAction();
            }
            else if ("com.brirenex.lagutherain.Audio553040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brirenex.lagutherain.Audio553040.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the playback service's broadcasts. Each one is ignored unless the service holds this
     * playlist, so another playlist's playback does not reach this screen through this receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // check whether current playlist is playing before updating any activity components
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

                // update ui if state has changed
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and resets the position to 0:00
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlaybackButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again if onStop dropped it. A real title is
                    // blanked, while the no-track text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlaybackButtons(false);
                        stopTitleBlink();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar restarts the once-a-second position polling.
                        updateSeekBar();  // uses audio service for time
                        updatePlaybackButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // Paused shows play and starts blinking the current time.
                        updatePlaybackButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }   // switch

                // force view to refresh to show current or no track correctly
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }	// STATE_CHANGED
            else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                // update seek bar position
                if (seekBar != null) {
                    // Position jumps reported by the service move the seek bar and the time text;
                    // nothing happens while the seek bar is not known.
                    int seekPosition = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    // update time text
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. Example: while stopped with a real title
                // showing, a new non-empty text is replaced by an empty line.
                String title = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line in place of the track name.
                String message = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }	// onReceive
    }   // AudioServiceReceiver


}
