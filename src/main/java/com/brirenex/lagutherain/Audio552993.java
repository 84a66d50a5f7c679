/*
 * Hosts an audio playlist screen: a list of tracks, play, pause, previous and next buttons, a seek
 * bar, shuffle and repeat toggles, and a per-track context menu for ringtone, share, download and
 * track-info actions. In onStart it binds to AudioService and AudioCacheService and registers
 * local broadcast receivers; onStop undoes all of it, so every service reference and cached view
 * is only good between those two calls. The track list comes from resource arrays. It is either
 * built here directly or loaded and expanded by Audio552993_PlaylistManager, which hands back its
 * result through a static current playlist plus a broadcast. Shuffle and repeat choices are kept
 * in shared preferences and take priority over the playlist's own fields. Track info runs as a
 * chain: a context menu choice shows a progress dialog, onPrepareDialog starts a background task,
 * and showTrackInfo swaps the progress dialog for the info dialog.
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
 * Acts as its own click listener for the player buttons, and as the playlist adapter's item-click
 * and context-menu listener. The adapter reports row indexes, and they are used directly as
 * playlist indexes.
 */
public class Audio552993
extends AndromoActivity
implements android.view.View.OnClickListener,
           PlaylistAdapter.ItemClickListener,
           PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. Showing
     * DIALOG_GETTING_TRACK_INFO starts the lookup, and DIALOG_CURRENT_TRACK shows its result.
     */
    private static final int DIALOG_CURRENT_TRACK = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from codes 1 to 3, which the ringtone flow reuses as permission request codes.
     */
    private static final int ASK_WRITE_SETTINGS = 50;

    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo, and the share actions use it to
     * name the app when there is nothing else to share.
     */
    int appLabelId = -1;
    private static boolean defaultEnabled = true;
    /**
     * Background colour taken from the toolbar swatch and painted onto the music controls layout.
     */
    private int toolbarColor;

    /**
     * Each receiver is null while unregistered. onStart creates and registers one only when the
     * field is null, and onStop unregisters it and nulls the field, so at most one registration of
     * each exists.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Present only after onCreateOptionsMenu keeps the refresh entry. Until then,
     * showRefreshProgress records the request in showRefresh instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A single Toast is reused so a new shuffle or repeat message replaces the one on screen
     * rather than queueing behind it.
     */
    private Toast toast = null;

    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. The first of
     * onServiceConnected or refreshPlaylistView that has both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Pending ringtone-type request (1 ringtone, 2 notification, 3 alarm, matching the context
     * menu group ids) and its playlist index. Both survive the permission and settings round trips
     * and go back to -1 once handled or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;


// Settings
    private PlayerType playerType = PlayerType.STREAM;

// View controls
    private ImageButton playButton;
    /**
     * Play and pause share one slot: updatePlayPauseButtons shows exactly one of them and sets the
     * other to GONE.
     */
    private ImageButton pauseButton;

    /**
     * Cached lazily by setTrackTitle. playTrack and onStop null it so the next title update looks
     * the view up again.
     */
    private TextView titleView;
    /**
     * Flipped on each blinker tick; it decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean titleBlinkOn = false;

    /**
     * Both start from the same preset value until applyThemeColors replaces them. activeColor
     * tints the transport buttons, the labels and the enabled shuffle and repeat states;
     * inactiveColor tints shuffle and repeat when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true as soon as
     * bindService is called. onStart checks both so the audio service is bound at most once per
     * start, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceRef, so it can be null even after connecting; every use is
     * guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoad;
    /**
     * Available only while bound. Code that needs the cache without it falls back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Switches for the context menu entries. Each flag is checked both when the menu is built and
     * when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, the share item is removed from the options menu.
     */
    private boolean shareMenuEnabled = true;


    /**
     * Last text put in the title view, whether or not the view exists. It is saved across
     * recreation and compared with the no_track string to tell a placeholder from a real title.
     */
    private String statusText;
    /**
     * Created with the activity on the main thread, so runnables posted to it may touch views and
     * dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * needRefresh keeps the refresh menu entry; showRefresh remembers that its progress should
     * start once the entry exists. Both are saved in the instance state.
     */
    private boolean needRefresh;
    private boolean showRefresh;

// Scrubber view controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTotalTime and setCurrentTime.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;

// Variables to keep track of the current track info dialog
    private View trackInfoView;
    /**
     * Track info dialog state. All of it is written to the saved state bundle and read back in
     * onCreate, so an open dialog and its scroll position survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Background lookup started by onPrepareDialog. Cancelling the progress dialog or destroying
     * the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the network lookup and shows its info with
     * empty metadata. It is volatile because lookup code can touch it off the main thread, and it
     * is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Does nothing until the current-time view has been looked up; each tick flips the label
        // between visible and invisible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });


// Listener to update the progress bar
    private Runnable progressUpdater = new Runnable() {
        // Keeps the seek bar in step with playback. A position of -1 shows "0:00"; otherwise the
        // label is formatted from the same value. It posts itself again after 1000 ms only while
        // the service reports playing, so after a pause or stop the loop ends until updateControls
        // posts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                         seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs once the audio service is bound. It refreshes the controls, resumes the paused blink,
     * reconciles playlists with the service and then consumes any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updateControls();

            // A service paused on this very playlist gets the blinking time label back, because
            // the Paused broadcast may have arrived while the activity was not listening.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A service with no tracks receives this playlist without starting playback.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }

                // Only one of the two start requests runs, and both are cleared so a later
                // reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayFirst = false;
                }
                else if (startPlayFirst) {
                    playTrack(0);
                    startPlayFirst = false;
                }
            }

            // The icons come from the preference-first mode getters, so they match the saved
            // choice whichever playlist was kept.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's serviceRef is dereferenced without a check, so the cache service must
            // still be alive when this runs.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // The cache file is selected before this activity's cache file is merged into it.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio552993_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped because it depends on the cache service just lost.
            pendingLoad = null;
        }
    };


/**
 * Cancelled and cleared in onStop so no sync continues after the services are unbound.
 */
