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
 * Serves as the click listener for the music control buttons and as the row-click and context-menu
 * callback that PlaylistAdapter receives through its constructor in refreshPlaylistAdapter.
 */
public class Audio552992 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it, with the "material" key,
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy; it is null until
     * the first connection arrives, which is why almost every use is guarded.
     */
    private AudioService audioService;
    /**
     * Vertical scroll of the track info dialog's scroll view. It is read from the live view in
     * onSaveInstanceState, restored in onCreate, reset to 0 by prepareTrackInfoDialog, and applied
     * in a posted runnable after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Holds the resource id returned by AppInfo.getAppNameResId, assigned once in onCreate while
     * the field is still -1, and passed to AppInfo.getAppName when a share text has to fall back
     * to the app's name.
     */
    int iconTint = -1;
    private boolean cacheBound;
    /**
     * Texts for the sections of the track info dialog; a null or empty value hides that section's
     * heading, divider line and text in updateTrackInfoViews. All six are written to and read back
     * from the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched. It is set before showDialog(3), read in onPrepareDialog,
     * cleared when the fetch finishes or is cancelled, and saved under "GettingTrackInfo" so a
     * recreated screen knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background task filling the track info; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url compared by isDifferentFromLastBad; a live stream whose url equals it skips the stream
     * metadata fetch and shows empty metadata at once. It is saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * the service's now-playing text may replace it, and it is saved as StatusText.
     */
    private String currentTitle;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * True when Playlist.isExpandable reports that the resource track list must go through the
     * playlist manager; then the list arrives by broadcast and is saved again on stop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start row 0 once both playlist and service exist; onCreate resets it to false and
     * each consumer clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item while needRefreshAction holds; null before the menu is built
     * or after the item has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before refreshMenuItem existed, so
     * onCreateOptionsMenu can replay it; it is saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it follows playlistExpandable and is saved as
     * NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog, id 2, is meant to be on screen; the dialog's OK button and
     * its cancel clear it, and showTrackInfo sets it before showing.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. After onServiceConnected adopts the service's copy, this field and
     * the service refer to the same object, so index and mode changes made here are seen by the
     * service too.
     */
    private Playlist playlist;
    private PlaylistLoader trackInfoDialogItem;
    /**
     * Views cached after their first lookup; onStop sets seekBar and titleView back to null so the
     * next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One of the RINGTONE_TYPE_ codes with its row while a ringtone request waits on a permission;
     * both are -1 when nothing waits.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Replaced in onStart by the player type read from PodcastPreferences.
     */
    private PlayerType shuffleModeValue = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A single toast reused by showToast, so a second message replaces the text of the first
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyToolbarColors replaces both from the toolbar
     * theme or from the toolbar swatch.
     */
    private int selectedIconColor = 0xdfffffff;
    private int unselectedIconColor = 0xdfffffff;
    /**
     * Swatch primary color last painted on the controls bar.
     */
    private int toolbarColor;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so
     * one start leads to at most one binding of serviceConnection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries and the toolbar share action; all start true and
     * nothing in this class changes them.
     */
    private boolean showMusicRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastManager, which
     * lets onStart and onStop skip a second register or unregister.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Visibility the next blink tick gives the current-time text; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Row named by the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first finds both playlist and service uses it
     * and resets it to -1.
     */
    int autoPlayTrackIndex = -1;
    
    
    /**
     * Builds the "listening to" text for sharing. Example: title "Song", artist "Band" and year
     * "1999" give "Song (Band, 1999)"; album "LP" without an artist gives "Song (LP, 1999)". An
     * item with a link gets its url after a space. Without a title only the url is used, and a
     * null item gives an empty result.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        
        if (item != null) {
            String title = item.title;
            
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                // Parts are joined with ", " in the fixed order artist, album, year, whichever are
                // present; for example a title "Song" with only the year "1999" gives "Song
                // (1999)", and with no parts at all the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                text = title;
                
                // Only a remote item gets its uri appended after the description.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // An untitled item falls back to its uri alone; with neither a title nor a uri the
                // text stays empty.
                String url = item.uri;
                
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Returns "" rather than the template filled with nothing, so callers can test the length
        // and supply their own text, as the share handlers do with the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Finishes the hand-off once the audio service is bound: it refreshes the controls, adopts or
     * seeds the service playlist and runs any auto-play that waited for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the result of get() is checked
            // for null before use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Run first so a service that was already playing this playlist shows its range, title
            // and position at once.
            updateSeekBarState();
            
            // A paused service holding this playlist gets the blinking time display, the same as a
            // Paused broadcast would give.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            
            //
            // A playlist may have been loaded before the service was connected.
            //
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                
                // An empty service takes this screen's playlist without starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                
                // A row named by the launching intent wins over the plain auto-play flag. Both are
                // cleared here, so refreshPlaylistAdapter does not start the track a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist, since getShuffleMode and getRepeatMode read the stored
            // preferences first.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared audio_cache.dat and hands it this screen's
            // own cache file to merge and delete.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio552992_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoDialogItem = null;
        }
    };
    
    
    /**
     * Sets row itemIndex as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * held; otherwise it asks for the permission and returns with the request parked. The app's
     * type code doubles as the permission request code, so onRequestPermissionsResult can tell
     * which kind to set: RINGTONE_TYPE_ALARM (3) is requested with code 3 and comes back as
     * RingtoneManager.TYPE_ALARM.
     */
    private void checkStoragePermissionAndSetRingtone(int type, int itemIndex) {
        // Parked before any dialog opens so the dialog callbacks and the permission result can
        // read them.
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        int hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains first; only its OK
            // button goes on to the system request, while Cancel or dismissing it drops the parked
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is the request code here, matching
                                        // the type passed in above.
                                        ActivityCompat.requestPermissions(Audio552992.this, new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
            return;
        }
        // With the permission held, the app's type code is translated to the RingtoneManager
        // constant; any other code sets nothing and only clears the parked request.
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case RINGTONE_TYPE_ALARM:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared on the direct path; when a request was made, onRequestPermissionsResult clears
        // them instead.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxSecs goes out as
     * MAX_AGE_MILLISECS, so callers pass milliseconds, such as 86400000 for one day. The answer
     * arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * starts expandPlaylist.
     */
    private void loadPlaylist(long maxSecs) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio552992.PlaylistManager.action.LOAD", null, this,
                Audio552992_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
                "Audio552992_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSecs);
        startService(intent);
    }
    

    /**
     * Runnable handed to Blinker; each run flips the current-time text between visible and
     * invisible, which is how a paused track is shown.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Ticks that come before the time view has been looked up do nothing.
            if (currentTimeView != null) {
                int vis = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the elapsed text. It
     * stops rescheduling itself as soon as isPlaying is false, and updateSeekBarState starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    
                    // -1 stands for no position: the text shows 0:00 and the bar receives -1,
                    // which SeekBar clamps to its minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows exactly one of play and pause: pause only while the service plays this screen's
     * playlist, play otherwise. For example, if the service plays another playlist, isPlaying true
     * becomes false and the play button shows.
     */
    protected void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        // Music controls
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

    /**
     * Looks the view up on first use and keeps it; a layout without the view makes the call do
     * nothing.
     */
    protected void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    protected void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Does not call the superclass, so any leave-hint handling of the base activity is skipped for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Brings the seek bar, both times, the title and the play and pause buttons in line with the
     * service. When the service holds this playlist, the bar is enabled, sized to the duration and
     * polled while playing. Otherwise everything resets to 0:00 and the no_track title, the blink
     * stops and the rows are redrawn.
     */
    protected void updateSeekBarState() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only while no real title is shown, so
                    // a title or error text already set by a broadcast stays.
                    if (titleView == null || currentTitle == null
                            || currentTitle.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second poll only while playing; a paused track leaves the bar
                    // still.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only user drags seek, and only while
                // this playlist is the service's, but the elapsed text follows the thumb whenever
                // a service is present.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // recyclerView is set in onCreate, which runs before onStart calls this method.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Tints the shuffle button with the selected color for SHUFFLE, and with the unselected color
     * and the shuffle icon for SEQUENTIAL and any other mode. The SHUFFLE branch keeps whatever
     * icon the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (shuffleIndicatorButton != null) {
            int iconId;
            
            switch (mode) {
                case SEQUENTIAL:
                    iconId = R.drawable.ic_shuffle_black_24dp;
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(iconId));
                    shuffleIndicatorButton.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case SHUFFLE:
                    shuffleIndicatorButton.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    iconId = R.drawable.ic_shuffle_black_24dp;
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(iconId));
                    shuffleIndicatorButton.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when it
     * is turned on, then stores the mode under PLAYLIST_MODE_KEY and shows the toast if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list that already has the local list's order, which includes the case
                // where both fields hold the same object, is not shuffled a second time.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                // Stored as the enum name, which loadShuffleMode turns back into the mode with
                // valueOf.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Handles the toolbar actions. Items that leave handled false, such as the two shuffle entries
     * and the repeat entries when there is no playlist, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the list scroll first, then restarts expansion from the resource arrays;
                // expandPlaylist also shows the refresh progress.
                saveListState();
                expandPlaylist();
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
                    
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
                
            // Share text comes from the prepared service's now-playing text plus the url of a
            // remote current item. Without a prepared service it describes the playlist's current
            // row, and if both give nothing it names the app. For example, a service playing a
            // remote item titled "Song" gives listening_to with "Song", a space and the item's
            // uri.
            case R.id.share:
                String shareText = "";
                
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else if (playlist != null) {
                    // Index -1 means no current row, which leaves the share text empty for the
                    // app-name fallback.
                    int index = playlist.getCurrentIndex();
                    
                    if (index != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, iconTint));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
                    
            // Stop is sent as an intent carrying the service's own stop action rather than as a
            // direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
                      
            // setShuffleMode also reaches the service's list, persists the mode and retints the
            // shuffle button; no toast is shown from the menu.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                    
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
                    
            // Repeat choices are handled only when there is a playlist; without one they go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
                    
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
                    
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from
     * getPreferences(0), which holds the list scroll and current track.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", 0);
    }

    private static final String PLAYLIST_MODE_KEY    = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY      = "REPEAT_MODE";
    
    /**
     * The stored preference is used first; only when loadRepeatMode gives null does it fall back
     * to the playlist, then the service, then OFF.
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
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        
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
     * Returns OFF when nothing is stored. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPreferences2();
        
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }
    
    /**
     * Returns SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences2();
        
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }
    
    /**
     * ONE_TRACK gets the repeat-one icon with the selected tint, ALL_TRACKS the repeat icon with
     * the selected tint, and OFF or any other mode the repeat icon with the unselected tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicatorButton = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (repeatIndicatorButton != null) {
            int iconId;
            
            switch (mode) {
                case ONE_TRACK:
                    iconId = R.drawable.ic_repeat_one_black_24dp;
                    repeatIndicatorButton.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    // The colorPrimary filter is replaced at once by the next setColorFilter call,
                    // so the selected tint is what shows.
                    repeatIndicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorButton.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case OFF:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicatorButton.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicatorButton.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
            repeatIndicatorButton.setImageDrawable(getResources().getDrawable(iconId));
        }
    }

    /**
     * Counterpart of setShuffleMode for repeat: it updates the service, the local playlist, the
     * indicator and REPEAT_MODE_KEY, then toasts if asked. No reordering is involved, so the
     * service is told directly through setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart by the which code,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; back or an outside tap reaches onCancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Parks the request, explains, and on OK opens the system screen for modifying system
     * settings. The return lands in onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION,
     * which checks the grant and continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: uri selects this app's own entry on the settings
                                // screen.
                                Uri uri = Uri.parse("package:com.brirenex.lagutherain");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }
    
    
    /**
     * Null or empty messages are ignored; the toast is made once and only its text changes on
     * later calls.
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

    /**
     * Derives the active tint from the swatch, or from the toolbar theme's primary text color when
     * swatchColor is -1, and an inactive tint from the active one; then it tints the controls, the
     * times and the title. The shuffle and repeat buttons get the inactive tint, which
     * updateModeIndicators or a later mode change adjusts.
     */
    private void applyToolbarColors(int swatchColor) {
        // -1 means no swatch; if the theme attribute is missing too, selectedIconColor keeps its
        // earlier value.
        if (swatchColor == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                Context style = ThemeUtils.getThemedContext(this, id);
                selectedIconColor = ThemeUtils.getPrimaryTextColor(style);
            }
        }
        else {
            selectedIconColor = swatchColor;
        }
        // The inactive tint equals the active one unless the toolbar theme supplies an inactive
        // variant below.
        unselectedIconColor = selectedIconColor;
        
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            Context style = ThemeUtils.getThemedContext(this, id);
            unselectedIconColor = ThemeUtils.getInactiveColor(style, selectedIconColor);
        }
        
        //
        // Set color filter for current play icon
        //
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        
        //
        // Set color filter for current pause icon
        //
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        
        //
        // Set text color for current title
        //
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(selectedIconColor);
        }
        
        //
        // Set text color for current track elapsed time
        //
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(selectedIconColor);
        }
        
        //
        // Set color filter for previous icon
        //
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        //
        // Set color filter for next icon
        //
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        //
        // Set color filter for shuffle indicator
        //
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        //
        // Set color filter for repeat indicator
        //
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        //
        // Set text color for total track time
        //
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(selectedIconColor);
        }
    }

    /**
     * Checks storage, playlist and row, refuses live streams and phone ringtones on devices
     * without telephony, then hands the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService. Each refusal is reported with a long toast; the service's outcome comes
     * back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range row gives null and the could-not-get-item toast below.
                AudioItem item = (playlist.isValidIndex(itemIndex)
                        ? playlist.getItem(itemIndex) : null);
                
                if (item != null) {
                    // ringtoneTypeName gives the kind's display name for the message, which is why
                    // type must be a RingtoneManager constant here.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the phone ringtone needs telephony; notification and alarm sounds
                        // can still be set.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        //
                        // Set the ringtone using a background service
                        //
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Answers through the shared ThemeHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the text in currentTitle even when the view is missing, so later comparisons still
     * see it.
     */
    protected void setTrackTitle(String title) {
        currentTitle = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
		}
        if (titleView != null) {
            titleView.setText(title);
		}
	}
    
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552992_activity_title);
	}
    
    @Override
    protected boolean isDetailActivity() {
    	return false;
	}
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Wires the controls, sets up the list and restores the saved dialog and title state. It then
     * either starts loading an expandable playlist or builds a fixed one from the resource arrays.
     * When the playlist manager is already busy, only the refresh flags are set and the list
     * arrives later by broadcast. Services are bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        //
        // Set title for toolbar, if any
        //
        setToolbarTitle(R.string.Audio552992_activity_title);
        
        //
        // Build the music_controls view stub
        //
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        
        if (controlsStub != null) {
            // setInflatedId(NO_ID) keeps the id that the root of the music_controls layout already
            // has instead of giving it the stub's id.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        
        //
        // Get the pause play button and set on click listener
        //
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
        
        
        //
        // Get the previous button and set on click listener
        //
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        
        //
        // Get the next button and set on click listener
        //
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        //
        // Get shuffle indicator and set click listener
        //
        ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        
        //
        // Get repeat indicator and set click listener
        //
        ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }
        
        //
        // Set up the track list
        //
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not follow its content, which lets RecyclerView skip relayout of
        // itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        
        recyclerView.setLayoutManager(layoutManager);
        
        // Only the first creation of this instance looks the resource id up; the field is not
        // saved, so a recreated screen looks it up again.
        if (iconTint == -1) {
            iconTint = AppInfo.getAppNameResId(this);
        }
        
        // Local flag that also turns true when an info fetch was pending; it only affects the
        // playlist age passed to loadPlaylist below.
        boolean showingTrackInfo = false;
        
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key is spelled exactly as onSaveInstanceState writes it; the two must stay in
            // step.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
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
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        
        // Auto-play is read from the intent only on a fresh start, so rotating the screen does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(AutoPlayTrackKey, -1);
            intent.getBooleanExtra(FromNotificationKey, false);
        }
        autoPlayPending = false;
        
        // Skips starting another load while the manager is still loading or expanding this
        // screen's playlist.
        if (!Audio552992_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio552992_track_types, R.array.Audio552992_track_files);
            
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved file up to one day old (86400000 ms) is accepted unless the info dialog
                // was showing or an info fetch was pending, in which case 0 is passed.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A list that needs no expansion is built here from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                
                // Same id that expandPlaylist gives its builder.
                builder.id = "Audio552992" + "/playlist_10";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio552992_track_files,
                        R.array.Audio552992_track_titles,
                        R.array.Audio552992_track_descriptions, R.array.Audio552992_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start expandability is worked out again; after recreation the saved flags
            // already hold it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio552992_track_types, R.array.Audio552992_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress now if expansion is running; showRefreshAction parks the request
            // until the menu exists.
            if (Audio552992_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Figure out display rotation
        WindowManager windowManager =  (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme-based tints apply until onToolbarSwatchReady delivers a swatch contrast color.
        applyToolbarColors(-1);
        
    }

    /**
     * Paints the controls bar with the swatch's primary color and retints the controls with its
     * contrast color. A primary of -1 leaves the bar as it is but still retints, and a contrast of
     * -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contrastColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        this.applyToolbarColors(contrastColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    
    /**
     * On return from the write-settings screen: if the grant is now held and a request is parked,
     * it goes on to the storage permission step; otherwise the parked request is dropped. Every
     * result also goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        checkStoragePermissionAndSetRingtone(pendingRingtoneType, pendingItemIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before API 23 there is no separate grant for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        
        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Request codes are the RINGTONE_TYPE_ values used by checkStoragePermissionAndSetRingtone; a
     * grant sets the matching kind for pendingItemIndex, and a denial or empty result does
     * nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every request code, including codes handled by the superclass.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        
    }

    /**
     * When a stopped screen with an expandable list comes back, it re-expands if the manager's
     * last status is EXPANDED and reloads a saved file up to one day old (24*60*60*1000 = 86400000
     * ms) if it is SAVED; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdHelper.refresh();
            
            PlaylistStatus status = Audio552992_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    
    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the scroll, then runs a waiting auto-play. Auto-play starts only if the service is
     * stopped, or paused on a different playlist, so a paused track of this same playlist is not
     * restarted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio552992));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        
        // Without a service the requests stay pending, and onServiceConnected carries them out.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The row request is used up even when playback was not started.
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing was pending, so there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the row that saveListState stored in the activity's private preferences, 0 if none,
     * and scrolls it into view.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Share is pinned to the toolbar when enabled and removed otherwise. Refresh is kept only when
     * needRefreshAction holds, and a progress request that came before the menu existed is
     * replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that it only sets
     * progressWhenReady, so onCreateOptionsMenu shows the progress later.
     */
    protected void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady in any case, so a request parked before the menu existed is not
     * replayed.
     */
    protected void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Binds the audio service unless it is bound or binding, binds the cache service on each
     * start, and registers the three local receivers that are not yet registered; onStop undoes
     * each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // Read on every start, so a change made while the screen was stopped is picked up.
        shuffleModeValue = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start, and onStop always unbinds it, keeping the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            // State, position, now-playing text, track and error broadcasts; AudioServiceReceiver
            // ignores them while the service holds another playlist.
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Ringtone-set and ringtone-error broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Load, not-loaded, saved, expanded and error broadcasts from this screen's playlist
        // manager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.Audio552992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio552992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio552992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio552992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio552992.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the controls in line with the current audioService; while it is null they reset
        // to the no-track state, and onServiceConnected calls this again later.
        updateSeekBarState();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services and unregisters
     * the receivers. It then stops the blink with the time text left visible, drops the cached
     * title view and seek bar, and hides refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so a second save is not queued
        // behind it.
        if (playlistExpandable && !Audio552992_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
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
        // The blink restarts from onServiceConnected after the next start.
        titleBlinker.stop();
        // Left visible so a blink interrupted mid-cycle does not keep the time hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Dropped so the next start looks them up again from the current layout.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Dialog 2 shows the track info layout with an OK button; dialog 3 is an indeterminate
     * progress dialog whose cancel stops the info task. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so updateTrackInfoViews and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog2, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog2) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                        
                break;
                
            // The message stays the same for every fetch; onPrepareDialog starts the fetch itself
            // each time the dialog is shown.
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog2) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog discards this instance, so the next showDialog(3)
                            // builds a new one through onCreateDialog.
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
    
    
    /**
     * Builds a row's long-press menu. Each entry's item id is the row position and its group id
     * the ITEM_MENU_ action, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        
        // Track info is offered only for a row that resolves to an item.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ITEM_MENU_ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony; hasTelephony counts a missing TelephonyManager
        // as telephony being present.
        if (showMusicRingtoneMenu && hasTelephony()) {
            menu.add(ITEM_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(ITEM_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(ITEM_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(ITEM_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Ignores negative positions; any other position is played through playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares against the mounted state string only, so a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Runs a row action, where the item id is the row and the group id the action. Ringtone kinds
     * pass canWriteSettings and then the storage check, info opens dialog 3, share builds text
     * with describeTrack, and play, pause, stop and mark-unplayed act on the service. Download and
     * delete use the bound cache service or, when it is not bound, start it with an intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        Intent intent = null;
        
        // An item id of -1 is not a row entry and goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Each ringtone kind asks for the write-settings grant first when it is missing; the
            // storage permission is checked after that grant.
            case ITEM_MENU_RINGTONE:
                if (showMusicRingtoneMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetRingtone(RINGTONE_TYPE_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, position);
                    }
                }
                break;
                    
            case ITEM_MENU_NOTIFICATION:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetRingtone(RINGTONE_TYPE_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, position);
                    }
                }
                break;
                    
            case ITEM_MENU_ALARM:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetRingtone(RINGTONE_TYPE_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, position);
                    }
                }
                break;
                    
            // Parks the item and opens the progress dialog; onPrepareDialog starts the fetch for
            // it.
            case ITEM_MENU_ITEM_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            
            case ITEM_MENU_SHARE:    
                if (showShareMenu) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            // describeTrack gives "" for an item without title or uri, so the app
                            // name is shared instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, iconTint));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
                
            // Builds a PLAY intent for the service carrying the row, playlist id, manager prefix,
            // title and a pending load of the saved playlist, wraps it in a PendingIntent and
            // hands it to the cache service with the download request, or in the AUTOPLAY_INTENT
            // extra when the cache service is not bound.
            case ITEM_MENU_DOWNLOAD_AND_PLAY:    
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int loadedId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
                        
                        audioIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            audioIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio552992_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                        }
        
                        // The load intent reuses the intent variable; it is only wrapped in a
                        // PendingIntent and is not started here.
                        intent = Audio552992_PlaylistManager.createLoadIntent(this, "Audio552992_playlist.json");
                        audioIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                        
                        PendingIntent audioPendingIntent = PendingIntent.getService(
                                this, loadedId, audioIntent, 0);
                        
                        if (audioPendingIntent != null) {
                            // A bound cache service takes the call directly; otherwise the
                            // DOWNLOAD action is sent with the application context.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, audioPendingIntent);
                            }
                            else {
                                intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", audioPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            
            // Plain download with no playback afterwards; live streams and items that cannot be
            // downloaded are skipped without a message.
            case ITEM_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
                
            case ITEM_MENU_UNKEEP:
                // Needs a bound cache service; without one this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
                
            // Like download, deletion falls back to an intent when the cache service is not bound.
            case ITEM_MENU_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
                
            // Pause applies only to the row the service is on for this same playlist; any other
            // row returns true and nothing happens.
            case ITEM_MENU_PLAY_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    
                    if (playlistsMatch && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        return true;
                    }
                }
                break;
                
            // Both play entries go through playTrackAt, which hands the service this playlist.
            case ITEM_MENU_PLAY:
            case ITEM_MENU_PLAY_STREAM:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            
            // Stop follows the same rule as pause: only the current row of this playlist reaches
            // the service.
            case ITEM_MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    
                    if (playlistsMatch && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        return true;
                    }
                }
                break;
                
            // Resets the row's stored value in the cache to 0 and redraws the rows; if the row is
            // the one the service is on for this playlist, the service also seeks to 0. Without a
            // cache service only that seek happens.
            case ITEM_MENU_MARK_UNPLAYED:
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean needNotifyDatasetChanged = false;
                    
                    if (playlistsMatch && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getUri(position), 0);
                        }
                        needNotifyDatasetChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemInt(playlist.getUri(position), 0);
                        needNotifyDatasetChanged = true;
                    }
                    if (needNotifyDatasetChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
     * Cancels a running info fetch and forgets the service reference before the base teardown.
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
     * Saves the list scroll on every pause, so a recreated screen starts at the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }
    
    /**
     * Stores the first fully visible row, 0 when none is, and with a playlist also its player
     * state name and current index, in the activity's own preferences; commit writes
     * synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor listEntry = prefs.edit();
                if (listEntry != null) {
                    listEntry.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        listEntry.putString("playerState", playlist.playerState.name());
                        listEntry.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    listEntry.commit();
                }
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the current modes each time the menu opens; any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subMenuItem = shuffleSubMenu.findItem(id);
                
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            
            if (repeatSubMenu != null) {
                // Starts as the off entry so the default branch of the switch needs no assignment.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                                    
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                                    
                    default:
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(id);
                
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves what onCreate reads back: the pending info item, the last bad url, the dialog flag and
     * scroll, the six info texts, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle map) {
        super.onSaveInstanceState(map);
        
        if (pendingTrackInfoItem != null) {
            map.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        map.putString("LastBad7Html", lastBadHtml);
        map.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read only while the info dialog is showing; otherwise the key is left out
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                map.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        map.putString("TrackInfoTitle", trackInfoTitle);
        map.putString("TrackInfoAlbum", trackInfoAlbum);
        map.putString("TrackInfoArtist", trackInfoArtist);
        map.putString("TrackInfoYear", trackInfoYear);
        map.putString("TrackInfoShoutcast", trackInfoShoutcast);
        map.putString("TrackInfoDescription", trackInfoDescription);
        map.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        map.putBoolean("NeedRefreshAction", needRefreshAction);
        map.putBoolean("PlaylistIsExpandable", playlistExpandable);
        map.putString("StatusText", currentTitle);
    }
    
    /**
     * Dialog 2 refreshes its fields from the stored info texts. Dialog 3 starts the fetch for
     * pendingTrackInfoItem: stream metadata for a live stream, an asset read for a bundled item,
     * or a file read otherwise. Results come back through the listener objects, which hold this
     * activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case 2:
                updateTrackInfoViews();
                    
                break;
                        
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    
                    if (item.type.isLiveStream()) {
                        // A url equal to lastBadHtml skips the network fetch and shows the item
                        // with empty metadata at once.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio552992_StreamInfoListener(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                            
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        Audio552992_TrackInfoListener listener = new Audio552992_TrackInfoListener(this, item);
                        
                        // Opening the asset can throw; then the task is dropped and the info is
                        // shown from a posted runnable instead.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // The asset path is playlist.folder, a slash and the url, or
                                // the url alone when there is no directory. Example: directory
                                // "audio" and url "a.mp3" give "audio/a.mp3".
                                StringBuffer buffer = new StringBuffer();
                                String url = item.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                                        
                                if (dir != null && !"".equals(dir)) {
                                    buffer.append(dir);
                                    buffer.append('/');
                                }
                                buffer.append(url);
                                assetInfoTask.execute(new AssetFileDescriptor[] {
                                        getAssets().openFd(buffer.toString()) });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                  
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                
                                if (handler != null) {
                                    handler.post(new Audio552992_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Any item that is neither a live stream nor an asset is read as a
                            // file from its uri.
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // Dialog 3 without an item closes itself and reports that no track info could
                    // be had.
                    if (handler != null) {
                        handler.post(new Audio552992_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Fills dialog 2 while it is showing: the title always, with a placeholder when empty, and
     * each of artist, album, year, stream status and description with its heading and line hidden
     * when empty. Since fillTrackInfo sets artist, album and year to "", those three sections stay
     * hidden for info filled there.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                // A null or empty title shows the track_has_no_title text instead of a blank line.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    text.setText(getString(R.string.track_has_no_title));
                }
                else {
                    text.setText(trackInfoTitle);
                }
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // The same three-view pattern repeats for each section: heading, divider line and text
            // are hidden or shown together.
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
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
            else {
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
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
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
            else {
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
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear == null || trackInfoYear.length() == 0) {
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
            else {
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
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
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
            else {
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
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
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
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The posted scroll reads trackInfoScrollY when it runs, not now, so a reset
                    // by prepareTrackInfoDialog before then makes the dialog open at the top,
                    // while a value restored after rotation is kept.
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
        }
    }

    /**
     * Forgets the finished task and its item, so a later cancel or state save no longer sees them.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Info for a new item starts at the top of the scroll view.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows fetched info: the fetch state is cleared at once, then on the handler's thread the
     * progress dialog is removed and dialog 2 is filled and shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        clearTrackInfo();
        if (handler != null) {
            // The dialog steps run through the main-thread handler, so the caller does not have to
            // be on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    updateTrackInfoViews();
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * With real stream metadata the title gets the current song after a blank line, and the status
     * section lists online state, listeners, peak, maximum and bitrate one per line. For example,
     * item "Radio" and song "Tune" give "Radio", two line separators, then "Tune". Otherwise only
     * the item title and an empty status are used. Artist, album and year are always cleared and
     * the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String status;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // The platform line separator is used, so the breaks match the device.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Any status other than 0 is shown as online.
            status = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            // An empty or missing song title leaves the plain item title, also on the metadata
            // path above.
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null url or one equal to lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    
    /**
     * Hands the playlist to the manager through setCurrentPlaylist before starting the SAVE
     * action, because the intent itself carries only the file name.
     */
    protected void savePlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio552992.PlaylistManager.action.SAVE", null, this,
                Audio552992_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552992_playlist.json");
        Audio552992_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped; the controls and the broadcast handling are gated on it so another playlist's
     * playback does not show here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starts the blinking of the current-time text that marks a paused track.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Skipped until the time view exists; after stopping, the time text is forced visible so a
     * blink cannot leave it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Retints both indicators from the stored modes, with the playlist or service as fallback.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    //
    // Keeps the current track and playback state when the service switches
    // to a newly loaded copy of the playlist.
    //
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Only acts when the service is not already on this screen's playlist object; a
                // new list for a different playlist returns at once and leaves the service alone.
                if (!serviceList.isIdentical((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // plays; otherwise the item is searched in the new list, first as an item and
                    // then by uri. For example, service index -1 with the current item at uri X,
                    // and X at row 2 of the new list, gives index 2.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not valid for the new list, including -1, leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service had no list or held the same playlist, so the service
            // then always switches to the new object from its start position.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Checks the file that the cache service maps the name to; false without a bound cache service
     * or for a null or empty name.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Handles manager results. LOADED and EXPANDED adopt the manager's current playlist with the
     * stored modes, sync the service and refresh the list; NOT_LOADED starts expansion; an ERROR
     * with status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.brirenex.lagutherain.Audio552992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needSet is decided against the old list before the field changes: the service
                // gets the new list when it had none or held this screen's playlist.
                boolean needSet = (audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio552992_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded list is saved again at once; an expanded one is not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (needSet) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarState();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.brirenex.lagutherain.Audio552992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list to load, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.brirenex.lagutherain.Audio552992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for a loaded list, without saving and without the seek
                // bar refresh, and the progress ends here.
                boolean needSet = (audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio552992_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (needSet) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            }
            else if ("com.brirenex.lagutherain.Audio552992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brirenex.lagutherain.Audio552992.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
                
                if (statusValue != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Updates the controls from service broadcasts while the service holds this playlist: state
     * changes drive the buttons, blink and title, position changes move the bar, text changes set
     * the title and errors show in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            //
            // Ignore notifications while another playlist is playing
            //
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // A STATE extra that is missing or not a PlaybackState name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                
                switch (state) {
                    // Preparing shows pause at once and resets the progress before the duration is
                    // known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    
                    // Playing re-reads duration and position through updateSeekBarState, which
                    // also restarts the one-second poll.
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    
                    // Paused keeps the bar where it is and blinks the time instead.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    
                    // Stopped resets the bar and time, and clears the title to "" unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (currentTitle != null
                                && !currentTitle.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar only moves if it was already looked up; the time text follows the same
                // position.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // showing, non-empty text becomes "" instead, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && currentTitle != null
                        && !currentTitle.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String text = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                
                if (text != null) {
                    setTrackTitle(text);
                }
            }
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
     * Maps RingtoneManager TYPE_ constants, not the RINGTONE_TYPE_ codes, to a display name; any
     * other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId = 0;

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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    

    /**
     * Moves the playlist to index, then, if the adapter yields an item and the service is present,
     * gives the service this playlist and sends a PLAY intent with the row. Without a service only
     * the playlist's index changes.
     */
    private void playTrackAt(int index) {
        Intent intent;
        
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, whose playlist refreshPlaylistAdapter keeps in step
        // with the field.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // When not bound, the same PLAY intent is used to bind, and onServiceConnected then
            // refreshes the controls; when bound, the seek bar is refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBarState();
            }
        }
    }

    /**
     * Seeds the manager with a playlist built without tracks but carrying id, source, modes and
     * owner, then asks it to expand the four resource arrays into it and save the result to the
     * JSON file. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    public void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio552992.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552992_PlaylistManager.class);
        // Same id as the fixed playlist built in onCreate.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        
        builder.id = "Audio552992" + "/playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio552992_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552992_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552992_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552992_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio552992_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552992_playlist.json");
        // Saving after expansion is why the EXPANDED branch of PlaylistManagerReceiver does not
        // save again.
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shown now or parked until the options menu exists.
        showRefreshAction();
    }

    /**
     * Routes the control buttons. Play always hands the service this playlist and starts at the
     * playlist's current index, 0 without a playlist. Prev and next go to the service only while
     * it holds this playlist; otherwise they move the local cursor and redraw the rows. The repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        
        if (view != null) {
            int id = view.getId();
        
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service may be on another playlist; play switches it to this one first.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                   startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id ==	R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Prev and next are passed to the service only while it holds this playlist, so
                // they never skip within another playlist.
                if (isPlayingCurrentPlaylist()) {
                	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.next) {
            	if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the mode getShuffleMode reports,
                // with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press moves one step: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS
                // and ALL_TRACKS becomes OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                             getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                             getString(R.string.repeating_all_songs));
                        break;
                        
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                             getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    //
    // Brings the cache state of each playlist item in line with the files
    // on storage and the player's current state.
    //
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Audio552992 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With caching off, storageAvailable is false, so every cached file counts as
                // missing below.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service, currentItem is AudioItem.empty(), so
                    // no row matches as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Rows unknown to the cache service skip the flag and state checks but
                            // can still take the service's play state below.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A row flagged cached whose file is gone, or with caching off,
                                // loses the flag; a DOWNLOADED row that is not flagged gains the
                                // flag if its file is present and drops to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED rows start downloading only when auto-download is on and
                                // the item can be downloaded; a PLAYING or STREAMING row that is
                                // not the current row of this playlist becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused leaves the current row's state as
                                    // it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flag and the DOWNLOADED state are
                    // reconciled; play states are left untouched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached row whose file is still there needs no change and is
                                // skipped without marking changed.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws once at the end if any row changed, so the background loop never touches views;
         * a cancelled task redraws nothing.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * App codes for the three sound kinds; they also serve as permission request codes and are
     * translated to RingtoneManager types before use.
     */
    static final int RINGTONE_TYPE_RINGTONE = 1;
    static final int RINGTONE_TYPE_NOTIFICATION = 2;
    static final int RINGTONE_TYPE_ALARM = 3;
    /**
     * Context-menu group ids; each entry's item id holds the row position.
     */
    static final int ITEM_MENU_RINGTONE = 1;
    static final int ITEM_MENU_NOTIFICATION = 2;
    static final int ITEM_MENU_ALARM = 3;
    static final int ITEM_MENU_SHARE = 4;
    static final int ITEM_MENU_ITEM_INFO = 6;
    static final int ITEM_MENU_DOWNLOAD_AND_PLAY = 11;
    static final int ITEM_MENU_DOWNLOAD = 12;
    static final int ITEM_MENU_UNKEEP = 13;
    static final int ITEM_MENU_PLAY = 14;
    static final int ITEM_MENU_PLAY_STREAM = 15;
    static final int ITEM_MENU_PLAY_PAUSE = 16;
    static final int ITEM_MENU_STOP = 17;
    static final int ITEM_MENU_MARK_UNPLAYED = 18;
    static final int ITEM_MENU_DELETE_CACHE = 19;
    /**
     * Intent extra names read in onCreate from the launching intent.
     */
    static final String FromNotificationKey = "fromNotification";
    static final String AutoPlayTrackKey = "AutoPlayTrack";
    /**
     * Request code under which onActivityResult recognizes the return from the write-settings
     * screen.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

}
