/*
 * Shows a list of audio tracks with playback controls and drives a separately bound AudioService
 * that does the playing, plus an AudioCacheService for downloads. onCreate either builds the
 * playlist straight from resource arrays or, when the list is expandable, asks
 * Audio552691_PlaylistManager to load or expand it. The manager's broadcasts then hand the result
 * back through PlaylistManagerReceiver. onStart binds both services and registers the three local
 * receivers, and onStop undoes each of those steps. Playback state comes back from the service as
 * local broadcasts, which AudioServiceReceiver turns into seek bar, title and play/pause updates.
 * A per-track context menu sets ringtones, shares, shows a track info dialog or manages cached
 * downloads.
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

import com.brirenex.lagutherain.AudioService.PlaybackState;
import com.brirenex.lagutherain.CacheItem.CacheState;
import com.brirenex.lagutherain.Playlist.AdvanceReason;
import com.brirenex.lagutherain.Playlist.PlaylistBuilder;
import com.brirenex.lagutherain.Playlist.PlaylistSource;
import com.brirenex.lagutherain.Playlist.RepeatMode;
import com.brirenex.lagutherain.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The service binds asynchronously after onStart and an expandable playlist arrives later by
 * broadcast, so audioService and playlist can each be null while the activity is running.
 */
@SuppressWarnings("UnusedParameters")
public class Audio552691 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultFlag = true;
	/**
	 * Static, so one helper serves every instance; only isParentReachable consults it.
	 */
	private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();

	/**
	 * Ids for the managed dialogs: showDialog picks one, onCreateDialog builds it and
	 * onPrepareDialog fills it before it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Background colour received from onToolbarSwatchReady and painted onto the music controls
	 * bar.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle. It is kept even when the title view is missing, saved in
	 * the bundle, and compared with the no_track string to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * Null until audioConnection reports the bound service, and again after onDestroy; onStop
	 * unbinds but leaves the reference in place.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True from the cache connection's onServiceConnected until onStop or a disconnect.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop; its loops poll isCancelled, so cancelling ends them early.
	 */
	private CacheSyncTask cacheSync;
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog; updateTrackInfoViews and
	 * onSaveInstanceState skip their work while it is null.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog: captured in onSaveInstanceState, restored in
	 * onCreate, zeroed by prepareTrackInfoDialog and applied after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings are what the info dialog displays; setTrackInfo writes them and
	 * the bundle carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value restored in onCreate counts as a fetch in
	 * progress; clearTrackInfo or a cancel resets it.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri compared by isNewHtml: a live stream whose uri equals it gets no new stream info lookup,
	 * and its dialog shows empty metadata. Declared volatile, so a write on one thread is seen by
	 * reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Decides between building the list in onCreate and loading, saving and expanding it through
	 * the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to start track 0 once both playlist and service are ready; populateList and
	 * onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu entry whose expanded action view serves as the progress indicator; null before
	 * the menu is created and when needRefreshAction is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress that arrived before refreshMenuItem existed.
	 * onCreateOptionsMenu replays it, and the bundle keeps it across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh entry; only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up. OK, cancel and the saved bundle keep it in step, so
	 * a recreated activity knows to refill the dialog.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until AppInfo supplies the app-name string id used by the share text fallbacks.
	 */
	int appLabelId = -1;
	/**
	 * Ringtone request waiting on a permission step; -1 in both fields means none. Neither field
	 * is saved in the bundle.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Single Toast reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * Default tint until applyThemeColors replaces both colours from the theme or the toolbar
	 * swatch.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true,
	 * then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These four flags gate the context menu entries and the matching handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	@SuppressWarnings("FieldCanBeLocal")
	private boolean shareMenuVisible = true;
	/**
	 * Current phase of the time blink; the blinker runnable flips it on each run.
	 */
	private boolean textBlinkOn = false;
	/**
	 * Created with the constructing thread's looper, so runnables posted to it run on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none. populateList or
	 * onServiceConnected consumes it, whichever first sees both playlist and service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the audio service and reconciles playlists. If the service already holds the same
	 * list, the activity adopts the service's copy; if the service has none, it gets the
	 * activity's list.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service; its get() result can be null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Redraws the controls from the newly bound service before the playlist is reconciled.
			refreshPlaybackUi();

			// A paused track from this playlist is shown by blinking the current time.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused)
				startTextBlink();

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) { // service already has a playlist
					// Takes the service's instance itself, so index changes made by the service
					// show up in this activity's list and adapter.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// An empty or missing service playlist is replaced with the activity's list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the intent wins over autoPlayPending; both are cleared
				// once acted on, so the request fires only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Shuffle and repeat icons are refreshed even when there is no playlist yet.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service; onStart binds it and onStop unbinds it every time.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio552691_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheTask is dropped along with the connection.
			cacheTask = null;
		}
	};

	// toggles the current time view to make it blink
	private Blinker textBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the visibility and then the phase, so consecutive runs alternate
			// between visible and invisible. Nothing happens until the time view has been looked
			// up.
			if (currentTimeView != null) {
				if (textBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				textBlinkOn = !textBlinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Stops quietly when there is no service; refreshPlaybackUi starts the loop again.
			if (audioService == null)
				return;
			if (seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				// getCurrentPosition returns -1 when there is no position, and the label then
				// falls back to 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				// Reposts itself every second only while playing, so pausing or stopping ends the
				// loop after its next run.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * Determines whether the toolbar is enabled.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio552691_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onToolbarSwatchReady(int windowBackgroundColor, int windowForegroundColor) {
		// -1 means no swatch colour, and the controls bar keeps its background.
		if (windowBackgroundColor != -1) {
			toolbarColor = windowBackgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		// Always forwarded; -1 makes applyThemeColors fall back to the toolbar theme.
		applyThemeColors(windowForegroundColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks external storage, the playlist, the index, live streams and, for a ringtone,
	 * telephony, in that order, then hands the item, folder and type to SetRingtoneService.
	 * ringtoneType must be 1, 2 or 4, the values getSoundTypeName accepts; the toasts that name
	 * the sound type throw for any other value.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
			    this,
			    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
			    Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			// An invalid position leaves item null and ends in the could-not-get-item toast.
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(
				    this,
				    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
				    Toast.LENGTH_LONG).show();
				return;
			}
			// Type 1 is refused when hasTelephony reports no phone type.
			if (!hasTelephony() && ringtoneType == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
				    .show();
				return;
			}

			// The setting itself is done by SetRingtoneService; its RINGTONE_SET and ERROR
			// broadcasts are what SetRingtoneReceiver is registered for.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}

	/**
	 * Storage-permission step, reached after the write-settings step. Here ringtoneType is the
	 * menu group 1, 2 or 3, stored with the position so the permission callback can finish the
	 * request. Without the permission it either explains through a confirm dialog or asks
	 * directly; with it, it sets the sound at once and clears the pending pair.
	 */
	private void setSoundWithPermission(int ringtoneType, int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				    new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
						    // Only the positive button continues to the system prompt; negative,
						    // any other button and cancel all drop the pending request.
						    switch (which) {
						    case DialogInterface.BUTTON_NEGATIVE:
							    pendingRingtoneType = -1;
							    pendingTrackIndex = -1;
							    break;
						    case DialogInterface.BUTTON_POSITIVE: {
							    ActivityCompat.requestPermissions(Audio552691.this, new String[] { permission },
							        pendingRingtoneType);
							    break;
						    }
						    default: {
							    pendingRingtoneType = -1;
							    pendingTrackIndex = -1;
							    break;
						    }
						    }
					    }
				    }, new DialogInterface.OnCancelListener() {
					    @Override
					    public void onCancel(DialogInterface dialog) {
						    pendingRingtoneType = -1;
						    pendingTrackIndex = -1;
					    }
				    });
			} else
				ActivityCompat.requestPermissions(this, new String[] { permission }, ringtoneType); // ringtoneType = request code
		} else {
			// request codes 1-3 map to ringtone types 1, 2 and 4
			switch (ringtoneType) {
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

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Finishes the storage-permission prompt: only a non-empty, granted result sets the sound,
	 * using the index stored before the prompt. The pending pair is cleared afterwards whatever
	 * the outcome, even for request codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
		switch (requestCode) {
		case 1: {
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingTrackIndex, 1);
			break;
		}
		case 2: {
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingTrackIndex, 2);
			break;
		}
		case 3: {
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingTrackIndex, 4);
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResult);
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the WRITE_SETTINGS permission is granted at install, so only later
		// versions need the runtime check.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System
		    .canWrite(this);
	}

	/**
	 * Write-settings step: stores the request and offers the system screen for modifying system
	 * settings. Its result returns to onActivityResult under request code 50, which re-checks
	 * canWriteSettings and then continues with setSoundWithPermission.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		    new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				    switch (which) {
				    case DialogInterface.BUTTON_NEGATIVE:
					    pendingRingtoneType = -1;
					    pendingTrackIndex = -1;
					    break;
				    case DialogInterface.BUTTON_POSITIVE: {
					    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    // The package: uri opens that settings page for this application's
					    // package.
					    intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
					    startActivityForResult(intent, 50);
					    break;
				    }
				    default: {
					    pendingRingtoneType = -1;
					    pendingTrackIndex = -1;
					    break;
				    }
				    }
			    }
		    }, new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
				    pendingRingtoneType = -1;
				    pendingTrackIndex = -1;
			    }
		    });
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	    DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument;
		// dismissing with back goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; a read-only mount does not.
		return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored. One Toast is kept and shown again with the new text,
		// so a quick second message replaces the first instead of queuing behind it.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing only counts while the service is on this playlist, so a track from another list
		// leaves the play button showing. Exactly one of play and pause ends up visible.
		final boolean enabled = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (enabled)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (enabled)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the controls and list and restores saved UI state, then gets the playlist.
	 * Non-expandable tracks are built directly; otherwise Audio552691_PlaylistManager is asked for
	 * it, unless the manager is already loading or expanding, in which case its broadcast will
	 * deliver it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio552691_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if (view == null)
				viewStub.setVisibility(View.GONE);
		}

		// The buttons live in the layout just inflated from the stub, so they are looked up only
		// after inflation.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Declares that adapter changes never alter the RecyclerView's own size, so updates need
		// not relayout the view itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
			appLabelId = AppInfo.getAppNameResId(this);

		// A dialog that was showing, or a fetch that was pending, before recreation makes
		// gettingTrackInfo true; it changes the max age passed when loading below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// if starting new activity, only the intent will have requested
		// auto-play track
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, expandability is checked afresh. When it is busy, the playlist
		// will arrive by broadcast and only the refresh flags are set here.
		if (!Audio552691_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio552691_track_types, R.array.Audio552691_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86400000 ms, that is 24 hours, normally, and 0 when a track info
				// dialog was showing or being fetched.
				loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable tracks are built here, straight from the four resource arrays,
				// and shown at once.
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
				// The id must match the one in expandPlaylist so isSamePlaylist links rebuilt lists to
				// the service's copy.
				playlistBuilder.id = "Audio552691/playlist_0";
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio552691_track_files,
				    R.array.Audio552691_track_titles, R.array.Audio552691_track_descriptions,
				    R.array.Audio552691_track_types);
				playlistBuilder.source = PlaylistSource.AUTOMATIC;
				// need to get shuffle and repeat modes before tracks are played
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = this.getClass().getName();
				playlist = playlistBuilder.build();
				populateList();
			}
		} else {
			// After recreation playlistExpandable and needRefreshAction already came from the
			// bundle, so they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio552691_track_types,
				    R.array.Audio552691_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already in progress shows refresh progress now, or once the menu
			// exists.
			if (Audio552691_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
		    .getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyThemeColors to resolve colours from the toolbar theme; onToolbarSwatchReady
		// may tint again later.
		applyThemeColors(-1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code used by requestWriteSettingsPermission. When the permission is
		// now held, the stored request moves on to the storage-permission step; otherwise it is
		// dropped.
		if (requestCode == 50) {
			// need canWriteSettings() in case user didn't choose Allow
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running info lookup and forgets its item and the service before the
		// superclass tears down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Every pause writes the list scroll position and the playlist state to the activity's
		// preferences.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist the manager's saved status decides: EXPANDED runs
		// the expansion again and SAVED requests a load with a 24-hour max age; other statuses do
		// nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio552691_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistIfStale(86400000L);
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is written only when set, so a restore reads null otherwise and treats no
		// fetch as pending.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing; otherwise the
		// key is absent and onCreate restores 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds both services and registers the three local receivers; onStop reverses each of
		// these steps.
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bindService while a connection is pending; it stays set
		// until onStop clears it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, which lets the next onStart register again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio552691.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio552691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio552691.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.lagutherain.Audio552691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.lagutherain.Audio552691.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Draws the controls from the current audioService reference, which may still be the one
		// from before onStop; onServiceConnected redraws once the new binding arrives.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio552691_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// Cancels the cache sync before the cache binding is removed below; its loop reads
		// cacheService from this activity.
		if (cacheSync != null) {
			cacheSync.cancel(true);
			cacheSync = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		stopTextBlink();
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
		// Cached view references are dropped so the next lookup finds the current views.
		titleView = null;
		seekBar = null;
		// Collapses refresh progress and clears progressWhenReady.
		hideRefreshAction();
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
	 * Receives the playlist manager's results: a loaded or expanded list replaces the activity's
	 * playlist, a missing saved list triggers expansion, and an ERROR with status ERROR_EXPANDING
	 * hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brirenex.lagutherain.Audio552691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// hand the playlist to the service only if it had the same playlist
				boolean updateService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes come from preferences and overwrite whatever modes the loaded list
				// carried.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio552691_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's track position and player state onto the new list
					// before the UI is redrawn.
					syncServicePlaylist(playlist);

					populateList();
					updateModeIndicators();

					// After loading, the list is saved again through the manager with the modes
					// just applied.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused)
						startTextBlink();
				}
				return;
			}
			// No saved list could be loaded, so the list is rebuilt from the resource arrays.
			if ("com.brirenex.lagutherain.Audio552691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same handover as a load, without saving here, since the expand request already set
			// SAVE_AFTER_EXPANDING; refresh progress ends whether or not a list came back.
			if ("com.brirenex.lagutherain.Audio552691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// hand the playlist to the service only if it had the same playlist
				boolean updateService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio552691_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					populateList();
					updateModeIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
				return;
			}
			// PLAYLIST_SAVED needs no action here; only ERROR reaches the status check.
			if (!"com.brirenex.lagutherain.Audio552691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.brirenex.lagutherain.Audio552691.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringStatus = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					// valueOf throws IllegalArgumentException when the status string names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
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
	 * Turns the service's local broadcasts into UI updates. Every broadcast is dropped while the
	 * service is on another playlist, so that playlist's progress, titles and errors never reach
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and the pause button at position 0. Stopped resets
				// the bar and blanks the title unless it already reads no_track. Playing redraws
				// everything, and Paused shows play and starts the blink.
				switch (PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTextBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTextBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTextBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTextBlink();
					break;
				default:
					break;
				}
				// The list rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing.
					final int seekPosition = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. While the service is stopped, a
				// non-empty text is blanked unless the title already reads no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				} else
					nowPlayingText = getString(R.string.no_track);

				setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED needs no action; an ERROR shows its message in the title line when one
			// is present.
			if (!"com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)
					&& "com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Creates the adapter on first use and swaps its playlist afterwards, restores the saved
	 * scroll, then handles a pending autoplay. Before the service connects the autoplay part is
	 * skipped, and the request waits for onServiceConnected.
	 */
	private void populateList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio552691));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different list,
				// so it never overrides a pause on this list. The track request is consumed either
				// way: autoPlayTrack 2 with the service paused on this list plays nothing and
				// resets to -1.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(0);
			} else
				return;
			// Reached after either branch, so autoPlayPending is cleared as well.
			autoPlayPending = false;
		}
	}

	private void loadPlaylistIfStale(long milliseconds) {
		// Asks the manager to load the saved JSON playlist with a max age in milliseconds;
		// PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
		Intent intent = new Intent(
		    "com.brirenex.lagutherain.Audio552691.PlaylistManager.action.LOAD",
		    null, this, Audio552691_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552691_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
		    "com.brirenex.lagutherain.Audio552691.PlaylistManager.action.SAVE",
		    null, this, Audio552691_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552691_playlist.json");
		// The list is not in the intent; it is parked in the manager's static current playlist,
		// which must be set before the service is started.
		Audio552691_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Gives the manager an empty playlist shell with this activity's id and modes, plus the
		// ids of the four resource arrays to fill it from. Refresh progress stays up until the
		// EXPANDED or ERROR_EXPANDING broadcast arrives.
		Intent intent = new Intent(
		    "com.brirenex.lagutherain.Audio552691.PlaylistManager.action.EXPAND",
		    null, getApplicationContext(), Audio552691_PlaylistManager.class);

		PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
		playlistBuilder.id = "Audio552691/playlist_0";
		playlistBuilder.source = PlaylistSource.AUTOMATIC;
		// need to get shuffle and repeat modes before tracks are played
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = this.getClass().getName();
		Audio552691_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552691_track_files);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
		    R.array.Audio552691_track_titles);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		    R.array.Audio552691_track_descriptions);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		    R.array.Audio552691_track_types);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552691_playlist.json");

		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	// copies position and state of a playing version of the same playlist to the new one
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. When the service holds no list it
		// simply receives the new one; when it holds a different playlist it is left alone.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// isIdentical is checked against the playlist field, which callers have already
				// set to newPlaylist; when the service has that very list, only its player state
				// is copied.
				if (!servicePlaylist.isIdentical((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// try to preserve track if currently playing or paused
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service list's index is trusted only when it points at the item the
					// service is actually playing; otherwise the new list is searched by item and
					// then by uri. For example, index 3 holding another item leads to indexOf of
					// the playing item, and -1 from both searches leaves the new list's index
					// unchanged.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							trackIndex = newPlaylist.indexOf(currentAudioItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
						} else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The player state is copied whenever the service holds a list.
				newPlaylist.playerState = audioService.getState();
			}
			// Reaching this line always leaves the service holding the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showRefreshAction() {
		// Expands the refresh action view as a progress indicator or, with no menu yet, sets
		// progressWhenReady so onCreateOptionsMenu does it later.
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else
			pending = true;
		progressWhenReady = pending;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	private boolean isPlayingCurrentPlaylist() {
		// Many UI updates and service commands here check this first.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// A missing key gives OFF, so this is null only when getPrefs returns null; valueOf throws
		// for a stored name with no matching constant.
		return prefs == null ? null : RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
		    RepeatMode.OFF.name()));
	}

	private ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs == null ? null : ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
		    ShuffleMode.SEQUENTIAL.name()));
	}

	private SharedPreferences getPrefs() {
		// Private preference file holding REPEAT_MODE and PLAYLIST_MODE; list scroll state lives
		// separately, in getPreferences.
		return getSharedPreferences("com.brirenex.lagutherain.AudioActivity",
		    Context.MODE_PRIVATE);
	}

	private ShuffleMode getShuffleMode() {
		// A saved preference wins; the playlist, the service and finally SEQUENTIAL are fallbacks
		// used only when no preference file is available.
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private RepeatMode getRepeatMode() {
		// Same order as getShuffleMode: preference, playlist, service, then OFF.
		RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	private void restoreListScroll() {
		// Reads from the activity's own preferences, where saveListState writes listIndex; 0 when
		// none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and it is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The player state name and current index are stored as well, but only
						// when a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously on the calling thread.
					editor.commit();
				}
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the active tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
				    R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
				    R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
				    R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this,
				    R.attr.colorPrimary));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
				    R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Applies a repeat mode to the service, the playlist, the icon and the preference file;
		// the menu passes a null message, so only the button path shows a toast.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		// SHUFFLE only changes the tint and keeps whichever drawable the view already has.
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(
				    R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(
				    R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// Writes the mode to both lists and to the preference file. Turning shuffle on shuffles
		// the activity's list, and the service's list as well unless hasSameOrder reports it
		// already matches the activity's list.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the share item pinned as an action with its icon, or removes it. The refresh item
		// stays only when needRefreshAction is set, and a remembered progress request is replayed
		// now that the item exists.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Repeat items need a playlist. Shuffle items report not handled after applying the mode,
		// so the superclass also sees them.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else
				handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else
				handled = false;
			break;
		case R.id.share: {
			// Share text prefers the service's now-playing text plus a remote item's uri, then the
			// playlist's current item, then a generic message naming the app.
			String shareText = "";
			if (audioService != null && audioService.isPrepared()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0
				        && !nowPlayingText.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, nowPlayingText);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0)
						shareText = shareText + " ";
					shareText = shareText + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			String text = shareText.length() == 0
			        ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId)) : shareText;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			// Stop goes to the service as a start command carrying its own stop action.
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entries that match the current modes each time the menu is shown.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				MenuItem checkedItem = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
				    : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = submenu.findItem(repeatModeId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void refreshPlaybackUi() {
		// Looks the seek bar up again on every call. Without a service on this playlist everything
		// resets to a disabled bar, 0:00 and no_track. Otherwise the bar spans the duration, shows
		// the current position, restarts the progress loop while playing and gets a seek listener.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTextBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's units are whatever getDuration and getCurrentPosition return, the
					// same values TimeFormatter formats.
					seekBar.setMax(audioService.getDuration());

					// set title if not done already
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalDuration = audioService.getDuration();
					// A duration of -1, as with the position, shows 0:00.
					if (totalDuration != -1)
						setTotalTime(TimeFormatter.format(totalDuration));
					else
						setTotalTime("0:00");

					// set up progress updater
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only if the service is still on this list when
						// the drag happens; the label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The play and pause buttons follow the service's current playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the saved bundle and later
		// comparisons see the latest title.
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void playTrack(int trackIndex) {
		// Marks the track current, looks the item up through the adapter, then sends the whole
		// list and a play command with the index to the service. Nothing is sent when there is no
		// adapter, item or service.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(
			    audioService.getPlayAction(), null, Audio552691.this, audioService.getClass());
			playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Cleared so the next setTrackTitle looks the view up again.
			titleView = null;

			// Binding with the play intent covers the case where the service was not bound yet;
			// onServiceConnected will then redraw the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlaybackUi();
		}
	}

	private void startTextBlink() {
		if (textBlinker != null)
			textBlinker.start();
	}

	private void stopTextBlink() {
		// Needs the time view to exist; stopping also leaves it visible whatever phase the blink
		// was in.
		if (textBlinker != null && currentTimeView != null) {
			textBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCacheFileAvailable(String fileName) {
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives for that name.
		return cacheService != null && fileName != null && fileName.length() > 0
		        && new File(cacheService.getItemPath(fileName)).exists();
	}

	private boolean isNewHtml(String checkHtml) {
		// True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
		return checkHtml != null && !checkHtml.equals(lastBadHtml);
	}

	private void applyThemeColors(int windowForegroundColor) {
		// -1 resolves the active colour from the toolbar theme's primary text colour, and any
		// other value is used directly; with no toolbar theme both colours keep their previous
		// active value. Play, pause, skip buttons and both time labels take the active colour,
		// while shuffle and repeat take the inactive one until updateModeIndicators tints them
		// again.
		if (windowForegroundColor == -1) {
			int overallIconThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (overallIconThemeResId != 0)
				activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, overallIconThemeResId));
		} else
			activeIconColor = windowForegroundColor;

		inactiveIconColor = activeIconColor;
		int controlIconThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (controlIconThemeResId != 0)
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, controlIconThemeResId), activeIconColor);

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeIconColor);
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(activeIconColor);
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null)
			prevImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null)
			nextImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null)
			shuffleImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
			repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(activeIconColor);
	}

	@Override
	public void onClick(View view) {
		// Dispatches the control buttons. Play always pushes the activity's list to the service
		// first, so it also switches the service over from another playlist.
		if (view == null)
			return;

		switch (view.getId()) {
		case R.id.play: {
			if (audioService == null)
				return;

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			Intent intent1 = new Intent(
			    audioService.getPlayAction(),
			    null, Audio552691.this,
			    audioService.getClass());
			// Plays the list's current index, or 0 without a playlist.
			intent1.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent1.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			startService(intent1);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			return;
		}

		case R.id.pause: {
			if (audioService == null)
				return;

			Intent intent1 = new Intent(
			    audioService.getPauseAction(),
			    null, Audio552691.this,
			    audioService.getClass());
			startService(intent1);

			return;
		}

		case R.id.stop: {
			if (audioService == null)
				return;

			Intent intent1 = new Intent(audioService.getStopAction(), null,
			    Audio552691.this, audioService.getClass());
			startService(intent1);

			return;
		}

		case R.id.prev: {
			// With the service on this list, prev and next go to the service; otherwise they only
			// move this list's selection and redraw the rows, without playing.
			if (isPlayingCurrentPlaylist()) {
				Intent intent1 = new Intent(
				    audioService.getPreviousAction(),
				    null, Audio552691.this,
				    audioService.getClass());
				startService(intent1);
			} else {
				if (playlist == null) {
					Toast.makeText(Audio552691.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			return;
		}

		case R.id.next: {
			if (isPlayingCurrentPlaylist()) {
				Intent intent2 = new Intent(
				    audioService.getNextAction(),
				    null, Audio552691.this,
				    audioService.getClass());
				startService(intent2);
			} else {
				if (playlist == null) {
					Toast.makeText(Audio552691.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			return;
		}

		case R.id.indicator_shuffle: {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			return;
		}

		case R.id.indicator_repeat: {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			return;
		}

		default:
			return;
		}
	}

	void showTrackInfo(AudioItem item, StreamMetadata result) {
		// Clears the pending request at once and posts the dialog work to handler, which runs it
		// on the thread that created the activity, so this method can be called from other
		// threads. The progress dialog is removed before the info dialog is shown.
		clearTrackInfo();
		if (handler != null) {
			final AudioItem theItem = item;
			final StreamMetadata theResult = result;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(theItem, theResult);
					updateTrackInfoViews();
					// On the first showing trackInfoView does not exist yet, so
					// updateTrackInfoViews above does nothing; onPrepareDialog, seeing
					// showingTrackInfo, fills the freshly created view.
					showingTrackInfo = true;
					prepareTrackInfoDialog();
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(theItem.uri);
				}
			});
		}
	}

	/** Forgets the finished track info request. */
	void clearTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/** Readies the track info dialog to open at the top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	private void setTrackInfo(AudioItem item, StreamMetadata result) {
		String shoutcast;
		// Metadata counts only when it is not the shared empty instance. The title then gains the
		// song title after two line separators, so item Radio with song Tune gives Radio, a blank
		// line, then Tune. A status block is built too: online when status is non-zero, then
		// listeners, peak, maximum and bitrate on separate lines.
		if (result != null && result != StreamMetadata.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
			String onlineText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String currentListenersText = getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners);
			String peakListenersText = getString(R.string.metadata_peak_listeners,
					result.peakListeners);
			String maxListenersText = getString(R.string.metadata_max_listeners,
					result.maxListeners);
			String bitRateText = getString(R.string.metadata_bitrate,
					result.bitrate);
			shoutcast = onlineText + eol + currentListenersText + eol + peakListenersText + eol + maxListenersText + eol + bitRateText;
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked, so their dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Builds the text "listening to" wraps around. Present album, artist and year are joined in
	 * that order inside parentheses. For example, title "Intro", album "Live" and artist "Band"
	 * give "Intro (Live, Band)". With no title, the uri stands in. The result passes through the
	 * listening_to string, and is empty when the inner text is.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) { // currently playing file has title metadata
				// build enhanced version of track title
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;

				boolean albumExists = trackAlbum != null && trackAlbum.length() > 0;
				boolean artistExists = trackArtist != null && trackArtist.length() > 0;
				boolean yearExists = trackYear != null && trackYear.length() > 0;

				if (albumExists || artistExists || yearExists) {
					// start with track and open parenthesis
					trackTitle += " (";

					// create output string
					if (albumExists) {
						trackTitle += trackAlbum;
						if (artistExists)
							trackTitle += ", " + trackArtist;
						if (yearExists)
							trackTitle += ", " + trackYear;
					} else if (artistExists) {
						trackTitle += trackArtist;
						if (yearExists)
							trackTitle += ", " + trackYear;
					} else if (yearExists)
						trackTitle += trackYear;

					// close parenthesis
					trackTitle += ")";
				}

				// add link and separator
				if (audioItem.isRemote()) {
					// Remote items also get their uri after a space, so title Intro becomes Intro,
					// a space, then the uri.
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += audioItem.uri;
				}
				nowPlayingText = trackTitle;
			} else { // no metadata title for selected file
				String fileUri = audioItem.uri;
				if (fileUri != null && fileUri.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}

		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	private static String getAnalyticsEventName() {
		// Always yields audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackPosition) {
		// Each entry's group id names the action and its item id carries the track position, which
		// onContextItemSelected decodes. Menu.NONE is 0, so group n is simply n. The ringtone
		// entry also requires telephony.
		if (playlist != null && playlist.isValidIndex(trackPosition)) {
			AudioItem item = playlist.getItem(trackPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(Menu.NONE | 6, trackPosition, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasTelephony())
				menu.add(Menu.NONE | 1, trackPosition, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(Menu.NONE | 2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(Menu.NONE | 3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(Menu.NONE | 4, trackPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu; -1 goes to the
		// superclass.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		Intent intent;
		AudioItem audioItem;
		switch (item.getGroupId()) {
		// Groups 1 to 3 run the write-settings step first when needed, then the storage-permission
		// step, passing the group number as the ringtone request code.
		case 1: {
			if (ringtoneAllowed) {
				if (canWriteSettings())
					setSoundWithPermission(1, trackIndex);
				else
					requestWriteSettingsPermission(1, trackIndex);
			}
			break;
		}
		case 2: {
			if (notificationAllowed) {
				if (canWriteSettings())
					setSoundWithPermission(2, trackIndex);
				else
					requestWriteSettingsPermission(2, trackIndex);
			}
			break;
		}
		case 3: {
			if (alarmAllowed) {
				if (canWriteSettings())
					setSoundWithPermission(3, trackIndex);
				else
					requestWriteSettingsPermission(3, trackIndex);
			}
			break;
		}
		case 4: {
			if (shareAllowed) {
				String shareText;
				intent = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						shareText = buildNowPlayingText(audioItem);
						// An item with neither title nor uri shares the generic message naming the
						// app.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else
						Toast.makeText(Audio552691.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(Audio552691.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
			}
			break;
		}
		case 6: {
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(trackIndex);
				if (infoItem != null) {
					pendingItem = infoItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		}
		case 11: {
			if (playlist != null) {
				AudioItem cacheAudioItem = playlist.getItem(trackIndex);
				// Only downloadable, non-live items can be cached.
				if (cacheAudioItem != null && cacheAudioItem.isDownloadable() && !cacheAudioItem.type.isLiveStream()) {
					// Each PendingIntent takes a request code from RequestCodes.next();
					// PendingIntents with equal intents and equal request codes are treated as the
					// same one.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = cacheAudioItem.title;
					// The play intent carries the track index, playlist id, manager prefix, title
					// and a PendingIntent that loads the saved playlist file; the whole intent is
					// then wrapped in the PendingIntent handed over with the download.
					Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",
					        null, this, AudioService.class);
					playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
					        Audio552691_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
					Intent loadIntent = Audio552691_PlaylistManager.createLoadIntent(this, "Audio552691_playlist.json");
					playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
					        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (autoPlayIntent != null) {
						// A bound cache service is called directly; otherwise the same download is
						// requested through a DOWNLOAD intent carrying the autoplay extras.
						if (cacheService != null)
							cacheService.download(cacheAudioItem.uri, false, true, autoPlayIntent);
						else {
							intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", cacheAudioItem.uri);
							intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
							intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		case 12: {
			if (playlist != null) {
				AudioItem cacheAudioItem = playlist.getItem(trackIndex);
				if (cacheAudioItem != null && cacheAudioItem.isDownloadable() && !cacheAudioItem.type.isLiveStream()) {
					// Same two routes as above, without autoplay.
					if (cacheService != null)
						cacheService.downloadItem(cacheAudioItem.uri);
					else {
						intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
						    null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", cacheAudioItem.uri);
						intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		}
		case 13: {
			// Cancelling needs the bound cache service; without it nothing happens.
			if (playlist != null && cacheService != null) {
				AudioItem cacheAudioItem = playlist.getItem(trackIndex);
				if (cacheAudioItem != null)
					cacheService.cancelDownload(cacheAudioItem.uri);
			}
			break;
		}
		case 14:
		case 15: {
			playTrack(trackIndex);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			break;
		}
		case 16: {
			if (audioService == null || playlist == null)
				break;

			// Pause and stop act only when the service is on this list and the chosen row is its
			// current track.
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent1 = new Intent(audioService.getPauseAction(), null,
				    Audio552691.this, audioService.getClass());
				startService(intent1);
			}
			break;
		}
		case 17: {
			if (audioService == null || playlist == null)
				break;

			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent1 = new Intent(
				    audioService.getStopAction(),
				    null, Audio552691.this,
				    audioService.getClass());
				startService(intent1);
			}
			break;
		}
		case 18: {
			if (audioService == null || playlist == null)
				break;

			boolean updateList = false;

			// For the current track the service seeks to 0. For any track, a bound cache service
			// also gets setItemInt with 0 for that track's uri, and the rows redraw only if one of
			// these ran.
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				audioService.seekTo(0);
				if (cacheService != null)
					cacheService.setItemInt(playlist.getUri(trackIndex), 0);
				updateList = true;
			} else if (cacheService != null) {
				cacheService.setItemInt(playlist.getUri(trackIndex), 0);
				updateList = true;
			}
			if (updateList) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			break;
		}
		case 19: {
			if (playlist != null) {
				AudioItem cacheAudioItem = playlist.getItem(trackIndex);
				if (cacheAudioItem != null) {
					if (cacheService != null)
						cacheService.deleteItem(cacheAudioItem.uri);
					else {
						intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE",
						    null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", cacheAudioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when its guard skipped the work.
		return true;
	}

	/**
	 * Background pass that brings the cache service's records in line with the playlist and the
	 * files on disk. The activity field must be set before execute, since doInBackground
	 * dereferences it at once; a true result makes onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio552691 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsUpdate = false;

			// Needs both a playlist and a cache service; the loops below check isCancelled before
			// each item.
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean autoCache = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean plist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist playing, an empty item is compared instead, so no row
					// counts as now playing.
					AudioItem nowPlayingItem = plist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem cacheAudioItem = activity.playlist.getItem(i);
						if (cacheAudioItem == null)
							continue;
						String fileUri = cacheAudioItem.uri;
						boolean nowPlayingFile = cacheAudioItem.isSameAs(nowPlayingItem);
						if (activity.cacheService.hasItem(fileUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);
							// A cached item loses its flag when auto-caching is off or its file is
							// gone.
							if (cacheItem.cached) {
								if (!(autoCache && activity.isCacheFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(fileUri, false);
									needsUpdate = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (autoCache && activity.isCacheFileAvailable(cacheItem.fileName))
									activity.cacheService.setItemFlag(fileUri, true);
								else
									activity.cacheService.setItemStatus(fileUri, CacheState.NONE);
								needsUpdate = true;
							}
							CacheState cacheState = cacheItem.state;
							// With auto-download on, a queued item that is downloadable and not
							// live starts downloading. Otherwise a PLAYING or STREAMING record
							// that is not the service's current track is set to STOPPED.
							if (autoDownload && cacheState == CacheState.QUEUED) {
								if (cacheAudioItem.isDownloadable() && !cacheAudioItem.type.isLiveStream())
									activity.cacheService.downloadItem(cacheAudioItem.uri);
							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
							        && (!plist || !nowPlayingFile)) {
								activity.cacheService.setItemStatus(fileUri, CacheState.STOPPED);
								needsUpdate = true;
							}
						}
						// The service's current track is marked STREAMING or PLAYING while
						// playing, and PAUSED while paused, on every pass.
						if (plist && nowPlayingFile) {
							if (activity.audioService.isPlaying()) {
								activity.cacheService.setItemStatus(fileUri,
								    activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								needsUpdate = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(fileUri, CacheState.PAUSED);
								needsUpdate = true;
							}
						}
					}
				} else {
					// Without the audio service only the cached flag is reconciled, and no
					// playback states change.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem cacheAudioItem = activity.playlist.getItem(i);
						if (cacheAudioItem == null)
							continue;
						String fileUri = cacheAudioItem.uri;
						if (activity.cacheService.hasItem(fileUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);
							if (cacheItem.cached) {
								if (autoCache && activity.isCacheFileAvailable(cacheItem.fileName))
									continue;
								activity.cacheService.setItemFlag(fileUri, false);
							} else {
								if (cacheItem.state != CacheState.DOWNLOADED)
									continue;
								if (autoCache && activity.isCacheFileAvailable(cacheItem.fileName))
									activity.cacheService.setItemFlag(fileUri, true);
								else
									activity.cacheService.setItemStatus(fileUri, CacheState.NONE);
							}
							needsUpdate = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return needsUpdate;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsUpdate = (Boolean) result;
			// A cancelled task skips the redraw.
			if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The progress dialog's cancel stops the lookup and removes the dialog, so the next
		// showDialog builds a fresh one; the info dialog keeps its inflated view in trackInfoView.
		Dialog dialog;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling acts only while a lookup task exists.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		case DIALOG_TRACK_INFO: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			    .setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog1, int which) {
				        // Closing by OK or by cancel clears showingTrackInfo, so the saved state
				        // no longer asks for the dialog.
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
		}

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Fills the track info dialog's views from the stored fields; does nothing until the
	 * dialog's view exists.
	 */
	void updateTrackInfoViews() {
		// Each of the five sections after the title shows its heading, divider and text only when
		// its string is non-empty, and hides all three otherwise.
		if (trackInfoView != null) {
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
				textView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
				    getString(R.string.track_has_no_title) : trackInfoTitle);

			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The saved scroll is applied in a post so it runs after the new text is laid
					// out; it is restored only when a description is shown.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Before the progress dialog shows, this starts the lookup that matches the pending item:
		// stream info for live streams, asset metadata for packaged assets, and file metadata
		// otherwise. Each task goes into pendingTask, so cancel and onDestroy can reach it.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem infoItem = pendingItem;
			if (infoItem != null) {
				if (infoItem.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml gets no lookup and is shown with
					// empty metadata.
					if (isNewHtml(infoItem.uri)) {
						pendingItem = infoItem;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio552691_StreamInfoListener(this, infoItem));
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[] { infoItem.uri });
						return;
					}
					showTrackInfo(infoItem, StreamMetadata.empty());
					return;
				}
				pendingItem = infoItem;
				Audio552691_TrackInfoListener metadataListener = new Audio552691_TrackInfoListener(this, infoItem);
				if (infoItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					pendingTask = assetTask;
					try {
						String fileName = infoItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets are opened under the playlist folder when one is set: folder
						// tracks and uri a.mp3 give tracks/a.mp3, while an empty or missing folder
						// uses the uri alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio552691_ShowTrackInfoRunnable(this, infoItem));
						}
						return;
					}
				}
				FileInfoTask streamTask = new FileInfoTask(metadataListener);
				pendingTask = streamTask;
				streamTask.execute(new String[] { infoItem.uri });
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed and the
			// failure is told.
			if (handler != null) {
				handler.post(new Audio552691_TrackInfoErrorRunnable(this));
			}
			break;
		}

		case DIALOG_TRACK_INFO:
			// The info dialog is refilled only while showingTrackInfo is set.
			if (showingTrackInfo) {
				updateTrackInfoViews();
			}
			break;
		}
	}
}
