/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView, sends play, pause, seek and
 * skip requests to the bound AudioService, and mirrors that service's state in a seek bar, time
 * texts and play and pause buttons. The playlist is either built at once from resource arrays or,
 * when expandable, loaded or expanded by Audio553045_PlaylistManager, whose broadcasts install it
 * and carry over the service's current track. onStart binds the player and cache services and
 * registers three local receivers, and onStop undoes all of it, so service-driven updates arrive
 * only in between. Shuffle and repeat modes live in shared preferences and take priority over
 * playlist and service values.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, which is why refreshPlaylistView passes this three times when it
 * creates the PlaylistAdapter.
 */
public class Audio553045 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static AndromoActivity.ThemeHelper parentReachabilityChecker = new AndromoActivity.ThemeHelper();


    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the codes 1 to 3 used for the storage permission request, so the two kinds of result
     * cannot be mistaken for each other.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;


    private static boolean enabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Other code
     * compares it with the no_track string to tell whether a real title is showing, and
     * onSaveInstanceState stores it as StatusText.
     */
    private String statusText;
    /**
     * Player service taken from the binder in onServiceConnected. It is null before the first bind
     * and after onDestroy, so callers check it first; onServiceDisconnected does not clear it.
     */
    private AudioService audioService;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * When true and the player is idle, the first track starts once both the playlist and the
     * service exist. refreshPlaylistView and onServiceConnected clear it after one use, and
     * onCreate starts it at false.
     */
    private boolean startFromBeginning;
    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Playlist shown by this screen. It is replaced whole when the playlist manager broadcasts a
     * loaded or expanded list, and onServiceConnected swaps in the service's own instance when
     * both describe the same playlist.
     */
    private Playlist playlist;
    private PlaylistLoader playbackHelper;


    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Row to start playing, read from the launch intent's AutoPlayTrack extra on a fresh start
     * only; -1 means none. Whichever of refreshPlaylistView or onServiceConnected first sees both
     * a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;



    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;


    /**
     * serviceBound is true while connected; serviceBinding is set when bindService is called and
     * cleared in onStop. Together they stop onStart and playTrackAt from binding the player twice,
     * and onStop unbinds when either is set, because a bind that has not yet connected must be
     * released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Local receivers created and registered in onStart, then unregistered and set back to null in
     * onStop; the null checks stop a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Tied to the thread that creates the activity, the main thread, so Runnables posted here may
     * touch views and show dialogs.
     */
    private final Handler handler = new Handler();


    /**
     * Asks the playlist manager service to load the saved Audio553045_playlist.json, passing
     * maxAgeMS as the allowed age. onCreate and onRestart pass one day (86,400,000 ms); onCreate
     * passes 0 when a track-info dialog is being restored. The answer comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one starts
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMS) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553045.PlaylistManager.action.LOAD", null, this, Audio553045_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553045_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }





    /**
     * Reads REPEAT_MODE from the player preferences. An absent key yields OFF, so null comes back
     * only when no preferences object is obtained. A stored string that is not a RepeatMode name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Shuffle counterpart of loadSavedRepeatMode: the value is stored under PLAYLIST_MODE, with
     * SEQUENTIAL as the default for an absent key.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Resolves the repeat mode in priority order: saved preference, then the activity playlist,
     * then the service, then OFF. Because the saved lookup already defaults to OFF, the later
     * steps matter only when the preferences are unavailable. For example, a user who never
     * touched repeat gets OFF even if the loaded playlist says ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Shuffle counterpart of getRepeatMode, with the same fallback order and SEQUENTIAL as the
     * last resort.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Player preferences file holding REPEAT_MODE and PLAYLIST_MODE; mode 0 is MODE_PRIVATE. It is
     * separate from getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", 0);
    }


    /**
     * Tint for active controls and texts, and for the shuffle and repeat indicators when they are
     * on. applyToolbarColor overwrites it from onCreate and again when the toolbar palette is
     * ready, so this start value is seen only before then.
     */
    private int iconColor = -1 ^ (1 << 29);
    /**
     * Dimmed tint for the shuffle and repeat indicators when they are off. applyToolbarColor
     * derives it from iconColor.
     */
    private int indicatorColor = -1 ^ (1 << 29);
    /**
     * Starts at -1; onCreate replaces it with AppInfo.getAppNameResId, and both share paths pass
     * it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Records that the refresh animation was requested while no refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept; it becomes true only for expandable playlists. Saved
     * as NeedRefreshAction.
     */
    private boolean needsRefreshAction;


    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYLIST_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Scrolls to the row saved by saveListPosition in the activity's own preferences, or to row 0
     * when nothing was saved. refreshPlaylistView calls it after each adapter update, so a
     * reloaded playlist keeps the user's place.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state and current
     * index. findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
     * shown, as with an empty list, and that is stored as 0. commit writes synchronously; onPause
     * and the refresh action both call this.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, pos);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playerState;
                        // name() requires playerState to be non-null.
                        editor.putString(PLAYLIST_STATE_KEY, state.name());

                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private MenuItem refreshMenuItem;

    /**
     * True when the service's loaded playlist is this screen's playlist by isSamePlaylist, whether
     * or not audio is actually playing. UI paths use it to ignore the service while it serves
     * another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows pause only while this playlist is loaded in the service and the caller passes true,
     * otherwise shows play, so the two buttons swap rather than appear together. The button views
     * are looked up lazily and cached in the fields.
     */
    private void updatePlayPauseVisibility(boolean includesThisPlaylist) {
        boolean playing = includesThisPlaylist && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshAnimating so onCreateOptionsMenu can start the animation after the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if the item exists and clears the pending flag, so a later menu
     * build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private boolean shareMenuVisible = true;

    private boolean playlistExpandable;


    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553045_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private int toolbarColor;
    /**
     * Records the text in statusText first, so the saved state and the no_track comparisons see it
     * even when the view is missing. The view is looked up lazily; playTrackAt and onStop clear
     * the cached reference to force a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts a fresh build of the playlist from the resource arrays by the playlist manager
     * service. The shell playlist, carrying the fixed id and the current modes, is stored with
     * setCurrentPlaylist before the service starts. The intent carries the four array resource
     * IDs, the file name and a request to save afterwards. The refresh animation runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.brirenex.lagutherain.Audio553045.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio553045_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built directly in onCreate.
        builder.id = "Audio553045/playlist_44";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio553045_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553045_track_files);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553045_track_titles);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553045_track_descriptions);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553045_track_types);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553045_playlist.json");
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Gives the adapter the current playlist, creating the adapter on first use, restores the
     * scroll position, then handles any pending autoplay. Playback starts only when the service is
     * stopped, or paused on a different playlist, so a paused track of this playlist is not
     * restarted. Example: autoPlayTrack 3 with the service paused on this playlist plays nothing,
     * yet autoPlayTrack still drops to -1. autoPlayTrack takes priority over startFromBeginning.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            // No view, cannot proceed
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio553045));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a service the autoplay fields stay set, so onServiceConnected can act on them
        // after binding.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist oldPlaylist = audioService.getPlaylist();
                boolean isDifferentPlaylist = !playlist.isSamePlaylist(oldPlaylist);

                if (audioService.isStopped() ||
                    (audioService.isPaused() && isDifferentPlaylist)) {

                    playTrackAt(autoPlayTrack);
                }

                // Cleared even when nothing started, so a launch request autoplays at most once.
                autoPlayTrack = -1;
            }
            else if (startFromBeginning) {
                Playlist oldPlaylist = audioService.getPlaylist();
                boolean isDifferentPlaylist = !playlist.isSamePlaylist(oldPlaylist);

                if (audioService.isStopped() ||
                    (audioService.isPaused() && isDifferentPlaylist)) {
                    playTrackAt(0);
                }
            }

            startFromBeginning = false;
        }
    }




    /**
     * Connection for AudioService. On connect it stores the service, redraws the controls and
     * reconciles playlists before any autoplay, so playback uses the list this screen shows.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the service; get() supplies the instance, and
            // later code checks it for null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // A paused session of this playlist makes the current time blink, matching the Paused
            // broadcast handling.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist. If the service already holds the same
                // playlist, its instance replaces the activity's, so the index and state the
                // service advances are what the list shows. A different playlist is left playing
                // untouched.
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    boolean log = false;
                    audioService.setAutoPlay(log);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        boolean log = false;
                        audioService.setAutoPlay(log);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Unlike refreshPlaylistView, autoplay here does not check whether the service is
                // idle.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning) {
                    playTrackAt(0);

                    startFromBeginning = false;
                }
            }

            // Icons are redrawn from the resolved modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };




    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Connection for AudioCacheService. After connecting it selects the shared audio_cache.dat and
     * then merges Audio553045_cache.dat into it; the selection comes before the merge.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio553045_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and playbackHelper; audioCacheService itself stays set.
            cacheServiceBound = false;

            playbackHelper = null;
        }
    };


    /**
     * Track-info dialog state. showTrackInfo fills these fields, updateTrackInfoViews displays
     * them, and they are written to and restored from the instance state bundle so the dialog
     * survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;


    /**
     * Reconciles the cache record of each playlist row with the files on disk and with the
     * player's state, off the main thread; the activity field must be set before execute. It
     * returns whether any record changed, and onPostExecute then redraws the list. Each loop stops
     * early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio553045 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean displayStatusChanged = false;

            // Needs both a playlist and a cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheLocal = CacheSettings.isCacheEnabled();
                boolean cacheNetwork = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem cur_item = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();


                    for (int n = 0; n < len && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(cur_item);

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.cached) {
                                    boolean actualExists;
                                    boolean stateExists;

                                    // A cached record counts as real only when caching is enabled,
                                    // it has a non-empty file name and that file exists, so
                                    // turning caching off clears the cached flag of listed rows
                                    // here. Example: a flagged record whose file was deleted gets
                                    // its flag cleared, and the list is marked for a redraw.
                                    stateExists = (cacheLocal &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                    actualExists = stateExists;

                                    if (!actualExists) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);

                                        displayStatusChanged = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    // A DOWNLOADED record without the cached flag is repaired: it
                                    // is flagged when the file exists, otherwise reset to NONE.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean actualExists;
                                        boolean stateExists;

                                        stateExists = (cacheLocal &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                        actualExists = stateExists;

                                        if (actualExists) {
                                            activity.audioCacheService.setItemFlag(fromUri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }

                                        displayStatusChanged = true;
                                    }
                                }

                                // Queued rows start downloading when auto-download is on and the
                                // item is downloadable and not a live stream. A PLAYING or
                                // STREAMING mark on any row other than the service's current one
                                // of this playlist is reset to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                switch (state) {
                                    case QUEUED:
                                        if (cacheNetwork) {
                                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                                activity.audioCacheService.downloadItem(item.uri);
                                            }
                                        }
                                        break;

                                    case PLAYING:
                                    case STREAMING:
                                        if (!isSamePlaylist || !isCurrentItem) {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);

                                            displayStatusChanged = true;
                                        }
                                        break;
                                }
                            }

                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            // This step runs even for rows without a cache record.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);

                                        displayStatusChanged = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);

                                        displayStatusChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);

                                    displayStatusChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only the file checks run, and play marks are left alone.
                    int len = activity.playlist.size();
                    for (int n = 0; n < len && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.cached) {
                                    boolean actualExists;
                                    boolean stateExists;

                                    stateExists = (cacheLocal &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                    actualExists = stateExists;

                                    if (actualExists) {
                                        // state and cache match, no action needed
                                    }
                                    else {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        displayStatusChanged = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean actualExists;
                                        boolean stateExists;

                                        stateExists = (cacheLocal &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                        actualExists = stateExists;

                                        if (actualExists) {
                                            activity.audioCacheService.setItemFlag(fromUri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }

                                        displayStatusChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return displayStatusChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground has a single return of a boxed boolean, so the cast holds.
            boolean displayStatusChanged = (Boolean) result;

            // Runs on the main thread; a cancelled task, no change or a missing list view skips
            // the redraw.
            if (!isCancelled() && displayStatusChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Item whose info dialog is in progress: set before showDialog(3), read by onPrepareDialog,
     * cleared when a result arrives or the request fails, and saved as GettingTrackInfo.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Gives "audio_event"; the call sites discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Example: title "A", album "B" and artist "C" give "A (B, C)". Title "A" with station "S"
     * gives "A (S)". A web URL is appended after the title part. Without a title, only the URI is
     * used, and an absent item gives an empty label. A non-empty label is wrapped in the
     * listening_to string; an empty one is returned as is.
     */
    private String buildTrackLabel(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;

            String album = item.album;
            String artist = item.artist;
            // item.year fills the station slot of the label.
            String station = item.year;
            boolean haveTitle = (title != null && title.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveStation = (station != null && station.length() > 0);

            if (haveTitle) {
                msg = title;
                if (haveAlbum || haveArtist || haveStation) {
                    msg += " (";

                    if (haveAlbum) {
                        msg += album;
                        if (haveArtist) {
                            msg += ", " + artist;
                        }
                        if (haveStation) {
                            msg += ", " + station;
                        }
                    }
                    else if (haveArtist) {
                        msg += artist;
                        if (haveStation) {
                            msg += ", " + station;
                        }
                    }
                    else if (haveStation) {
                        msg += station;
                    }

                    msg += ")";
                }

                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            }
            else {
                String fromUri = item.uri;
                boolean haveFromUri = (fromUri != null && fromUri.length() > 0);
                if (haveFromUri) {
                    msg = item.uri;
                }
            }
        }

        String temp = msg;
        return temp.length() > 0 ? getString(R.string.listening_to, temp) : "";
    }

    /**
     * Ringtone request kept across the confirm dialog, the settings screen and the permission
     * prompt; -1 in either field means nothing is pending. The outcome handlers reset both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtonePosition = -1;
    /**
     * Second step of setting a sound. With storage write permission it sets the sound at once;
     * without it, it shows a rationale dialog when the platform asks for one, or requests the
     * permission directly. The permission type 1 to 3 doubles as the request code, so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void requestStoragePermissionThenSet(final int permissionType, final int position) {
        pendingPermissionType = permissionType;
        pendingRingtonePosition = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pending type is the request code, read when OK is
                                    // tapped.
                                    ActivityCompat.requestPermissions(Audio553045.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingRingtonePosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingRingtonePosition = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        }
        else {
            // Permission request codes 1-3 map to ringtone types 1, 2 and 4
            switch (permissionType) {
                case 1:
                    setRingtoneFromItem(position, 1);
                    break;

                case 2:
                    setRingtoneFromItem(position, 2);
                    break;

                case 3:
                    setRingtoneFromItem(position, 4);
                    break;
            }

            pendingPermissionType = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Localized name for ringtone types 1, 2 and 4, used in the error toasts of
     * setRingtoneFromItem; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;

            case 2:
                name = getString(R.string.notification_sound);
                break;

            case 4:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private Toast toast = null;
    /**
     * One Toast is created and reused, so a new message changes its text instead of stacking
     * another toast. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new. Example: once lastBadHtml holds a stream's URI, asking for that
     * stream's info again yields false, and onPrepareDialog skips the metadata fetch.
     */
    private boolean isNewBadHtml(String showHtml) {
        return (showHtml != null) && !showHtml.equals(lastBadHtml);
    }

    /**
     * Receives the result of an info task and clears the task references. On the main handler it
     * then swaps the progress dialog (id 3) for the info dialog (id 2). The fields set here are
     * what updateTrackInfoViews shows and what onSaveInstanceState stores.
     */
    void showTrackInfo(final AudioItem item,
                       final StreamMetadata metadata) {
        clearTrackInfo();

        if (handler != null) {
            final Audio553045 activity = this;
            Runnable r = new Runnable() {
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next info request
                    // builds a new one.
                    int dialogId = 3;
                    removeDialog(dialogId);

                    String title = null;
                    String album = null;
                    String artist = null;
                    String year = null;
                    String shoutcast = null;
                    String description = null;

                    // With metadata, the song title follows the item title after a blank line, and
                    // the server figures become the shoutcast text. Example: title "Radio" and
                    // song "Song" give "Radio", two line separators, then "Song"; an empty song
                    // title adds no separator.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String separator = "";
                        if (metadata.getSongTitle().length() > 0) {
                            separator += lineSep + lineSep;
                        }
                        title = item.title + separator + metadata.getSongTitle();


                        // A non-zero status reads as online.
                        int format = metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline;

                        shoutcast = activity.getString(format) + lineSep;
                        shoutcast += activity.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep;
                        shoutcast += activity.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep;
                        shoutcast += activity.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep;
                        shoutcast += activity.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {

                        title = item.title;
                        shoutcast = "";
                    }

                    description = item.description;

                    // Artist, album and year are set empty here, so updateTrackInfoViews hides
                    // those three sections.
                    artist = "";
                    album = "";
                    year = "";


                    activity.trackInfoTitle = title;
                    activity.trackInfoAlbum = album;
                    activity.trackInfoArtist = artist;
                    activity.trackInfoYear = year;
                    activity.trackInfoShoutcast = shoutcast;
                    activity.trackInfoDescription = description;

                    activity.updateTrackInfoViews();
                    activity.showingTrackInfo = true;
                    activity.prepareTrackInfoDialog();
                    activity.showDialog(2);

                    isNewBadHtml(item.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Forgets the finished info task and item.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Readies the info dialog to open at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Asks whether to open the system write-settings page for this package. OK starts it for a
     * result, and onActivityResult resumes the ringtone request with the storage permission step;
     * cancel or back clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int permissionType, final int position) {
        pendingPermissionType = permissionType;
        pendingRingtonePosition = position;

        int promptId = R.string.write_settings_permission_request;

        showConfirmDialog(getString(promptId),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingRingtonePosition = -1;
                        break;
                }
            }
        },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingRingtonePosition = -1;
                }
            });
    }

    /**
     * On API 23 and later Settings.System.canWrite decides; below that there is no such runtime
     * check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        else {
            allowed = true;
        }

        return allowed;
    }

    /**
     * Both buttons report to okListener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissing by back or an outside touch goes to
     * cancelListener.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setMessage(prompt)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create();
        alertDialog.show();
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having a phone. It decides whether the ringtone entry is offered
     * and whether type 1 is refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Final step of setting a sound. It checks in turn that external storage is mounted, a
     * playlist exists, the row is valid, the item is not a live stream and, for type 1, that the
     * device has a phone, toasting the first failure. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int position, int rintgoneType) {
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(rintgoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && rintgoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                            msgIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msgIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", rintgoneType);
                            this.startService(msgIntent);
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(rintgoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the fully mounted state counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Makes the row current, then loads this playlist into the service and sends a play intent
     * with the row as TRACK_INDEX. The item comes from the adapter, so with no adapter item or no
     * service only the playlist index moves. If the player is not bound yet it binds, and the
     * connection callback redraws the controls; otherwise they are redrawn now.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            int pos = position;
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        int itemIndex = position;
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            boolean log = false;
            audioService.setAutoPlay(log);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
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

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stops the blink and leaves the time visible; does nothing if the blinker or the time view is
     * missing.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean timeBlinkOn = false;
    /**
     * Each run flips the current-time view between visible and invisible. It is started while
     * paused and stopped on other states and in onStop.
     */
    private Blinker timeBlinker = new Blinker(
        new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    if (timeBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });

    /**
     * Moves the seek bar and time text to the service position, then schedules itself again one
     * second (1000 ms) later only while the service reports playing, so the loop ends by itself on
     * pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPosition = audioService.getCurrentPosition();
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText(TimeFormatter.format(curPosition));
                    }
                    else {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Redraws the playback controls from the service. While this playlist is loaded the seek bar
     * is enabled, sized to the track duration once prepared, and given a listener; otherwise every
     * control is reset to the no-track state and the list is redrawn. The seek bar is looked up on
     * every call because onStop clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when none is shown
                    // yet or it is the no_track text, so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }


                    int pos = audioService.getCurrentPosition();
                    String timeString;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int dur = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    timeString = (dur != -1) ? TimeFormatter.format(dur) : "0:00";
                    setTotalTimeText(timeString);

                    boolean playing = audioService.isPlaying();
                    // While playing, progressUpdater keeps the bar moving once a second.
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Before the track is prepared the bar sits at 0.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the time text follows the drag either way.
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
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });


                // Play or pause visibility follows the service's isPlaying.
                boolean playing = audioService.isPlaying();
                updatePlayPauseVisibility(playing);

            }
            else {
                // Another playlist or no service: every control returns to the no-track state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();


                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the mode to the activity playlist, shuffling it when turned on, and to the service's
     * playlist, then redraws the icon, saves PLAYLIST_MODE and shows the optional message. The
     * service list is shuffled only when hasSameOrder reports that its order differs from the
     * activity list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean showsCurrent = (playlist != null) ? serviceList.hasSameOrder(playlist) : false;
                if (!showsCurrent) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);


        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other value
     * set the shuffle icon with the dimmed tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int imageColor;
            switch (mode) {
                case SHUFFLE:
                    imageColor = iconColor;
                    break;

                case SEQUENTIAL:
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageColor = indicatorColor;
                    break;

            }

            indicatorShuffle.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the activity playlist, redraws the icon and
     * saves REPEAT_MODE so getRepeatMode finds it later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Picks the icon and tint for the mode: ONE_TRACK shows the repeat-one icon in the active
     * tint, ALL_TRACKS the repeat icon in the active tint, OFF and other values the repeat icon
     * dimmed. In the ALL_TRACKS branch the later SRC_IN filter replaces the primary-color one, and
     * the method returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int iconId;
            int imageColor;
            switch (mode) {
                case ONE_TRACK:
                    iconId = R.drawable.ic_repeat_one_black_24dp;
                    imageColor = iconColor;
                    break;

                case ALL_TRACKS:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(iconId));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageColor = iconColor;
                    indicatorRepeat.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
                    return;

                case OFF:
                default:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    imageColor = indicatorColor;
                    break;

            }

            indicatorRepeat.setImageDrawable(getResources().getDrawable(iconId));
            indicatorRepeat.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Derives the control colors and tints every control. -1 means take the primary text color of
     * the toolbar theme; when that theme cannot be resolved iconColor keeps its value.
     * indicatorColor starts equal to iconColor and is dimmed through getInactiveColor when the
     * theme resolves. Play, pause, prev, next and the texts use iconColor, while the shuffle and
     * repeat indicators start dimmed.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                iconColor = color;
            }
        }
        else {
            iconColor = color;
        }

        indicatorColor = iconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Saves the current playlist to Audio553045_playlist.json through the playlist manager; the
     * playlist is handed over with setCurrentPlaylist before the service starts. The
     * PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553045.PlaylistManager.action.SAVE", null, this, Audio553045_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553045_playlist.json");

        Audio553045_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void transferServiceState(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds a playlist,
        // the new list gets its position and state; in every case reaching the end, the service
        // then holds the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service holds the current activity playlist, the index search is skipped.
                // If it holds an unrelated playlist, the method returns early and leaves the
                // service untouched.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when it still points at the playing item;
                    // otherwise the new list is searched for that item, first with indexOf and
                    // then by URI. Example: the playing track at 2 moved to 5 in the reloaded
                    // list, so the index becomes 5; if it is gone, -1 leaves the new list's index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when the index search was skipped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate
     * progress dialog shown while info is fetched. The framework caches each one until
     * removeDialog, and onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so updateTrackInfoViews and onSaveInstanceState can reach the info views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the task and discards the dialog, so the next
                        // info request starts cleanly.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    private static final int SHUFFLE_MODE_MENU_ITEM_ID = R.id.shuffle_mode;
    private static final int REPEAT_MODE_MENU_ITEM_ID = R.id.repeat_mode;
    private static final int SHUFFLE_MODE_OFF_MENU_ITEM_ID = R.id.shuffle_mode_off;
    private static final int SHUFFLE_MODE_ON_MENU_ITEM_ID = R.id.shuffle_mode_on;
    private static final int REPEAT_MODE_OFF_MENU_ITEM_ID = R.id.repeat_mode_off;
    private static final int REPEAT_MODE_SINGLE_MENU_ITEM_ID = R.id.repeat_mode_single;
    private static final int REPEAT_MODE_ALL_MENU_ITEM_ID = R.id.repeat_mode_all;

    /**
     * Routes the control buttons. Play loads this playlist into the service and plays its current
     * index, or 0 with no playlist; pause and stop go to the service. Prev and next use the
     * service only while it holds this playlist; otherwise they move the local index and redraw
     * the list. The shuffle indicator toggles, and the repeat indicator cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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

    /**
     * Shuffle entries report handled false after acting, so the superclass also sees them. Repeat
     * entries count as handled only when a playlist exists. Unknown ids fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        boolean handled = false;

        switch (id) {
            case SHUFFLE_MODE_ON_MENU_ITEM_ID: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case SHUFFLE_MODE_OFF_MENU_ITEM_ID: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case REPEAT_MODE_OFF_MENU_ITEM_ID: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case REPEAT_MODE_ALL_MENU_ITEM_ID: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case REPEAT_MODE_SINGLE_MENU_ITEM_ID: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the reload, so refreshPlaylistView can restore
                // it.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Share text: when the service is prepared, its now-playing text plus the URI of a
            // remote current item; otherwise the label of the playlist's current row; and when
            // both give nothing, the app name in the listening_to string.
            case R.id.share: {
                String msgText = "";
                if (audioService != null && audioService.isPrepared()) {

                    String title = audioService.getNowPlayingText();
                    // The no_track text is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msgText = getString(R.string.listening_to, title);
                    }

                    AudioItem cur_item = audioService.getCurrentItem();
                    if (cur_item != null && cur_item.isRemote()) {
                        if (msgText.length() > 0) {
                            msgText += " ";
                        }
                        msgText += cur_item.uri;
                    }
                }
                else if (playlist != null) {
                    // -1 means no current row, leaving the app-name fallback.
                    int curTrack = playlist.getCurrentIndex();
                    if (curTrack != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        msgText = buildTrackLabel(item2);
                    }
                }

                if (msgText.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    msgText = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Context actions encode the row position as the item id and the action as the group id.
     * Groups 1 to 3 set sounds through the write-settings and storage permission chain, 4 shares,
     * 6 opens info, 11 to 13 download or cancel, 14 and 15 play, 16 to 18 pause, stop or rewind
     * the current row, and 19 deletes a cached file. Id -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = true;

        if (id == -1) {
            handled = super.onContextItemSelected(item);
        }
        else {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, id);
                        }
                        else {
                            requestWriteSettingsThenSet(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, id);
                        }
                        else {
                            requestWriteSettingsThenSet(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, id);
                        }
                        else {
                            requestWriteSettingsThenSet(3, id);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        int toastMsgId;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            int itemIndex = id;
                            AudioItem item2 = playlist.getItem(itemIndex);
                            if (item2 != null) {
                                String msgText = buildTrackLabel(item2);
                                if (msgText.length() == 0) {
                                    String appName = AppInfo.getAppName(this, accentColor);
                                    msgText = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);

                            }
                            else {
                                toastMsgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, toastMsgId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            toastMsgId = R.string.error_no_playlist;
                            Toast.makeText(this, toastMsgId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;



                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {


                            // Fresh request codes keep this PendingIntent and the load one from
                            // matching an earlier PendingIntent, since differing extras alone do
                            // not make PendingIntents distinct.
                            final int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = item2.title;
                            Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553045_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                            }

                            // The play intent carries a PendingIntent that reloads the saved
                            // playlist, along with the playlist id and the manager's action
                            // prefix.
                            Intent loadIntent = Audio553045_PlaylistManager.createLoadIntent(this, "Audio553045_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // The play PendingIntent goes along with the download request.
                                // When the cache service is not bound, the same request is sent as
                                // a DOWNLOAD intent with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent msgIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    msgIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item2.uri);
                                    msgIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                    msgIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(msgIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item2.uri);
                            }
                            else {
                                Intent msgIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item2.uri);
                                msgIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                                this.startService(msgIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause acts only when the row is the current one of this playlist in the
                    // service.
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean newActive = playlist.isSamePlaylist(serviceList);
                        if (newActive && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            boolean showMessages = false;
                            audioService.setAutoPlay(showMessages);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean newActive = playlist.isSamePlaylist(serviceList);
                        if (newActive && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            boolean showMessages = false;
                            audioService.setAutoPlay(showMessages);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean newActive = playlist.isSamePlaylist(serviceList);
                        boolean isRunning = newActive && playlist.isCurrentIndex(id);
                        // Rewinds to 0: a current row of this playlist in the service seeks there.
                        // In both cases 0 is stored for the row's URI through setItemInt when the
                        // cache service is bound, and the list is redrawn if anything changed.
                        int resPosition = 0;
                        if (isRunning) {
                            audioService.startPosition = 0;
                            boolean showMessages = false;
                            audioService.setAutoPlay(showMessages);

                            audioService.seekTo(resPosition);

                            if (audioCacheService != null) {

                                String itemUri = playlist.getUri(id);
                                audioCacheService.setItemInt(itemUri, resPosition);
                            }
                        }
                        else {
                            if (audioCacheService != null) {

                                String itemUri = playlist.getUri(id);
                                audioCacheService.setItemInt(itemUri, resPosition);
                                isRunning = true;
                            }
                        }

                        if (isRunning) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached copy directly or, when the cache service is
                                // unbound, through a DELETE intent.
                                audioCacheService.deleteItem(item2.uri);
                            }
                            else {
                                Intent msgIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item2.uri);
                                this.startService(msgIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    /**
     * Fills the info dialog's views from the trackInfo fields; does nothing until the dialog's
     * view exists. Each section (heading, divider line and text) is shown only when its text is
     * non-empty.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text = trackInfoTitle;
                }
                else {
                    text = getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout, restoring trackInfoScrollY; it
                    // happens only when a description exists.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        Runnable r = new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        };
                        scrollView.post(r);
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * For id 2, the views are refilled while the dialog is meant to show. For id 3, it starts the
     * task that fetches info for pendingTrackInfoItem: StreamInfoTask for live streams,
     * AssetInfoTask for bundled assets, FileInfoTask otherwise. Without a pending item an error
     * runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;

            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A stream whose URI equals lastBadHtml skips the fetch and shows the dialog
                    // with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;


                            Audio553045_StreamInfoListener callback = new Audio553045_StreamInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;

                        Audio553045_TrackInfoListener callback = new Audio553045_TrackInfoListener(this, item);

                        // isAsset chooses between the asset and file tasks.
                        boolean fileExists = item.isAsset();
                        if (fileExists) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fromUri = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3". With
                                // no playlist yet, no folder is used.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fromUri = folder + "/" + fromUri;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(fromUri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio553045_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio553045_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The URI for which onPrepareDialog skips the live metadata fetch. It is saved and restored
     * under "LastBad7Html"; a failed stream query (codes -1 and -3) sets it.
     */
    volatile String lastBadHtml;


    /**
     * Share stays as an action when room allows, or is removed when shareMenuVisible is false. The
     * refresh item is kept only when needsRefreshAction is set, and a refresh animation requested
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)  {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                int showAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
                item.setShowAsAction(showAsAction);

                if (item != null) {
                    item.setShowAsAction(showAsAction);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries for the current shuffle and repeat modes; any repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeMenuItem = menu.findItem(SHUFFLE_MODE_MENU_ITEM_ID);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem activeSubMenuItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    activeSubMenuItem = shuffleModeSubMenu.findItem(SHUFFLE_MODE_OFF_MENU_ITEM_ID);
                }
                else {
                    activeSubMenuItem = shuffleModeSubMenu.findItem(SHUFFLE_MODE_ON_MENU_ITEM_ID);
                }
                if (activeSubMenuItem != null) {
                    activeSubMenuItem.setChecked(true);
                }
            }
        }


        MenuItem repeatModeMenuItem = menu.findItem(REPEAT_MODE_MENU_ITEM_ID);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int activeId = REPEAT_MODE_OFF_MENU_ITEM_ID;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        activeId = REPEAT_MODE_SINGLE_MENU_ITEM_ID;
                        break;

                    case ALL_TRACKS:
                        activeId = REPEAT_MODE_ALL_MENU_ITEM_ID;
                        break;
                }

                MenuItem activeSubMenuItem = repeatModeSubMenu.findItem(activeId);
                if (activeSubMenuItem != null) {
                    activeSubMenuItem.setChecked(true);

                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }





    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * These flags gate both building the context menu entries and acting on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Builds a row's context menu when the position is valid: info (group 6) when the item exists,
     * then ringtone (only with a phone), notification, alarm and share. Each entry uses the
     * position as its item id so onContextItemSelected knows the row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            int itemIndex = position;
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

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
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }



    private int displayRotation = -1;

    /**
     * Sets up the controls, the list and the restored dialog state, then chooses how the playlist
     * arrives. If the playlist manager is busy, the screen waits for its broadcast; otherwise an
     * expandable playlist is loaded from disk and any other one is built at once from resource
     * arrays. Colors start from the toolbar theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553045_activity_title);

        // The controls layout is inflated into the stub; NO_ID leaves the inflated view with its
        // own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View contentView = stub.inflate();
            if (contentView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Local copy that shadows the field; it also turns true when a pending info item is
        // restored, which makes the playlist load below use age 0.
        boolean showingTrackInfo = false;

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }








        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;



            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means the info request was still running; when the managed
            // dialog 3 is shown again, onPrepareDialog restarts the fetch.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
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


            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so recreation does not replay autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;



        // While the manager is loading or expanding, no new load is started; its broadcast will
        // deliver the playlist.
        if (!Audio553045_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553045_track_types,
                R.array.Audio553045_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;

                long maxAgeMS;
                if (!this.showingTrackInfo && !showingTrackInfo) {

                    // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                    maxAgeMS = 24 * 60 * 60 * 1000;
                }
                else {
                    maxAgeMS = 0;
                }

                startPlaylistLoad(maxAgeMS);
            }
            else {


                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553045/playlist_44";
                builder = builder.addTracks(this, R.array.Audio553045_track_files,
                            R.array.Audio553045_track_titles,
                            R.array.Audio553045_track_descriptions,
                            R.array.Audio553045_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // Fresh starts recompute expandability; after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553045_track_types,
                    R.array.Audio553045_track_files);
                needsRefreshAction = playlistExpandable;
            }

            if (Audio553045_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }


        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived colors; onToolbarSwatchReady may later replace them.
        int toolbarColor = -1;
        applyToolbarColor(toolbarColor);

    }

    /**
     * Palette colors: a background other than -1 paints the controls bar, and the foreground goes
     * to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(foregroundColor);
    }

    /**
     * Binds the player unless it is bound or binding already, using a START intent with player
     * type 0. The cache service is bound on every start, matching the unconditional unbind in
     * onStop. The three receivers are registered once, and the controls are redrawn.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio553045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lagutherain.Audio553045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lagutherain.Audio553045.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Coming back from the background with an expandable playlist, the manager's last status
     * decides: EXPANDED rebuilds from the resources, SAVED reloads the saved file with the one-day
     * age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio553045_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMS = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAgeMS);
            }
        }
    }

    /**
     * Installs playlists arriving from the playlist manager. LOADED and EXPANDED both keep the
     * current modes, adopt the manager's playlist, carry the service's track over and redraw;
     * LOADED also saves the list and refreshes the controls, and EXPANDED stops the refresh
     * animation. NOT_LOADED falls back to expanding, and ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lagutherain.Audio553045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceHasPlaylist ends true when the service holds no playlist or this screen's
                // previous one, and false when it plays another. Only in the true case is the new
                // list handed to the service after the swap.
                boolean serviceHasPlaylist = audioService != null;
                if (serviceHasPlaylist) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(Audio553045.this.playlist)) {
                        serviceHasPlaylist = false;
                    }
                }


                // Modes are read before the swap and written onto the new playlist, so the loaded
                // file does not override the user's choices.
                Playlist.RepeatMode oldMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static holder, the same way
                // expandPlaylist and savePlaylist hand one to it.
                Playlist playlist = Audio553045_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio553045.this.playlist = playlist;


                    Audio553045.this.playlist.repeatMode = oldMode;
                    Audio553045.this.playlist.shuffleMode = oldShuffleMode;

                    transferServiceState(Audio553045.this.playlist);


                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The list, with the carried-over index and state, is written back to disk.
                    savePlaylist();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(Audio553045.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // Same pause blink as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.brirenex.lagutherain.Audio553045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.brirenex.lagutherain.Audio553045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = audioService != null;
                if (serviceHasPlaylist) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(Audio553045.this.playlist)) {
                        serviceHasPlaylist = false;
                    }
                }


                Playlist.RepeatMode oldMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist playlist = Audio553045_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio553045.this.playlist = playlist;


                    Audio553045.this.playlist.repeatMode = oldMode;
                    Audio553045.this.playlist.shuffleMode = oldShuffleMode;

                    transferServiceState(Audio553045.this.playlist);


                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());


                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(Audio553045.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even when no playlist arrived.
                stopRefreshAnimation();
            }
            else if ("com.brirenex.lagutherain.Audio553045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.brirenex.lagutherain.Audio553045.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;
                    }
                }
            }
        }
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change handover; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Writes the same keys onCreate restores. The dialog scroll is saved only while the info
     * dialog shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the place survives reloads and restarts.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds
     * both services, unregisters the receivers and drops cached views. The player is unbound even
     * when a bind is merely pending, and the cache service is unbound every time because onStart
     * binds it every time.
     */
    @Override
    public void onStop() {
        super.onStop();

        // haveSavePending is true when the manager is neither saving nor expanding, so a running
        // save or expansion is not duplicated.
        boolean haveSavePending = !Audio553045_PlaylistManager.isSavingOrExpanding(this);
        if (playlistExpandable && haveSavePending) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

        // onServiceConnected starts the blinker again after the next onStart binds.
        stopTimeBlink();
    }

    /**
     * Cancels any info task and drops the service reference before the superclass teardown.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;


        super.onDestroy();
    }

    /**
     * Back from the write-settings page: with permission granted and a request pending it
     * continues with the storage step; without permission the request is dropped.
     */
    @Override
    public void onActivityResult(int  requestCode,
                                 int  resultCode,
                                 Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingRingtonePosition != -1) {
                        requestStoragePermissionThenSet(pendingPermissionType, pendingRingtonePosition);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingRingtonePosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When granted, codes 1 to 3 complete the stored row's request. The pending request is cleared
     * after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtonePosition, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtonePosition, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtonePosition, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; onReceive only compares
     * the action.
     */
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
     * Applies player broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlaying = isPlayingThisPlaylist();
            // Every broadcast is ignored unless the service holds this playlist.
            if (!isPlaying) {
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is absent or not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zero time.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        // seekBar may still be null here, so it is looked up.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();


                        // A real title is blanked on stop, while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing redraws everything, which also restarts the one-second position
                        // updates.
                        refreshPlaybackUi();

                        updatePlayPauseVisibility(true);
                        stopTimeBlink();


                        break;

                    // Paused keeps the position but blinks the time.
                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }

                        break;
                }

                // The list is redrawn after every state change so row markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped until the seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a real title is blanked instead of
                // replaced.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }

                setTrackTitle(msg);
            }
            else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message is ignored.
                String msg = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

}
