/*
 * An Android activity that lists an audio playlist with play, pause, seek, previous, next, shuffle
 * and repeat controls. It drives a separately bound playback service and a cache service, both
 * bound in onStart and released in onStop. Buttons, row taps and the context and options menus
 * become intents or calls on the playback service, and the service's local broadcasts come back
 * through AudioServiceReceiver to refresh the title, times, seek bar and list rows. When the
 * playlist can be expanded, a playlist manager service loads, expands and saves it, and
 * PlaylistManagerReceiver swaps the result into both the list and the playback service. Shuffle
 * and repeat modes are stored in shared preferences and copied onto the local and service
 * playlists. Ringtone actions keep a pending menu id and track index while the write-settings and
 * storage permission steps complete.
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
import android.content.res.Resources;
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
 * Acts as its own click listener and as the adapter's item-click and context-menu listener, which
 * is why refreshList passes `this` three times when it builds the PlaylistAdapter.
 */
public class Audio552997 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    static {
        // appHelper is used only by isParentReachable, which asks it whether the parent screen can
        // be reached.
        appHelper = new ThemeHelper();
    }

    /**
     * -1 marks "not yet set"; onCreate replaces it with AppInfo.getAppNameResId, and the share
     * paths pass it to AppInfo.getAppName for the fallback text.
     */
    int appColor = -1;
    private static ThemeHelper appHelper;
    private static boolean enabledByDefault = true;
    /**
     * Menu id of a ringtone, notification or alarm action that is waiting on a permission, or -1
     * when nothing is pending. startFileAction and requestSettingsPermission set it, and every
     * denial, cancel or completed dispatch sets it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index paired with pendingRequestCode; both are set together and cleared together,
     * and onActivityResult resumes only when both differ from -1.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    /**
     * accentTint and toolbarTint keep this start value only until applyToolbarColors runs at the
     * end of onCreate; after that accentTint colors the active controls and toolbarTint the
     * inactive shuffle and repeat icons.
     */
    private int accentTint = -536870913;
    private int toolbarTint = -536870913;
    private int toolbarColor;
    /**
     * Last text passed to setTitle, kept even when the title view is missing so
     * onSaveInstanceState can save it. Several handlers compare it with the no_track string to
     * decide whether to overwrite or clear the title.
     */
    private String statusText;

    // Broadcast receivers
    private AudioServiceReceiver serviceReceiver;
    /**
     * Each receiver field here and around it is null while unregistered; onStart registers a
     * receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null so the next onStart registers a fresh one.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Filled in by serviceConnection once the binding completes, so it is null during early
     * onCreate and every use of it is guarded.
     */
    private AudioService audioService;
    /**
     * serviceBinding is true from the bindService call until onStop, which stops onStart and
     * playTrack from binding a second time before onServiceConnected arrives.
     */
    private boolean serviceBound = false, serviceBinding = false;

    /**
     * Every flag starts true; the context menu adds an entry only when its flag is set, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneMenuEnabled = true,
            notificationMenuEnabled = true,
            alarmMenuEnabled = true,
            shareMenuEnabled = true,
            shareActionEnabled = true;

    /**
     * onStop cancels this task with interruption and drops the reference.
     */
    private CacheSyncTask cacheTask;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * object, and PlaylistManagerReceiver replaces it with a loaded or expanded playlist.
     */
    private Playlist playlist;

    // Blinks the current time while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        // Each tick of the Blinker shows the time when blinkVisible is true and hides it
        // otherwise, then flips the flag, so successive ticks alternate visible and invisible.
        // stopBlinking forces the view visible again so a stop never leaves the time hidden.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed and used by showTrackInfo and
     * onPrepareDialog to post track-info work as Runnables.
     */
    private final Handler handler = new Handler();

    private TextView titleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;

    private PlaylistLoader cacheListener;

    private MenuItem refreshItem;
    /**
     * True when a refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu replays showRefreshAction once refreshItem is known. It is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from the resource
     * arrays; it decides playlist saving in onStop and the reload logic in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null.
     */
    private boolean refreshNeeded;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Set while the activity is being recreated for a configuration change
    private boolean retainingConfig;

    /**
     * Lower-cases the fixed name, so the result is "audio_event".
     */
    private static String getEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, or -1. It is read only on
     * a fresh launch and is consumed and reset to -1 by whichever of onServiceConnected or
     * refreshList first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotationValue = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The menu ids below are used as context-menu group ids, while the item id carries the
     * playlist index. The first three also serve as runtime-permission request codes, so
     * onRequestPermissionsResult can tell which ringtone type to set.
     */
    static final int MENU_RINGTONE = 1;
    static final int MENU_NOTIFICATION = 2;
    static final int MENU_ALARM = 3;
    static final int MENU_SHARE = 4;
    static final int MENU_TRACK_INFO = 6;
    static final int MENU_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_DOWNLOAD = 12;
    static final int MENU_REMOVE_DOWNLOAD = 13;
    static final int MENU_PLAY = 14;
    static final int MENU_PLAY_FROM_HERE = 15;
    static final int MENU_PLAYBACK_CONTROL = 16;
    static final int MENU_PLAYBACK_CONTROL_REMOVE = 17;
    static final int MENU_PLAYBACK_TIME_REMOVE = 18;
    static final int MENU_DELETE_CACHE_FILE = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult only reacts to this
     * code.
     */
    static final int CONFIRM_PERMISSION_ID = 50;

    /**
     * Only the exact MEDIA_MOUNTED state counts, so a read-only mount returns false and
     * setRingtoneFromItem refuses the action.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True only when the service is bound, a local playlist exists and isSamePlaylist matches it
     * against the service's playlist. Most UI updates and AudioServiceReceiver depend on it, so
     * playback of some other playlist does not drive these controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrentPlaylist = false;

        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            isCurrentPlaylist = true;
        }

        return isCurrentPlaylist;
    }

    /**
     * Assumes telephony unless a TelephonyManager is available and reports PHONE_TYPE_NONE; a null
     * manager therefore counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean telephonyFound = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && (TelephonyManager.PHONE_TYPE_NONE == tm.getPhoneType())) {
            telephonyFound = false;
        }

        return telephonyFound;
    }

    /**
     * Records the action first so a permission callback can resume it. With storage write
     * permission already granted, the action runs immediately and the pending state is cleared.
     * Otherwise a rationale dialog asks first when the platform wants one, or the permission is
     * requested directly with menuId as the request code.
     */
    private void startFileAction(int menuId, int itemIndex) {
        pendingRequestCode = menuId;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // At this point pendingRequestCode still equals menuId, so
                                // onRequestPermissionsResult receives the menu id as its request
                                // code.
                                ActivityCompat.requestPermissions(Audio552997.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the pending action so
                                // a later permission result cannot run it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // The menu id is the request code; the result comes back to
                // onRequestPermissionsResult, which maps it to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuId);
            }
        } else {
            // Only the three ringtone ids do anything here; any other id falls through to default,
            // and the pending state is still cleared below.
            switch (menuId) {
                case MENU_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_NOTIFICATION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_ALARM:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;

            }

            // Cleared after the synchronous dispatch, so a stale permission result or activity
            // result cannot replay the action.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS needs no runtime approval, so the check is true there and
     * only newer systems need the system settings screen.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Stores the action, asks for confirmation, and on OK opens the system screen where the user
     * allows this app to modify settings. The screen's result arrives in onActivityResult under
     * CONFIRM_PERMISSION_ID.
     */
    private void requestSettingsPermission(int menuId, int itemIndex) {
        pendingRequestCode = menuId;
        pendingTrackIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
                        startActivityForResult(intent, CONFIRM_PERMISSION_ID);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * The result code is not consulted; the permission is re-read with canWriteSettings. When it
     * is granted, the stored action resumes through startFileAction, which then runs the storage
     * permission check as well, so a ringtone request passes through settings first and storage
     * second.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONFIRM_PERMISSION_ID) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startFileAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by `which`; back-press or an
     * outside tap goes to cancelListener instead, which is why every caller clears the pending
     * state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Background pass that reconciles the cache service's per-item states with the files on disk
     * and with what the playback service is doing. doInBackground reads everything through
     * `activity`, so that field has to reference this activity before execute is called.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio552997 activity;

        // Runs in background
        @Override protected final Boolean doInBackground(Void... v) {
            // There are two scans. With the playback service bound, the scan also marks the
            // current item PLAYING, STREAMING or PAUSED and sets stale PLAYING or STREAMING
            // entries to STOPPED. Without the service, it only checks cached flags and finished
            // downloads. The Boolean result tells onPostExecute whether any state changed.
            String cacheKey;
            AudioItem item, currentItem;
            boolean playingCurrentPlaylist, playingCurrentItem;
            CacheItem cacheItem;
            String filename;
            int len;
            CacheItem.CacheState cacheState;
            boolean changed = false, localCacheSuccess, autoCache, isLocalCacheEnabled;

            // Both the playlist and the cache service are needed; without either, nothing is
            // checked and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                isLocalCacheEnabled = CacheSettings.isCacheEnabled();
                autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Check if playlist is same
                    playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() stands in for
                    // the current item, and the status update further down is skipped anyway
                    // because playingCurrentPlaylist is false.
                    if (playingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    changed = false;
                    len = activity.playlist.size();
                    for (int index = 0; index < len; index++) {
                        // Checked on every item so the cancel(true) from onStop ends the scan
                        // between items instead of after the whole list.
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            // Cache entries are keyed by the item's uri, so two items with the
                            // same uri share one cache entry.
                            cacheKey = item.uri;
                            playingCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(cacheKey)) {
                                cacheItem = activity.cacheService.getCacheItem(cacheKey);
                                // A cached entry stays cached only while local caching is enabled
                                // and its file still exists. Example: the user deletes the file,
                                // localCacheSuccess is false, the keep flag is cleared and changed
                                // becomes true.
                                if (cacheItem.cached) {
                                    // True only when local caching is on, the item has a non-empty
                                    // file name, and that file exists under getItemPath().
                                    localCacheSuccess = isLocalCacheEnabled && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                    // remove keep flag if user disabled local cache or cache file
                                    // has been deleted by user
                                    if (!localCacheSuccess) {
                                        activity.cacheService.setItemFlag(cacheKey, false);
                                        changed = true;
                                    }
                                } else {
                                    // Downloading done
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A finished download is promoted to cached only when its
                                        // file is present; otherwise its state falls back to NONE,
                                        // so a failed or deleted download does not stay
                                        // DOWNLOADED.
                                        localCacheSuccess = isLocalCacheEnabled && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                        if (localCacheSuccess) {
                                            activity.cacheService.setItemFlag(cacheKey, true);
                                        } else {
                                            activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // The state read here comes from the cacheItem fetched at the
                                // start of this item, not from any setItemStatus call made just
                                // above.
                                cacheState = cacheItem.state;
                                // Queued items start downloading only when auto-download is on,
                                // and live streams or items that cannot be downloaded stay queued.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads of cacheable, non-live items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // reset status if track has ended or user changed the playing playlist
                                    if (!playingCurrentPlaylist || !playingCurrentItem) {
                                        // An item still marked as playing or streaming after its
                                        // track ended, or after the service moved to another
                                        // playlist, is set to STOPPED so its row stops showing a
                                        // play state.
                                        activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }  // if item in cache

                            // Update icon based on status of currently playing item
                            if (playingCurrentPlaylist && playingCurrentItem) {
                                // This runs whether or not the item was in the cache. A playing
                                // item becomes STREAMING or PLAYING depending on the service, a
                                // paused one becomes PAUSED, and a stopped one keeps whatever
                                // state it has.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }  // if item != null
                    }  // for each playlist item
                } else {  // audio service not bound
                    // Player isn't running -- just check for caching complete
                    changed = false;
                    // Same reconciliation as the bound branch, without any playback state, because
                    // no service is available to ask.
                    len = activity.playlist.size();
                    for (int index = 0; index < len; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            filename = item.uri;
                            if (activity.cacheService.hasItem(filename)) {
                                cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    // Same test as in the bound branch: local caching on, a
                                    // non-empty file name, and an existing file under getItemPath.
                                    localCacheSuccess = isLocalCacheEnabled && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                    // remove keep flag if user disabled local cache or cache file
                                    // has been deleted by user
                                    if (!localCacheSuccess) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else {
                                    // Downloading done
                                    cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        // As above, a completed download becomes cached only if
                                        // its file exists; otherwise it is reset to NONE.
                                        localCacheSuccess = isLocalCacheEnabled && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                        if (localCacheSuccess) {
                                            activity.cacheService.setItemFlag(filename, true);
                                        } else {
                                            activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }  // if item != null
                    }  // for each playlist item
                }
            } else {  // if playlist or cache service is missing
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // True when any entry was changed during the scan, including partial scans that were
            // cut short by cancellation.
            return Boolean.valueOf(changed);
        }  // doInBackground

        // Runs in UI thread
        @Override protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when something changed, the task was not cancelled, and the
            // list still exists.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected final void onCancelled() {
        }
    }  // CacheSyncTask

    /**
     * The title view is looked up again whenever the field was nulled, as onStop and playTrack do,
     * so a recreated layout still gets its text.
     */
    private void setTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looked up lazily like the title; stopBlinking also depends on this field being non-null
     * before it can make the view visible again.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Looked up on first use only; onStop does not clear this field.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Resets both the bar and the current-time label, so the two never disagree after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shared-preferences file that holds only the shuffle and repeat modes; list position uses the
     * activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.brirenex.lagutherain.AudioActivity";
    /**
     * Stores the ShuffleMode enum name, which loadShuffleMode converts back with valueOf.
     */
    private static final String PLAYLIST_PREF_KEY = "PLAYLIST_MODE";
    /**
     * Stores the RepeatMode enum name, which loadRepeatMode converts back with valueOf.
     */
    private static final String REPEAT_PREF_KEY = "REPEAT_MODE";

    // ServiceConnection listener for Service binding in onStart()
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceRef. A null result is tolerated, which is why
        // each following step checks audioService again.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            // Set before updateControls so that UI refresh and later onStart calls treat the
            // service as bound.
            serviceBound = true;

            // Runs before any playlist handover, so the controls first show what the service is
            // already doing.
            updateControls();

            // Start blinking indicator if audio is paused
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // A paused service on this playlist starts the blinking time, the same signal
                // AudioServiceReceiver gives on a Paused broadcast.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // If the service already holds a non-empty playlist matching ours, the activity adopts
            // the service's object so both share one current index and state. If the service has
            // no playlist or an empty one, it receives ours. A different non-empty playlist is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Use the service's copy of the same playlist
                    if (playlist.isSamePlaylist(serviceList)) {
                        // From here `playlist` and the service's playlist are the same object, so
                        // index changes on one are seen by the other.
                        playlist = serviceList;
                        // Each handover resets the start position and turns autoplay off, so
                        // binding alone never starts playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service gets this screen's playlist without any play request; playback
                    // starts only through the autoplay checks below.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch-time autoPlayTrack wins over pendingPlayback, and both are cleared so
                // playback is started at most once per bind.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayback = false;
                } else if (pendingPlayback) {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }

            // Icons are refreshed here because getShuffleMode and getRepeatMode may fall back to
            // the service's modes when preferences are unavailable.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // ServiceConnection listener for cache Service binding
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The binder's serviceRef gives the cache service; it is not null-checked before the
        // selectCache and mergeAndDelete calls below.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            // The shared "audio_cache.dat" store is selected before mergeAndDelete is called with
            // this activity's own file name, so the merge runs against the selected store.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio552997_cache.dat");
        }  // onServiceConnected

        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheListener is cleared together with the flag; cacheService keeps its reference.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", album "Live", artist "Band" and no
     * year give "Song (Live, Band)", followed by a space and the uri if the item is a URL. Without
     * a title, the uri alone is used. A null item yields an empty string.
     */
    private String buildListeningText(AudioItem audioItem) {
        // Stays empty when the item is null or has neither a title nor a uri, and an empty result
        // makes the callers fall back to the app name.
        String authorText = "";
        String text;

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                authorText = trackTitle;
                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;
                boolean albumExists = album != null && album.length() > 0;
                boolean yearExists = year != null && year.length() > 0;
                boolean artistExists = artist != null && artist.length() > 0;
                // Parentheses are added only when at least one of album, year or artist is
                // present. Example: title "Song", year "1999", artist "Band" and no album give
                // "Song (1999, Band)".
                if (albumExists || yearExists || artistExists) {
                    authorText += " (";
                    if (albumExists) {
                        authorText += album;
                        if (yearExists) {
                            authorText += ", " + year;
                        }
                        if (artistExists) {
                            authorText += ", " + artist;
                        }
                    } else if (yearExists) {
                        authorText += year;
                        if (artistExists) {
                            authorText += ", " + artist;
                        }
                    } else if (artistExists) {
                        authorText += artist;
                    }

                    authorText += ")";
                }

                // A remote item also gets its uri appended after one space, so the shared text
                // carries a link to the stream or file.
                if (audioItem.isRemote()) {
                    if (authorText.length() > 0) {
                        authorText += " ";
                    }
                    authorText += audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used, and for local items too.
                String title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    authorText = audioItem.uri;
                }
            }
        }

        // The composed text is wrapped with the listening_to resource string; an empty composition
        // stays empty instead of producing a sentence with nothing in it.
        text = authorText.length() > 0 ? getString(R.string.listening_to, authorText) : "";

        return text;
    }

    /**
     * Set false in onCreate; when true, the next service bind or refreshList starts track 0, and
     * both paths clear it after use.
     */
    private boolean pendingPlayback;

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores the mode, and shows a toast only when text is given. The options menu passes null to
     * change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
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
            // The service copy is reshuffled only when there is no local list or hasSameOrder
            // reports a different order, which keeps one shuffle when both references point to the
            // same playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the new mode is already stored when
                // getShuffleMode reads it back in the same call chain.
                editor.putString(PLAYLIST_PREF_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Only the toolbar toggle passes text, so the options-menu path stays silent.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field;
     * either may be missing, and the preference is stored in any case.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_PREF_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF draws the plain repeat icon in toolbarTint, ALL_TRACKS the same drawable and ONE_TRACK
     * the repeat-one drawable, both in accentTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int filterColor;
        Resources res = getResources();
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = toolbarTint;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This colorPrimary filter is replaced by the setColorFilter after the switch,
                    // so ALL_TRACKS ends up in accentTint like ONE_TRACK.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = accentTint;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = accentTint;
                    break;
                default:
                    repeatIcon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = toolbarTint;
                    repeatIcon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Applied with SRC_IN, so the tint replaces the drawable's own color and keeps its
            // shape.
            repeatIcon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast object is reused, so quickly toggling shuffle or repeat replaces the text instead
     * of queueing several toasts.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable in toolbarTint; SHUFFLE keeps the current drawable and
     * only switches to accentTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color;
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarTint;
                    break;
                case SHUFFLE:
                    color = accentTint;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarTint;
                    shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stops playback by sending the service its stop action as a start intent rather than calling
     * it directly, and returns false only when no service is bound.
     */
    private boolean stopPlayback() {
        boolean handled = false;

        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);

            handled = true;
        }

        return handled;
    }

    /**
     * Does nothing until the current-time view has been found, because making it visible again is
     * part of stopping.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears the field. With this
     * playlist playing in the service, it fills the bar, times and title from the service.
     * Otherwise it resets everything to the no-track state and redraws the list.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls respond only when the service is playing this screen's playlist, even if it
            // is playing something else.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Until the service reports it is prepared, no duration or position is available,
                // so the bar is only reset to 0.
                if (audioService.isPrepared()) {
                    int duration, position;
                    String timeText;
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's now-playing text replaces the title only when no title exists
                    // yet or the title shows no_track, so an error message set by
                    // AudioServiceReceiver stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet, so the bar shows 0 and the
                    // label "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    duration = audioService.getDuration();
                    // The duration is read again here, and a -1 duration also shows as "0:00".
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop only while playing;
                        // progressRunnable reschedules itself and stops when playback stops.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every update, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        // Programmatic setProgress calls, such as those from progressRunnable,
                        // report fromUser false, so only drags by the user seek.
                        if (fromUser) {  // only if from human
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    // Seeks only when the service is on this playlist; the time
                                    // label follows the drag in either case.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar s) {
                    }

                    public final void onStopTrackingTouch(SeekBar s) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No music playing
                seekBar.setEnabled(false);
                // In the no-track branch recyclerView is used without a null check, so this path
                // relies on onCreate having found the list.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));

                stopBlinking();

                // redraw list for not-playing status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter is redrawn so rows lose their playing or paused marks.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when `playing` is true and the
     * service is on this playlist, so a playing service on another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = false;

        if (playing && isPlayingCurrentPlaylist()) {
            showPauseButton = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Handler for updating playback progress
    private Runnable progressRunnable = new Runnable() {
        // Polls the service once per second while it plays, copying the position into the bar and
        // label. The loop ends when playback stops or when onStop clears seekBar.
        public final void run() {
            if (audioService != null) {
                SeekBar progress = seekBar;
                if (progress != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means no position yet; the label then shows "0:00" while the bar is given
                    // -1.
                    if (currentPosition != -1) {
                        progress.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        progress.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Rescheduled only while playing; updateControls or a Playing broadcast starts
                    // the loop again after a pause.
                    if (audioService.isPlaying()) {
                        progress.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Play hands this playlist to the service and asks it to play the current index, using 0 when
     * there is no playlist. Previous and next go to the service only when it is on this playlist;
     * otherwise they move the local current index and redraw the rows. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        int id;
        Intent intent;

        if (v != null) {
            id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Replaces whatever playlist the service held, so Play always switches the
                    // service to this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track to start is passed as an intent extra, and the service receives
                    // its own playlist instance through setPlaylist just above.
                    intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, the service moves to the previous track;
                // otherwise only the selection in the list moves.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Changes only the local current index, which the next Play sends to the
                        // service.
                        playlist.previous();
                        // refresh list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // refresh list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle always switches
                // between exactly these two.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();
                // Only the three listed modes are cycled; any other stored value leaves the mode
                // unchanged.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Private mode; the same file is read and written by both the mode getters and setters.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The default is SEQUENTIAL when nothing is stored, so null is returned only when getPrefs
     * gives null. An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(PLAYLIST_PREF_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * The default is OFF when nothing is stored; as with shuffle, null means preferences were
     * unavailable.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_PREF_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    /**
     * A toolbarColor of -1 means no swatch color, so the controls keep their background; the text
     * color is applied to the tints in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // textColor may also be -1, which makes applyToolbarColors fall back to the toolbar theme.
        applyToolbarColors(textColor);
    }

    /**
     * Computes accentTint from the given color or, for -1, from the toolbar theme's primary text
     * color, then derives toolbarTint from it and paints every control. The shuffle and repeat
     * icons are painted in toolbarTint here, so an active mode regains its accent only when
     * updateShuffleIcon or updateRepeatIcon runs again, as it does after a service bind or a
     * playlist load.
     */
    private void applyToolbarColors(int accentColor) {
        int toolbarThemeId;

        // Without a toolbar theme id, accentTint keeps its previous value when -1 is passed.
        if (accentColor == -1) {
            toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            accentTint = accentColor;
        }
        // toolbarTint starts equal to accentTint and stays so when no toolbar theme resolves.
        toolbarTint = accentTint;

        // getInactiveColor derives the inactive tint from accentTint in the themed context.
        toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentTint);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentTint);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(accentTint);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat take the inactive tint; the play, pause, previous and next icons, the
        // title and the two time labels take accentTint.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(accentTint);
        }
    }

    /**
     * Row taps start that row's track; a negative index from the adapter is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the index as current, reads the item from the adapter rather than from the playlist,
     * and asks the service to play it. Nothing happens without both an item and a service; without
     * a bound service it also binds with the same intent, otherwise it refreshes the controls at
     * once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // Runs even when no service is bound, so the list selection moves whether or not
            // playback starts.
            playlist.setCurrentIndex(index);
        }
        // recyclerView is cast without a null check; the adapter must be a PlaylistAdapter whose
        // indexes match the playlist's.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        Intent serviceIntent;

        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }

        // With no service, the method returns after moving the selection; the playback request is
        // not queued.
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // The track index is an intent extra; the service already has the playlist from
                // setPlaylist above.
                serviceIntent = new Intent(audioService.getPlayAction(), null, Audio552997.this, audioService.getClass());
                serviceIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // reset title, which may have error text or "No current track" text
                titleView = null;

                // serviceBinding is set before bindService so onStart does not bind a second time
                // while this one is pending.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Builds the adapter on first use and swaps the playlist afterwards, restores the saved scroll
     * position, then consumes any pending autoplay. Autoplay starts only when the service is
     * stopped, or paused on a different playlist, so it never interrupts this playlist's paused
     * track.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity as context and as both listeners, plus the row layout
        // for this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio552997));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position on every refresh, including after expanded or loaded
        // playlists arrive.
        restoreListPosition();

        // Without a service, autoPlayTrack and pendingPlayback are kept for onServiceConnected to
        // use later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Example: the service is paused on this same playlist, so isSamePlaylist is true,
                // playback is not started, and autoPlayTrack is still reset to -1.
                boolean playingCurrentPlayerItem = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplaying
                // If paused and current playlist is different, start autoplay
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlayerItem)) {
                    // Starts the requested track through playTrack, which also sends the playlist
                    // to the service.
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the launch request is used at most
                // once.
                autoPlayTrack = -1;
                pendingPlayback = false;
            } else if (pendingPlayback) {
                boolean playingCurrentPlayerItem = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplaying
                // If paused and current playlist is different, start autoplay
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlayerItem)) {
                    playTrack(0);
                }
                pendingPlayback = false;
            }
        }
    }

    /**
     * Sets up the controls and list, restores track-info and menu state from a saved bundle, reads
     * the launch autoplay request, then either asks the playlist manager for a playlist or builds
     * one from resource arrays. Theme colors are applied last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub stub;
        ImageButton imageButton;
        boolean startAutoExpand = false;
        Intent intent;

        super.onCreate(savedInstanceState);

        // Set up broadcast listener
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552997_activity_title);

        // The controls stub must be inflated before the buttons below are looked up, because they
        // live in the inflated layout.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from the music_controls layout instead of
            // receiving one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are kept in fields because updatePlayPauseButtons toggles
        // their visibility on every state change.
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

        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list view is assumed to exist; several methods later call recyclerView.getAdapter()
        // without a null check.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // layoutManager is kept in a field for saving and restoring the scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate of this instance fills appColor, since -1 marks it unset.
        if (appColor == -1) {
            appColor = AppInfo.getAppNameResId(this);
        }

        // Restores the track-info dialog state and menu flags kept by onSaveInstanceState, so a
        // rotation during a lookup or while the dialog is shown can rebuild them.
        if (savedInstanceState != null) {
            // GettingTrackInfo: AudioItem object, for case in which orientation changes before
            // track info retrieved
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // startAutoExpand only affects the playlist age chosen below; it does not expand
            // anything by itself.
            startAutoExpand = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_HTML_KEY);
            // A non-null item means a track-info lookup was still running when the activity was
            // recreated.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                startAutoExpand = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            // Putting the saved title back keeps error text from being replaced by the
            // placeholder.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTitle(statusText);
            }

            // These three flags control the refresh item and the reload paths; restoring them
            // keeps the refresh animation and menu consistent after rotation.
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        intent = getIntent();

        // Autoplay is read only on a fresh launch, so recreating the activity does not restart the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Pending playback always starts false here; nothing in onCreate sets it.
        pendingPlayback = false;

        // When the playlist manager is idle, this instance decides for itself whether the playlist
        // can expand and then either loads it or builds it from resources. When the manager is
        // busy, its broadcast delivers the playlist instead.
        if (!Audio552997_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check always
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio552997_track_types, R.array.Audio552997_track_files);

            // Reload playlist if expandable
            if (playlistExpandable) {
                // An expandable playlist also shows the refresh action.
                refreshNeeded = true;  // show refresh option in action bar/overflow menu

                // If showing track info, retain playlist
                long maxPlaylistAgeMillis = 86400000L;
                // The default maximum age of 86,400,000 ms is 24 hours; while track info is shown
                // or was being fetched, 0 is passed instead.
                if (showingTrackInfo || startAutoExpand) {
                    maxPlaylistAgeMillis = 0L;  // do not reload; just use most recent
                }
                // The playlist arrives later through PlaylistManagerReceiver, so the list stays
                // empty until a LOADED or EXPANDED broadcast.
                loadPlaylist(maxPlaylistAgeMillis);
            } else {
                // Fixed playlists are built synchronously from the four resource arrays and shown
                // at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is given to the seed playlist in expandPlaylist.
                builder.id = "Audio552997/playlist_14";
                Playlist.PlaylistBuilder configuredBuilder =
                    builder.addTracks(
                        this,
                        R.array.Audio552997_track_files,
                        R.array.Audio552997_track_titles,
                        R.array.Audio552997_track_descriptions,
                        R.array.Audio552997_track_types
                    );
                // The modes come from preferences through getShuffleMode and getRepeatMode, so a
                // fixed playlist starts with the stored shuffle and repeat settings.
                configuredBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                configuredBuilder.shuffleMode = getShuffleMode();
                configuredBuilder.repeatMode = getRepeatMode();
                configuredBuilder.ownerClassName = getClass().getName();
                // build() creates the playlist here, and refreshList shows it right away.
                playlist = configuredBuilder.build();

                // Populate list
                refreshList();
            }
        } else {  // PlaylistManager is loading or expanding
            // On a recreation the restored flags are kept; only a fresh launch recomputes them
            // while the manager is busy.
            if (savedInstanceState == null) {
                // Check always
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio552997_track_types, R.array.Audio552997_track_files);
                // refreshNeeded follows playlistExpandable, so fixed playlists never show the
                // refresh item.
                refreshNeeded = playlistExpandable;  // show/hide overflow menu item according to playlist type
            }

            // If the manager is already expanding, the refresh animation starts now or, with no
            // menu yet, once the menu is created.
            if (Audio552997_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into the contentAdLayout container.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getSystemService is used without a null check on the WindowManager; only the Display is
        // checked.
        Display currentDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (currentDisplay != null) {
            lastRotationValue = currentDisplay.getRotation();
        }

        // -1 makes applyToolbarColors take the tints from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }  // end onCreate()

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer comes back as a broadcast: LOADED swaps the playlist in, and
     * NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.brirenex.lagutherain.Audio552997.PlaylistManager.action.LOAD", null, this, Audio552997_PlaylistManager.class);

        playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552997_playlist.json");
        // Example: 86,400,000 accepts a saved file up to 24 hours old, and 0 is the value onCreate
        // uses while track info is shown.
        playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Runs asynchronously; the result is delivered only while PlaylistManagerReceiver is
        // registered between onStart and onStop.
        startService(playlistIntent);
    }

    /**
     * Seeds the manager with a playlist that has this screen's id, modes and owner but no tracks,
     * passes the resource ids to expand from, asks it to save the result, and starts the refresh
     * animation.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, so it does not hold a reference to this
        // activity.
        Intent playlistIntent = new Intent("com.brirenex.lagutherain.Audio552997.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552997_PlaylistManager.class);

        // Set up seed playlist
        Playlist.PlaylistBuilder configuredBuilder = new Playlist.PlaylistBuilder(this);
        // Matches the id used for the fixed playlist in onCreate.
        configuredBuilder.id = "Audio552997/playlist_14";
        configuredBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        configuredBuilder.shuffleMode = getShuffleMode();
        configuredBuilder.repeatMode = getRepeatMode();
        configuredBuilder.ownerClassName = getClass().getName();

        // The seed is handed over through the manager's static setter before the intent is sent,
        // so it is in place when the manager handles the EXPAND action.
        Audio552997_PlaylistManager.setCurrentPlaylist(configuredBuilder.build());

        // Resource ids are passed, not strings, so the manager reads the arrays itself.
        playlistIntent.putExtra(
            "com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio552997_track_files
        );
        playlistIntent.putExtra(
            "com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio552997_track_titles
        );
        playlistIntent.putExtra(
            "com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio552997_track_descriptions
        );
        playlistIntent.putExtra(
            "com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio552997_track_types
        );
        // Same file name as loadPlaylist and savePlaylist, so the saved expansion is what the next
        // load reads.
        playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552997_playlist.json");

        // Save expanded playlist
        playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Completion comes back as PLAYLIST_EXPANDED, failure as ERROR with the ERROR_EXPANDING
        // status.
        startService(playlistIntent);

        // The animation stops in hideRefreshAction, called on EXPANDED, on ERROR_EXPANDING and in
        // onStop.
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view as the busy indicator; before the menu exists, it
     * only records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        // refreshItem is null until onCreateOptionsMenu finds it, and it stays null when
        // refreshNeeded is false.
        if (refreshItem != null) {
            // Animate refreshItem
            MenuItemCompat.expandActionView(refreshItem);
            // The request is fulfilled here, so nothing is left to replay.
            progressWhenReady = false;
        } else {
            // Saved in instance state too, so the animation survives rotation.
            progressWhenReady = true;
        }
    }

    /**
     * Collapsing the item restores the plain refresh button, and clearing the flag stops
     * onCreateOptionsMenu from replaying the animation.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    // region : Track info

    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * These keys name the instance-state entries written in onSaveInstanceState and read in
     * onCreate.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Compared against a live-stream uri by isNewHtml and kept across recreation through
     * LAST_HTML_KEY.
     */
    volatile String lastBadHtml;

    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog mechanism: the track-info
     * dialog and the progress dialog shown while info is fetched.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * True while the track-info dialog is up; it is set in showTrackInfo and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is non-null only while a lookup is pending or about to
     * start in onPrepareDialog.
     */
    AudioItem trackInfoItem;
    /**
     * Text for each section of the track-info dialog; updateTrackInfoViews hides any section whose
     * text is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoDescription, trackInfoShoutcast;
    /**
     * The running lookup task, cancelled from the progress dialog's cancel handler and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * The inflated dialog content, used for filling the views and for reading the scroll offset on
     * save.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's ScrollView, saved on recreation and re-applied after
     * the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * null is never treated as new, and neither is a value equal to lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Fills the track info fields from the item and its stream metadata
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        // Only the title, the status text and the description are filled here; artist, album and
        // year are set to empty, so those sections stay hidden.
        String shoutcastText;

        // The comparison with StreamMetadata.empty() is by identity; when it matches, only the
        // item's title is used.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // The platform line separator builds multi-line text for the title and the status
            // block.
            String endl = System.getProperty("line.separator");  // end-of-line string for this OS

            // Example: item title "Radio One" and song title "Tune" give "Radio One", a blank
            // line, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + endl + endl + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // Status (online/offline), listeners and bitrate
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endl +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endl +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + endl +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // Without metadata the status text is empty, so its section is hidden.
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist  = "";
        trackInfoAlbum   = "";
        trackInfoYear    = "";
        // The description is taken from the item as is and may be null, which also hides its
        // section.
        trackInfoDescription = audioItem.description;
    }

    /**
     * Does nothing unless the dialog is marked as showing and its view is inflated. Each section
     * has a heading, a divider line and a text view that are all shown when the text is non-empty
     * and all set to GONE otherwise.
     */
    void updateTrackInfoViews() {
        String text;

        // The views are looked up inside trackInfoView, not the activity layout, because they
        // belong to the dialog.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                text = trackInfoTitle;
                if (text == null || text.length() == 0) {
                    text = getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }

            // The artist, album, year, trackInfoShoutcast and description sections below repeat
            // the same show-or-hide pattern; only the description also restores the scroll
            // position.
            View artistHeading = null, artistLine = null;
            TextView artistText = null;

            artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            artistLine = trackInfoView.findViewById(R.id.artist_line);

            artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            text = trackInfoArtist;
            if (text != null && text.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(text);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = null, albumLine = null;
            TextView albumText = null;

            albumHeading = trackInfoView.findViewById(R.id.album_heading);
            albumLine = trackInfoView.findViewById(R.id.album_line);

            albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            text = trackInfoAlbum;
            if (text != null && text.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(text);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = null, yearLine = null;
            TextView yearText = null;

            yearHeading = trackInfoView.findViewById(R.id.year_heading);
            yearLine = trackInfoView.findViewById(R.id.year_line);

            yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            text = trackInfoYear;
            if (text != null && text.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(text);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = null, shoutcastLine = null;
            TextView shoutcastText = null;

            shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

            shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            text = trackInfoShoutcast;
            if (text != null && text.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(text);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = null, descriptionLine = null;
            TextView descriptionText = null;

            descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = trackInfoView.findViewById(R.id.description_line);

            descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

            // The description is the only section that can be long enough to scroll.
            text = trackInfoDescription;
            if (text != null && text.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(text);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore position of ScrollView
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the new text is laid out; scrolling at
                    // once could be clamped to the old content height.
                    if (scrollView != null) {
                        // trackInfoScrollY is read when the Runnable runs, not when it is posted,
                        // so a later reset to 0 still takes effect.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    void clearTrackInfo() {
        // The task is only forgotten here, not cancelled; it has already delivered its result.
        trackInfoTaskRef = null;

        // Release the reference that the task has to the item.
        trackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        // Example trace from showTrackInfo: the first updateTrackInfoViews does nothing while
        // showingTrackInfo is false, this line sets 0, and showDialog's onPrepareDialog then posts
        // scrollTo(0, 0).
        trackInfoScrollY = 0;  // scroll to top in case dialog recreated for screen rotation
    }

    // Shows the track info dialog once the item's metadata is known
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Called by the lookup listeners, so the task and item references are dropped before the
        // UI work is posted.
        clearTrackInfo();

        // The UI work is posted through the activity's Handler rather than run in the caller.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // creates a fresh one.
                    removeDialog(PROGRESS_GETTING_TRACK_INFO_DIALOG);

                    // The fields are filled before the dialog is shown, so onPrepareDialog's
                    // updateTrackInfoViews sees the new values.
                    setTrackInfo(audioItem, metadata);

                    updateTrackInfoViews();
                    prepareTrackInfoDialog();

                    // Set before showDialog so the updateTrackInfoViews in onPrepareDialog passes
                    // its showing check.
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The request code is the menu id set by startFileAction. A grant runs setRingtoneFromItem
     * with the stored index, a denial does nothing, and in every case the pending pair is cleared
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE:
                // An empty result array, as the platform can send when the request is interrupted,
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Other request codes go to the base class; the pending pair is still cleared below.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    // end region : Track info

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552997_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu, forces Share to show as an icon or removes it, and keeps the
     * refresh item only for expandable playlists. A pending refresh animation is replayed here
     * because refreshItem did not exist when it was requested.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class's three-argument onCreateOptionsMenu gives the final result.
        boolean handled;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is disabled, the item is removed instead of hidden, so it never appears in
        // the overflow.
        if (shareActionEnabled) {
            // Always show Share action as icon
            MenuItem item = menu.findItem(R.id.share);
            // The share icon is set on the menu item here rather than left to the menu resource.
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removing the item also keeps the R.id.share case in onOptionsItemSelected from being
            // reached.
            menu.removeItem(R.id.share);
        }

        // Add refresh button if expandable playlist
        if (refreshNeeded) {
            // Stored so showRefreshAction and hideRefreshAction can expand and collapse it later.
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a refresh that was requested before the menu existed, such as one in
            // onCreate or one restored after rotation.
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Without a refresh item, showRefreshAction only records progressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = super.onCreateOptionsMenu(inflater, menu, false);

        return handled;
    }  // end onCreateOptionsMenu

    /**
     * Runs each time the menu opens and ticks the submenu entries that match the stored shuffle
     * and repeat modes, so changes made with the toolbar icons show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int menuItemId;
        MenuItem menuItem, subMenuItem;
        SubMenu subMenu;

        // Shuffle mode
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Check
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        menuItemId = R.id.shuffle_mode_off;
                        break;
                    // Any shuffle mode other than SEQUENTIAL ticks the "on" entry.
                    default:
                        menuItemId = R.id.shuffle_mode_on;
                }
                subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Check
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Anything other than ONE_TRACK or ALL_TRACKS ticks the "off" entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }
                subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }  // end onPrepareOptionsMenu

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Share, shuffle, repeat, refresh, go-to-current and stop are handled here. The result is
     * handled OR'ed with the base class's answer, so the base class also sees every item this
     * method does not mark as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message;
        AudioItem audioItem;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                // With a prepared service, the text describes whatever the service is playing,
                // which may not be this screen's playlist.
                if (audioService != null && audioService.isPrepared()) {
                    message = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title; it becomes
                    // empty text and then the app-name fallback.
                    if (message != null && message.length() > 0 && !message.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, message);
                    } else {
                        message = "";
                    }

                    audioItem = audioService.getCurrentItem();
                    // Remote items get their uri appended after a space, matching
                    // buildListeningText.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    // Without a prepared service, the playlist's current item is shared as what
                    // would play, but only if a current index exists.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Even if not playing, show what would be played
                        audioItem = playlist.getCurrentItem();
                        message = buildListeningText(audioItem);
                    } else {
                        message = "";
                    }
                }

                if (message.length() == 0) {
                    // Example: with no track information at all, the text becomes listening_to
                    // filled with the app name from appColor.
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }

                // A plain-text ACTION_SEND leaves the choice of target app to the system.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle cases do not set handled, so the base class's onOptionsItemSelected is
            // also called for them.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            // The repeat entries change the mode only when a playlist exists; otherwise the item
            // falls through to the base class.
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

            case R.id.refresh:
              // The scroll position is saved before expanding, so refreshList can restore it when
              // the EXPANDED broadcast arrives.
              saveListPosition();
              expandPlaylist();
              handled = true;

              getEventName();
              getActivityTitleForAnalytics();

              break;

            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // Delegates to stopPlayback, which does nothing when no service is bound.
            case R.id.stop:
                stopPlayback();
                handled = true;
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index. These go to the activity's own preferences file, not
     * PREFS_NAME.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION happens with an empty or not yet laid out list, and falls back to 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is stored as its enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Restore saved position at startup
    private void restoreListPosition() {
        // Only listIndex is read back; the list scrolls there, or to 0 when nothing was saved.
        SharedPreferences prefs;
        int index = 0;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
              // scrollToPosition takes effect on the next layout pass, so it works even before the
              // adapter's rows are drawn.
              layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Refreshes the player type, binds the playback service unless a bind is already done or
     * pending, binds the cache service, registers the three local receivers if needed, and
     * refreshes the controls. Everything here is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        // playerType is refreshed from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Guards against a second bind when playTrack has already started one or the connection is
        // still live.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so the guard holds until onServiceConnected.
            serviceBinding = true;

            // Bound with a START action and a player type extra of 0, the same value the play
            // intents send.
            Intent serviceIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard, matching the unconditional unbindService in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (serviceReceiver == null) {
            // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
            // come from the playback service through LocalBroadcastManager, so they stay within
            // this app's process.
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
            // The category is added to the filter; the receivers still tell events apart by
            // action.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        // Results of SetRingtoneService arrive through this receiver.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results arrive only while this receiver is registered, that is between
        // onStart and onStop.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service connection completes, so the controls first show the no-track
        // state until onServiceConnected calls this again.
        updateControls();
    }

    /**
     * For expandable playlists, a manager status of EXPANDED expands again and skips the load,
     * while SAVED reloads the saved file if it is under 24 hours old. Any other status does
     * nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            // The manager's last status is read from its stored state, not from the activity.
            PlaylistStatus status = Audio552997_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // 86,400,000 ms is the same 24-hour limit that onCreate uses.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved whenever the screen leaves the foreground, so it survives both
     * configuration changes and process death.
     */
    @Override
    public void onPause() {
        super.onPause();
        // saveListPosition runs after super.onPause and also stores the current index and player
        // state.
        saveListPosition();
        retainingConfig = false;
    }  // end onPause()

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the activity is recreated for a configuration change; onPause sets it
        // back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and clears cached views. The
     * order matters: the playlist is saved before the services are released.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is busy, so a save does not overlap an expansion or another
        // save.
        if (playlistExpandable && !Audio552997_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the worker thread; doInBackground also checks isCancelled
        // between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that is still pending is unbound too, because bindService already registered the
        // connection; both flags are cleared so onStart binds again.
        if (serviceBound || serviceBinding){
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound without a guard because onStart binds the cache service every time.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Runs after the receivers are gone, so no Paused broadcast can restart the blinking.
        stopBlinking();

        // Nulled so setTitle and updateControls look up fresh views after a restart.
        titleView = null;

        seekBar = null;

        // Collapses the refresh animation and clears progressWhenReady; the manager keeps running
        // and is checked again on restart.
        hideRefreshAction();
    }  // end onStop()

    /**
     * Hands the current playlist to the manager's static setter, then asks the manager to save it
     * to the same JSON file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.brirenex.lagutherain.Audio552997.PlaylistManager.action.SAVE", null, this, Audio552997_PlaylistManager.class);

        playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552997_playlist.json");

        // Set before startService so the manager finds the playlist when it handles the SAVE
        // action.
        Audio552997_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the delayed load, the content ad is loaded into contentAdLayout again.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its listener does not try to show a dialog on a
        // destroyed activity.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Saved only while a lookup is pending; onCreate uses its presence to skip reloading the
        // playlist.
        if (trackInfoItem != null) {
            savedState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        savedState.putString(LAST_HTML_KEY, lastBadHtml);

        savedState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        savedState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressWhenReady);
        savedState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        savedState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Restored in onCreate through setTitle, so error text survives rotation.
        savedState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set the layout; onCreate relies on it having run
        // during super.onCreate, since it looks up views right after.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PendingIntent pendingIntent;
        AudioItem audioItem;
        // Only the MENU_PLAYBACK_TIME_REMOVE case sets this.
        boolean refreshList = false;

        // The item id carries the playlist index and the group id carries the action, as set by
        // menu.add in onCreateItemContextMenu.
        int index = item.getItemId();
        // An item id of -1 carries no playlist index, so the base class handles it.
        if (index != -1) {
            // Known group ids return true below even when their action does nothing, while unknown
            // ones go to the base class.
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Ringtone-type actions check write-settings first, then startFileAction
                        // checks storage, so one action may pass through two permission prompts.
                        if (canWriteSettings()) {
                            startFileAction(MENU_RINGTONE, index);
                        } else {
                            requestSettingsPermission(MENU_RINGTONE, index);
                        }
                    }
                    break;

                case MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            startFileAction(MENU_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(MENU_NOTIFICATION, index);
                        }
                    }
                    break;

                case MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startFileAction(MENU_ALARM, index);
                        } else {
                            requestSettingsPermission(MENU_ALARM, index);
                        }
                    }
                    break;

                case MENU_SHARE:
                    // Builds the same text as the options-menu share fallback, but for the
                    // long-pressed row instead of the current track.
                    if (shareMenuEnabled) {
                        intent = null;

                        String message;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                message = buildListeningText(audioItem);
                                // An empty text from buildListeningText is replaced with the app
                                // name, so the share sheet never opens with empty text.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);

                        // Live streams and items that cannot be downloaded are skipped without a
                        // message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service is called directly; otherwise the download
                            // request goes through a DOWNLOAD intent with autoplay off.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri);
                            } else {
                                // The application context is used so the started service does not
                                // depend on this activity.
                                intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }  // if cacheable & not a live stream
                    }

                    break;

                case MENU_REMOVE_DOWNLOAD:
                    // Does nothing unless both the playlist and the cache service are present.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                case MENU_PLAY:
                case MENU_PLAY_FROM_HERE:
                    // Both entries start playback at the given row.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PLAYBACK_CONTROL:
                    // Acts only on the row that is current in this playlist while the service
                    // plays it; isPlayingCurrentPlaylist also ensures playlist is non-null before
                    // isCurrentIndex is called.
                    if (audioService != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                // Same conditions as the pause entry, but sends the stop action.
                case MENU_PLAYBACK_CONTROL_REMOVE:
                    if (audioService != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The lookup is not started here; onPrepareDialog for the progress
                            // dialog reads trackInfoItem and starts the right task.
                            trackInfoItem = audioItem;
                            showDialog(PROGRESS_GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    break;

                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);

                        // As with plain download, live streams and items that cannot be downloaded
                        // are ignored.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Create the PendingIntent that starts playback when the download is complete
                            int requestCode = RequestCodes.next();
                            // The PendingIntent built below replays a PLAY request for this index
                            // once the download finishes, carrying the playlist id, the manager's
                            // action prefix, the title when non-empty, and a nested PendingIntent
                            // that reloads the saved playlist first.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // The PLAY intent goes to AudioService directly, so it works even if
                            // this activity is gone when the download completes.
                            Intent subIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
                            subIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
                            subIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                subIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            // The manager's action prefix travels with the request.
                            subIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio552997_PlaylistManager.getActionPrefix());

                            // Only a non-empty title is added as an extra.
                            if (title != null && !title.isEmpty()) {
                                subIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio552997_PlaylistManager.createLoadIntent(this, "Audio552997_playlist.json");

                            // The nested PendingIntent takes its own RequestCodes.next value,
                            // separate from the outer one's requestCode.
                            subIntent.putExtra(
                                "com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                            );

                            pendingIntent = PendingIntent.getService(this, requestCode, subIntent, 0);

                            if (pendingIntent != null) {
                                // If the cache service is running, just add the download request
                                if (cacheService != null) {
                                    // With a bound cache service, the PendingIntent is handed over
                                    // directly; otherwise the DOWNLOAD intent carries it with
                                    // AUTOPLAY set to true.
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // A null PendingIntent stops the request and shows the service
                                // error.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }  // if cacheable & not a live stream
                    } // if playlist isn't null

                    break;

                case MENU_PLAYBACK_TIME_REMOVE:
                    if (audioService != null && playlist != null) {
                        // For the current row the service also seeks to 0; for any other row only
                        // the stored value is reset, and only when the cache service is bound.
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // The item's uri is the cache key, and the stored value is set to
                                // 0 for it.
                                cacheService.setItemInt(playlist.getUri(index), 0);
                            }
                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setItemInt(playlist.getUri(index), 0);
                            refreshList = true;
                        }

                        // Redrawing shows the cleared value in the row.
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_DELETE_CACHE_FILE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // A bound cache service deletes the item at once; otherwise a DELETE
                            // intent carries the uri to the service.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;

                // Unknown group ids return the base class's answer instead of true.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }  // end onContextItemSelected

    /**
     * Fills the long-press menu for a valid row: track info when the item exists, then ringtone
     * (only with telephony), notification, alarm and share as their flags allow. Each entry puts
     * the action in the group id and the row index in the item id for onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item;

        // Invalid indexes leave the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);

            if (item != null) {
                // The header shows the track title; without an item, a generic title is used and
                // track info is not offered.
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(MENU_TRACK_INFO, /* uid */ index, /* order */ 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without telephony never see the ringtone entry, and setRingtoneFromItem
            // refuses TYPE_RINGTONE there as well.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, /* uid */ index, /* order */ 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION, /* uid */ index, /* order */ 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, /* uid */ index, /* order */ 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }  // end onCreateItemContextMenu

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and telephony for TYPE_RINGTONE. The first failing check shows its own toast;
     * if all pass, the item, folder and type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int type) {
        AudioItem item = null;

        // Storage is checked first, so an unmounted card reports that error even for an invalid
        // index.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams have no fixed file to use, so they are refused for every sound
                    // type.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is done by SetRingtoneService; its RINGTONE_SET or ERROR
                        // broadcast goes to SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }  // end setRingtoneFromItem

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException; every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int strId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(strId);
    }

    /**
     * The stored preference wins; because loadShuffleMode defaults to SEQUENTIAL, the fallbacks
     * below are reached only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        // Fallback order: the local playlist's mode, then the service's mode, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Use the service's shuffle mode if there is no playlist
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same rule as getShuffleMode: the stored repeat mode, which defaults to OFF, wins over the
     * playlist and service values.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;

        repeatMode = loadRepeatMode();

        // Null only when getPrefs returned null; the fallbacks are then the playlist, the service,
        // then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // Use the service's repeat mode if there is no playlist
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Legacy dialog factory: the track-info dialog gets a newly inflated view kept in
     * trackInfoView, and the progress dialog cancels the running lookup when dismissed by back or
     * outside touch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater trackInfoFactory = LayoutInflater.from(this);
                // trackInfoView is replaced each time the dialog is created, so
                // updateTrackInfoViews and onSaveInstanceState always use the current dialog's
                // views.
                trackInfoView = trackInfoFactory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder =
                    new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops updateTrackInfoViews and
                                // onSaveInstanceState from touching the closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = trackInfoBuilder.create();
                break;

            case PROGRESS_GETTING_TRACK_INFO_DIALOG:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, drops the item, and removes
                // the dialog so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Nothing happens when no task is stored, as after an IOException that
                        // already cleared it.
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For the progress dialog it starts the lookup that fits the
        // item: a live stream, a bundled asset, or a file path.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Refills the track-info views with the current fields each time the dialog is
                // shown.
                updateTrackInfoViews();
                break;

            case PROGRESS_GETTING_TRACK_INFO_DIALOG:
                // trackInfoItem is set by the context menu or restored after recreation; null
                // leads to the error runnable.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams use StreamInfoTask on the stream uri only when isNewHtml
                    // reports the uri as new; otherwise the dialog opens with empty metadata right
                    // away.
                    if (audioItem.type.isLiveStream()) {
                        // Check if track info changed
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            // The listener gets this activity and the item so it can call
                            // showTrackInfo when the task finishes.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio552997_StreamInfoListener(this, audioItem));
                            trackInfoTaskRef = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            // With empty metadata, setTrackInfo uses only the item's title and
                            // description.
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        Audio552997_TrackInfoListener assetListener = new Audio552997_TrackInfoListener(this, audioItem);
                        // Bundled assets are opened through AssetManager.openFd; other uris go to
                        // FileInfoTask as paths.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(assetListener);
                            trackInfoTaskRef = assetInfoTask;
                            try {
                                String filename = audioItem.uri;
                                String directory = playlist != null ? playlist.folder : null;
                                // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a
                                // null or empty folder leaves the uri unchanged.
                                if (directory != null && !"".equals(directory)) {
                                    filename = directory + "/" + filename;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, for instance a compressed asset.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException ex) {
                                // On failure the lookup state is cleared and the show-info
                                // runnable is posted for the item.
                                ex.printStackTrace();
                                trackInfoTaskRef = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio552997_ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // The uri is passed to FileInfoTask as the path to read.
                            FileInfoTask fileInfoTask = new FileInfoTask(assetListener);
                            trackInfoTaskRef = fileInfoTask;
                            fileInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // Without an item, the error runnable is posted instead of starting a
                        // task.
                        handler.post(new Audio552997_TrackInfoErrorRunnable(this));
                    }
                }

                break;

            default:
                break;
        }  // end switch
    }  // end onPrepareDialog()

    /**
     * Updates this screen from the playback service's broadcasts, ignoring all of them while the
     * service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action, errors included, is ignored unless the service is on this screen's
            // playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

                // valueOf throws when the extra is missing or names an unknown state.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        // updateControls also restarts the once-per-second progress loop, which
                        // stops while paused.
                        updateControls();  // includes updatePlayPauseButtons()
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pausing starts the blinking time; Playing, Preparing and Stopped stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // While preparing, the title shows the service's now-playing text, the pause
                    // button appears, and the position resets to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // A stop clears the title to "" unless it already shows no_track, so the
                    // placeholder is not replaced by empty text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Example: a title of "Song" becomes ""; a title of no_track stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Redraw current track and play icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after any state change so row icons follow the playback
                // state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when the seek bar has been looked up; a
                // missing extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. Non-empty text is replaced by "" when
                // the service is stopped and the title is not no_track, so a stopped service does
                // not leave a stale title.
                String text = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";  // clear text on service stop
                    }
                }
                // Runs for every outcome of the two checks above, so statusText always follows the
                // broadcast.
                setTitle(text);
            } else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; the error stays until the next state
                // or text broadcast.
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Overwrite "No current track" message on error
                    setTitle(errorMessage);
                }
            }
        }
    }  // end public class AudioServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action);
            }
        }
    }  // end public class SetRingtoneReceiver

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the local one, gets
     * the stored modes, is merged into the service, and is shown. A missing saved file triggers an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean startedPlaylistIsLoading;

                // Computed before `playlist` is replaced, so it compares the service with the old
                // playlist: true when the service has none or already plays this one.
                startedPlaylistIsLoading = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Stored modes are read before the swap and applied to the new playlist, since the
                // manager's copy may carry other modes.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The playlist is taken from the manager's static holder, not from the broadcast
                // intent.
                loadedPlaylist = Audio552997_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // At this point `playlist` and the loaded playlist are the same object; the
                    // merge may set its current index and player state from the service.
                    mergeLoadedPlaylist(playlist);

                    // Rebuilds or updates the adapter and may start a pending autoplay.
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved again, which also gives the manager the merged
                    // current index.
                    savePlaylist();

                    // The service gets the new object only if it was already on this playlist or
                    // had none; a service playing something else keeps its playlist.
                    if (startedPlaylistIsLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Called after the handover, so the controls reflect the merged state and the
                    // blinker restarts for a paused track.
                    updateControls();
                    // Start blinking indicator if audio is paused
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file falls back to building the playlist again.
                expandPlaylist();
            } else if ("com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as LOADED without the extra save, since the EXPAND request already
                // asked the manager to save.
                boolean startedPlaylistIsExpanding;
                Playlist loadedPlaylist;

                // As for loading, this compares the service with the playlist from before the
                // swap.
                startedPlaylistIsExpanding = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Audio552997.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio552997.this.getShuffleMode();

                // Nothing changes when the manager has no playlist, but the animation still stops
                // below.
                loadedPlaylist = Audio552997_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeLoadedPlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Same handover rule as for a loaded playlist.
                    if (startedPlaylistIsExpanding) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist arrived, so the animation never stays on after an
                // EXPANDED broadcast.
                hideRefreshAction();
            }
            else if ("com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirenex.lagutherain.Audio552997.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The failure kind arrives as a PlaylistStatus name; valueOf throws on an unknown
                // name.
                String mode = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");

                if (mode != null) {
                    // Only ERROR_EXPANDING has a handler: it stops the refresh animation, while
                    // load and save errors leave the UI as it is.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(mode);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // Hands the loaded playlist to the service, keeping the service's current track
        private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
            // Both callers have already set `playlist` to loadedPlaylist, so the isIdentical check
            // compares the service's playlist with the new one.
            if (audioService != null && loadedPlaylist != null) {
                // With no service playlist, the new one is handed over directly with the default
                // index.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    if (!servicePlaylist.isIdentical(playlist)) {
                        // A service playing an unrelated playlist keeps it, and the method returns
                        // before any handover.
                        if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                            return;
                        }

                        // If the service's own index already points at the service's current item,
                        // that index is reused. Otherwise the item is searched in the loaded list,
                        // first as an item and then by uri.
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // Example: the service's index 3 holds item X while the service plays Y,
                        // so Y is looked up in the loaded list, found at 5, and 5 becomes the
                        // current index.
                        if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = loadedPlaylist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    // The uri lookup finds the track even when the loaded item
                                    // differs in other fields.
                                    currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }

                        // An index of -1, or one beyond the loaded list, leaves the loaded
                        // playlist's current index untouched.
                        if (loadedPlaylist.isValidIndex(currentIndex)) {
                            loadedPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The player state is copied even when the playlists are identical, so the
                    // loaded list reports the service's current state.
                    loadedPlaylist.playerState = audioService.getState();
                }
                // The service receives the merged playlist, including the case where the two were
                // already identical.
                audioService.setPlaylist(loadedPlaylist);
                audioService.startPosition = 0;
            }
        }  // mergeLoadedPlaylist
    }  // end public class PlaylistManagerReceiver
}