private CacheSyncTask cacheTask;
/**
 * Builds the share text for one item. With a title, album, artist and year go in parentheses,
 * joined by ", " and only if non-empty; for example title T, no album, artist A, year Y gives "T
 * (A, Y)". A remote item then gets " " plus its uri. Without a title the uri alone is used. A
 * non-empty result is wrapped in listening_to, otherwise "" comes back and callers substitute the
 * app name.
 */
private String getItemDescription(AudioItem item) {
    String desc = "";
    if (item != null) {
        String title = item.title;
        if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            String details = "";
            // The opening parenthesis is written only when at least one detail exists, so a bare
            // title never ends in "()".
            if (hasAlbum || hasArtist || hasYear) {
                details += title + " (";
                if (hasAlbum)
                    details += album;
                if (hasArtist) {
                    if (hasAlbum)
                        details += ", ";
                    details += artist;
                }
                if (hasYear) {
                    if (hasAlbum || hasArtist)
                        details += ", ";
                    details += year;
                }
                details += ")";
            }
            else
                details = title;

            // Streams add their address so the recipient can open them; local files do not.
            boolean playingStream = item.isRemote();
            if (playingStream) {
                if (details.length() > 0)
                    details += " ";
                details += item.uri;
            }

            desc = details;
        }
        else {
            String filename = item.uri;
            if (filename != null && filename.length() > 0) {
                desc = item.uri;
            }
        }
    }

    // A non-empty description is wrapped in the listening_to string.
    return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
}


/**
 * Set from Playlist.isExpandable in onCreate. An expandable list is loaded and saved through the
 * playlist manager instead of being built in place.
 */
private boolean playlistExpandable;
/**
 * Request to start the first track once both playlist and service exist. onCreate always resets it
 * to false, so it only becomes true through code that sets it later.
 */
private boolean startPlayFirst;
/**
 * True from onRetainCustomNonConfigurationInstance until the next onPause.
 */
private boolean retainingInstance;
/**
 * Assumed present after onCreate; several methods call getAdapter on it without a null check.
 */
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
/**
 * The list shown on screen. It may be replaced by the playlist manager's shared instance or by the
 * service's instance when both describe the same playlist.
 */
private Playlist playlist;

    /**
     * Guards most UI updates: only a service holding the same playlist as this screen may drive
     * the seek bar, title and buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The saved preference wins. Because the loader returns the stored value or SEQUENTIAL
     * whenever preferences open, the playlist, service and SEQUENTIAL fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: preference first, which defaults to OFF, then playlist, then
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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
     * valueOf throws IllegalArgumentException if the stored string no longer names a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    /**
     * The shuffle mode lives under "PLAYLIST_MODE" in the same file as the repeat mode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * Uses the activity-private preferences, not getPrefs; saveListPosition writes the same
     * "listIndex" key there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Records the first fully visible row, plus the playlist's player state and current track, in
     * the activity-private preferences. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty; storing 0
            // keeps restoreListPosition within range.
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise the service maps the name to a
     * path and the file must exist there.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null &&
               fileName != null && fileName.length() > 0 &&
               (new File(cacheService.getItemPath(fileName))).exists();
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with the playback state. owner must be set before execute, because doInBackground reads
     * everything through it. It returns whether any record changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio552993 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Both settings are read once per run, so a change in the middle of a run takes
                // effect on the next one.
                boolean synchCache = CacheSettings.isCacheEnabled();
                boolean autoPlay = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // Reset the state of any cached items which changed to from playing or streaming
                    //  to anything else.
                    boolean sameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For a different playlist, curItem is the empty item, so sameItem is false
                    // for every row and none of them is treated as the one playing.
                    AudioItem curItem = (sameList) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // isCancelled is checked on every item, so cancel from onStop ends the loop
                    // within one item.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(curItem);

                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                // A flagged item keeps its flag only while caching is enabled and
                                // its file still exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(synchCache && owner.cachedFileExists(cacheItem.fileName))) { // If not downloading then item cannot be cached anymore
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (synchCache && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED item is handed to downloadItem,
                                // but only if it can be downloaded and is not a live stream. Every
                                // other item is checked for a stale PLAYING or STREAMING state.
                                if (!autoPlay || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // Marks PLAYING or STREAMING records STOPPED unless they
                                        // belong to the item the service is on right now.
                                        if (!sameList || !sameItem) {
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                else {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.cacheService.downloadItem(item.uri);
                                }
                            }

                            // Update cache state of currently playing item
                            if (sameList && sameItem) {
                                // The current item gets STREAMING or PLAYING while playing, PAUSED
                                // while paused; other service states leave its record as is.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service nothing can be playing, so only the file and flag
                    // reconciliation runs.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (!(synchCache && owner.cachedFileExists(cacheItem.fileName))) { // If not downloading then item cannot be cached anymore
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (synchCache && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled run never
         * touches the adapter.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A second guard for a cancel that lands after doInBackground has already returned.
            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }


/**
 * Forwards only user drags. The service seeks only when it is playing this playlist, but the time
 * label follows the thumb either way.
 */
