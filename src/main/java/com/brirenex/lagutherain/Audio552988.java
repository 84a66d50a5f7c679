/*
 * Shows a playlist of tracks described by array resources in a RecyclerView, with a bar of
 * playback controls, and drives playback through a bound AudioService. A non-expandable playlist
 * is built directly from the resources in onCreate. An expandable one is loaded or expanded by the
 * Audio552988_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver and are merged with the service's playlist. onStart binds the audio and
 * cache services and registers three receivers; onStop unbinds and unregisters them and saves an
 * expandable playlist. A per-track context menu leads to sharing, a track-info dialog filled by
 * background lookups, and setting a track as a ringtone, notification or alarm sound behind a
 * write-settings step and a storage-permission step, while shuffle and repeat modes are stored in
 * shared preferences and pushed into both the local and the service playlists.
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
 * Shows a playlist defined in an array resource in the application, using a linear layout.
 */
public class Audio552988 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * One checker is shared by all instances; isParentReachable asks it about this activity with
	 * the "material" argument.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
	/**
	 * -1 means not yet resolved; onCreate looks it up once through AppInfo, and the share actions
	 * use it for the fallback "listening to" text when no track text exists.
	 */
	int appNameRes = -1;

	/**
	 * Request code of a sound-setting flow in progress (1 ringtone, 2 notification, 3 alarm,
	 * matching the context menu groups); -1 when none is pending. Every path that finishes or
	 * cancels the flow resets this and the next field together.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track index that the pending sound request is for, read back by onActivityResult and
	 * onRequestPermissionsResult after the asynchronous permission steps.
	 */
	private int pendingPermissionType = -1;

	private int toolbarColor;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Mirrors the text last put in the track title view; it is saved with the instance state and
	 * compared with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * One Toast is created lazily and reused by showToast, so repeated mode toggles replace its
	 * text instead of queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting value kept until applyColorTheme receives a body text color or finds a toolbar
	 * theme.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * True between onServiceConnected and onStop or a disconnect; together with serviceBinding it
	 * stops onStart and playTrackAt from binding twice and tells onStop whether unbindService is
	 * needed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Feature switches read by onCreateItemContextMenu and onContextItemSelected; a disabled sound
	 * or share action is neither offered nor performed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is shown in the toolbar with an icon; when false it is removed from
	 * the options menu.
	 */
	private boolean shareAsAction = true;
	/**
	 * Content view of the track info dialog (id 2), created in onCreateDialog;
	 * updateTrackInfoViews writes into it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView, reapplied after layout by
	 * updateTrackInfoViews and reset to 0 by prepareTrackInfoDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo text fields hold the last shown track details; they are saved and restored
	 * across recreation so the dialog can be refilled without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being looked up; non-null means the progress dialog (id 3) is
	 * pending. A value restored in onCreate counts as showing track info, which makes an
	 * expandable playlist load with a maximum age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background lookup started by onPrepareDialog; cancelled when the progress dialog is
	 * cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose URI equals this value is shown with empty metadata instead of being
	 * queried again; it is saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * True when the track arrays describe a playlist that has to be expanded by the playlist
	 * manager; it then decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate sets this false; when true, the first track is played once both the playlist and
	 * the service are available, after which it is cleared.
	 */
	private boolean autoPlayFirst;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, present only when refreshNeeded; while it is null showRefreshAction
	 * records its request in progressWhenReady instead.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu honours it, and it is saved with the instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists and
	 * saved with the instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private PlaylistLoader pendingLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on every blink tick so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean timeBlinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Started when playback of this playlist is paused and stopped by stopTimeBlink, which leaves
	 * the time view visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Blink the time text view when paused
			if (currentTimeView != null) {
				// The view takes the state given by the flag, then the flag flips, so ticks
				// alternate: visible, invisible, visible.
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index requested through the "AutoPlayTrack" extra on a fresh launch; -1 means none. It
	 * is consumed once, either when the service connects or when the adapter is refreshed with the
	 * service available.
	 */
	private int pendingAutoPlayIndex = -1;

	/**
	 * Polls the service once a second while it plays, moving the seek bar and current time text;
	 * refreshPlaybackUi starts the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int seekPos = audioService.getCurrentPosition();
				// -1 means the service cannot report a position; the bar receives -1 and the text
				// falls back to "0:00".
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
				else {
					seekBar.setProgress(seekPos);
					setCurrentTime("0:00");
				}

				// The runnable reposts itself only while the service is playing, so a pause or
				// stop ends the polling until refreshPlaybackUi starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Builds the "listening to" share text for a track
	private String formatNowPlayingText(AudioItem track) {
		// Returns an empty string for a null track or one with neither title nor URI, which lets
		// callers substitute the app name. Example: title "Song", artist "A", no album, year
		// "1999" gives "Song (A, 1999)" inside the listening_to string.
		String titleText = "";
		if (track != null) {
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artistText = track.artist, albumText = track.album, yearText = track.year;
				boolean hasArtist = (artistText != null && artistText.length() > 0);
				boolean hasAlbum = (albumText != null && albumText.length() > 0);
				boolean hasYear = (yearText != null && yearText.length() > 0);
				// Present fields are joined with ", " in the order artist, album, year; a title
				// with only album "B" becomes "Song (B)", and a title with none of the three stays
				// as it is.
				if (hasArtist || hasAlbum || hasYear) {
					titleText = trackTitle + " (";
					if (hasArtist) {
						titleText += artistText;
						if (hasAlbum) {
							titleText += (", " + albumText);
						}
						if (hasYear) {
							titleText += (", " + yearText);
						}
					}
					else if (hasAlbum) {
						titleText += albumText;
						if (hasYear) {
							titleText += (", " + yearText);
						}
					}
					else if (hasYear) {
						titleText += yearText;
					}
					titleText += ")";
				}
				else {
					titleText = trackTitle;
				}
				// For remote tracks the URI follows the text after a space, so the shared text
				// carries the stream's address.
				if (track.isRemote()) {
					if (titleText.length() > 0) {
						titleText += " ";
					}
					titleText += track.uri;
				}
			}
			else {
				// Without a title, the URI alone is used when it is non-empty.
				String uriText = track.uri;
				if (uriText != null && uriText.length() > 0) {
					titleText = track.uri;
				}
			}
		}
		// Only non-empty text is wrapped in the listening_to format, so an empty result stays
		// detectable.
		return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
	}

	/**
	 * Second step of setting a sound: records the request and track index in the pending fields,
	 * then either asks for storage write permission (showing a rationale dialog first when the
	 * platform advises it) or, if already granted, sets the sound right away. The permission
	 * answer arrives in onRequestPermissionsResult with permRequest as the request code.
	 */
	private void requestStorageThenSetSound(int permRequest, int id) {
		pendingPermissionRequest = permRequest;
		pendingPermissionType = id;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dlg, int btn) {
						switch (btn) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field because this callback
								// runs after the dialog is answered.
								ActivityCompat.requestPermissions(Audio552988.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;
							// Cancel and any other button end the flow; the pending fields are
							// cleared so a later permission result does nothing.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Canceled
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}},
					new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permRequest);
			}
		}
		else {
			// Maps request codes to RingtoneManager types exactly as onRequestPermissionsResult
			// does; any other code sets nothing but still clears the pending fields.
			switch (permRequest) {
				case 1:
					setItemAsSound(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(id, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	// A connection to the audio service, used to access the media player
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance is taken from the binder's serviceRef; the playback UI is
			// refreshed right away so the controls show the service's state.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// Ensure "now playing" indicator blinks
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
					AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}

			// Reconciles playlists: a non-empty service playlist that is the same playlist
			// replaces the local instance so both share indices and states; an empty or missing
			// service playlist receives the local one; a different non-empty service playlist is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist svcList = audioService.getPlaylist();
				if (svcList != null && svcList.size() != 0) {
					// Use the service's playlist if it is the same one
					if (playlist.isSamePlaylist(svcList)) {
						playlist = svcList;
						// Each handover sets startPosition to 0 and turns autoplay off, the same
						// as the other places that give the service a playlist.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcList);
						}
					}
				}
				else {
					// Save local playlist as new service playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// An index requested by the launch intent takes priority over autoPlayFirst; both
				// are cleared so the autoplay happens only once.
				if (pendingAutoPlayIndex >= 0) {
					playTrackAt(pendingAutoPlayIndex);
					pendingAutoPlayIndex = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// A connection to the audio caching service, used to access the cache manager
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// After binding, the shared "audio_cache.dat" cache is selected and then
			// mergeAndDelete is called with this activity's own cache file name.
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio552988_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A disconnect also drops the pending loader.
			pendingLoader = null;
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return Audio552988.parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio552988_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first because the base activity sets the content view that the
		// lookups below rely on; the LocalBroadcastManager is taken before onStart registers
		// receivers with it.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio552988_activity_title);

		boolean wasTrackInfoShowing = false;

		// The controls bar is inflated from its stub; View.NO_ID leaves the inflated root's own id
		// untouched, and a failed inflation hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are cached in fields when found; updatePlayPauseButtons repeats the same lazy
		// lookup.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Clicking the shuffle and repeat buttons is like making selections from the options menu
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Initialize list layout
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of the list itself when item contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameResId(this);
		}

		// Restore previous state, if any
		if (savedInstanceState != null) {
			// Restoring track info state: a saved lookup item marks the info dialog as wanted even
			// if showingTrackInfo was false, which later forces a fresh playlist load with maximum
			// age 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasTrackInfoShowing = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				wasTrackInfoShowing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the track title indicator text from before
			statusText = savedInstanceState.getString("StatusText");
			// The restored title text is shown before the service connects, so the bar does not go
			// blank during recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for new intent
		Intent intent = getIntent();
		// Intent extras are read only on a fresh launch; a recreated activity ignores them so
		// rotation does not restart autoplay.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the playlist manager is already loading or expanding, no new request is started;
		// its result still arrives through the receiver registered in onStart.
		if (!Audio552988_PlaylistManager.isLoadingOrExpanding(this)) {
			// Build or load the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio552988_track_types,
					R.array.Audio552988_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), or 0 when
				// track info was showing.
				long maxAge = (showingTrackInfo || wasTrackInfoShowing ? 0 : 24 * 60 * 60 * 1000);
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable playlist is built synchronously from the four array resources
				// with the fixed id "Audio552988/playlist_7", which expandPlaylist also uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio552988/playlist_7";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Audio552988_track_files, R.array.Audio552988_track_titles,
						R.array.Audio552988_track_descriptions, R.array.Audio552988_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// Loading or expanding, so check for playlist and refresh button accordingly
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio552988_track_types,
						R.array.Audio552988_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The refresh progress is shown only while expanding, not while merely loading.
			if (Audio552988_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Set tint colors and theme-specific colors
		applyColorTheme(-1);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving the scroll position on every pause lets restoreListScroll return to it after the
		// adapter is refreshed.
		saveListPosition();

		retainingConfig = false;

	}

	@Override
	public void onStart() {
		super.onStart();

		// Player type is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			// serviceBinding is set before bindService so a repeated onStart before the connection
			// arrives does not bind a second time.
			serviceBinding = true;
			Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; onStop unbinds it unconditionally.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receive future state updates
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brirenex.lagutherain.broadcast.STATE_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Receive ringtone service updates
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Receive playlist updates
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brirenex.lagutherain.Audio552988.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio552988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio552988.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.lagutherain.Audio552988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.lagutherain.Audio552988.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// With no service connected yet this shows the default state: disabled seek bar, "0:00"
		// times and the no_track title.
		refreshPlaybackUi();

	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int bodyTextColor) {
		// -1 means no status bar color was supplied; otherwise the controls bar background takes
		// it.
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;
			LinearLayout completeItem = (LinearLayout)findViewById(R.id.music_controls);
			if (completeItem != null) {
				completeItem.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(bodyTextColor);
	}

	/**
	 * A bodyTextColor of -1 means no color was given. The toolbar theme then supplies one if it
	 * exists; otherwise accentColor keeps its current value. The icon color is the theme's
	 * secondary text color, or the accent without one.
	 */
	private void applyColorTheme(int bodyTextColor) {
		if (bodyTextColor == -1) {
			// Check for a toolbar theme and apply default colors if possible
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			accentColor = bodyTextColor;
		}

		// The icon color begins as the accent and is replaced by the theme's inactive variant of
		// the accent when a toolbar theme exists.
		iconColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		// Apply colors to embedded controls
		ImageView imageItem = (ImageView)findViewById(R.id.play);
		if (imageItem != null) {
			imageItem.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageItem = (ImageView)findViewById(R.id.pause);
		if (imageItem != null) {
			imageItem.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textItem = (TextView)findViewById(R.id.track_title);
		if (textItem != null) {
			textItem.setTextColor(accentColor);
		}
		textItem = (TextView)findViewById(R.id.time_current);
		if (textItem != null) {
			textItem.setTextColor(accentColor);
		}
		imageItem = (ImageView)findViewById(R.id.prev);
		if (imageItem != null) {
			imageItem.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageItem = (ImageView)findViewById(R.id.next);
		if (imageItem != null) {
			imageItem.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageItem = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageItem != null) {
			imageItem.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageItem = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageItem != null) {
			imageItem.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textItem = (TextView)findViewById(R.id.time_total);
		if (textItem != null) {
			textItem.setTextColor(accentColor);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved here unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio552988_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A running cache sync is cancelled so it does not outlive the bound cache service.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind only if a bind was issued; resetting both flags lets the next onStart bind again.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// The blink is stopped and the cached title view and seek bar are dropped, so the next
		// refresh looks them up again.
		stopTimeBlink();

		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh progress and clears progressWhenReady.
		hideRefreshAction();
	}

	private void requestSettingsThenSetSound(int permRequest, int id) {
		// First step on platforms that require it: after confirmation, the system write-settings
		// screen opens with request code 50, and onActivityResult continues to the storage step
		// using the pending fields recorded here.
		pendingPermissionRequest = permRequest;
		pendingPermissionType = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dlg, int btn) {
				switch (btn) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names the package whose write-settings page is opened.
						intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Canceled
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}},
				new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dlg) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button argument;
		// dismissing with back or outside touch goes to the cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 50 comes from requestSettingsThenSetSound; the result code is not
			// consulted, the write permission itself is checked again instead.
			case 50:
				if (canWriteSettings()) {
					// The flow continues only if the pending request was not cleared in the
					// meantime.
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
						requestStorageThenSetSound(pendingPermissionRequest, pendingPermissionType);
					}
				}
				else {
					// User did not grant permission
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;
			default:
				break;
		}
		// The base class receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Check for necessary permission for step 2 of setting ringtone, notification, or alarm sound
	private boolean canWriteSettings() {
		// Below API 23 (Marshmallow) there is no runtime check, so writing is allowed.
		return Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// Codes 1 to 3 are the storage requests from requestStorageThenSetSound; an empty
		// grantResults array means the request was cancelled and counts as denied.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Pending state is cleared for every request code, handled or not.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is shown as a toolbar action with its icon when shareAsAction is set.
		if (shareAsAction) {
			// Move share to the action list
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshNeeded; a progress request made before the
		// menu existed is honoured now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Share text priority: the prepared service's now-playing text unless it is the
			// no_track placeholder, plus a remote item's URI; otherwise the local playlist's
			// current track; otherwise "listening to" with the app name.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0 && !titleText.equals(
							getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, titleText);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item3 = playlist.getCurrentItem();
					shareText = formatNowPlayingText(item3);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText) ;
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				// Stop is sent to the service as a start command carrying its stop action; without
				// a service nothing happens, but the item still counts as handled.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved first so that the adapter refresh after expansion returns
			// to it.
			case R.id.refresh:
				// Save list position so it can be restored after refreshing the adapter
				saveListPosition();

				// Refresh the playlist
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes need a local playlist; without one the item falls through to the
				// base class.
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
		}
		return (handled ? handled : super.onOptionsItemSelected(item));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check marks reflect the modes from getPlaylistMode and getRepeatMode, which read the
		// saved preferences first.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleItem = shuffleMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				MenuItem repeatItem = null;
				Playlist.RepeatMode repeat = getRepeatMode();
				// Repeat-off is the default choice.
				int id = R.id.repeat_mode_off;
				switch (repeat) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				repeatItem = repeatMenu.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when a context menu item is selected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids carry the track index and group ids carry the action; the sound and share
		// groups match those added in onCreateItemContextMenu.
		final int allOptionsId = -1;
		Intent intent = null;
		int id = item.getItemId();
		// Did the user choose "All" or a specific track?
		if (id != allOptionsId) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Each sound type goes to the storage step directly when writing settings is
				// allowed, and to the write-settings step first otherwise.
				case 1: // Set ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetSound(1, id);
						}
						else {
							requestSettingsThenSetSound(1, id);
						}
					}
					break;
				case 2: // Set notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetSound(2, id);
						}
						else {
							requestSettingsThenSetSound(2, id);
						}
					}
					break;
				case 3: // Set alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetSound(3, id);
						}
						else {
							requestSettingsThenSetSound(3, id);
						}
					}
					break;
				case 4: // Share
					// Shares the chosen track's text, falling back to the app name; a missing item
					// or playlist gives an error toast instead.
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(id);
							if (item2 != null) {
								String shareText = formatNowPlayingText(item2);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameRes));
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
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 14: // Play highlighted item
				case 15: // Play selected item
					playTrackAt(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause playback
					// Pause is sent only when the service holds this playlist and the chosen track
					// is its current one.
					if (audioService != null && playlist != null) {
						boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlaylistPlaying && playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // Stop playback
					if (audioService != null && playlist != null) {
						boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlaylistPlaying && playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(
									audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// For the current track of the playing list, playback seeks to 0 and, if the cache
				// is bound, the item's cache integer is set to 0; for other tracks only the cache
				// integer is reset. Rows are refreshed only when something was done.
				case 18: // Choose not cached
					if (audioService != null && playlist != null) {
						boolean performedAction = false;
						boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlaylistPlaying && playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setItemInt(playlist.getUri(id), 0);
							}
							performedAction = true;
						}
						else if (cacheService != null) {
							cacheService.setItemInt(playlist.getUri(id), 0);
							performedAction = true;
						}
						if (performedAction) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Download and play: a play intent for this track is wrapped in a PendingIntent
				// and handed to the cache download, so playback can be started once the download
				// is done. Live streams and non-downloadable items are skipped.
				case 11: // Download and play
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							int requestId = RequestCodes.next();
							Playlist plist2 = playlist;
							String title = item2.title;
							intent = new Intent(
									"com.brirenex.lagutherain.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", id);
							intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
							if (plist2 != null) {
								intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID",
										plist2.id);
							}
							intent.putExtra(
									"com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
									Audio552988_PlaylistManager.getActionPrefix());

							// Set the playlist title if provided
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
							}

							Intent loadIntent = Audio552988_PlaylistManager.createLoadIntent(
									this, "Audio552988_playlist.json");
							// The play intent also carries a PendingIntent that loads the saved
							// playlist file; each PendingIntent gets its own request code from
							// RequestCodes.next().
							intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent playIntent = PendingIntent.getService(this, requestId,
									intent, 0);

							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD intent carrying the URI and the
							// autoplay intent.
							if (playIntent != null) {
								if (cacheService != null) {
									cacheService.download(item2.uri,
											false, true, playIntent);
								}
								else {
									// Start the background service to download the track
									intent = new Intent(
											"com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.brirenex.lagutherain.extra.FROM_URI", item2.uri);
									intent.putExtra(
											"com.brirenex.lagutherain.extra.AUTOPLAY", true);
									intent.putExtra(
											"com.brirenex.lagutherain.extra.AUTOPLAY_INTENT",
											playIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // Download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						// Plain download: the same two routes as above without autoplay, again
						// skipping live streams.
						if (item2 != null && item2.isDownloadable()) {
							if (!item2.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(item2.uri);
								}
								else {
									// Start the background service to download the track
									intent = new Intent(
											"com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.brirenex.lagutherain.extra.FROM_URI", item2.uri);
									intent.putExtra(
											"com.brirenex.lagutherain.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13: // Stop downloading
					// Cancelling a download needs the bound cache service.
					if (playlist != null && cacheService != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;
				case 19: // Delete cached
					// Deletes the cached copy directly when the cache is bound, otherwise through
					// a DELETE intent to the cache service.
					if  (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item2.uri);
							}
							else {
								// Start the background service to delete the track
								intent = new Intent(
										"com.brirenex.lagutherain.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.brirenex.lagutherain.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					break;
				// Stores the track and shows the progress dialog; onPrepareDialog starts the
				// actual lookup.
				case 6: // Track info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							trackInfoItem = item2;
							showDialog(3);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Handled groups return true even when the feature was disabled and nothing was done.
			return true;
		}

		// Id -1 ("All") is left to the base class.
		return super.onContextItemSelected(item);
	}

	private void refreshPlaylistAdapter() {
		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only swap in the new playlist.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio552988);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list position after refreshing adapter
		restoreListScroll();

		// Start playback if pending autoplay index is good
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayIndex >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(pendingAutoPlayIndex);
				}
				else {
					if (audioService.isPaused()) {
						if (!isCurrentPlaylist) {
							playTrackAt(pendingAutoPlayIndex);
						}
					}
				}
				pendingAutoPlayIndex = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(0);
				}
				else {
					if (audioService.isPaused()) {
						if (!isCurrentPlaylist) {
							playTrackAt(0);
						}
					}
				}
				autoPlayFirst = false;
			}
		}

	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the playlist manager to read the saved playlist file if it is younger than the
		// given age; the answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
		// expandPlaylist.
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552988.PlaylistManager.action.LOAD",
				null, this, Audio552988_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552988_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	private void expandPlaylist() {
		// An empty playlist with the fixed id, current modes and owner class is stored as the
		// manager's current playlist before the EXPAND request starts; the request names the four
		// track arrays and asks for saving afterwards. Progress shows until PLAYLIST_EXPANDED or
		// an ERROR_EXPANDING error.
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552988.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio552988_PlaylistManager.class);

		// Build and store the empty playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio552988/playlist_7";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist plist = builder.build();
		Audio552988_PlaylistManager.setCurrentPlaylist(plist);

		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio552988_track_files);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio552988_track_titles);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio552988_track_descriptions);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio552988_track_types);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552988_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Hands a fresh playlist to the service while keeping the service's current track. A
	 * non-identical service playlist that is a different playlist makes it return without touching
	 * the service.
	 */
	private void mergePlaylist(Playlist freshList) {
		if (audioService != null) {
			if (freshList != null) {
				Playlist svcList = audioService.getPlaylist();
				if (svcList != null) {
					if (!svcList.isIdentical(playlist)) {
						if (!svcList.isSamePlaylist(freshList)) {
							return;
						}

						// Update the current track index
						int currentTrackIndex = svcList.getCurrentIndex();
						boolean gotIndex = false;
						if (currentTrackIndex != -1) {
							AudioItem currentTrack = svcList.getItem(currentTrackIndex);
							if (AudioItem.areSame(currentTrack, audioService.getCurrentItem())) {
								gotIndex = true;
							}
						}
						if (!gotIndex) {
							int audioIndex = -1;
							AudioItem audioTrack = audioService.getCurrentItem();
							if (audioTrack != null) {
								audioIndex = freshList.indexOf(audioTrack);
								if (audioIndex == -1) {
									audioIndex = freshList.indexOfUri(audioTrack.uri);
								}
							}
							currentTrackIndex = audioIndex;
						}

						// An index of -1 or out of range leaves the fresh list's current index as
						// it was.
						if (freshList.isValidIndex(currentTrackIndex)) {
							freshList.setCurrentIndex(currentTrackIndex);
						}
					}
					// The fresh list takes the service's playback state whenever the service has a
					// playlist, including the identical case that skips the index work.
					freshList.playerState = audioService.getState();
				}

				// Save local playlist as new service playlist
				audioService.setPlaylist(freshList);
				audioService.startPosition = 0;

			}
		}
	}

	private void savePlaylist() {
		// The manager reads the playlist to save from its static current playlist, so it is set
		// before the SAVE request is started; the file name matches the one used for load and
		// expand.
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552988.PlaylistManager.action.SAVE",
				null, this, Audio552988_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552988_playlist.json");
		Audio552988_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Progress dialog shown during a track info lookup; cancelling it stops a running
			// task, forgets the item and removes the dialog so the next showDialog(3) builds and
			// prepares it again.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog2) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}});
				dialog = progressDialog;
				break;
			case 2:
				// The inflated view is kept in trackInfoView for updateTrackInfoViews; OK and
				// cancel both clear showingTrackInfo so a later recreation does not reopen the
				// dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog2, int which) {
								showingTrackInfo = false;
							}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog2) {
								showingTrackInfo = false;
							}});
				AlertDialog alert = builder.create();
				dialog = alert;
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
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			TextView textItem = (TextView)
					trackInfoView.findViewById(R.id.title_text);
			if (textItem != null) {
				// Title is always shown, with a placeholder when empty; each other detail's
				// heading, divider and text are shown only when its value is non-empty and removed
				// from layout otherwise.
				textItem.setText((trackInfoTitle != null &&
						trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title)));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)
					trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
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

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)
					trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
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

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)
					trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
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

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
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

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)
					trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// The scroll offset is applied in a posted runnable, after the description has
					// been laid out; applying it earlier would scroll within content that is not
					// yet measured.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
							}});
					}
				}
			}
			else {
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
	/**
	 * Called after onCreateDialog and before the dialog is shown
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Id 2 refills the views only while showing; id 3 starts the lookup that suits the track
		// type.
		switch (id) {
			case 2: {
				if (showingTrackInfo) {
					updateTrackInfoViews();
				}
				break;
			}
			case 3: {
				if (trackInfoItem != null) {
					AudioItem item = trackInfoItem;
					final AudioItem trackItem = item;
					// Live streams are queried with a StreamInfoTask unless their URI equals
					// lastBadHtml, in which case empty metadata is shown directly.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							Audio552988_StreamInfoListener metadataListener = new Audio552988_StreamInfoListener(this, trackItem);
							StreamInfoTask task = new StreamInfoTask(metadataListener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else {
							StreamMetadata metadata = StreamMetadata.empty();
							showTrackInfo(item, metadata);
						}
					}
					else {
						trackInfoItem = item;
						Audio552988_TrackInfoListener trackInfoListener = new Audio552988_TrackInfoListener(this, trackItem);
						// Asset tracks are opened through the AssetManager, with the playlist
						// folder prefixed when set; folder "music" and URI "a.mp3" open
						// "music/a.mp3".
						if (item.isAsset()) {
							// Asset track
							AssetInfoTask task = new AssetInfoTask(trackInfoListener);
							trackInfoTask = task;

							try {
								String assetPath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								AssetFileDescriptor fd = getAssets().openFd(assetPath);
								task.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Audio552988_ShowTrackInfoRunnable(this, item));
								}
								return;
							}
						}
						else {
							// Other tracks are looked up from their URI by a FileInfoTask.
							FileInfoTask task = new FileInfoTask(trackInfoListener);
							trackInfoTask = task;

							// Use media player to fetch track metadata
							task.execute(item.uri);
						}
					}
				}
				else {
					// With no item to look up, the progress dialog is removed by a posted
					// runnable, after it has been shown rather than while it is being prepared,
					// and the failure is told.
					if (handler != null) {
						handler.post(new Audio552988_TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	private static String getEventName() {
		// Always returns "audio_event": "Audio" lowercased is "audio", then "_" and "event" are
		// appended.
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Lookups report here; the dialog work is posted to the handler, which was created with the
	 * activity and so runs on its thread.
	 */
	void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
		clearTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String statusText;
					// Null or the shared empty metadata (compared by reference) gives the plain
					// track title and no status text.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = track.title;
						statusText = "";
					}
					else {
						// Otherwise the stream's song title follows the track title after two line
						// separators, and the status text has five lines: online or offline,
						// current and unique listeners, peak, maximum and bitrate. A status of 0
						// yields the offline string.
						String lineSep = System.getProperty("line.separator");
						// A status of 0 counts as offline, anything else as online.
						boolean isOnline = (metadata.status != 0);
						trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
								track.title + lineSep + lineSep + metadata.getSongTitle() :
								track.title);
						statusText =
								getString(
										(isOnline ? R.string.metadata_status_online :
												R.string.metadata_status_offline)) + lineSep +
										getString(R.string.metadata_current_listeners,
												metadata.currentListeners, metadata.uniqueListeners) + lineSep +
										getString(R.string.metadata_peak_listeners,
												metadata.peakListeners) + lineSep +
										getString(R.string.metadata_max_listeners,
												metadata.maxListeners) + lineSep +
										getString(R.string.metadata_bitrate,
												metadata.bitrate);
					}
					trackInfoShoutcast = statusText;
					// Artist, album and year are cleared, so only title, status and description
					// appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					// Views that already exist are filled at once; setting showingTrackInfo before
					// showDialog(2) also makes onPrepareDialog refill them, and the scroll offset
					// is reset to the top first.
					updateTrackInfoViews();
					showingTrackInfo = true;
					prepareTrackInfoDialog();
					showDialog(2);

					isNewBadHtml(track.uri);
				}});
		}
	}

	/**
	 * Forgets the finished track info request.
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

	// True if the URL is set and isn't the one that last failed
	private boolean isNewBadHtml(String urlText) {
		// A null URL is never new; with lastBadHtml null every non-null URL is new.
		return (urlText != null && !urlText.equals(lastBadHtml));
	}

	/**
	 * Sets the local current index even when nothing else happens; the item is fetched from the
	 * adapter, so recyclerView must have been set in onCreate.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter rawAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (rawAdapter != null ?
				(AudioItem) rawAdapter.getItem(index) :
				null);

		if (item != null) {
			if (audioService != null) {
				// The service receives this playlist and a play command for the index; the cached
				// title view is dropped so the next title update looks it up again.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				// Start the audio service to play the track at the requested position
				Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
				startService(intent);

				trackTitleView = null;

				// Bind to the service if needed, or refresh the controls if already bound
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// The local list is reshuffled when shuffle is chosen; the service's list gets the same
		// mode and is shuffled only when its order differs from the local one or there is no local
		// list.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcList;
		if (audioService != null) {
			svcList = audioService.getPlaylist();
		}
		else {
			svcList = null;
		}
		if (svcList != null) {
			// Apply mode to playlist in service
			svcList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !svcList.hasSameOrder(playlist) : true)) {
				svcList.shuffle();
			}
		}
		updateShuffleIcon(mode);

		// The mode is saved by enum name under "PLAYLIST_MODE", which loadPlaylistMode reads back;
		// commit writes synchronously.
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Shuffle shows the icon in the accent color; sequential resets the shuffle drawable and uses
	 * the icon color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = iconColor;
			int resId = R.drawable.ic_shuffle_black_24dp;
			switch (mode) {
				case SHUFFLE:
					color = accentColor;
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(
							getResources().getDrawable(resId));
					color = iconColor;
					break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

		// The mode goes to the service first, then the local list, the icon and the "REPEAT_MODE"
		// preference.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// Make sure the playlist uses the new mode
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
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageItem = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageItem != null) {
			int resId = R.drawable.ic_repeat_black_24dp;
			int color = iconColor;
			// One-track repeat uses the repeat-one drawable in the accent color, all-tracks the
			// plain repeat drawable in the accent color, and off the plain drawable in the icon
			// color; the final SRC_IN filter decides the tint.
			switch (mode) {
				case ONE_TRACK:
					imageItem.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					imageItem.setImageDrawable(
							getResources().getDrawable(resId));
					imageItem.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				case OFF:
				default:
					imageItem.setImageDrawable(
							getResources().getDrawable(resId));
					color = iconColor;
					break;
			}
			imageItem.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void restoreListScroll() {
		int itemIndex = 0;
		// getPreferences is this activity's private file, separate from the player preferences
		// that hold the modes; index 0 is used when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			itemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is completely visible, for example an empty list, and is stored as
			// 0.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			itemIndex = (itemIndex != -1) ? itemIndex : 0;

			// Save current scroll position to preferences
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				android.content.SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);

					// Save the playlist state
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPlayerPrefs() {
		// Shuffle and repeat modes live in this shared preferences file.
		return getSharedPreferences("com.brirenex.lagutherain.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Called when a playlist track is clicked
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called when a playlist track context menu is created
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Builds the menu only for a valid index: info in group 6, ringtone in group 1 only with
		// telephony, then notification, alarm and share in groups 2 to 4. The item id is the track
		// index, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				int infoId = 0x06;
				menu.add(infoId, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(0x01, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(0x02, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(0x03, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(0x04, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean hasTelephony() {
		// Check if telephony hardware is present, or return true if not able to tell
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid non-live item, and
	 * telephony for ringtones; each failure shows a toast naming the sound type. Success starts
	 * SetRingtoneService with the item, folder and type, whose result broadcasts go to
	 * SetRingtoneReceiver.
	 */
	private void setItemAsSound(int index, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {

				// Get the AudioItem object
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (item != null) {

					// Can't set live stream as ringtone
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// Use service to update ringtone on background priority thread
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True when the service holds this playlist, whether it is playing, paused or stopped.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Updates the state of the play/pause selection according to
	 * the current track position and audio service state.
	 */
	private void updatePlayPauseButtons(boolean visible) {
		// Exactly one of play and pause is visible; pause appears only when the argument is true
		// and the service holds this playlist.
		boolean playing = visible && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the saved state still has the
		// title.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeText);
	}

	private void refreshPlaybackUi() {
		// Refresh seek bar to show either total time or the progress towards total time
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With this playlist in the service the bar is enabled; if prepared, its maximum is
			// the duration and the position and times are filled, with -1 shown as "0:00".
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed from the service when no view is cached, no text is
					// known or the placeholder is showing.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// Ensure track info is set correctly
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeText;
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.format(seekPosition);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);

					int duration = audioService.getDuration();
					timeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(timeText);

					// Start progress bar
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress polling while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from the code arrive with
						// fromUser false and are ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									// Seeking goes to the service only for this playlist, while
									// the time text follows the drag whenever a service exists.
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Set default seek position and total time
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private String getSoundTypeName(int type) {
		int resId;
		// Callers pass only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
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
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	private void stopTimeBlink() {
		// Leaves the time view visible in case the blink stopped on an invisible tick.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasCachedFile(String uriString) {
		// True only with a bound cache service, a non-empty string and an existing file at the
		// path the cache returns for it.
		boolean canAccess = false;
		if (cacheService != null) {
			if (uriString != null && uriString.length() > 0) {
				String filePath = cacheService.getItemPath(uriString);
				File cachedFile = new File(filePath);
				canAccess = cachedFile.exists();
			}
		}
		return canAccess;
	}

	private static boolean isStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private void showRefreshAction() {
		// Expands the refresh item's action view when the menu exists; otherwise the request is
		// remembered for onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate; the dialog scroll offset is taken from the live
		// view only while the info dialog is showing.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Store the track title indicator's text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a restart, an expandable playlist is expanded again if the manager's last status
		// was EXPANDED, or reloaded with a one-day age (86,400,000 ms) if it was SAVED; other
		// statuses start nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio552988_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is in progress until the next onPause.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Any pending track info lookup is cancelled and the service reference dropped before the
		// base class tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		int id;
		if (view != null) {
			id = view.getId();
			// Play hands this playlist to the service and plays its current index, or 0 with no
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					// Start playing the current track or the first track, if none
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause playing the current track
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					// Stop playing the current track
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go to the service when it holds this playlist; otherwise only
				// the local current index moves and the rows are redrawn, and with no playlist an
				// error toast appears.
				if (isPlayingThisPlaylist()) {

					// Tell the audio player service to get the previous track
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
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

					// Tell the audio player service to get the next track
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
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
				// Shuffle toggles between sequential and shuffle and announces the new mode in a
				// toast.
				Playlist.ShuffleMode mode = getPlaylistMode();
				int messageId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					messageId = R.string.audio_shuffle_is_on;
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					messageId = R.string.audio_shuffle_is_off;
				}
				String message = getString(messageId);
				setShuffleMode(mode, message);
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				int messageId;
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
				// step.
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						messageId = R.string.repeating_current_song;
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						messageId = R.string.repeating_all_songs;
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						messageId = R.string.repeat_is_off;
						break;
					default:
						return;
				}
				String message = getString(messageId);
				setRepeatMode(mode, message);
			}
		}
	}

	/**
	 * The saved preference wins; because loadPlaylistMode supplies SEQUENTIAL as its default, the
	 * playlist and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = loadPlaylistMode();
		if (mode == null) {
			mode = ((playlist != null) ? playlist.shuffleMode : ((audioService != null) ?
					audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			mode = ((playlist != null) ? playlist.repeatMode : ((audioService != null) ?
					audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String playlistModeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// The same applies to a stored shuffle mode name that is not a ShuffleMode constant.
			playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}
		return playlistMode;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Receives SetRingtoneService results; both recognised actions lead to no change here.
			String action = intent.getAction();
			if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both outcomes compute, before the local playlist is replaced, whether the service
			// has no playlist or the same one, so the check compares against the previous local
			// list.
			if ("com.brirenex.lagutherain.Audio552988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist newPlaylist;

				// The service is synced to the loaded playlist if it has none or the same one
				boolean isSameServicePlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				// Local modes are read before the swap and written into the new list, so the
				// loaded list cannot override the user's shuffle and repeat choices.
				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				Playlist.ShuffleMode localShuffleMode = getPlaylistMode();

				newPlaylist = Audio552988_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Preserve local mode settings
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					mergePlaylist(playlist);

					refreshPlaylistAdapter();
					updateModeIcons();

					// Save merged list for next use
					savePlaylist();

					if (isSameServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					// Ensure "now playing" indicator blinks
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
							AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.brirenex.lagutherain.Audio552988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built by expansion.
				expandPlaylist();
			}
			else if ("com.brirenex.lagutherain.Audio552988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist newPlaylist;

				boolean isSameServicePlaylist =
						(audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				Playlist.ShuffleMode localShuffleMode = getPlaylistMode();

				newPlaylist = Audio552988_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Preserve local mode settings
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					mergePlaylist(playlist);

					refreshPlaylistAdapter();
					updateModeIcons();
					if (isSameServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Expansion has ended, so its progress is hidden even when no playlist came back.
				hideRefreshAction();
			}
			else if ("com.brirenex.lagutherain.Audio552988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.brirenex.lagutherain.Audio552988.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING hides the refresh progress; other error statuses are
					// ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Icons always follow getPlaylistMode and getRepeatMode, so they match the saved preferences.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this playlist, so another
			// playlist's playback cannot change these controls.
			if (!isPlayingThisPlaylist()) return;

			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName =
						intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Playing refreshes the bar and stops the blink; paused swaps to the play
					// button and starts blinking; preparing shows the new title and resets the
					// time; stopped resets the bar and times.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Clear current track title text on stop
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so their play indicators match.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seek bar for current track
				if (seekBar != null) {
					// Position broadcasts move the bar only when it is cached; a missing extra
					// counts as position 0.
					int seekPos = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText =
						intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder; a non-empty text received while the service
				// is stopped blanks the title unless the placeholder is already showing.
				if (titleText == null || titleText.length() == 0) {
					// Tell the user no track is playing or queued, instead of blank control
					titleText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() ==
						AudioService.PlaybackState.Stopped && statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					// Clear current track title text on stop
					titleText = "";
				}
				setTrackTitle(titleText);
			}
			else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
				String messageText =
						intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
				// Service errors appear in the title line.
				if (messageText != null) {
					// Show service error in title text
					setTrackTitle(messageText);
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
	 * Reconciles cache records with files on disk and with the player's state in the background,
	 * returning whether any record changed; the activity field must be set before execute because
	 * every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio552988 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean listChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {

				// Cache settings are read once per run.
				boolean useCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {

					// Check action from current track index, if any
					boolean currentListPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is in the service, an empty item stands in as the
					// current track, so no track of this list matches.
					AudioItem currentTrack = (currentListPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty());

					int trackCount = activity.playlist.size();
					for (int n = 0; n < trackCount; n++) {
						if (isCancelled()) break;

						AudioItem track = activity.playlist.getItem(n);
						if (track != null) {
							String uriString = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);

							// A record flagged as cached loses the flag when caching is off or its
							// file is gone; an unflagged DOWNLOADED record gets the flag if its
							// file exists, or drops to NONE otherwise.
							if (activity.cacheService.hasItem(uriString)) {
								CacheItem item = activity.cacheService.getCacheItem(uriString);
								if (item.cached) {
									if (!useCache || !activity.hasCachedFile(item.fileName)) {
										// Reset item's flag
										activity.cacheService.setItemFlag(uriString, false);
										listChanged = true;
									}
								}
								else {

									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										if (useCache && activity.hasCachedFile(item.fileName)) {
											activity.cacheService.setItemFlag(uriString, true);
										}
										else {
											activity.cacheService.setItemStatus(uriString,
													CacheItem.CacheState.NONE);
										}
										listChanged = true;
									}
								}

								CacheItem.CacheState state = item.state;
								// Queued items start downloading when auto download is on,
								// skipping live streams and items that cannot be downloaded.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {

									// Start queued downloads
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.downloadItem(track.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {

									// Reset track state if playing a different track
									if (!currentListPlaying || !isCurrentTrack) {
										activity.cacheService.setItemStatus(uriString,
												CacheItem.CacheState.STOPPED);
										listChanged = true;
									}
								}
							}

							// Set the state of the current track from the player
							if (currentListPlaying && isCurrentTrack) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}

								activity.cacheService.setItemStatus(uriString, state);
								listChanged = true;
							}
						}
					}
				}
				else {

					int trackCount = activity.playlist.size();
					for (int n = 0; n < trackCount; n++) {
						if (isCancelled()) break;

						AudioItem track = activity.playlist.getItem(n);
						if (track != null) {
							String uriString = track.uri;
							if (activity.cacheService.hasItem(uriString)) {
								CacheItem item = activity.cacheService.getCacheItem(uriString);
								if (item.cached) {
									if (!useCache || !activity.hasCachedFile(item.fileName)) {
										// Reset item's flag
										activity.cacheService.setItemFlag(uriString, false);
										listChanged = true;
									}
								}
								else {

									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										if (useCache && activity.hasCachedFile(item.fileName)) {
											activity.cacheService.setItemFlag(uriString, true);
										}
										else {
											activity.cacheService.setItemStatus(uriString,
													CacheItem.CacheState.NONE);
										}
										listChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
			}

			return listChanged;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when a record changed and the task was not cancelled.
			boolean listChanged = (Boolean)result;
			if (!isCancelled()) {
				if (listChanged) {
					if (activity.recyclerView != null) {
						// Refresh adapter to show changed download and play states
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
