/*
 * Shows a list of audio tracks and controls playback through a bound AudioService. The seek bar,
 * time labels, title and play/pause buttons stay in step through a self-reposting one-second
 * runnable and through local broadcasts from the service. The playlist is either built at once
 * from resource arrays or loaded and expanded by Audio553013_PlaylistManager. The manager's
 * broadcasts replace the playlist field and push the new list to the service through
 * syncServicePlaylist. Shuffle and repeat modes are stored in shared preferences and copied onto
 * both the activity's and the service's playlist. Per-track context actions set ringtones after a
 * write-settings and storage permission chain, share a track, show a track info dialog filled by
 * background tasks, and manage downloads through AudioCacheService; onStart binds both services
 * and registers three receivers, and onStop undoes each step.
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

import com.brirenex.lagutherain.Playlist.RepeatMode;
import com.brirenex.lagutherain.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both row listeners of
 * PlaylistAdapter, which is why refreshList passes this activity three times when it creates the
 * adapter.
 */
public class Audio553013
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener

{
    /**
     * These three codes are used twice: as the permission request code for WRITE_EXTERNAL_STORAGE,
     * and as the selector that handleStoragePermission and onRequestPermissionsResult map to a
     * RingtoneManager type (ringtone, notification or alarm).
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;

    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;

    private static final int REQUEST_PERMISSION_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it and, if
     * writing is now allowed, resumes the stored ringtone request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog. Dialog ids and permission request codes
     * are separate spaces, so sharing the value 2 with REQUEST_PERMISSION_SET_NOTIFICATION does
     * not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean flagEnabled = true;

    /**
     * Static, so every instance of this activity shares one ThemeHelper; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Used by restoreScrollPosition and saveListState to move to, and record, the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * The activity's own playlist; null until it is built in onCreate or arrives in a
     * PlaylistManager broadcast. When the bound service already holds the same list,
     * onServiceConnected swaps in the service's instance so both sides share the current index and
     * state.
     */
    private Playlist playlist;

    /**
     * Set only in onCreateOptionsMenu when a refresh action is wanted; while it is null,
     * showRefreshMenu cannot expand it and sets progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that the refresh progress should be shown once the options menu exists; it
     * survives recreation through the saved instance state.
     */
    private boolean progressWhenReady;

    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is set.
     */
    private boolean refreshActionNeeded;

    /**
     * Whether the track arrays need expanding by the playlist manager. It decides whether onCreate
     * loads or builds the list, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first track is played once both the playlist and the service are ready, in
     * onServiceConnected or refreshList; each of those clears it after use.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The three receivers are non-null only while registered, between onStart and onStop; the null
     * checks in onStart keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Bridges the bound AudioService and this activity's playlist. Once connected it refreshes the
     * UI, settles which playlist instance both sides use, and then plays any pending auto-play
     * track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder whose serviceRef yields the service instance. A null
            // result is allowed here; each later use of audioService checks for it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the seek bar and buttons
            // reflect the service's state as soon as the connection exists.
            updatePlaybackUi();

            // A service paused on this activity's list gets the same blinking time label that the
            // Paused broadcast starts.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // While an expandable list is still loading, playlist is null and nothing is
            // reconciled here; PlaylistManagerReceiver later hands the loaded list over through
            // syncServicePlaylist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service holds the same non-empty list, its instance replaces
                // the activity's and the adapter shows it. If it holds a different non-empty list,
                // nothing is handed over. If its list is null or empty, the activity's playlist is
                // given to it.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startPosition is reset to 0 and autoplay is switched off whenever a
                        // playlist is adopted or handed over here; only the pending-track branches
                        // below then call playTrackAt.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or absent service playlist is replaced by the activity's list, so
                    // later play intents with a TRACK_INDEX refer to the rows this activity shows.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // pendingAutoPlayTrack comes from the "AutoPlayTrack" intent extra on a fresh
                // start. It is played once here and then reset to -1, so refreshList does not play
                // it a second time.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn last because getShuffleMode and getRepeatMode may fall back
            // to the playlist that was just adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it points the cache service at "audio_cache.dat" and then calls mergeAndDelete
     * with this activity's own cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio553013_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheListener is dropped along with the connection.
            cacheListener = null;
        }
    };

    private AudioService audioService;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding is
     * true from the bindService call until onStop. Together they stop onStart and playTrackAt from
     * binding the playback connection twice.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    private AudioCacheService cacheService;

    private boolean cacheBound;

    private PlaylistLoader cacheListener;

    /**
     * The view fields are looked up lazily with findViewById. onStop clears titleView and seekBar
     * so they are found again after the activity restarts; playTrackAt also clears titleView to
     * force a title refresh.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * All four context-menu flags start true. They gate which entries onCreateItemContextMenu adds
     * and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether share is shown as an always-visible action with an
     * icon or removed from the menu.
     */
    private boolean shareInActionBar = true;

    private LocalBroadcastManager broadcastManager;

    /**
     * Flipped on each blinker tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * The runnable only toggles currentTimeView and does nothing before that view has been looked
     * up. resetBlinkingLabel stops the blinker and leaves the label visible.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * The pending pair carries a ringtone request across the confirm dialog, the system settings
     * screen and the permission callback; -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * Despite its name, this holds the list position of the chosen track, which
     * onContextItemSelected passes in as the second argument.
     */
    private int pendingSetType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog; updateTrackInfoViews fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True while the info dialog is open. It is cleared by the dialog's OK button and by cancel,
     * and is saved across recreation so onCreate can request fresh data with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the info text; it is saved and restored so a recreated dialog reopens at
     * the same place, and prepareTrackInfoDialog resets it to 0 for newly fetched info.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is non-null only while the progress dialog's task runs;
     * it is saved so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * -1 means not yet set; onCreate fills it once with AppInfo.getAppNameResId, and the share
     * paths pass it to AppInfo.getAppName for the fallback text.
     */
    int accentColor = -1;

    /**
     * A single Toast is created lazily and reused, so each showToast call sets new text on the
     * same toast.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyColors. Primary tints active icons and text, and
     * secondary tints the inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;

    private CacheSyncTask cacheTask;

    private int toolbarColor;

    /**
     * Created during construction on the main thread, so runnables posted to it from task
     * listeners run there, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    private int screenRotation = -1;

    /**
     * Mirrors the text last given to setTrackTitle, even when the view was not found. It is
     * compared with the no_track string before being replaced and is saved as "StatusText".
     */
    private String currentTrackTitle;

    /**
     * Compared with an item's uri in isDifferentFromLast and saved under "LastBad7Html". volatile
     * makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Index of a track to start automatically, or -1 when none is pending.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Updates the seek bar and time label, then reposts itself after 1000 ms only while the
     * service is playing, so the updates stop on their own after a pause or stop. updatePlaybackUi
     * posts it again when playback is found running.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when no position is known. The label then shows
                    // "0:00", and the -1 passed to setProgress is constrained by ProgressBar to
                    // its minimum of 0.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The check comes after the update, so the final position before a pause is
                    // still drawn once.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Album, artist and year are joined with ", " inside parentheses, and missing parts are
     * skipped. For example, title "Song" with album "A" and year "1999" gives "Song (A, 1999)". A
     * shareable url follows after a space. Without a title only the url is used, and null input
     * gives an empty text. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (trackAlbum != null && (trackAlbum.length() > 0));
                boolean hasArtist = (trackArtist != null && (trackArtist.length() > 0));
                boolean hasYear = (trackYear != null && (trackYear.length() > 0));
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum)
                    {
                        trackTitle = trackTitle + trackAlbum;
                        if (hasArtist)
                        {
                            trackTitle = trackTitle + ", " + trackArtist;
                        }
                        if (hasYear)
                        {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle = trackTitle + trackArtist;
                        if (hasYear)
                        {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle = trackTitle + trackYear;
                    }
                    trackTitle = trackTitle + ")";
                }

                // Only items that report isRemote get their uri appended, so a local or asset
                // track is shared by its name alone, for example "Song (A, 1999)".
                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }

                nowPlaying = trackTitle;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty result tells the share paths to fall back to the app-name text instead.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Records the request in the pending fields first, because the rationale dialog and the
     * permission callback complete later and read them. When storage permission is already
     * granted, it sets the sound at once and clears the pending pair; otherwise
     * onRequestPermissionsResult finishes the work. setType carries the track position.
     */
    private void handleStoragePermission(int requestCode, int setType)
    {
        pendingRequestCode = requestCode;
        pendingSetType = setType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale case shows a confirm dialog. Its OK button requests the permission
            // with the stored pendingRequestCode; Cancel, other buttons or a back press clear the
            // pending pair so nothing runs later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // display a dialog here asking the user for permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(
                                                Audio553013.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingSetType = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingSetType = -1;
                            }
                        }
                );
            }
            else
            {
                // request the write storage permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Maps the request code to a RingtoneManager type; for example
            // REQUEST_PERMISSION_SET_ALARM with position 4 calls setRingtoneOrSound(4,
            // TYPE_ALARM). Any other code sets nothing but still clears the pending pair.
            switch (requestCode)
            {
                case REQUEST_PERMISSION_SET_RINGTONE:
                {
                    setRingtoneOrSound(setType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case REQUEST_PERMISSION_SET_NOTIFICATION:
                {
                    setRingtoneOrSound(setType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case REQUEST_PERMISSION_SET_ALARM:
                {
                    setRingtoneOrSound(setType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Clearing here stops a later onActivityResult or permission callback from repeating a
            // request that has already run.
            pendingRequestCode = -1;
            pendingSetType = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD action for the stored JSON with a maximum age in
     * milliseconds. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the second case falls back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553013.PlaylistManager.action.LOAD", null, this,
                Audio553013_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553013_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields for a live stream. Artist, album and year are blanked so
     * updateTrackInfoViews hides those rows; the stream's listener statistics go into the
     * shoutcast section instead.
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String shoutcast;
        // The comparison with StreamMetadata.empty() is by reference, so only that exact instance,
        // or null, counts as having no data.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            // A known song title goes under the station title after a blank line; for example item
            // "Radio X" with song "Tune" gives "Radio X", an empty line, then "Tune". Without a
            // song title the item title is used alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle()
                    : item.title;
            // Five lines: online or offline (status non-zero means online), current and unique
            // listeners, peak, maximum, and bitrate, separated by the platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // Description is taken from the item in both branches, so it shows even when no stream
        // data arrived.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the info listeners when a fetch ends. The dialog work is posted to the handler, so
     * it runs on the main thread even when the caller is on another thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Dropping the task and pending item first means onSaveInstanceState no longer records a
        // fetch in progress, so a recreated activity does not start it again.
        clearTrackInfo();
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The progress dialog is removed rather than dismissed, so the managed
                            // dialog is not brought back after recreation.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            setStreamTrackInfo(item, metadata);
                            // Fresh info starts scrolled to the top; only a restored dialog uses a
                            // saved offset.
                            prepareTrackInfoDialog();
                            // Must be set before showDialog, because onPrepareDialog calls
                            // updateTrackInfoViews, which does nothing unless this flag is true.
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isDifferentFromLast(item.uri);
                        }
                    }
            );
        }
    }

    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Runs from onPrepareDialog for the info dialog. The title falls back to track_has_no_title.
     * Each of artist, album, year, shoutcast and description shows its heading, divider and text
     * only when its value is non-empty, and is set to GONE otherwise so empty sections take no
     * space. Every view lookup is null-checked, so a layout without one of the rows only skips it.
     */
    void updateTrackInfoViews()
    {
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (view != null)
            {
                String text = trackInfoTitle;
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.track_has_no_title);
                }
                view.setText(text);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            view = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            view = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            view = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text has been laid out; it
                    // happens only when a description is present, since the scroll view is looked
                    // up in this branch.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(
                                new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                        );
                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, stores the mode name under "PLAYLIST_MODE", and shows the toast text when it is
     * non-empty.
     */
    private void setPlaylistMode(ShuffleMode newMode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's list may be the same instance as the activity's, after onServiceConnected
        // adopted it, or a different one.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled again only when it is not already in the
                // activity's order, so the two lists do not end up in two different random orders.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so the stored mode is in place before
                // getShuffleMode next reads it.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary colour. SHUFFLE keeps whatever drawable
     * is set and uses the primary colour. Any other value is drawn like SEQUENTIAL and returns
     * early. SRC_IN tints the icon's shape with the chosen colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        int color;
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                }
                break;

                case SHUFFLE:
                {
                    color = primaryColor;
                }
                break;

                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first and then on the activity's playlist, redraws the
     * indicator, stores the mode name under "REPEAT_MODE" with a synchronous commit, and shows the
     * toast text when non-empty.
     */
    private void setRepeatMode(RepeatMode newMode, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both tinted with the primary colour by the final setColorFilter
     * call. Other values are drawn like OFF and return early.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        int color;
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                }
                break;

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                }
                break;

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    color = primaryColor;
                }
                break;

                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same listener serves both buttons, so callers tell OK from Cancel by the which argument;
     * a back press or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing and
     * holds this activity's list, so a service playing another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for it. CacheSyncTask calls it from its background thread.
     */
    private boolean downloadExists(String fileName)
    {
        return (cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists());
    }

    /**
     * A null uri counts as not different. In onPrepareDialog, a stream whose uri equals
     * lastBadHtml skips the network fetch and shows empty metadata.
     */
    private boolean isDifferentFromLast(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the pending pair, then asks for confirmation. OK opens the system screen that lets
     * this package modify settings, and onActivityResult continues the chain; Cancel or back
     * clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int setType)
    {
        pendingRequestCode = requestCode;
        pendingSetType = setType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The uri names this app's package so the settings screen opens on
                                // its own toggle.
                                intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingSetType = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSetType = -1;
                    }
                }
        );
    }

    /**
     * Hands newPlaylist to the service and carries over the service's current track and player
     * state. A service already playing a different list keeps it untouched. Callers assign
     * newPlaylist to playlist first, so the identity check compares the service's list with the
     * incoming one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Reached when the incoming list is not the service's own instance; the current
                // index must then be found again in the new list.
                if (!servicePlaylist.isIdentical((Object)playlist))
                {
                    // A different list in the service ends the method without touching the
                    // service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if the item at that index is
                    // still the service's current item. Otherwise the item is looked up in the new
                    // list, first as an item and then by uri; for example a track moved from row 3
                    // to row 5 is found at 5. With no current item the index is -1.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist, so rows can show
                // playing or paused markers after the swap.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio553013.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means: read the primary text colour from the toolbar theme, leaving
     * primaryColor unchanged if no theme resolves. The secondary colour is the theme's inactive
     * version of the primary, or equal to it without a toolbar theme. Controls and labels are then
     * tinted; shuffle and repeat get the secondary colour until updateShuffleIndicator or
     * updateRepeatIndicator runs again.
     */
    private void applyColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), primaryColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(primaryColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the secondary colour here whatever the current mode; the indicator
        // updaters in onServiceConnected and the playlist broadcasts set the colour for the mode.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null)
        {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position holds an item, that the item is not a live stream, and, for ringtones only, that
     * the device has a phone. Each failure shows a long toast. On success SetRingtoneService
     * receives the item, the playlist folder and the type. getRingtoneTypeName accepts only the
     * three RingtoneManager types, which every caller passes.
     */
    private void setRingtoneOrSound(int position, int setType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    // Live streams cannot be set as a sound of any type, and a device without
                    // telephony cannot take a ringtone.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setType)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    else if (!isPhoneAvailable() && setType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", setType);
                    startService(intent);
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
            Toast.makeText(
                    Audio553013.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Looks the label up lazily and does nothing while the layout lacks it.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor, then sends the service a PLAY action with the row index, handing
     * over this activity's list first. The item is read through the adapter, so the index refers
     * to adapter order. recyclerView is dereferenced without a check; onCreate sets it before any
     * caller can run. With no service yet, only the cursor moves.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio553013.this, audioService.getClass());
                intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes updatePlaybackUi take the service's now-playing text as
                // the new title.
                titleView = null;
                // If the connection was lost or not yet made, the same play intent is used to
                // bind, and onServiceConnected then refreshes the UI; otherwise the UI is
                // refreshed here.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(
                            intent,
                            playbackConnection,
                            BIND_AUTO_CREATE
                    );
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The text is stored even when the view is not found, so onSaveInstanceState still keeps it.
     */
    private void setTrackTitle(String title)
    {
        currentTrackTitle = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int types)
    {
        int resId;
        switch (types)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
            }
            break;

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(types));
            }
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. A new, empty
     * playlist with this activity's id, current modes and owner class is stored in the manager
     * before the EXPAND intent is sent; the manager is asked to save after expanding. The result
     * arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one collapses the
     * refresh progress shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553013.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio553013_PlaylistManager.class);

        // Hand the current playlist to the playlist manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553013/playlist_24";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The id matches the one used when onCreate builds the list directly.
        Playlist expanding = builder.build();
        Audio553013_PlaylistManager.setCurrentPlaylist(expanding);

        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553013_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553013_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553013_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553013_track_types);

        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553013_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows progress at once if the menu exists, or defers it through progressWhenReady.
        showRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll row. Once both a playlist and a service exist, a pending auto-play is
     * consumed.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter receives this activity as click listener, context-menu listener and context,
        // and uses the per-activity row layout.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio553013));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restoring after the adapter is set lets the layout manager scroll to a row that exists.
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on another list, so
                // current playback is not interrupted. For example AutoPlayTrack=2 with a stopped
                // service plays row 2; a service already playing leaves the request dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(pendingAutoPlayTrack);
                }
                // The pending index is cleared whether or not it was played, so the request runs
                // at most once.
                pendingAutoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // With nothing pending, the early return leaves autoPlayPending as it was.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * One named preferences file shared by every activity that uses this name; it holds the
     * shuffle and repeat modes. The list scroll uses getPreferences, which is private to this
     * activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode supplies OFF when nothing is stored, so the playlist and service fallbacks
     * are used only if getPrefs returns null. getShuffleMode below follows the same pattern with
     * SEQUENTIAL.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A stored string that is not a RepeatMode constant name makes valueOf throw
     * IllegalArgumentException; values written by setRepeatMode through name() read back
     * unchanged. loadShuffleMode below follows the same pattern.
     */
    private RepeatMode loadRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeString);
        }

        return mode;
    }

    private ShuffleMode loadShuffleMode()
    {
        ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveListState under "listIndex", or to row 0 when nothing is
     * stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row together with the playlist's player state and current
     * index. It runs on every pause and before a refresh.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty, and is stored
            // as 0 so restoreScrollPosition gets a valid row.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False without a bound service or without a playlist; otherwise asks whether the service's
     * list is the same playlist as this activity's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean rc = false;
        if (audioService != null)
        {
            rc = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        }
        return rc;
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so true is returned; from
     * API 23 the user toggle is checked with Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean rc = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            rc = Settings.System.canWrite(this);
        }

        return rc;
    }

    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE, as on a Wi-Fi-only device,
     * hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The expanded refresh action view acts as the progress indicator. Without a menu item, the
     * request is remembered in progressWhenReady and onCreateOptionsMenu applies it.
     */
    private void showRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always drops a deferred request, so a later menu
     * creation does not show stale progress.
     */
    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Two states. With a service holding this list, the seek bar is enabled and set from the
     * service's duration and position, the title is filled if unset, the progress runnable starts
     * while playing, and the seek listener is attached. Otherwise everything resets to idle: 0:00
     * labels, no_track title, no blinking, and a redraw of the list so no row stays marked.
     */
    private void updatePlaybackUi()
    {
        // The seek bar is looked up again each call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view has been found yet, no title
                    // was recorded, or the label shows no_track, so text set by broadcasts is not
                    // overwritten.
                    if (titleView == null
                            || currentTrackTitle == null
                            || currentTrackTitle.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // As in progressUpdater, -1 means an unknown position and the display falls
                    // back to 0 and "0:00"; the total time uses the same rule.
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Each call while playing posts another progressUpdater run.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
                            {
                                // Only user drags seek. Progress set from code arrives with
                                // fromUser false, so the updates from progressUpdater do not feed
                                // back into seekTo. The label follows the drag even when the
                                // service plays another list.
                                if (fromUser && audioService != null)
                                {
                                    if (isPlayingCurrentPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                            public void onStartTrackingTouch(SeekBar sb)
                            {
                            }
                            public void onStopTrackingTouch(SeekBar sb)
                            {
                            }
                        }
                );

                // Play versus pause follows the service's own playing flag here.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Without a seek bar in the layout, none of this reset runs.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkingLabel();
                // A redraw lets rows clear any playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Stores the current playlist in the manager, then sends SAVE for the same JSON file; the
     * PLAYLIST_SAVED reply triggers no action.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553013.PlaylistManager.action.SAVE",
                null, this, Audio553013_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553013_playlist.json");
        Audio553013_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the time label visible, but only once the label has been looked
     * up.
     */
    private void resetBlinkingLabel()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the tapped row through playTrackAt.
     */
    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as the RecyclerView value for no position, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);

        String event = getAnalyticsEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row index;
     * onContextItemSelected reads both back. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row that holds an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone, matching the check in
            // setRingtoneOrSound.
            if (ringtoneMenuEnabled && isPhoneAvailable())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio553013_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared ThemeHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The settings screen returns no grant result, so writing is checked again with
     * canWriteSettings and resultCode is ignored. If allowed, the stored request continues to the
     * storage-permission step; if not, the request is dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingSetType != -1)
                {
                    handleStoragePermission(pendingRequestCode, pendingSetType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingSetType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and sends PLAY for the current row; pause and stop
     * send service actions. Previous and next go through the service only while it plays this
     * list, and otherwise move the local cursor and redraw. Shuffle toggles, and repeat cycles OFF
     * to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent and the service is given a null playlist
                    // just above.
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String event = getAnalyticsEventName();
                    String category = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingCurrentPlaylist is false when audioService is null, so the service is
                // set inside this branch.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // With no active playback the cursor moves locally, and a redraw shows the new
                    // current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Only SEQUENTIAL switches on shuffle; any other stored mode switches it off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Unknown modes fall to the default case and change nothing.
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index set in onCreateItemContextMenu, and the group id picks the
     * action. Every group handled here reports the item as consumed even when it did nothing, for
     * example with no playlist; other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean consumed = false;

        // -1 marks entries without a row, which pass straight to the superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1: // ringtone
                {
                    if (ringtoneMenuEnabled)
                    {
                        // The ringtone actions first need permission to modify system settings,
                        // then storage permission; the position travels through the pending pair.
                        if (canWriteSettings())
                        {
                            handleStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                        }
                    }
                    consumed = true;
                }
                break;

                case 2: // notification
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                        }
                    }
                    consumed = true;
                }
                break;

                case 3: // alarm
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(REQUEST_PERMISSION_SET_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, position);
                        }
                    }
                    consumed = true;
                }
                break;

                case 4: // share
                {
                    if (shareMenuEnabled)
                    {
                        // The share intent is started only if a text was built; each failure
                        // instead shows a toast.
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null)
                            {
                                String trackTitle = buildNowPlayingText(item2);
                                // An item with neither title nor uri yields an empty text, which
                                // is replaced by the app-name text.
                                if (trackTitle.length() == 0)
                                {
                                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    consumed = true;
                }
                break;

                case 6: // info
                {
                    // The info fetch starts in onPrepareDialog for the progress dialog, using
                    // pendingTrackInfoItem.
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    consumed = true;
                }
                break;

                // Downloads the track and plays it afterwards. A PLAY intent for AudioService
                // carries the row index, player type 0, the playlist id, the manager's action
                // prefix, the title, and a pending LOAD intent for the playlist file. It is
                // wrapped in a PendingIntent and handed to the download request. Live streams and
                // items that are not downloadable are skipped.
                case 11: // Download then play
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Fresh request codes from RequestCodes.next() keep the two
                            // PendingIntents distinct. With flags 0, a PendingIntent matching an
                            // earlier one by request code and intent would be reused with the old
                            // extras.
                            int requestCode = RequestCodes.next();
                            Playlist current = playlist;
                            String title = audioItem.title;

                            Intent autoPlayIntent = new Intent(
                                    "com.brirenex.lagutherain.audio.action.PLAY", null,
                                    this, AudioService.class
                            );
                            autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                            if (current != null)
                            {
                                autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", current.id);
                            }
                            autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio553013_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio553013_PlaylistManager.createLoadIntent(this, "Audio553013_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            autoPlayIntent.putExtra(
                                    "com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent
                            );

                            // A null PendingIntent shows the error toast instead of starting a
                            // download.
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                            if (autoPlayPendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY extras is started, which also creates the
                                // service if needed.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class
                                    );
                                    intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.brirenex.lagutherain.extra.AUTOPLAY_INTENT",
                                            autoPlayPendingIntent
                                    );
                                    startService(intent);
                                }

                                String event = getAnalyticsEventName();
                                String category = getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    consumed = true;
                }
                break;

                // Same checks as download-then-play, without auto-play; with no bound cache
                // service the request goes through a DOWNLOAD intent with AUTOPLAY false.
                case 12: // Download
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                }
                break;

                case 13: // Cancel download
                {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    consumed = true;
                }
                break;

                // Both groups play the row through playTrackAt.
                case 14:
                case 15: // Play
                {
                    playTrackAt(position);

                    String event = getAnalyticsEventName();
                    String category = getActivityTitleForAnalytics();

                    consumed = true;
                }
                break;

                case 16: // Pause
                {
                    // Pause, stop and reset act only when the row is the current track of the list
                    // the service holds. The service is first told to start at position 0 without
                    // autoplay.
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isActive = (isSamePlaylist && playlist.isCurrentIndex(position));
                        if (isActive)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    consumed = true;
                }
                break;

                case 17: // Stop
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isActive = (isSamePlaylist && playlist.isCurrentIndex(position));
                        if (isActive)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    consumed = true;
                }
                break;

                // An active row seeks to 0 and stores 0 for its uri in the cache service when
                // bound. An inactive row only stores 0, and only with a bound cache service. The
                // list is redrawn whenever something was changed.
                case 18: // Reset position
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isActive = (isSamePlaylist && playlist.isCurrentIndex(position));
                        boolean updateList = false;

                        if (isActive)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemInt(playlist.getUri(position), 0);
                            }
                            updateList = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemInt(playlist.getUri(position), 0);
                                updateList = true;
                            }
                        }

                        if (updateList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                }
                break;

                // With no bound cache service, a DELETE intent does the work; otherwise the
                // service is called directly.
                case 19: // Delete downloaded file
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService == null)
                            {
                                Intent intent = new Intent(
                                        "com.brirenex.lagutherain.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    consumed = true;
                }
                break;
            }
        }

        // Short-circuiting means the superclass sees the item only when no group here handled it.
        return (consumed || super.onContextItemSelected(item));
    }

    /**
     * Inflates the control bar, wires buttons and the list, restores saved state, then picks the
     * playlist source. If the manager is idle, an expandable list is loaded and a fixed list is
     * built at once from arrays; if it is busy, only the flags are set and its broadcast later
     * supplies the list. Volume keys, ad, rotation and colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio553013_activity_title);

        boolean gettingTrackInfo = false;

        // The stub is replaced by the music_controls layout; if inflation gives nothing, the stub
        // is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // recyclerView is used without a null check, so the layout must contain the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1, so a value already present is kept.
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // Restores the track info and menu state saved in onSaveInstanceState; the keys must match
        // there.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a fetch was under way. gettingTrackInfo then forces a load with
            // zero maximum age below.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is shown at once, before the service connects.
            currentTrackTitle = savedInstanceState.getString("StatusText");
            if (currentTrackTitle != null)
            {
                setTrackTitle(currentTrackTitle);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start. After recreation pendingAutoPlayTrack stays -1,
        // so the track is not started again, for example on rotation.
        if (intent != null && savedInstanceState == null)
        {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is not requested here.
        autoPlayPending = false;

        // While the manager is loading or expanding, no second request is sent; the list arrives
        // through PlaylistManagerReceiver, which onStart registers.
        if (!Audio553013_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio553013_track_types, R.array.Audio553013_track_files
            );
            if (playlistExpandable)
            {
                refreshActionNeeded = true;
                // Zero when info is showing or being fetched; otherwise 86,400,000 ms, which is 24
                // hours.
                long maxAge = (showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // A fixed list is built synchronously from the four arrays with the stored modes;
                // refreshList then sets the adapter, but auto-play waits for the service
                // connection.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553013/playlist_24";
                builder = builder.addTracks(this,
                        R.array.Audio553013_track_files,
                        R.array.Audio553013_track_titles,
                        R.array.Audio553013_track_descriptions,
                        R.array.Audio553013_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // After recreation these flags were already restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio553013_track_types, R.array.Audio553013_track_files
                );
                refreshActionNeeded = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress so it matches the manager's
            // state.
            if (Audio553013_PlaylistManager.isExpanding(this))
            {
                showRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout groupLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad is loaded into contentAdLayout; onDelayedAdLoad repeats the call.
        AdHelper.loadContentAd(this, groupLayout);

        WindowManager wman = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wman.getDefaultDisplay();
        // The rotation is recorded only when a display is available; otherwise it stays -1.
        if (display != null)
        {
            screenRotation = display.getRotation();
        }

        // -1 asks applyColors to use the toolbar theme's text colour; onToolbarSwatchReady applies
        // a colour again later.
        applyColors(-1);
    }

    /**
     * The info dialog inflates a fresh view each time it is created and keeps it in trackInfoView.
     * The progress dialog's cancel stops any running task, clears the pending item so it is not
     * saved, and removes the dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface d, int which)
                                    {
                                        // Clearing the flag on OK and on cancel keeps a closed
                                        // dialog from being reopened after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface d)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface d)
                            {
                                // Without a running task, the cancel only closes the dialog.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share becomes an always-shown action with an icon, or is removed.
     * The refresh item is kept only when a refresh action is needed, and deferred progress is
     * shown once the item exists. The base overload receives the inflater with false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Without a refresh action, refreshMenuItem is cleared so showRefreshMenu and
        // hideRefreshMenu leave the menu alone.
        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout groupLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, groupLayout);
    }

    /**
     * Stops a running info task and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the menu actions. Refresh saves the scroll and expands the playlist; stop sends the
     * service's stop action. Share builds a text from the service when it is prepared, otherwise
     * from the list's current item, otherwise from the app name. Shuffle items set the mode but
     * report unhandled so the superclass also sees them. Repeat items are handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = true;
        switch (id)
        {
            case R.id.refresh:
            {
                // The scroll row is saved before the list is replaced, so refreshList can return
                // to it.
                saveListState();
                expandPlaylist();

                String event = getAnalyticsEventName();
                String category = getActivityTitleForAnalytics();
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.share:
            {
                String trackTitle = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track)))
                    {
                        trackTitle = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (trackTitle.length() > 0)
                        {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // The list's current item is used only when the service is not prepared and
                    // the list has a current index.
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Any empty result falls back to the app-name text, so the share intent always
                // carries some text.
                if (trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                startActivity(intent);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                // Reporting unhandled lets the superclass also process the shuffle items.
                handled = false;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                handled = false;
            }
            break;

            case R.id.repeat_mode_off:
            {
                // Without a playlist the repeat items are passed to the superclass unchanged.
                if (playlist != null)
                {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;

            default:
            {
                handled = false;
            }
            break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The list position is saved on every pause, so restoreScrollPosition can use it after
     * recreation.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. The info dialog is refilled from the fields. The progress dialog
     * starts a fetch chosen by item type: a live stream uses StreamInfoTask, an asset uses
     * AssetInfoTask on its file descriptor, and anything else uses FileInfoTask on the uri. The
     * listener objects get this activity and the item, and report back through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                updateTrackInfoViews();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    // A stream whose uri equals lastBadHtml is not fetched again; the dialog shows
                    // it with empty metadata.
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentFromLast(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            trackInfoTask = new StreamInfoTask(new Audio553013_StreamInfoListener(this, item));
                            ((StreamInfoTask)trackInfoTask).execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        Audio553013_TrackInfoListener closeListener = new Audio553013_TrackInfoListener(this, item);
                        if (item.isAsset())
                        {
                            trackInfoTask = new AssetInfoTask(closeListener);
                            try
                            {
                                String file = item.uri;
                                // The playlist folder is prefixed to asset names; for example
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null
                                // or empty folder leaves the uri unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    file = folder + "/" + file;
                                }
                                ((AssetInfoTask)trackInfoTask).execute(getAssets().openFd(file));
                            }
                            catch (IOException e)
                            {
                                // A missing asset ends the request without leaving a task behind,
                                // and the dialog shows the item without tags.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio553013_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            trackInfoTask = new FileInfoTask(closeListener);
                            ((FileInfoTask)trackInfoTask).execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item, for example a progress dialog brought back after the
                    // item was cleared, an error runnable is posted instead.
                    if (handler != null)
                    {
                        handler.post(new Audio553013_TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown; unknown repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem topItem = menu.findItem(R.id.shuffle_mode);
        if (topItem != null)
        {
            SubMenu subMenu = topItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem item = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        topItem = menu.findItem(R.id.repeat_mode);
        if (topItem != null)
        {
            SubMenu subMenu = topItem.getSubMenu();
            if (subMenu != null)
            {
                int id;
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                    }
                    break;

                    case OFF:
                    default:
                    {
                        id = R.id.repeat_mode_off;
                    }
                    break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On a grant the stored track position is set as the requested sound type. A denial or an
     * empty result, such as an interrupted request, does nothing. The pending pair is cleared for
     * every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingSetType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_PERMISSION_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingSetType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_PERMISSION_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingSetType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        pendingRequestCode = -1;
        pendingSetType = -1;
    }

    /**
     * For expandable lists only, ads are refreshed and the manager's stored status picks the next
     * step: EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio553013_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and menu state read back in onCreate. The pending item is written only
     * when non-null, so its absence reads back as null. The scroll offset is taken from the live
     * view only while the info dialog is open; otherwise none is stored and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTrackTitle);
    }

    /**
     * Binds the playback service unless a binding exists or is under way, binds the cache service
     * every time, registers the three receivers with the local broadcast manager so only
     * in-process broadcasts reach them, and then draws the playback UI. On a first start
     * audioService is still null, so the idle state shows until onServiceConnected updates it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on each start, so a preference change applies after the
        // activity returns.
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.brirenex.lagutherain.audio.action.START", null,
                    this, AudioService.class
            );
            // The same player type 0 is sent as in the other play intents.
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; cacheConnection sets its cache files.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The audio receiver handles state, title, position, track and error broadcasts.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The manager's broadcasts are scoped by this activity's action prefix, so another list's
        // manager does not reach this receiver.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the playback UI from whatever service reference is held when onStart ends.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, stops blinking, unregisters the receivers, drops cached
     * views so they are found again, and collapses the refresh progress.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio553013_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound or binding avoids an IllegalArgumentException for a connection
        // that was never made. Both flags are cleared so onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The label is made visible before the UI stops receiving Paused broadcasts.
        resetBlinkingLabel();
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks up fresh views.
        titleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * A swatch of -1 leaves the control bar background alone. The text colour is always passed to
     * applyColors, where -1 again means the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Gives the base activity the audio_main layout, which holds the control stub, the list and
     * the ad area.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Matches both results of SetRingtoneService and takes no action on either.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the playback service's broadcasts to the UI while the service holds this activity's
     * list. STATE_CHANGED updates buttons, seek bar, title and blinking and redraws the rows; the
     * other actions set the position, the title or an error message.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Without a bound service, or while the service plays another list, every broadcast is
            // ignored, including errors.
            boolean isCurrent = isPlayingCurrentPlaylist();
            if (!isCurrent)
            {
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkingLabel();
                    }
                    break;

                    // While preparing, the title comes from the service and the pause button is
                    // shown, so the user can pause before sound starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkingLabel();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // Pause starts the blinking time label; Playing, Preparing and Stopped stop
                    // it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                    break;

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkingLabel();
                        // After a stop the title is blanked unless it already shows no_track.
                        if (currentTrackTitle != null
                                && !currentTrackTitle.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are ignored until the seek bar has been found.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // While the service is stopped, new now-playing text is blanked so the label
                    // stays empty after a stop; empty or missing text shows no_track instead.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && currentTrackTitle != null
                            && !currentTrackTitle.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the list, keep the
     * current modes, hand it to the service, redraw the rows and indicators, and hide progress
     * after an expansion. NOT_LOADED falls back to expanding from arrays. An ERROR with
     * ERROR_EXPANDING hides progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced, so it compares the service's list with the
                // old one; a service with no list also counts as the same.
                boolean isSamePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are captured before the swap, because the fallbacks of these getters
                // read the playlist field.
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loaded = Audio553013_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // syncServicePlaylist only updates a service whose list matches; the
                    // isSamePlaylist branch below also covers a service whose list was null.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the list back through the manager after a load.
                    savePlaylist();

                    // audioService is non-null here, because isSamePlaylist is true only with a
                    // bound service.
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSamePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist expanded = Audio553013_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is hidden whether or not an expanded list arrived.
                hideRefreshMenu();
            }
            else if ("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.brirenex.lagutherain.Audio553013.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status string that names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshMenu();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts and takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread. Pinned
     * entries lose the pin when keeping downloads is off or their file is gone. Unpinned
     * DOWNLOADED entries are pinned if kept and present, or reset to NONE. With a playback
     * service, queued items may download, stale PLAYING or STREAMING marks become STOPPED, and the
     * current track gets its live status. onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute, since doInBackground dereferences it at once.
         */
        Audio553013 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Playlist current = activity.playlist;
            boolean dirty = false;

            // Nothing is checked without a playlist or a bound cache service, and false is
            // returned.
            if (current != null && activity.cacheService != null)
            {
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // The playback service decides whether play statuses are reconciled; without it
                // only the download flags are checked.
                if (activity.audioService != null)
                {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = (isActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    AudioItem item;
                    String url;
                    boolean isCurrentIndex;
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) in onStop ends the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            isCurrentIndex = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                boolean pinned = cacheItem.cached;
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (pinned)
                                {
                                    if (!keepDownloaded || !activity.downloadExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Here a DOWNLOADED entry always marks the list as changed,
                                    // whether it is pinned or reset to NONE.
                                    if (keepDownloaded && activity.downloadExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                // The state is read again from cacheItem after the updates above
                                // before the queue and play checks run.
                                itemState = cacheItem.state;
                                // Auto download starts queued entries unless they are not
                                // downloadable or are live streams.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                {
                                    // A play mark on any row other than the service's current
                                    // track of this list becomes STOPPED.
                                    if (!isActive || !isCurrentIndex)
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current track of the active list gets STREAMING, PLAYING or
                            // PAUSED on every pass; each of these marks the list as changed.
                            if (isActive && isCurrentIndex)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    AudioItem item;
                    String url;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    if (!keepDownloaded || !activity.downloadExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepDownloaded && activity.downloadExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Only a true result makes onPostExecute redraw the rows.
            return dirty;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected void onPostExecute(Boolean dirty)
        {
            if (!isCancelled() && dirty)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
