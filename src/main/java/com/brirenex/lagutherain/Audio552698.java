/*
 * Shows an audio playlist in a RecyclerView, plays it through a bound AudioService and manages
 * downloads through a bound AudioCacheService, keeping the on-screen controls in step with local
 * broadcasts from both. In onCreate the playlist is either built at once from resource arrays or
 * requested from Audio552698_PlaylistManager, which answers with broadcasts that
 * PlaylistManagerReceiver turns into the playlist field, a service sync and a list refresh.
 * onStart binds both services and registers three receivers; onStop saves, unbinds and
 * unregisters, so each acquisition made in onStart has a release there. Shuffle and repeat modes
 * live in shared preferences and are pushed to both the local and the service playlist, while
 * context-menu actions set system sounds after permission checks, share, cache tracks and show
 * track info through a progress dialog and background tasks.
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
 * The activity serves as its own button click listener and as both PlaylistAdapter listeners, so
 * the control buttons wired in onCreate and the adapter built in refreshPlaylistView all call back
 * into this instance.
 */
public class Audio552698 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The list index, player state and track index keys go into the activity-private preferences
     * from getPreferences, written by saveListPosition. The shuffle and repeat keys go into the
     * separate named file from getPrefs, so those two modes are shared by every instance of this
     * activity.
     */
    private static final String PLAYER_STATE_KEY = "playerState", PLAYLIST_POSITION_KEY = "currentTrack",
            LIST_POSITION_KEY = "listIndex", PLAYLIST_MODE_KEY = "PLAYLIST_MODE", REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Name of the preferences file that getPrefs opens; it holds only the shuffle and repeat modes
     * written by writeShufflePref and writeRepeatPref.
     */
    private final static String PREFS_NAME = "com.brirenex.lagutherain.AudioActivity";
    /**
     * The same file name is passed to the playlist manager for load, expand and save requests and
     * to createLoadIntent, so all of them read and write one file.
     */
    private final static String PLAYLIST_FILENAME = "Audio552698_playlist.json";
    /**
     * Prefixed to ".action.DOWNLOAD" and ".action.DELETE" when the cache service is not bound and
     * has to be started by intent instead of being called directly.
     */
    private final static String DOWNLOADER_ACTION_PREFIX = "com.brirenex.lagutherain.AudioCache";
    /**
     * Older per-activity cache file; once the cache service connects it is merged into
     * CACHE_FILENAME_Renamed and deleted.
     */
    private final static String CACHE_FILENAME = "Audio552698_cache.dat";
    private final static String CACHE_FILENAME_Renamed = "audio_cache.dat";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000; passed to loadPlaylistFile as the max-age limit on a fresh
     * start and in onRestart.
     */
    private final static long MILLISECS_PER_DAY = 86400000L;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog: the GET dialog
     * is the spinner shown while info loads, the SHOW dialog displays the result.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * These three values double as the sound type kept in pendingRequestCode and as the runtime
     * permission request code, which is how onRequestPermissionsResult knows which sound to set.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_SOUND = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    // Context menu group ids
    private static final int CONTEXT_RINGTONE = 1;
    /**
     * Group ids of context menu entries; the item id of each entry carries the track position
     * instead. onCreateItemContextMenu adds only the track info, ringtone, sound, alarm and share
     * groups, while onContextItemSelected also handles the playback and cache groups.
     */
    private static final int CONTEXT_SOUND = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_CACHE = 11;
    private static final int CONTEXT_CACHE_LATER = 12;
    private static final int CONTEXT_STOP_CACHING = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_PLAYING = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESTART = 18;
    private static final int CONTEXT_REMOVE_CACHE = 19;

    private static boolean enabled = true;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Starts at -1 and is replaced in onCreate with AppInfo.getAppNameResId; it is later passed to
     * AppInfo.getAppName to build the share text fallback.
     */
    int themeColor = -1;
    /**
     * Hold a sound-setting request while a permission dialog or the settings screen is up; -1
     * means nothing is pending. Every deny, cancel and completed request resets both to -1.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing; it is
     * saved in instance state and compared with the no_track string to decide whether the title
     * may be replaced.
     */
    private String statusText;
    /**
     * True when the resource track arrays need expanding by the playlist manager; it chooses
     * between loading the playlist asynchronously and building it at once, and gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or list refresh plays track 0; onCreate clears it, so
     * it takes effect only if set elsewhere before those callbacks.
     */
    private boolean startFromBeginning;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause.
     */
    private boolean configChanging;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;  // default

    /**
     * URI of a stream page already found to have no info; isNewHtml compares against it and it is
     * saved under "LastBad7Html". Declared volatile, so a write is seen by every thread.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched: set from the context menu, read in onPrepareDialog,
     * cleared by clearTrackInfo and saved as a parcelable across recreation.
     */
    AudioItem pendingItem;
    /**
     * Content view of the SHOW dialog, inflated in onCreateDialog; updateTrackInfoViews and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    /**
     * Running info task, if any; cancelled in onDestroy and when the progress dialog is cancelled,
     * and dropped by clearTrackInfo once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Scroll offset of the info dialog; saved from the scroll view in onSaveInstanceState, reset
     * to 0 for each newly shown result and reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; applyTrackInfo fills them and onCreate restores them, so the
     * dialog can be rebuilt after rotation without fetching again.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription, trackInfoShoutcast;
    /**
     * True while the result dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Cancelled and dropped in onStop if set.
     */
    private CacheUpdateTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader loader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private ImageButton playButton, pauseButton;
    private SeekBar progressBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    /**
     * Both colors start at the same fixed value and are replaced by applyColorTheme, which runs at
     * the end of onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    private int swatchColor;
    private AudioService service;
    /**
     * serviceBinding is set as soon as bindService is requested, before onServiceConnected
     * arrives; onStop unbinds when either flag is set, so a bind still in flight is also released.
     */
    private boolean serviceBound = false, serviceBinding = false, cacheBound;
    private AudioServiceReceiver serviceReceiver;
    private AudioCacheService cacheService;
    /**
     * Created in onCreate before anything registers on it; all three receivers use it, so they
     * hear only broadcasts sent inside this app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each flag gates both adding the entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean contextRingtoneEnabled = true, contextNotificationEnabled = true,
            contextAlarmEnabled = true, contextShareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Set only when the options menu keeps the refresh item; null otherwise, so the show and hide
     * calls just update the flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh spinner is wanted but the menu item did not exist yet to show it;
     * onCreateOptionsMenu then expands the item.
     */
    private boolean refreshSpinning;
    /**
     * True only for expandable playlists; controls whether the options menu keeps the refresh
     * item.
     */
    private boolean needRefreshAction;
    /**
     * Visibility flip state for the blinking current-time label.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; consumed by whichever
     * of onServiceConnected or refreshPlaylistView first has both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to the player service; on connect it reconciles this activity's playlist with the
     * one the service already holds before any autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder hands out the service through serviceRef; the null checks below cover a
            // get that yields nothing.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls before the playlists are reconciled; the icon updates at the
            // end run after it.
            refreshPlaybackUi();
            // A paused track in this playlist starts the current-time blink right away, matching
            // what the Paused broadcast does.
            if(service != null && isPlayingThisPlaylist() &&
                    service.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinkTimer != null)
                    blinkTimer.start();
            }
            // Nothing is reconciled until the playlist exists; if the connection arrives first,
            // PlaylistManagerReceiver later runs syncServicePlaylist instead.
            if(playlist != null && service != null)
            {
                Playlist servicePlaylist = service.getPlaylist();
                // A service holding a non-empty different playlist is left untouched, so the
                // controls treat this activity as not playing. A service with no or an empty
                // playlist is handed this activity's list and told not to autoplay.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // The service has the same playlist: adopt its state
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's instance means the service and the adapter share
                        // one object, so index and order changes made by the service show in the
                        // list without copying.
                        playlist = servicePlaylist;
                        // Playback, if any, restarts from the beginning of a track and the service
                        // is told not to start on its own.
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service doesn't have a playlist, so give it this activity's playlist
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                }
                // Autoplay may need to occur
                if(autoPlayTrackIndex >= 0)
                {
                    // Autoplay from the launching intent takes precedence over startFromBeginning,
                    // and both are cleared so a later reconnect does not replay.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;  // don't repeat the autoplay behavior
                    startFromBeginning = false;
                }
                else if(startFromBeginning)
                {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }
            // Update shuffle and repeat indicator icons
            updateShuffleIcon(getShuffleMode());
            // Icons are set from the preferences even when no playlist was reconciled.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; the service field keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Selecting the shared cache file before merging means the old per-activity entries
            // are moved into it and the old file removed.
            cacheBound = true;
            // The shared cache file is selected before this activity's older file is merged into
            // it and deleted.
            cacheService.selectCache(CACHE_FILENAME_Renamed);
            cacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The loader reference is dropped along with the cache binding.
            loader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible to flag a paused track;
     * hideNowPlayingBlink stops it and leaves the label visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkState? View.VISIBLE: View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Pulls the position from the service and posts itself again after 1000 ms on the seek bar, so
     * the chain stops by itself when playback stops or the bar is dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(service != null)
            {
                if(progressBar != null)
                {
                    int progress = service.getCurrentPosition();
                    // -1 means the service has no position; the label falls back to "0:00".
                    if(progress != -1)
                    {
                        progressBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        progressBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling depends on isPlaying at this moment, so pausing ends the chain
                    // on the next tick.
                    if(service.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);  // 1 second
                }
            }
        }
    };

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one track: the title with any artist, album and year in parentheses,
     * the URI appended for remote items, and the URI alone when there is no title. It returns ""
     * when there is neither, so callers can substitute their own fallback.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String trackDescription = "";
        if(audioItem != null)
        {
            String title = audioItem.title;
            if(title != null && title.length() > 0)
            {
                // Title
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Do we have ID3 metadata?
                boolean id3Artist = (artist != null && artist.length() > 0);
                boolean id3Album = (album != null && album.length() > 0);
                boolean id3Year = (year != null && year.length() > 0);
                // Any one of the three fields is enough to add the parenthesised part; the empty
                // ones are left out along with their separators.
                boolean hasID3 = (id3Artist || id3Album || id3Year);
                if(hasID3)
                {
                    // Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP,
                    // 1999)"; with artist "Band" and no album it gives "Song (Band, 1999)".
                    String openParen = title + " (";
                    String closeParen = ")";
                    if(id3Artist)
                    {
                        openParen += artist;
                        if(id3Album)
                        {
                            openParen += ", " + album;
                            if(id3Year)
                            {
                                openParen += ", " + year;
                            }
                        }
                        else if(id3Year)
                        {
                            openParen += ", " + year;
                        }
                    }
                    else
                    {
                        if(id3Album)
                        {
                            openParen += album;
                            if(id3Year)
                            {
                                openParen += ", " + year;
                            }
                        }
                        else if(id3Year)
                        {
                            openParen += year;
                        }
                    }
                    title = openParen + closeParen;
                }
                // We have the title.  Is it a stream?
                if(audioItem.isRemote())
                {
                    // Yes, add the URL
                    if(title.length() > 0)
                    {
                        // Title is non-empty on this path, so a remote item always gets a space
                        // before its URI, e.g. "Song (LP) a/s.mp3".
                        title = title + " "; // trailing space
                    }
                    title += audioItem.uri;
                }
                // Done with title
                trackDescription = title;
            }
            else // No title
            {
                // Without a title the URI stands in whole, for remote and local items alike.
                String path = audioItem.uri;
                if(path == null || path.length() <= 0)
                {
                    // Nothing at all.
                    trackDescription = "";
                }
                else
                {
                    // No title, but we have a non-empty path.  Treat as title
                    trackDescription = audioItem.uri;
                }
            }
        }
        // The non-empty description is wrapped in the listening_to format string.
        return (trackDescription.length() > 0)? getString(R.string.listening_to, trackDescription): "";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return typeName;
    }

    /**
     * WRITE_SETTINGS is granted at install below Android 6.0 (M), so the answer is true there;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;  // we can unless we find out otherwise
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager is
     * also treated as a phone. The result hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasPhoneService()
    {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null)
        {
            int phoneType = manager.getPhoneType();
            if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Moves the local playlist's cursor, then asks the service to play that index. The item is
     * looked up through the adapter, so with no adapter or no service only the cursor moves and
     * nothing is sent.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null)? (AudioItem) adapter.getItem(trackIndex): null;
        if(selectedItem != null && service != null)
        {
            // The service is handed this playlist each time, so tapping a track also switches the
            // service away from any other list.
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoPlay(false);
            Intent audioIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            audioIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as missing
            // and take the now-playing text from the service.
            titleView = null;  // force refresh
            // If not bound, bind now, so that playback-position-change
            // notifications can occur
            if(!serviceBound)
            {
                // serviceBinding is set before bindService so onStop still unbinds if it runs
                // before the connection arrives.
                serviceBinding = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Finds the view lazily and does nothing if the layout lacks it; onStop leaves this cached
     * view in place.
     */
    private void setTotalTime(String totalTime)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches saved
     * instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Attaches or refreshes the adapter, restores the scroll position, then handles a pending
     * autoplay or start-from-beginning. Playback starts only when the service is stopped, or
     * paused on a different playlist, so a track already playing or paused in this list is not
     * interrupted.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
        {
            // The activity is passed as context and as both listeners, so item clicks land in
            // onItemClick and context menus in onCreateItemContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552698));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // Scroll the list to the desired position
        restoreListPosition();

        // Without a service the autoplay index is kept for onServiceConnected to use.
        if(playlist != null && service != null)
        {
            if(autoPlayTrackIndex >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                // Example: autoplay index 2 with the service paused on another playlist plays
                // track 2; with it playing anything, the index is dropped and nothing starts.
                if(service.isStopped() || (service.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else if(startFromBeginning)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if(service.isStopped() || (service.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            // Cleared whenever playlist and service both exist, whether or not track 0 was played.
            startFromBeginning = false;
        }
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            int listIndex = preferences.getInt(LIST_POSITION_KEY, 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row so the list reopens at the same place, plus the
     * playlist's player state and current index.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; 0 is stored instead.
            if(firstVisible == -1)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt(LIST_POSITION_KEY, firstVisible);
                    if(playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(PLAYLIST_POSITION_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeInMsecs)
    {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio552698.PlaylistManager.action.LOAD", null,
                this, Audio552698_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMsecs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager: an empty playlist
     * carrying the id, modes and owner class is handed over through a static setter, and the
     * arrays are sent by resource id. The refresh spinner shown at the end is hidden by the
     * EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        // Expand the playlist
        Intent intent = new Intent("com.brirenex.lagutherain.Audio552698.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552698_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built in onCreate.
        builder.id = "Audio552698/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio552698_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio552698_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio552698_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio552698_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio552698_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, so the EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Brings the player controls in line with the service. When the service holds this playlist
     * the seek bar is enabled and filled from the service; otherwise every control is reset to an
     * idle "no track" state and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        // The bar is looked up again on each call, because onStop drops the reference.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if(progressBar != null)
        {
            if(service != null && isPlayingThisPlaylist())
            {
                progressBar.setEnabled(true);
                if(service.isPrepared())
                {
                    progressBar.setMax(service.getDuration());
                    // The service's title is taken only when none is shown yet, so an error
                    // message or text already set by a broadcast is kept.
                    if(titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int progress = service.getCurrentPosition();
                    if(progress != -1)
                    {
                        progressBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = service.getDuration();
                    if(totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");
                    // Keep updating the progress while playing
                    if(service.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);  // 1 second
                }
                else  // no track
                {
                    progressBar.setProgress(0);
                }
                // The listener is set on every refresh; a user drag seeks only if the service
                // still holds this playlist, but the time label follows the drag regardless.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser && service != null)
                        {
                            if(isPlayingThisPlaylist())
                                service.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayButtons(service.isPlaying());
            }
            else  // service is not playing this playlist.  Disable player controls
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Make these labels steady
                hideNowPlayingBlink();
                // Redrawing lets rows drop any playing marker that belonged to this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when the service's playlist matches this one by isSamePlaylist, whether or not audio is
     * actually playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playing = false;

        // This playlist is the current playlist in the audio service
        if(service != null && playlist != null &&
                playlist.isSamePlaylist(service.getPlaylist()))
        {
            playing = true;
        }

        return playing;
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // The pause button shows only when the service is playing this playlist; any other case
        // shows play.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
        {
            if(isPlaying)
                playButton.setVisibility(View.GONE);  // hide it
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);  // hide it
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queuing more toasts; empty
     * or null text is ignored.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The stored preference wins. readRepeatPref falls back to OFF when no value is saved, so it
     * returns null only if no preferences object is available, and only then are the playlist, the
     * service and finally OFF consulted.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(service != null)
                repeatMode = service.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(service != null)
                shuffleMode = service.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs()
    {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return preferences;
    }

    private Playlist.RepeatMode readRepeatPref()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            // valueOf throws IllegalArgumentException for a stored name that is not a constant;
            // writeRepeatPref stores name() values.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readShufflePref()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Sends the current playlist to the manager for saving under PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.brirenex.lagutherain.Audio552698.PlaylistManager.action.SAVE", null,
                this, Audio552698_PlaylistManager.class);
        saveIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Pass the list to the service
        Audio552698_PlaylistManager.setCurrentPlaylist(playlist);
        // The static setter runs before startService, so the manager has the list before it
        // handles SAVE.
        startService(saveIntent);
    }

    /**
     * Fills the info dialog fields from the item and, for streams, the fetched metadata. Example:
     * title "Radio" with song "Tune" gives "Radio", two line separators, then "Tune". Artist,
     * album and year are blanked on every call.
     */
    private void applyTrackInfo(AudioItem audioItem, StreamMetadata metadata)
    {
        String shoutcastInfo;
        // empty() is compared by reference, so only that exact object counts as no metadata.
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)?
                    audioItem.title + newLine + newLine + metadata.getSongTitle(): audioItem.title;
            // Any non-zero status is shown as online.
            int onlineStatusResourceID = (metadata.status != 0)?
                    R.string.metadata_status_online: R.string.metadata_status_offline;
            // Builds the status, listener counts, peak, max listeners and bitrate lines, each
            // separated by the platform line separator.
            shoutcastInfo = getString(onlineStatusResourceID) + newLine
                    + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Forgets the finished track info lookup.
     */
    void clearTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Readies the track info dialog to open at the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Posts to the main-thread handler so the caller's thread does not matter; the runnable
     * removes the spinner dialog, fills the fields and opens the result dialog scrolled to the
     * top.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        // Forgets the task and pending item first, so a later spinner cancel finds no task to
        // cancel.
        clearTrackInfo();
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    applyTrackInfo(audioItem, metadata);
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Static and taking the activity so the nested task can call it; requires a bound cache
     * service and a non-empty name, then checks that the cached file exists on disk.
     */
    private static boolean isFileReady(Audio552698 activity, String fileName)
    {
        return activity.cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(activity.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Both buttons share one click handler, which tells them apart by the button code; dismissing
     * with back or outside goes to cancelHandler.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener okHandler,
            DialogInterface.OnCancelListener cancelHandler)
    {
        AlertDialog builder =
                new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create();
        builder.show();
    }

    /**
     * Records the pending request, then checks storage write permission. Without it the user sees
     * a rationale dialog when Android advises one, or the system prompt directly; with it the
     * sound is set at once and the pending values cleared.
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int resultCode)
                        {
                            switch(resultCode)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio552698.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showPermissionDialog(message, okHandler, cancelHandler);
            }
            else
            {
                // The sound type is the request code, so onRequestPermissionsResult can tell which
                // sound was asked for.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            }
        }
        else
        {
            switch(soundType)
            {
                case REQUEST_RINGTONE:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SOUND:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid item, not a live stream, and a phone
     * for ringtones, with a toast for each failure. Otherwise SetRingtoneService does the work,
     * and its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setSystemSound(int trackIndex, int soundType)
    {
        if(isStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(trackIndex))?
                        playlist.getItem(trackIndex): null;
                if(item != null)
                {
                    // A live stream has no fixed file to install as a sound.
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the system write-settings screen for this package after a confirm dialog.
     * onActivityResult then re-enters setSoundWithPermission with the saved values, so storage
     * permission is checked after settings permission is granted.
     */
    private void requestSettingsPermission(int soundType, int trackIndex)
    {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int resultCode)
                {
                    switch(resultCode)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Package URI for this app, so the settings screen opens on its own
                            // entry.
                            manageIntent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                            startActivityForResult(manageIntent, REQUEST_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        showPermissionDialog(message, okHandler, cancelHandler);
    }

    /**
     * Makes the service use a freshly loaded copy of this playlist. A service on an unrelated
     * playlist is left alone. For a different version of the same list, the loaded copy's cursor
     * is moved to the track the service is on before the copy and the service's state are handed
     * over.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if(service != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = service.getPlaylist();
            if(servicePlaylist != null)
            {
                if(!servicePlaylist.isIdentical(playlist))
                {
                    // An unrelated playlist on the service returns early, before the service is
                    // touched.
                    if(!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    // Same playlist but a different version.  Set the current
                    // index of the new list to match the track on the service.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the item is searched for, first as an item and then by URI.
                    // Example: index 3 holding the current item stays 3; index -1 with the item at
                    // position 5 of the new list becomes 5.
                    if(trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), service.getCurrentItem()))
                    {
                        AudioItem currentItem = service.getCurrentItem();
                        if(currentItem != null)
                        {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if(trackIndex == -1)
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index not found in the loaded list leaves its cursor where it was.
                    if(loadedPlaylist.isValidIndex(trackIndex))
                        loadedPlaylist.setCurrentIndex(trackIndex);
                }
                loadedPlaylist.playerState = service.getState();
            }
            // Reached also when the service has no playlist, so an idle service adopts the loaded
            // one.
            service.setPlaylist(loadedPlaylist);
            service.startPosition = 0;
        }
    }

    /**
     * True only for MEDIA_MOUNTED; read-only and other states count as unavailable.
     */
    private static boolean isStorageMounted()
    {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Collapses the refresh action view if the menu item exists and clears the pending-spinner
     * flag.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * If the menu is not built yet the flag stays true, and onCreateOptionsMenu starts the spinner
     * when the item appears; the flag is saved as "StartProgressWhenActionReady".
     */
    private void showRefreshAction()
    {
        refreshSpinning = true;
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    private void hideNowPlayingBlink()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            // Stopped only when the label is known, and the label is left visible so a stopped
            // blink cannot leave it hidden.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);  // steady
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            int color;
            // SEQUENTIAL resets the drawable and uses the inactive color; SHUFFLE keeps the
            // current drawable with the active color.
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            int color;
            switch(repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    // ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain
                    // repeat drawable.
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here; every result still reaches the base
        // class.
        switch(requestCode)
        {
            case REQUEST_SETTINGS_PERMISSION:
                if(canWriteSettings())
                {
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        // Settings permission granted: the same request continues into the storage
                        // permission check.
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateItemContextMenu. An id of -1 is passed to the
        // base class.
        int trackIndex = item.getItemId();
        if(trackIndex != -1)
        {
            boolean recordEvent = false;
            Intent intent = null;
            // The group id picks the action; each branch checks its own preconditions and quietly
            // does nothing when they fail.
            switch(item.getGroupId())
            {
                case CONTEXT_TRACK_INFO:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null)
                        {
                            // The spinner dialog's onPrepareDialog reads pendingItem to start the
                            // fetch, so it has to be set before showDialog.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_RINGTONE:
                    // trackIndex has the playlist position of the track to set as ringtone
                    if(contextRingtoneEnabled)
                    {
                        // With settings write access the storage check follows at once; without it
                        // the settings screen is requested first.
                        if(canWriteSettings())
                            setSoundWithPermission(REQUEST_RINGTONE, trackIndex);
                        else
                            requestSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                    break;

                case CONTEXT_SOUND:
                    // trackIndex has the playlist position of the track to set as notification sound
                    if(contextNotificationEnabled)
                    {
                        if(canWriteSettings())
                            setSoundWithPermission(REQUEST_SOUND, trackIndex);
                        else
                            requestSettingsPermission(REQUEST_SOUND, trackIndex);
                    }
                    break;

                case CONTEXT_ALARM:
                    // trackIndex has the playlist position of the track to set as alarm sound
                    if(contextAlarmEnabled)
                    {
                        if(canWriteSettings())
                            setSoundWithPermission(REQUEST_ALARM, trackIndex);
                        else
                            requestSettingsPermission(REQUEST_ALARM, trackIndex);
                    }
                    break;

                case CONTEXT_SHARE:
                    if(contextShareEnabled)
                    {
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if(audioItem != null)
                            {
                                // describeTrack returns "" for a track without title or URI; the
                                // app name is used then.
                                String trackDescription = describeTrack(audioItem);
                                if(trackDescription.length() == 0)
                                {
                                    trackDescription = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXT_PLAY_TRACK:
                case CONTEXT_PLAYING:
                    // Both play entries go through playTrack, which also hands the playlist to the
                    // service.
                    playTrack(trackIndex);
                    recordEvent = true;
                    break;

                case CONTEXT_PAUSE:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds.
                    if(service != null && playlist != null &&
                            (playlist.isSamePlaylist(service.getPlaylist()) &&
                             playlist.isCurrentIndex(trackIndex)))
                    {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_STOP:
                    if(service != null && playlist != null &&
                            (playlist.isSamePlaylist(service.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex)))
                    {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_RESTART:
                    if(service != null && playlist != null)
                    {
                        // Restarting the current track also seeks the service to 0. Any track,
                        // playing or not, gets 0 stored against its URI in the cache service, and
                        // the list is redrawn whenever something changed.
                        boolean playingThisItem = playlist.isSamePlaylist(service.getPlaylist()) &&
                            (playlist.isCurrentIndex(trackIndex));
                        boolean refresh = false;
                        if(playingThisItem)
                        {
                            service.startPosition = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            if(cacheService != null)
                                cacheService.setItemInt(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                        else if(cacheService != null)
                        {
                            cacheService.setItemInt(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                        if(refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_REMOVE_CACHE:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null)
                        {
                            // With no bound cache service the delete is sent as a started-service
                            // intent.
                            if(cacheService == null)
                            {
                                Intent deleteIntent = new Intent(DOWNLOADER_ACTION_PREFIX + ".action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;

                case CONTEXT_CACHE:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items can be cached.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Build a PendingIntent that plays the clicked track once it is downloaded
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String streamingTitle = audioItem.title;
                            // The play intent carries the track index, playlist id, manager action
                            // prefix, title and a nested load intent for the audio service, and is
                            // wrapped as the autoplay PendingIntent of the download.
                            Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                            if(playlist != null)
                            {
                                playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio552698_PlaylistManager.getActionPrefix());
                            if(streamingTitle != null && !streamingTitle.isEmpty())
                            {
                                playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", streamingTitle);
                            }
                            // Pending intent to load the playlist
                            Intent loadIntent = Audio552698_PlaylistManager.createLoadIntent(
                                    this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(pendingIntent != null)
                            {
                                if(cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Unbound case: the same download with autoplay is requested
                                    // by intent.
                                    Intent downloaderIntent = new Intent(DOWNLOADER_ACTION_PREFIX + ".action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloaderIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                    downloaderIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                    downloaderIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloaderIntent);
                                }
                                recordEvent = true;
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_STOP_CACHING:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if(playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_CACHE_LATER:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Queues the download without autoplay, by intent when the cache
                            // service is not bound.
                            if(cacheService == null)
                            {
                                Intent downloaderIntent = new Intent(DOWNLOADER_ACTION_PREFIX + ".action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloaderIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                downloaderIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                                startService(downloaderIntent);
                            }
                            else
                            {
                                cacheService.downloadItem(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class instead of returning true.
                    return super.onContextItemSelected(item);
            }

            if(recordEvent)
            {
                // Play and cache actions compute the event key and analytics title.
                getEventKey();
                getActivityTitleForAnalytics();
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        // Cancel the track info task if one is running
        if(infoTask != null)
        {
            // Cancelling with true also interrupts a task already running.
            infoTask.cancel(true);
            infoTask = null;
        }
        // Clear pending data
        pendingItem = null;

        // Callbacks arriving after destruction see no service.
        service = null;  // no more service for this instance
        super.onDestroy();
    }

    @Override
    public void onItemClick(int itemPosition)
    {
        // Negative positions are ignored.
        if(itemPosition < 0)
            return;
        playTrack(itemPosition);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Every entry uses the row position as its item id, which onContextItemSelected reads back
        // as the track index.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise a generic header
                // is used.
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and a phone, matching the refusal in setSystemSound.
            if(contextRingtoneEnabled && hasPhoneService())
            {
                menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(contextNotificationEnabled)
            {
                menu.add(CONTEXT_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(contextAlarmEnabled)
            {
                menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(contextShareEnabled)
            {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both ringtone results are received and left without action.
            if("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored whole, so they cannot change this
            // screen's title or buttons.
            boolean forThisPlaylist = isPlayingThisPlaylist();
            if(!forThisPlaylist)
            {
                return;
            }
            if("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action))
            {
                String extra = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch(state)
                {
                    case Preparing:
                        if(service != null)
                            setTrackTitle(service.getNowPlayingText());
                        // Preparing already shows the pause button and a steady zero position.
                        updatePlayButtons(true);
                        hideNowPlayingBlink();
                        if(progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The bar may have been dropped in onStop, so it is looked up again.
                        if(progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if(progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        hideNowPlayingBlink();
                        // The title is blanked on stop unless it already reads "no track".
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // A full refresh restarts the progress chain and updates the title and
                        // duration.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        hideNowPlayingBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        // Paused starts the blink without touching the bar.
                        if(blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so rows can show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action))
            {
                if(progressBar != null)
                {
                    // Missing position extras show as 0.
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track"; with the service stopped and a real title
                // showing, the title is blanked instead.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(service != null && service.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.brirenex.lagutherain.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                // An error message replaces the track title.
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist becomes this
     * activity's playlist, a missing file triggers expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.brirenex.lagutherain.Audio552698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced; also true when the
                // service has no playlist at all.
                boolean wasSamePlaylist = service != null &&
                        ((service.getPlaylist() == null) ||
                                service.getPlaylist().isSamePlaylist(playlist));
                // Modes come from the preferences, so the loaded list takes the user's current
                // modes, not those saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio552698_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs before the list refresh so a pending autoplay sees the service
                    // already on the new list.
                    syncServicePlaylist(playlist);
                    // Load the view
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the loaded list back through the manager.
                    savePlaylist();
                    if(wasSamePlaylist)
                    {
                        // A service that had this playlist or none is handed the new instance even
                        // if syncServicePlaylist already did so.
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    refreshPlaybackUi();  // update labels, etc.
                    if(service != null && isPlayingThisPlaylist() &&
                            service.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if("com.brirenex.lagutherain.Audio552698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if("com.brirenex.lagutherain.Audio552698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, without saving, since expansion was asked to save; the
                // spinner is hidden even when no playlist arrived.
                boolean wasSamePlaylist = service != null &&
                        ((service.getPlaylist() == null) ||
                                service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio552698_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Load the view
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(wasSamePlaylist)
                    {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if("com.brirenex.lagutherain.Audio552698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.brirenex.lagutherain.Audio552698.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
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

    private void applyColorTheme(int swatchColor)
    {
        // -1 means no swatch: the active color is taken from the toolbar theme's primary text
        // color. If no toolbar theme is set, activeColor keeps its previous value.
        if(swatchColor == -1)
        {
            // No swatch color found.  Determine a default.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                swatchColor = ThemeUtils.getPrimaryTextColor(themedContext);
                activeColor = swatchColor;
            }
        }
        else
        {
            activeColor = swatchColor;
        }
        // And now the inactive color
        inactiveColor = activeColor;
        // The inactive color defaults to the active one and is derived from it when a toolbar
        // theme exists.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }
        // Update play-pause buttons
        ImageView playView = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next and the labels take the active color; shuffle and repeat start
        // inactive until their update methods run.
        if(playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if(currentView != null)
            currentView.setTextColor(activeColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if(totalView != null)
            totalView.setTextColor(activeColor);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                // Play hands the service this playlist first, so pressing play always switches the
                // service to this list at its current index.
                if(service != null)
                {
                    // Make sure service has the current playlist
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    // With no playlist, track 0 is requested.
                    int startTrackIndex = (playlist != null)? playlist.getCurrentIndex(): 0;
                    Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", startTrackIndex);
                    playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(service != null)
                {
                    Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(pauseIntent);
                }
            }
            else if(id == R.id.stop)
            {
                if(service != null)
                {
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
            }
            else if(id == R.id.prev)
            {
                if(isPlayingThisPlaylist())
                {
                    // prev and next go to the service only when it holds this playlist; otherwise
                    // they just move the local cursor and redraw the rows.
                    Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(intent);
                }
                else  // not playing this playlist
                {
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch(repeatMode)
                {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share;
        // The share item is pinned to the toolbar with its icon, or removed when sharing is
        // hidden.
        if(shareMenuVisible)
        {
            share = menu.findItem(R.id.share);
            if(share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Sets the mode on the service, the playlist, the icon and the preference; getRepeatMode
        // reads the preference, so that write makes the change stick.
        if(service != null)
            service.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        writeRepeatPref(repeatMode);
        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void writeRepeatPref(Playlist.RepeatMode repeatMode)
    {
        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Shuffling runs only when switching to SHUFFLE; going back to SEQUENTIAL just changes the
        // mode.
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // When the service holds the very instance adopted in onServiceConnected its order already
        // matches, so it is not shuffled a second time.
        Playlist servicePlaylist = (service != null)? service.getPlaylist(): null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's list too, unless it already is this list
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        // The preference write makes getShuffleMode return the new mode from now on.
        updateShuffleIcon(shuffleMode);
        writeShufflePref(shuffleMode);
        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void writeShufflePref(Playlist.ShuffleMode shuffleMode)
    {
        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean itemSelected = false;
        switch(item.getItemId())
        {
            // Shows a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before rebuilding the list from resources.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                itemSelected = true;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                    itemSelected = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                    itemSelected = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                    itemSelected = true;
                }
                break;

            case R.id.share:
                String trackDescription = "";
                // Prefers the service's now-playing text, adding the URI of a remote current item;
                // otherwise describes this playlist's current track; as a last resort uses the app
                // name.
                if(service != null && service.isPrepared())
                {
                    String nowPlaying = service.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        trackDescription = getString(R.string.listening_to, nowPlaying);
                    }
                    // A streaming track's path is added to the description
                    AudioItem currentItem = service.getCurrentItem();
                    // Example: now playing "Song" on remote item "a/s.mp3" gives the listening_to
                    // text for "Song" followed by " a/s.mp3".
                    if(currentItem != null && currentItem.isRemote())
                    {
                        if(trackDescription.length() > 0)
                            trackDescription += " ";
                        trackDescription += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
                if(trackDescription.length() == 0)
                {
                    trackDescription = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(share);
                itemSelected = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if(service != null)
                {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                itemSelected = true;
                break;

            default:
                break;
        }

        // Items not handled here go to the base class.
        if(!itemSelected)
        {
            itemSelected = super.onOptionsItemSelected(item);
        }

        return itemSelected;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check shuffle and repeat modes
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if(shuffleSubmenu != null)
            {
                // Checks the submenu item matching the current shuffle mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId;
                if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = shuffleSubmenu.findItem(itemId);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if(repeatSubmenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                switch(mode)
                {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = repeatSubmenu.findItem(itemId);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the sound type set in setSoundWithPermission; a grant sets that
        // sound for the pending track.
        switch(requestCode)
        {
            case REQUEST_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // Pending values are cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll position each time the activity leaves the foreground.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is busy saving or expanding.
        if(playlistExpandable && !Audio552698_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel cache update task if one is running
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds the player whether bound or still binding, then unbinds the cache service, which
        // onStart binds every time.
        if(serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if(serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        hideNowPlayingBlink();

        // Drop references to views
        titleView = null;
        // View references are dropped so the next start looks them up again.
        progressBar = null;
        // Hide the refresh action if it is visible
        hideRefreshAction();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Identify the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when no binding exists or is in flight; the START action with player type 0
        // is sent with the bind.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register receivers
        if(serviceReceiver == null)
        {
            // The player receiver listens for state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if(serviceReceiver != null)
            {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // The ringtone receiver listens for SetRingtoneService results.
        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // The playlist receiver listens for the manager's load, not-loaded, save, expand and error
        // broadcasts.
        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter =
                    new IntentFilter("com.brirenex.lagutherain.Audio552698.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brirenex.lagutherain.Audio552698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brirenex.lagutherain.Audio552698.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brirenex.lagutherain.Audio552698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brirenex.lagutherain.Audio552698.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Until the service connects this shows the idle state.
        refreshPlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // pendingItem is saved only while an info fetch is pending; onCreate treats its presence
        // as restoring track info.
        if(pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Key must match the one read in onCreate.
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while the result dialog is open.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // refreshSpinning is stored under "StartProgressWhenActionReady" so onCreateOptionsMenu
        // can restart the spinner after recreation.
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When coming back, an expandable playlist is refreshed according to the manager's last
        // status: EXPANDED expands again, SAVED reloads the file with a one-day limit.
        if(playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio552698_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int inverseColor)
    {
        // A real swatch colors the controls bar; the controls themselves are tinted with the
        // inverse color.
        if(swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(this.swatchColor);
        }

        applyColorTheme(inverseColor);
    }

    @Override
    protected void setContentView()
    {
        // Loads the shared audio layout; the controls are added from a stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad into its container after the base class's delayed load.
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Only onCreate sets the toolbar title.
        setToolbarTitle(R.string.Audio552698_activity_title);

        // The controls layout is inflated into the stub; with NO_ID the inflated view keeps its
        // own layout id, and the stub is hidden if nothing came back.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control that exists is given this activity as its click listener; missing ones are
        // skipped.
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view is required by this layout; it is not null-checked.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once, when still -1.
        if(themeColor == -1)
        {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Track info is being restored when the result dialog was open or a fetch was pending at
        // save time.
        boolean restoringTrackInfo;
        if(savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once so the screen does not flash "no track".
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            // Spinner, refresh and expandable flags come back from the bundle.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent callingIntent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreation does not start the
        // track again.
        if(callingIntent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }
        // If the manager is already loading or expanding, its result will arrive by broadcast and
        // no new request is made.
        startFromBeginning = false;
        // See if the loader is busy
        if(!Audio552698_PlaylistManager.isLoadingOrExpanding(this))
        {
            // See if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio552698_track_types, R.array.Audio552698_track_files);
            // Expandable playlists are always loaded from file here, and the refresh action is
            // enabled.
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Reload playlist from file, limiting its age unless track info is being restored
                long maxAgeInMsecs = (!showingTrackInfo && !restoringTrackInfo)? MILLISECS_PER_DAY: 0L;
                // Example: fresh start passes 86,400,000 ms; restoring an open or pending info
                // dialog passes 0.
                loadPlaylistFile(maxAgeInMsecs);
            }
            else
            {
                // Construct the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable playlists are built at once from the resource arrays with the
                // saved modes, then shown.
                builder.id = "Audio552698/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio552698_track_files, R.array.Audio552698_track_titles,
                        R.array.Audio552698_track_descriptions, R.array.Audio552698_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Refresh the tracklist
                refreshPlaylistView();
            }
        }
        else  // playlist loader is active
        {
            // While the manager is busy the expandable flag is recomputed only on a fresh start;
            // after recreation it came from the bundle.
            if(savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio552698_track_types, R.array.Audio552698_track_files);
            }
            // An expansion already running gets its spinner back.
            if(Audio552698_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is recorded for this instance.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // Default colors are applied until onToolbarSwatchReady supplies a swatch.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs are created once and cached by the activity until removeDialog, which is
        // why the spinner dialog is removed after each use.
        switch(id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so updateTrackInfoViews and onSaveInstanceState can
                // reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                // Indeterminate spinner shown while track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner cancels the fetch, forgets the item and discards
                        // the dialog, but only while a task exists.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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

    /**
     * Fills the track info dialog's views from the trackInfo fields; does nothing until the
     * dialog's view exists.
     */
    void updateTrackInfoViews()
    {
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when its field is non-empty; otherwise all three are hidden.
        if(trackInfoView != null)
        {
            // Update the title
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if(titleView != null)
            {
                // An empty title shows the track_has_no_title text.
                titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
                        trackInfoTitle: getString(R.string.track_has_no_title));
            }
            // See if we're showing Artist information
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if(artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if(artistView != null)
                {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if(artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if(artistView != null)
                    artistView.setVisibility(View.GONE);
            }
            // See if we're showing Album information
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if(albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if(albumView != null)
                {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if(albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if(albumView != null)
                    albumView.setVisibility(View.GONE);
            }
            // See if we're showing Year information
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if(yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if(yearView != null)
                {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if(yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if(yearView != null)
                    yearView.setVisibility(View.GONE);
            }
            // See if we're showing Shoutcast information
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if(shoutcastView != null)
                {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if(shoutcastView != null)
                    shoutcastView.setVisibility(View.GONE);
            }
            // See if we're showing any description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if(descriptionView != null)
                {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // The restore is posted so it runs after the new description has been laid
                    // out; done earlier, scrollTo would have no content height to scroll into. It
                    // happens only when a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if(descriptionView != null)
                    descriptionView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // Runs each time the spinner dialog is shown and starts the matching fetch, so each
        // showDialog call begins a new lookup.
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_GET_TRACK_INFO:
                // Fetch results come back through the listener classes, which lead to
                // showTrackInfo.
                final AudioItem theItem = pendingItem;
                if(theItem != null)
                {
                    if(theItem.type.isLiveStream())
                    {
                        // Live stream.  Fetch the stream information only if the page
                        // hasn't already been found to have none.
                        if(isNewHtml(theItem.uri))
                        {
                            pendingItem = theItem;  // kept for saving across orientation change
                            Audio552698_StreamInfoListener callback = new Audio552698_StreamInfoListener(this, theItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            // The stream task is given the stream URI.
                            streamInfoTask.execute(new String[] {theItem.uri});
                        }
                        else
                        {
                            showTrackInfo(theItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // On-demand audio track
                        pendingItem = theItem;
                        // On-demand tracks pick a reader by source: app asset or file.
                        Audio552698_TrackInfoListener callback = new Audio552698_TrackInfoListener(this, theItem);
                        if(theItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try
                            {
                                String assetPath = theItem.uri;
                                // Assets live under the playlist folder when one is set. Example:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if(folder != null && !"".equals(folder))
                                    assetPath = folder + "/" + assetPath;
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; the catch then falls back to showing the info
                                // without metadata.
                                assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                                // Task and item are cleared so a later cancel finds nothing to
                                // cancel.
                                infoTask = null;
                                pendingItem = null;
                                if(handler != null)
                                {
                                    handler.post(new Audio552698_ShowTrackInfoRunnable(this, theItem));
                                }
                            }
                        }
                        else
                        {
                            // Other tracks are read from their URI by FileInfoTask.
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            infoTask = fileInfoTask;
                            fileInfoTask.execute(new String[] {theItem.uri});
                        }
                    }
                }
                else
                {
                    // Started without a track: dismiss the progress dialog and tell the failure
                    if(handler != null)
                    {
                        handler.post(new Audio552698_TrackInfoErrorRunnable(this));
                    }
                }
                break;

            case DIALOG_SHOW_TRACK_INFO:
                // A recreated result dialog is refilled only while it is meant to be showing.
                if(showingTrackInfo)
                {
                    updateTrackInfoViews();
                }
                break;
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio552698_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is decided by themeHelper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Reconciles the cache service's records for this playlist with the files on disk and with the
     * player's state, in the background; onPostExecute redraws the list when anything changed.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Its playlist, services and list view are all reached through this reference.
         */
        Audio552698 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] parameters)
        {
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            Playlist playlist = activity.playlist;
            boolean changesMade = false;
            if(playlist != null && activity.cacheService != null)
            {
                // With caching off no file counts as ready, so cached flags are cleared.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if(activity.service != null)
                {
                    // Determine the current item
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    // When the service is on another playlist a placeholder item stands in, so the
                    // current-item checks below match nothing in this list.
                    AudioItem currentItem = (isSamePlaylist)?
                            activity.service.getCurrentItem(): AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass and stops early after cancel.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String path = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);
                            if(activity.cacheService.hasItem(path))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // A record flagged cached whose file is gone, or with caching off,
                                // loses the flag.
                                if(cacheItem.cached)
                                {
                                    // Correct items whose file is no longer there
                                    boolean ready = (cacheEnabled && isFileReady(activity, cacheItem.fileName));
                                    if(!ready)
                                    {
                                        activity.cacheService.setItemFlag(path, false);
                                        changesMade = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record gains the cached flag if its file
                                    // exists, otherwise it is reset to NONE.
                                    boolean ready = (cacheEnabled && isFileReady(activity, cacheItem.fileName));
                                    if(ready)
                                    {
                                        activity.cacheService.setItemFlag(path, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued downloadable non-live items are
                                // started.
                                if(autoQueue && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isSameItem))
                                {
                                    // Only the current item may be playing or streaming
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    // A record marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    changesMade = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left alone when stopped.
                            if(isSamePlaylist && isSameItem)
                            {
                                CacheItem.CacheState state;
                                if(activity.service.isPlaying())
                                {
                                    state = (activity.service.isStreaming())?
                                            CacheItem.CacheState.STREAMING: CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if(!activity.service.isPaused())
                                        continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(path, state);
                                changesMade = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks are made; playback states are
                    // not touched.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String path = item.uri;
                            if(activity.cacheService.hasItem(path))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // Ready cached files are skipped; records flagged cached without a
                                // ready file lose the flag.
                                if(cacheItem.cached)
                                {
                                    boolean ready = (cacheEnabled && isFileReady(activity, cacheItem.fileName));
                                    if(ready)
                                        continue;
                                    activity.cacheService.setItemFlag(path, false);
                                }
                                else
                                {
                                    // Records other than DOWNLOADED are skipped here.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean ready = (cacheEnabled && isFileReady(activity, cacheItem.fileName));
                                    if(ready)
                                    {
                                        activity.cacheService.setItemFlag(path, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService cache = activity.cacheService;
            }

            return changesMade;
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changesMade = (Boolean) obj;
            // Nothing is redrawn after cancel or when no record changed.
            if(!isCancelled() && changesMade && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