private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

/**
 * Starts the track at this index. The local current index is set first so the list shows the
 * choice at once. The item is read through the adapter, so the index must be valid there. The
 * service gets this playlist and a play intent carrying TRACK_INDEX. If it is not bound yet,
 * binding follows and onServiceConnected refreshes the controls; otherwise they are refreshed
 * here.
 */
private void playTrack(int position) {
    if (playlist != null) {
        playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem playItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
    if (playItem != null && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);

        // startService keeps playback running after the activity unbinds; binding alone would not.
        startService(intent);
        // Forces setTrackTitle to look the view up again on its next call.
        titleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateControls();
        }
    }
}

    /**
     * statusText is updated even when the view cannot be found, so the saved state still reflects
     * the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use and reused afterwards.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Brings every control in line with the service. The seek bar is looked up again each time
     * because onStop nulls it. With no service, or one on another playlist, everything is reset to
     * zero and the no_track placeholder. Otherwise, once the service is prepared, the bar's max
     * becomes the duration and the position and labels follow, and the progress loop is started
     * while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // The rows are redrawn too, so no row keeps showing a playing state that no longer
                // applies.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text is used only when no title is shown or the
                    // placeholder is, so a title set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getCurrentPosition();
                    String time = "0:00";
                    // -1 from the service means it has no position; the bar goes to 0 and the
                    // label stays "0:00".
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        time = TimeFormatter.format(seekPos);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);

                    // This post starts the progressUpdater loop, which then keeps reposting itself
                    // while playback continues.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call; the bar keeps only the last one set.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener());

                // Update play/pause button visibility
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * playing is forced to false unless the service is on this playlist, so another screen's
     * playback never shows the pause button here. Exactly one of the two buttons is visible
     * afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Update play/pause button visibility
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Null or empty text is ignored. The single Toast is made once with empty text and then only
     * has its text replaced before each show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the control colours. -1 means the active colour comes from the primary text colour of
     * the toolbar theme, and any other value is used as given. The inactive colour is then derived
     * from the active one through the toolbar theme. Transport buttons and time labels get the
     * active colour, while shuffle and repeat start inactive until their update methods pick a
     * colour for the current mode.
     */
    private void applyThemeColors(int newColor) {

        // If no toolbar theme resolves here, activeColor keeps whatever value it already had.
        if (newColor == -1) {
// Find the dark color from the toolbar theme.
            int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeID != 0) {
                Context themed = ThemeUtils.getThemedContext(this, themeID);
                activeColor = ThemeUtils.getPrimaryTextColor(themed);
            }
        }
        else
            activeColor = newColor;

        // If the theme attribute is missing, inactive falls back to the active color. Otherwise it
        // is the toolbar theme's inactive color.
        inactiveColor = activeColor;
        int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            Context themed = ThemeUtils.getThemedContext(this, themeID);
            newColor = ThemeUtils.getInactiveColor(themed, activeColor);
            inactiveColor = newColor;
        }

        // R.id.play and R.id.pause are tinted through ImageView, the superclass of the
        // ImageButtons found elsewhere.
        ImageView indicatorView = (ImageView)findViewById(R.id.play);
        if (indicatorView != null)
            indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        indicatorView = (ImageView)findViewById(R.id.pause);
        if (indicatorView != null)
            indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        indicatorView = (ImageView)findViewById(R.id.prev);
        if (indicatorView != null)
            indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        indicatorView = (ImageView)findViewById(R.id.next);
        if (indicatorView != null)
            indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
            indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
            indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(activeColor);

        titleTextView = (TextView)findViewById(R.id.time_current);
        if (titleTextView != null)
            titleTextView.setTextColor(activeColor);

        titleTextView = (TextView)findViewById(R.id.time_total);
        if (titleTextView != null)
            titleTextView.setTextColor(activeColor);
    }

    /**
     * Validates, then hands off to SetRingtoneService. The checks run in order: mounted external
     * storage, a playlist, a valid index, not a live stream, and for the ringtone type a phone
     * radio. Each failure shows a long toast naming the sound type and stops. On success the item,
     * the playlist folder and the RingtoneManager type travel as extras to the service, which
     * reports back through broadcasts caught by SetRingtoneReceiver.
     */
    private void setRingtone(int context_id, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem selectedItem = (playlist.isValidIndex(context_id)) ? playlist.getItem(context_id) : null;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                   Toast.LENGTH_LONG).show();
                }
                else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                }
                else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                    serviceIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    serviceIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(serviceIntent);
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }

    //
    // Provides a label of the specified sound type in the user's chosen locale.
    //
    private String getSoundTypeLabel(int soundType) {
        // Callers in this class pass only the three RingtoneManager constants, so the throwing
        // default is reached only by a new caller with another value.
        int soundLabelID = R.string.ringtone;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundLabelID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundLabelID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundLabelID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(soundLabelID);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A track-less
     * playlist carrying the id, the current modes and the owner class is published through
     * setCurrentPlaylist first, because the manager works on that shared instance. The intent
     * names the files, titles, descriptions and types arrays and the JSON file, and asks for a
     * save afterwards. The refresh progress stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.brirenex.lagutherain.Audio552993.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio552993_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio552993/playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The same id is used in onCreate, so an expanded list and one built in place count as the
        // same playlist.
        Playlist sharedPlaylist = builder.build();
        Audio552993_PlaylistManager.setCurrentPlaylist(sharedPlaylist);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552993_track_files);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552993_track_titles);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552993_track_descriptions);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552993_track_types);
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552993_playlist.json");
        expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on the first call and swapping
     * its playlist afterwards, then scrolls to the saved row. Without a service, autoPlayTrack and
     * startPlayFirst are left alone so onServiceConnected can act on them later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this, // itemClickListener
                                                        this, // contextMenuListener
                                                        playlist,
                                                        R.layout.audio_list_row_audio552993));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only starts from a stopped service or a pause on another playlist. A
                // service already playing or paused on this playlist is left alone.
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startPlayFirst) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With no start request this returns early; startPlayFirst is already false, so
                // skipping the reset changes nothing.
                return;
            }

            startPlayFirst = false;
        }
    }

    // Carry the service's current track and player state over to the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service busy with a different playlist keeps it; this screen's new list is
                    // not pushed onto it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it is set and its item matches the one
                    // the service is actually on; after a reload the order may differ.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copied even on the identical path, so the list rows show the service's Playing,
                // Paused or Stopped state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A named preferences file rather than getPreferences, so the shuffle and repeat keys do not
     * depend on which activity class reads them.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Only the fully mounted state counts; read-only and every other state block ringtone saving.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasCellularRadio() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have a radio, so the ringtone entry
        // stays available.
        boolean hasRadio = (telManager != null) ? (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;

        return hasRadio;
    }

    /**
     * Publishes the current playlist as the manager's shared instance, then asks the manager to
     * write it to the JSON file. The static must be set before startService because the manager
     * reads it when it handles the intent.
     */
    private void savePlaylist() {
        Intent manageIntent = new Intent("com.brirenex.lagutherain.Audio552993.PlaylistManager.action.SAVE",
                                         null,
                                         this,
                                         Audio552993_PlaylistManager.class);
        manageIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552993_playlist.json");
        Audio552993_PlaylistManager.setCurrentPlaylist(playlist);

        startService(manageIntent);
    }

    /**
     * maxAge is passed through in milliseconds; onCreate and onRestart pass 86400000, which is 24
     * hours. A PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast reports the outcome to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent manageIntent = new Intent("com.brirenex.lagutherain.Audio552993.PlaylistManager.action.LOAD",
                                         null,
                                         this,
                                         Audio552993_PlaylistManager.class);
        manageIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552993_playlist.json");
        manageIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(manageIntent);
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; null counts as not different,
     * so a null uri never starts a lookup.
     */
    private boolean differsFromLastHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Fills the inflated info dialog from the track fields; it does nothing unless the dialog is
     * flagged as showing and its view exists. Artist, album, year, stream details and description
     * each have a heading, a rule line and a value, and all three are shown or hidden together by
     * whether the value is non-empty. An empty title shows the track_has_no_title string instead.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView trackInfoTextView = null;

            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTextView != null) {
                trackInfoTextView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
            }

            View trackHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View trackHeadingLine = trackInfoView.findViewById(R.id.artist_line);
            TextView trackValueTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (trackHeadingView != null)
                    trackHeadingView.setVisibility(View.VISIBLE);
                if (trackHeadingLine != null)
                    trackHeadingLine.setVisibility(View.VISIBLE);
                if (trackValueTextView != null) {
                    trackValueTextView.setText(trackArtist);
                    trackValueTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackHeadingView != null)
                    trackHeadingView.setVisibility(View.GONE);
                if (trackHeadingLine != null)
                    trackHeadingLine.setVisibility(View.GONE);
                if (trackValueTextView != null)
                    trackValueTextView.setVisibility(View.GONE);
            }

            trackHeadingView = trackInfoView.findViewById(R.id.album_heading);
            trackHeadingLine = trackInfoView.findViewById(R.id.album_line);
            trackValueTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (trackHeadingView != null)
                    trackHeadingView.setVisibility(View.VISIBLE);
                if (trackHeadingLine != null)
                    trackHeadingLine.setVisibility(View.VISIBLE);
                if (trackValueTextView != null) {
                    trackValueTextView.setText(trackAlbum);
                    trackValueTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackHeadingView != null)
                    trackHeadingView.setVisibility(View.GONE);
                if (trackHeadingLine != null)
                    trackHeadingLine.setVisibility(View.GONE);
                if (trackValueTextView != null)
                    trackValueTextView.setVisibility(View.GONE);
            }

            trackHeadingView = trackInfoView.findViewById(R.id.year_heading);
            trackHeadingLine = trackInfoView.findViewById(R.id.year_line);
            trackValueTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (trackHeadingView != null)
                    trackHeadingView.setVisibility(View.VISIBLE);
                if (trackHeadingLine != null)
                    trackHeadingLine.setVisibility(View.VISIBLE);
                if (trackValueTextView != null) {
                    trackValueTextView.setText(trackYear);
                    trackValueTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackHeadingView != null)
                    trackHeadingView.setVisibility(View.GONE);
                if (trackHeadingLine != null)
                    trackHeadingLine.setVisibility(View.GONE);
                if (trackValueTextView != null)
                    trackValueTextView.setVisibility(View.GONE);
            }

            trackHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            trackHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
            trackValueTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (trackHeadingView != null)
                    trackHeadingView.setVisibility(View.VISIBLE);
                if (trackHeadingLine != null)
                    trackHeadingLine.setVisibility(View.VISIBLE);
                if (trackValueTextView != null) {
                    trackValueTextView.setText(trackShoutcast);
                    trackValueTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackHeadingView != null)
                    trackHeadingView.setVisibility(View.GONE);
                if (trackHeadingLine != null)
                    trackHeadingLine.setVisibility(View.GONE);
                if (trackValueTextView != null)
                    trackValueTextView.setVisibility(View.GONE);
            }

            trackHeadingView = trackInfoView.findViewById(R.id.description_heading);
            trackHeadingLine = trackInfoView.findViewById(R.id.description_line);
            trackValueTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (trackHeadingView != null)
                    trackHeadingView.setVisibility(View.VISIBLE);
                if (trackHeadingLine != null)
                    trackHeadingLine.setVisibility(View.VISIBLE);
                if (trackValueTextView != null) {
                    trackValueTextView.setText(trackDescription);
                    trackValueTextView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout has measured the new text;
                    // scrolling at once could hit a view that is not tall enough yet.
                    // trackInfoScrollY is read when the runnable runs, not when it is posted.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (trackHeadingView != null)
                    trackHeadingView.setVisibility(View.GONE);
                if (trackHeadingLine != null)
                    trackHeadingLine.setVisibility(View.GONE);
                if (trackValueTextView != null)
                    trackValueTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drops the finished lookup task and its item so a new lookup can start and nothing stale is
     * saved in the instance state.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Puts the next dialog back at the top. Because the scroll runnable reads the field only when
     * it runs, resetting here after updateTrackInfoViews still takes effect.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Entry point for a finished lookup. The task state is cleared at once, and all dialog and
     * view work is posted to the main-thread handler, so callers on any thread may use it. The
     * posted work removes the progress dialog, fills the fields, resets the scroll and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        clearTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, result);

                    updateTrackInfoViews();
                    prepareTrackInfoDialog();

                    showingTrackInfo = true;
                    showDialog(DIALOG_CURRENT_TRACK);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog text for one item. With server data, the title becomes the item title, two
     * line separators and then the current song, or just the item title when the song is empty.
     * The stream details list on or off status, listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are always emptied, so those rows stay hidden, and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata result) {
        // The empty result is compared by reference. Both null and StreamMetadata.empty() mean "no
        // server data".
        if (result == null || result == StreamMetadata.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        else {
            String nl = System.getProperty("line.separator");
            // Any non-zero status counts as online; only 0 counts as offline.
            String status = (result.status != 0) ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline);

            trackTitle = (result.getSongTitle().length() > 0) ? item.title + nl + nl + result.getSongTitle() : item.title;
            trackShoutcast = status + nl +
                             getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                             getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                             getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                             getString(R.string.metadata_bitrate, result.bitrate);
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

/**
 * Mirrors AudioService broadcasts on screen. Every action is ignored unless the service is on this
 * playlist, so another screen's playback never moves these controls.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!isPlayingThisPlaylist())
            return;

        if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
            intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

            // valueOf throws if the STATE extra is missing or does not name a PlaybackState
            // constant.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

            switch (state) {
                // While preparing, the pause button is already shown and the position reset, so
                // the controls respond before the first position update.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                // The seek bar may have been nulled by onStop, so it is looked up again. A real
                // title is blanked, but the no_track placeholder stays.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");

                    updatePlayPauseButtons(false);
                    stopTitleBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    // updateControls also restarts the progressUpdater loop, which ends on its own
                    // whenever playback halts.
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;

                case Paused:
                    // The blinking current-time label is the paused indicator; stopTitleBlink ends
                    // it on the next state.
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;

                default:
                    break;
            }

            // The rows are redrawn after any state change so the highlighted row reflects the new
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
            // The position is applied only once the seek bar has been looked up; before that the
            // broadcast is dropped.
            if (seekBar != null) {
                int seekPos = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.format(seekPos));
            }
        }
        else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");

            // An empty text shows the no_track placeholder. A non-empty text that arrives while
            // stopped and after a real title becomes blank instead, so a stopped player does not
            // look as if it were playing.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.no_track);
            else {
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);

        }
        else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");

            // The error text replaces the title; a broadcast without a message changes nothing.
            if (errorMessage != null) {
                setTrackTitle(errorMessage);
            }
        }
    }
}

    /**
     * Receives the two SetRingtoneService outcomes it is registered for in onStart.
     */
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the local one but
     * keeps the saved shuffle and repeat modes, is synced with the service, shown and, if the
     * service had no list or the same one, handed to the service. PLAYLIST_NOT_LOADED falls back
     * to expanding from the resource arrays, and only the expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lagutherain.Audio552993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the comparison uses the list this
                // screen showed before the reload.
                boolean needPlay = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio552993_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before the refresh so the adapter draws the service's current
                    // index and player state on the new list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written straight back; the expanded branch below skips this
                    // because expansion was already asked to save.
                    savePlaylist();
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.brirenex.lagutherain.Audio552993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources and
                // PLAYLIST_EXPANDED arrives later.
                expandPlaylist();
            }
            else if ("com.brirenex.lagutherain.Audio552993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlay = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio552993_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden whether or not a shared playlist was found, so a failed expansion does
                // not leave the progress running.
                hideRefreshProgress();
            }
            else if ("com.brirenex.lagutherain.Audio552993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brirenex.lagutherain.Audio552993.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws if the STATUS extra does not name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ends the blink and leaves the label visible; without a looked-up label there is nothing to
     * restore, so the blinker is left alone too.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (itemIndex < 0)
            return;

        playTrack(itemIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The row index is stored as each entry's item id and
     * the action as its group id, so onContextItemSelected can recover both. Group 6 is track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check setRingtone makes
            // later.
            if (ringtoneEnabled && hasCellularRadio())
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context menu choice by group id, with the item id as the playlist index. Groups
     * 1 to 3 pass through the write-settings gate and then saveWithPermission, using the group id
     * as the request code. Groups 11 to 19 cover download, playback and cache actions, and 6
     * starts the track info lookup. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int itemIndex = item.getItemId();
        // NO_POSITION means no row was attached to the entry, so the superclass gets it.
        if (itemIndex == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Settings permission first: if it is granted, the storage permission step
                    // follows; if not, the system settings screen is offered and onActivityResult
                    // resumes the request.
                    if (canWriteSettings())
                        saveWithPermission(1, itemIndex);
                    else
                        askWriteSettingsPermission(1, itemIndex);
                }
                handled = true;
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        saveWithPermission(2, itemIndex);
                    else
                        askWriteSettingsPermission(2, itemIndex);
                }
                handled = true;
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        saveWithPermission(3, itemIndex);
                    else
                        askWriteSettingsPermission(3, itemIndex);
                }
                handled = true;
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist == null) {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        AudioItem selectedItem = playlist.getItem(itemIndex);

                        if (selectedItem != null) {
                            String extra = getItemDescription(selectedItem);
                            // An empty description, which happens when the item has no title and
                            // no uri, falls back to "listening to" plus the app name.
                            if (extra.length() == 0)
                                extra = getString(R.string.listening_to,
                                                  AppInfo.getAppName(this, appLabelId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extra);
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                handled = true;
                break;
            case 11: // Download and play
            {
                AudioItem selectedItem = null;

                if (playlist != null) {
                    selectedItem = playlist.getItem(itemIndex);

                    // Downloads the item and then plays it. A PendingIntent is built that carries
                    // a PLAY intent for AudioService with the track index, playlist id, manager
                    // prefix, title and a PendingIntent that reloads the saved playlist, and the
                    // cache service fires it when the download ends. Each PendingIntent gets its
                    // own code from RequestCodes.next so the system does not merge it with an
                    // earlier one of the same intent.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestID = RequestCodes.next();
                        Playlist selectedList = playlist;
                        String trackTitle = selectedItem.title;
                        Intent audioIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",
                                                        null,
                                                        this,
                                                        AudioService.class);

                        audioIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", itemIndex);
                        audioIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                        if (selectedList != null)
                            audioIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", selectedList.id);
                        audioIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio552993_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            audioIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", trackTitle);

                        Intent loadIntent = Audio552993_PlaylistManager.createLoadIntent(this, "Audio552993_playlist.json");
                        PendingIntent loadListIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        audioIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", loadListIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                               requestID,
                                                                               audioIntent,
                                                                               0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the call directly; otherwise it is
                            // started with a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                handled = true;
            }
            break;
            case 12: // Download
            {
                AudioItem selectedItem = null;
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemIndex);

                    // Live streams and items that cannot be downloaded are skipped without a
                    // message.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                handled = true;
            }
            break;
            case 13: // Cancel download
            {
                // Cancel needs the bound service; there is no intent fallback as there is for
                // download.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                handled = true;
            }
            break;
            // Both entries simply play the row; playTrack does not tell the two apart.
            case 14: // Play
            case 15: // Play as stream
            {
                playTrack(itemIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            // Pause applies only when the chosen row is the current track of the playlist the
            // service is playing; for any other row nothing happens.
            case 16: // Pause
            {
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playableTrack = playingThisPlaylist && playlist.isCurrentIndex(itemIndex);
                    if (playingThisPlaylist && playableTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                        startService(audioIntent);
                    }
                }
                handled = true;
            }
            break;
            case 17: // Stop
            {
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playableTrack = playingThisPlaylist && playlist.isCurrentIndex(itemIndex);
                    if (playingThisPlaylist && playableTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                        startService(audioIntent);
                    }
                }
                handled = true;
            }
            break;
            // Rewind. For the current track of the playing list, the service seeks to 0 and the
            // cache's stored integer for the uri is zeroed. For any other row only that stored
            // integer is zeroed, and only while the cache is bound. The list redraws whenever
            // something changed.
            case 18: // Rewind to the start of the track
            {
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playableTrack = playingThisPlaylist && playlist.isCurrentIndex(itemIndex);
                    boolean notifyChange = false;
                    if (playingThisPlaylist && playableTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemInt(playlist.getUri(itemIndex), 0);
                        notifyChange = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemInt(playlist.getUri(itemIndex), 0);
                        notifyChange = true;
                    }

                    if (notifyChange) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                handled = true;
            }
            break;
            case 19: // Delete cached file
            {
                AudioItem selectedItem = null;
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemIndex);

                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", selectedItem.uri);

                            startService(intent);
                        }
                    }
                }
                handled = true;
            }
            break;
            // Remembers the row's item and shows the progress dialog; onPrepareDialog for that
            // dialog starts the actual lookup.
            case 6:
            {
                AudioItem selectedItem = null;
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
            }
            break;
        }

        if (!handled)
            return super.onContextItemSelected(item);
        return true;
    }


    // Run when the activity first starts
    @Override
    public void onCreate(Bundle savedStateInstance) {
        super.onCreate(savedStateInstance);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552993_activity_title);

        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID (-1) leaves the inflated layout's own id in place instead of overriding
            // it.
            musicStub.setInflatedId(-1);
            View inflatedView = musicStub.inflate();
            if (inflatedView == null)
                musicStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's size, so RecyclerView can skip relayout of the list itself
        // on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppInfo.getAppNameResId(this);

        boolean needShoutcastDetails = false;

        if (savedStateInstance != null) {
            showingTrackInfo = savedStateInstance.getBoolean("ShowingTrackInfo");
            // An open info dialog or an unfinished lookup means track details must survive, which
            // changes the playlist load below.
            needShoutcastDetails = showingTrackInfo;
            lastBadHtml = savedStateInstance.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedStateInstance.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                needShoutcastDetails = true;
            trackTitle = savedStateInstance.getString("TrackInfoTitle");
            trackAlbum = savedStateInstance.getString("TrackInfoAlbum");
            trackArtist = savedStateInstance.getString("TrackInfoArtist");
            trackYear = savedStateInstance.getString("TrackInfoYear");
            trackShoutcast = savedStateInstance.getString("TrackInfoShoutcast");
            trackDescription = savedStateInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedStateInstance.getInt("TrackInfoScrollY", 0);

            statusText = savedStateInstance.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            showRefresh = savedStateInstance.getBoolean("StartProgressWhenActionReady");
            needRefresh= savedStateInstance.getBoolean("NeedRefreshAction");
            playlistExpandable= savedStateInstance.getBoolean("PlaylistIsExpandable");
        }


        // Read the auto-play request from the launching intent
        Intent intent = getIntent();

        // Read only on a fresh start, so recreating the activity after rotation does not replay
        // the autoplay request.
        if (intent != null && savedStateInstance == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayFirst = false;
        // While the manager is loading or expanding, starting another load would race it, so the
        // activity waits for its broadcast instead.
        if (!Audio552993_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio552993_track_types,
                                                         R.array.Audio552993_track_files);

            if (playlistExpandable) {
                needRefresh = true; //playlist needs refresh button
                // A normal start accepts a saved file up to 24 hours old; with track info to
                // restore, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !needShoutcastDetails) ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio552993/playlist_11";
                builder = builder.addTracks(this,
                                                R.array.Audio552993_track_files,
                                                R.array.Audio552993_track_titles,
                                                R.array.Audio552993_track_descriptions,
                                                R.array.Audio552993_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // Fresh starts still decide whether the refresh entry appears; recreated activities
            // already restored these flags from the bundle.
            if (savedStateInstance == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                             R.array.Audio552993_track_types,
                                                             R.array.Audio552993_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion already running gets its progress shown, or queued until the menu
            // exists.
            if (Audio552993_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

    // Make sure we can control the media volume from this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the current display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors derive the colours from the toolbar theme;
        // onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    // Run when the activity becomes visible
    @Override
    public void onStart() {
        super.onStart();

    // Start bindable audio service
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is already pending or done, so one connection is never bound twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent audioServiceIntent = new Intent("com.brirenex.lagutherain.audio.action.START",
                                                   null,
                                                   this,
                                                   AudioService.class);

            audioServiceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound every start without a flag check; onStop unbinds it every time, keeping the two
        // calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.brirenex.lagutherain.Audio552993.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brirenex.lagutherain.Audio552993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brirenex.lagutherain.Audio552993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brirenex.lagutherain.Audio552993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brirenex.lagutherain.Audio552993.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updateControls();
    }

    /**
     * Maps the WRITE_EXTERNAL_STORAGE request back to the sound type: request codes 1, 2 and 3 are
     * the context menu groups, and the row comes from pendingItemIndex. A refusal does nothing.
     * The pending request is cleared on every path, the default included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The list position is saved here because onStop may not run before the process is killed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync and releases the services and receivers. Cached views are dropped so the next
     * start looks them up fresh, and the refresh progress is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio552993_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopTitleBlink();

        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Saves the track info and refresh state that onCreate reads back. The scroll offset is read
     * from the live dialog only while it is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (trackInfoItem != null)
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackTitle);
        savedState.putString("TrackInfoAlbum", trackAlbum);
        savedState.putString("TrackInfoArtist", trackArtist);
        savedState.putString("TrackInfoYear", trackYear);
        savedState.putString("TrackInfoShoutcast", trackShoutcast);
        savedState.putString("TrackInfoDescription", trackDescription);

// Capture the state of the refresh icon animation.
        savedState.putBoolean("StartProgressWhenActionReady", showRefresh);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Records that a configuration change is in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running lookup so it does not report to a destroyed activity. The service
     * reference is dropped before the superclass finishes.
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
    
    @Override
    protected void onUserLeaveHint() {
    }

    // Create dialog
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog dialog = null;

        switch (dialogID) {
        case DIALOG_CURRENT_TRACK:
        {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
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
                            })
                            .create();
        }
        break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;

                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task the cancel only closes the dialog; item and
                        // dialog cleanup happen when a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

        default:
            dialog = super.onCreateDialog(dialogID);
            break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, so each request for the progress dialog starts a new lookup. Live
     * streams start a StreamInfoTask on the uri, unless it equals lastBadHtml, in which case empty
     * metadata is shown at once. Assets open a file descriptor under the playlist folder, and
     * other items go to FileInfoTask. The tasks report through the listener objects built here
     * with the activity and item.
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);

        if (dialogID == DIALOG_CURRENT_TRACK) {
            updateTrackInfoViews();
        }
        else if (dialogID == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                    // Remember which item we're getting shoutcast metadata for just in case the user backpedals
                        trackInfoItem = item;

                        StreamInfoTask downloader = new StreamInfoTask(new Audio552993_StreamInfoListener(this, item));
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = item;

                    Audio552993_TrackInfoListener listener = new Audio552993_TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);

                        trackInfoTask = infoTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path prefixes a non-empty folder: folder f and uri a.mp3
                            // give "f/a.mp3", while a null or empty folder gives "a.mp3".
                            String assetName = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;

                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio552993_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask infoTask = new FileInfoTask(listener);

                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without an item the progress dialog is removed and a toast says that no track
                // info could be had.
                if (handler != null) {
                    handler.post(new Audio552993_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Coming back to an expandable list re-reads it according to the manager's last status:
     * EXPANDED starts a new expansion and SAVED reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio552993_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and starts its current
     * index. Previous and next go to the service when it plays this list; otherwise they only move
     * the local cursor and redraw. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before each play, so play always acts on the
                // list shown here.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles on the effective mode, which is the saved preference when one exists.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * SEQUENTIAL and any other mode reset the drawable and use the inactive colour. SHUFFLE keeps
     * the current drawable and only switches to the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton buttonImage = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (buttonImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, to the service's list, to the icon and to the
     * preference, in that order, then toasts msg when it is non-empty. Turning shuffle on reorders
     * the local list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled on its own only when there is no local list or
                // hasSameOrder reports a different order.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Written under "PLAYLIST_MODE", the key loadSavedShuffleMode reads, so the choice
                // wins over the playlist field from then on.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable in the inactive colour; ONE_TRACK shows
     * the repeat-one drawable and ALL_TRACKS the plain drawable, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView buttonImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (buttonImage != null) {
            switch (mode) {
                case OFF:
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local list independently, then updates the
     * icon and stores the mode under "REPEAT_MODE" so getRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private static String buildEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows share as a toolbar action when enabled and keeps the refresh entry only when
     * needRefresh is set. A progress request made before the menu existed is applied here, once
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefresh)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Collapsing the refresh item's action view ends the progress; clearing showRefresh stops a
     * later menu build from restarting it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        showRefresh = false;
    }

    // Remembers to start the progress later when the refresh item is not available yet
    private void showRefreshProgress() {
        // The progress runs as the refresh item's expanded action view; once shown, no deferred
        // request is needed.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefresh = false;
        }
        else {
            showRefresh = true;
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu opens. Repeat OFF and unknown modes both check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                shuffleMenuItem = shuffleMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null)
                    shuffleMenuItem.setChecked(true);
            }
        }

        shuffleMenuItem = menu.findItem(R.id.repeat_mode);
        if (shuffleMenuItem != null) {
            SubMenu repeatMenu = shuffleMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                shuffleMenuItem = repeatMenu.findItem(menuItemID);
                if (shuffleMenuItem != null)
                    shuffleMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and expands the playlist again.
     * Share prefers the service's now-playing text and stream uri when prepared, then the local
     * current item's description, then the app name. The shuffle entries leave handled false, so
     * the superclass also receives them. The repeat entries act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                String stringToShare = "";

                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                        !currentTitle.equals(getString(R.string.no_track)))
                        stringToShare = getString(R.string.listening_to, currentTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (stringToShare.length() > 0)
                            stringToShare = stringToShare + " ";
                        stringToShare = stringToShare + currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        // -1 means no current track, and the share text then falls back to the app
                        // name below.
                        if (trackIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            stringToShare = getItemDescription(audioItem);
                        }
                    }
                }

                if (stringToShare.length() == 0)
                    stringToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                startActivity(intent);

                handled = true;

            }
            break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552993_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Delegates to the shared ThemeHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch colour, so the music controls keep their background. The title text
     * swatch always goes to applyThemeColors, where -1 means take the colours from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int normalSwatchColor, int titleTextSwatchColor) {
        if (normalSwatchColor != -1) {
            toolbarColor = normalSwatchColor;
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextSwatchColor);
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * page for this package, and onActivityResult picks the request back up. The cancel button and
     * dismissal both clear the pending request.
     */
    private void askWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    switch (i) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            // The settings screen expects a package: uri naming
                                            // the app whose permission is being changed.
                                            intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                                            startActivityForResult(intent, ASK_WRITE_SETTINGS);
                                            break;
                                        default:
                                            pendingRequestCode = -1;
                                            pendingItemIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, so callers must
     * switch on BUTTON_POSITIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        alertDialog.show();
    }

    /**
     * After the settings screen closes, a granted permission resumes the stored request through
     * saveWithPermission; a refused one clears it. The result code is not used, since
     * canWriteSettings is the actual check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ASK_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; a request cleared by a dialog cancel is not
                // resumed.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate after write-settings: the WRITE_EXTERNAL_STORAGE runtime permission. The group
     * id is the permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to
     * ringtone, notification and alarm. If the permission is already held, setRingtone runs at
     * once and the pending request is cleared.
     */
    private void saveWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            switch (i) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    ActivityCompat.requestPermissions(Audio552993.this,
                                                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                      pendingRequestCode);
                                                    break;
                                                default:
                                                    pendingRequestCode = -1;
                                                    pendingItemIndex = -1;
                                                    break;
                                            }
                                        }
                                    },
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            pendingRequestCode = -1;
                                            pendingItemIndex = -1;
                                        }
                                    });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio552993.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before Android M the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }
}
