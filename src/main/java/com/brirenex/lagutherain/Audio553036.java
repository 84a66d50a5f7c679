/*
 * Shows one audio playlist with playback controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies of tracks. The
 * playlist is either built directly from resource arrays or, when it can be expanded, loaded,
 * expanded and saved by Audio553036_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. Services are bound and receivers registered in onStart and released
 * in onStop. AudioServiceReceiver and updateSeekAndControls keep the title, seek bar and
 * play/pause buttons in step with the service, but only while the service holds a playlist with
 * this one's identity. Context menu entries set a track as ringtone, notification or alarm after
 * permission checks, show track details in a dialog, share text, or start cache downloads.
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
 * Acts as the click listener for the control buttons and as the item click and context menu source
 * for PlaylistAdapter rows; the adapter passes row positions, which are used directly as playlist
 * indexes.
 */
public class Audio553036 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Keys in the file returned by getSettingsPreferences. Each stores the name() of a Playlist
	 * enum and is read back with valueOf, so a stored name that matches no constant makes valueOf
	 * throw.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private final static String ACTIVITY_TYPE = "Audio";

	/**
	 * Given to every playlist this activity builds: the fixed one in onCreate and the placeholder
	 * handed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio553036/playlist_37";

	/**
	 * Group ids for the context menu. onCreateItemContextMenu adds one entry per group with the
	 * track index as item id, and onContextItemSelected switches on the group and reads the index
	 * back from the item id. The values 1 to 3 are also passed as request codes to
	 * setAsSoundWithPermission and the permission request, which map them back to the ringtone,
	 * notification and alarm types.
	 */
	private static final int TRACK_INFO_ITEM = 6;
	private static final int RINGTONE_ITEM = 1;
	private static final int NOTIFICATION_ITEM = 2;
	private static final int ALARM_ITEM = 3;
	private static final int SHARE_ITEM = 4;

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * An item id of -1 carries no track index, so such items go straight to the base class.
	 */
	private static final int MENU_ID_NONE = -1;
	/**
	 * Request code for the system write-settings screen. onActivityResult recognises the return by
	 * it, and it stays apart from the codes 1 to 3 used for the storage permission.
	 */
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * On each cache service connection the current file is selected first, then the older file is
	 * merged into it and deleted, so entries recorded under the older name carry over.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CACHE_FILE_OBSOLETE = "Audio553036_cache.dat";

	private static boolean defaultEnabled = true;
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	// State flags
	boolean showingTrackInfo;
	/**
	 * serviceBinding is set when bindService is issued and serviceBound when the connection
	 * arrives. onStart binds only when both are false, which keeps repeated starts from binding
	 * twice, and onStop unbinds when either is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean timeVisible = false;
	/**
	 * When true, the first track is played once both a playlist and the service are available.
	 * onCreate resets it to false, and onServiceConnected and refreshList clear it after use.
	 */
	private boolean playFirstOnConnect;
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	// Player state
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private Toast toast = null;

	// Track info
	String infoTitle;
	String infoArtist;
	String infoArtistHeading;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Track whose details the progress dialog is fetching. It is kept in the instance state so
	 * that onPrepareDialog finds it again after the activity is recreated.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	private View infoView;
	private String statusText;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	// Services
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheTask;

	private AudioCacheService cacheService;

	// Playlist
	private Playlist playlist;
	private SeekBar seekBar;

	private int toolbarColor;
	/**
	 * Vertical scroll of the track info text. It is captured in onSaveInstanceState while the
	 * dialog shows and reapplied after the views are filled; prepareTrackInfoDialog resets it to 0
	 * for a newly opened dialog.
	 */
	int infoScrollY;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppNameResId. The value is later passed to
	 * AppInfo.getAppName when share text would otherwise be empty.
	 */
	int accentColor = -1;

	/**
	 * Compared with a track uri in isNewTrackHtml. A live stream whose uri equals it gets its info
	 * dialog with empty metadata instead of a new fetch. It is saved and restored with the
	 * instance state.
	 */
	volatile String lastFailedHtml;
	private MenuItem refreshMenuItem;
	private boolean showRefreshMenuFlag;
	/**
	 * A sound request waiting for a permission answer: the type code 1 to 3 and the track index,
	 * each -1 when nothing waits. Both are stored before any dialog or system request because the
	 * answer arrives later in a callback. Refusals, cancels and completions reset both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlaylistLoader pendingLoader;

	/**
	 * Tints for the controls: activeColor for buttons, time labels and enabled modes,
	 * inactiveColor for disabled modes. Both start at the same value and are replaced in
	 * applyThemeColors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra on first creation. onServiceConnected or
	 * refreshList, whichever first has both a playlist and the service, consumes it and sets it
	 * back to -1.
	 */
	private int pendingAutoPlayTrack = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	/**
	 * Lower-cases the activity type and appends "_event", so "Audio" gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ACTIVITY_TYPE.toLowerCase() + "_event";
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio553036_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Colours the playback controls. With -1 the active colour comes from the primary text colour
	 * of the toolbar theme, and if that theme attribute does not resolve, the previous activeColor
	 * stays. inactiveColor is derived from the active one through ThemeUtils.getInactiveColor, or
	 * equals it when no toolbar theme resolves. Views missing from the layout are skipped.
	 */
	private void applyThemeColors(int selectedColor) {
		if (selectedColor == -1) {
			int globalTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (globalTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, globalTheme));
			}
		} else {
			activeColor = selectedColor;
		}
		inactiveColor = activeColor;
		int globalTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (globalTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, globalTheme), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView trackCurrentTime = (TextView) findViewById(R.id.time_current);
		if (trackCurrentTime != null) {
			trackCurrentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		// The mode buttons start in the inactive colour here. updateShuffleIndicator and
		// updateRepeatIndicator recolour them for enabled modes, so they must run after this
		// method for the indicators to show the real state.
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackLength = (TextView) findViewById(R.id.time_total);
		if (trackLength != null) {
			trackLength.setTextColor(activeColor);
		}
	}

	/**
	 * textColor, unless it is -1, becomes the background of the control bar. color is passed on to
	 * applyThemeColors, where -1 again means the theme-derived colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int textColor, int color) {
		if (textColor != -1) {
			toolbarColor = textColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(color);
	}

	/**
	 * Builds the screen, restores what onSaveInstanceState wrote and obtains a playlist. A
	 * non-expandable playlist is built right here from resource arrays. An expandable one is
	 * requested from the playlist manager and arrives later through PlaylistManagerReceiver, so
	 * playlist can still be null when this method returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained first because onStart registers all three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio553036_activity_title);

		// The control panel is a ViewStub and must be inflated before the buttons below can be
		// found. An inflated id of -1 lets the inflated root keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			// Inflate control panel
			View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields are looked up once if not yet set and are reused later by
		// updatePlayPauseButtons.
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
		ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleButton != null) {
			indicatorShuffleButton.setOnClickListener(this);
		}
		ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeatButton != null) {
			indicatorRepeatButton.setOnClickListener(this);
		}

		// RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}

		// True when a track info dialog was showing or a details fetch was still pending. In that
		// case the playlist load below passes a maximum age of 0 instead of 86400000 ms, which is
		// 24 hours.
		boolean wasShowingOrGettingTrackInfo;
		if (savedInstanceState != null) {
			wasShowingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingOrGettingTrackInfo;
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				wasShowingOrGettingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			// Keys and fields are paired crosswise: infoArtist under "TrackInfoAlbum" and
			// infoArtistHeading under "TrackInfoArtist". onSaveInstanceState writes them with the
			// same pairing, so each value returns to the field it came from.
			infoArtist = savedInstanceState.getString("TrackInfoAlbum");
			infoArtistHeading = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown at once, before any service connection has reported
			// a title.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			showRefreshMenuFlag = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			wasShowingOrGettingTrackInfo = false;
		}
		Intent intent = getIntent();
		// Intent extras are read only on first creation, so a recreated activity does not repeat
		// the auto-play request.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;

		// When the manager is not already loading or expanding, the kind of playlist is decided
		// here. An expandable list is loaded through the manager and gets the refresh action. A
		// fixed one is built from the four resource arrays, with modes taken from the preferences.
		if (!Audio553036_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio553036_track_types, R.array.Audio553036_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, a fresh start passes 86400000 ms (24 hours) as maximum age; a
				// recreation with the info dialog open or a fetch pending passes 0.
				loadPlaylistIfStale(!showingTrackInfo && !wasShowingOrGettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_ID;
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio553036_track_files,
						R.array.Audio553036_track_titles, R.array.Audio553036_track_descriptions,
						R.array.Audio553036_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, its result will arrive by broadcast. Only the flags are
			// recomputed, and only on first creation, and the progress action is shown if an
			// expansion is running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio553036_track_types, R.array.Audio553036_track_files);
			}
			if (Audio553036_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}
		// The hardware volume keys on this screen then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Intro",
	 * artist "Band", album "Live" gives "Intro (Band, Live)"; album alone gives "Intro (Live)".
	 * The uri is appended after a space when the item asks for it. Without a title, the uri alone
	 * is used. An empty result is returned as it is; any other is formatted into listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
				}
				if (hasArtist) {
					title += artist;
					if (hasAlbum) {
						title += ", " + album;
					}
					if (hasYear) {
						title += ", " + year;
					}
				} else if (hasAlbum) {
					title += album;
					if (hasYear) {
						title += ", " + year;
					}
				} else if (hasYear) {
					title += year;
				}
				if (hasArtist || hasAlbum || hasYear) {
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			} else {
				String streamUrl = item.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Reconciles the cache service's entries for this playlist's tracks with the files on disk and
	 * with the player's state, off the UI thread, and redraws the list when anything changed. The
	 * activity field must be set before execute because each step reads through it. Cancelling
	 * stops the loop between items and suppresses the redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio553036 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] parameters) {
			Playlist taskPlaylist = activity.playlist;
			boolean update = false;
			if (taskPlaylist != null && activity.cacheService != null) {
				// deleteOnSwitch takes CacheSettings.isCacheEnabled and autoDownload takes
				// CacheSettings.isAutoDownloadEnabled; both are read once per run.
				boolean deleteOnSwitch = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Check state of currently playing track
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						boolean isCurrItem = item.isSameAs(currItem);
						if (activity.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							// Flag reconciliation: a flagged entry keeps its flag only when
							// deleteOnSwitch is on and its file exists. An unflagged DOWNLOADED
							// entry gains the flag under the same test and is otherwise reset to
							// NONE; for example, with deleteOnSwitch off, a DOWNLOADED entry
							// becomes NONE.
							if (cacheItem.cached) {
								if (!(deleteOnSwitch && activity.fileExistsInCache(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(fromUri, false);
									update = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (deleteOnSwitch && activity.fileExistsInCache(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(fromUri, true);
								} else {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								update = true;
							}
							// state is read from the cacheItem fetched before the changes above.
							// With autoDownload on, a QUEUED item that is downloadable and not a
							// live stream is sent for download. A PLAYING or STREAMING entry that
							// is not the service's current item is marked STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadItem(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!sameList || !isCurrItem)) {
								activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								update = true;
							}
						}
						// The current item's entry mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused. In any other service state it is left as
						// it is. This step runs whether or not the uri already had an entry.
						if (sameList && isCurrItem) {
							CacheItem.CacheState desiredState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									desiredState = CacheItem.CacheState.STREAMING;
								} else {
									desiredState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								desiredState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.cacheService.setItemStatus(fromUri, desiredState);
							update = true;
						}
					}
				} else {
					// Without a service reference, only the flag reconciliation runs and playback
					// states are left untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						if (activity.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							if (cacheItem.cached) {
								if (deleteOnSwitch && activity.fileExistsInCache(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemFlag(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (deleteOnSwitch && activity.fileExistsInCache(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(fromUri, true);
								} else {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							update = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The boolean is boxed into the Object result that onPostExecute casts back.
			return update;
		}

		@Override
		protected final void onPostExecute(Object object) {
			// Runs on the UI thread, where the adapter may be notified. A cancelled task, or a run
			// that changed nothing, leaves the list as it is.
			Boolean update = (Boolean) object;
			if (!isCancelled() && update && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Binds both services and registers the three receivers; onStop undoes each step. The binds
	 * complete later in audioConnection and cacheConnection. audioService is cleared only in
	 * onDestroy, so the updateSeekAndControls call at the end sees whatever reference an earlier
	 * binding left.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent(
					"com.brirenex.lagutherain.audio.action.START",
					null, this, AudioService.class);
			// The player type extra is 0 here, the same value the play intents in this class
			// carry.
			startIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a flag check, which matches the
		// unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and sets the field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio553036.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio553036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio553036.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.lagutherain.Audio553036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.lagutherain.Audio553036.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekAndControls();
	}

	/**
	 * The expandable playlist is saved unless the manager is already saving or expanding. The
	 * cache task is cancelled before the cache service is unbound, so its loop stops between
	 * items.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio553036_PlaylistManager.isSavingOrExpanding(this)) {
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
		// Blinking is stopped while currentTimeView is still known, since stopBlinking does
		// nothing without it.
		stopBlinking();
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing these forces fresh lookups later. updateSeekAndControls refreshes the title
		// when titleView is null, and progressUpdater stops rescheduling once seekBar is null.
		titleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	/**
	 * This is the only place in the class that clears audioService; onStop and
	 * onServiceDisconnected keep the reference.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		// serviceRef yields the service, and the later steps check audioService for null. If the
		// service already holds a non-empty playlist with this playlist's identity, the activity
		// adopts that object, so both work on one current index and order. If the service holds
		// none or an empty one, this playlist is handed over. A playlist with another identity
		// stays in the service.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekAndControls();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// After each setPlaylist call in this class, the service's startPosition
						// is reset to 0.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A pending auto-play track takes precedence over playing the first track. Either
				// request is consumed here, so refreshList does not repeat it.
				if (pendingAutoPlayTrack >= 0) {
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrackAt(0);
					playFirstOnConnect = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy or the next connection.
			serviceBound = false;
		}

	};

	/**
	 * pendingLoader is dropped when the cache service disconnects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache(CACHE_FILE);
			cacheService.mergeAndDelete(CACHE_FILE_OBSOLETE);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}

	};

	/**
	 * Toggles the current-time label on each tick, so it blinks while playback is paused.
	 * timeVisible flips on every run, and stopBlinking makes the label visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}

	});

	/**
	 * Copies the service's position to the seek bar and the time label, then reschedules itself
	 * 1000 ms later while the service is playing. A stop, a pause or a null seekBar ends the
	 * chain. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * False for a missing service or an empty name. Otherwise it checks the file at the path the
	 * cache service builds for that name.
	 */
	private boolean fileExistsInCache(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * The text setters look their view up lazily and keep it, so a view cleared in onStop is found
	 * again on the next call.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText records the text even when no view exists. It is saved in the instance state and
	 * compared against the no_track string to decide whether the title may be replaced or cleared.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Reads both modes through the preference-first getters, so the indicators match what was last
	 * chosen.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions are ignored; any other row plays the track at the same playlist index.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that the item is not a live stream and, for ringtones only, that the device
	 * has phone capability; the first failed check shows a toast. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String ringtoneType = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneType), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent audioIntent = new Intent(this, SetRingtoneService.class);
							audioIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
							audioIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							audioIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
							startService(audioIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneType = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneType), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * requestCode 1, 2 or 3 selects ringtone, notification or alarm and is reused as the
	 * permission request code, so onRequestPermissionsResult can map the answer back. Without
	 * storage permission the request is made directly, or after an explanation dialog when the
	 * platform asks for a rationale. With the permission the sound is set at once and the pending
	 * values are cleared.
	 */
	private void setAsSoundWithPermission(int requestCode, int position) {
		pendingRequestType = requestCode;
		pendingTrackIndex = position;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio553036.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}

						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}

						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Applies results from the playlist manager. updateService is false when no service is
		 * bound or the service holds a playlist of another identity, so those cases leave the
		 * service's list alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.brirenex.lagutherain.Audio553036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				// Modes are read before playlist is replaced and are written over the loaded
				// list's own, so the stored preferences win over what the saved file held.
				// getRepeatMode and getShuffleMode fall back to the playlist field only when no
				// preferences are available.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio553036_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekAndControls();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// When the manager reports that no playlist was loaded, one is expanded from the
			// resource arrays instead.
			if ("com.brirenex.lagutherain.Audio553036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Handled like a load but without saving here, because the expand request already
			// asked the manager to save afterwards. The progress action is hidden whether or not a
			// playlist arrived.
			if ("com.brirenex.lagutherain.Audio553036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio553036_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshMenu();
				return;
			}
			// Of the remaining actions only ERROR is acted on, and only the ERROR_EXPANDING status
			// changes the screen by hiding the progress action. SAVED needs nothing. valueOf
			// throws for a status name that is not a PlaylistStatus constant.
			if (!"com.brirenex.lagutherain.Audio553036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.brirenex.lagutherain.Audio553036.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	// Hands the loaded playlist to the service, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign playlist before calling, so the isIdentical test compares the service's
		// list with the new one. A service without a playlist simply receives the new list.
		// Otherwise the new list takes over the service's playback state before being handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isIdentical(playlist)) {
					// A service playing a playlist of another identity is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is reused while it still points at the item the
					// service is playing. Otherwise the item is searched in the new list, first as
					// an item, then by uri. For example, if the current track moved from row 2 to
					// row 5 after a reload, indexOf finds 5. With no current item the index
					// becomes -1 and the new list keeps its own index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The index is set on the playlist before it is handed over, so the service receives a list
	 * already pointing at the chosen track, and the PLAY intent also names the index. Nothing is
	 * sent when the adapter has no item there or there is no service reference. Clearing titleView
	 * makes the next updateSeekAndControls refresh the title.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			titleView = null;
			// A service reference can outlive its binding after onServiceDisconnected; in that
			// case the same intent is used to bind again.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekAndControls();
			}
		}
	}

	/**
	 * Gate for most service-driven UI updates. It is true only when a service reference and a
	 * playlist exist and isSamePlaylist matches the service's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Seeds the manager with a playlist that has this list's id, modes and owner but no tracks
	 * added. It then asks the manager to build the tracks from the four resource arrays and save
	 * them to the json file afterwards. The outcome comes back to PlaylistManagerReceiver as
	 * PLAYLIST_EXPANDED or ERROR, and the progress action shows until then.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.brirenex.lagutherain.Audio553036.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio553036_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio553036_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553036_track_files);
		playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553036_track_titles);
		playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553036_track_descriptions);
		playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553036_track_types);
		playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553036_playlist.json");
		playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showRefreshMenu();
	}

	/**
	 * Mode settings live in a preferences file opened by name, separate from the activity-private
	 * preferences that hold the list scroll position.
	 */
	private SharedPreferences getSettingsPreferences() {
		return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * OFF is the default when nothing is stored. null is returned only when no preferences object
	 * is available, and that is what lets getRepeatMode fall back to the playlist and then the
	 * service.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences sp = getSettingsPreferences();
		return sp != null ? Playlist.RepeatMode.valueOf(sp.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * ONE_TRACK shows the repeat-one icon in the active colour. OFF and ALL_TRACKS share the plain
	 * repeat icon and differ only by the colour applied last: inactive for OFF, active for
	 * ALL_TRACKS. Nothing happens when the view is not in the layout.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorImageView == null) {
			return;
		}
		int color;
		switch (repeatMode) {
			case OFF:
				repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		repeatIndicatorImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * SEQUENTIAL is the default when nothing is stored, and null comes only from missing
	 * preferences.
	 */
	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences sp = getSettingsPreferences();
		return sp != null
				? Playlist.ShuffleMode.valueOf(sp.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * SHUFFLE keeps whatever icon is shown and switches it to the active colour; SEQUENTIAL sets
	 * the shuffle icon in the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicatorImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorImageButton == null) {
			return;
		}
		int color;
		switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicatorImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleIndicatorImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffleIndicatorImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The refresh item exists only for expandable playlists and is kept in refreshMenuItem so
	 * showRefreshMenu can expand its action view. A request made before the menu existed was
	 * remembered in showRefreshMenuFlag and is replayed here. Share appears as an always-visible
	 * action when showShareAction is set and is removed otherwise.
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
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshMenuFlag) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu is prepared. Any
	 * repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				int shuffleModeItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeSubMenuItem = shuffleModeSubMenu.findItem(shuffleModeItemId);
				if (shuffleModeSubMenuItem != null) {
					shuffleModeSubMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeSubMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeSubMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeSubMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeSubMenuItem = repeatModeSubMenu.findItem(repeatModeSubMenuItemId);
				if (repeatModeSubMenuItem != null) {
					repeatModeSubMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * One Toast is reused, so quick repeated mode changes replace the text on screen instead of
	 * creating a toast per tap. Null or empty text shows nothing.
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

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Without a TelephonyManager the device is treated as having phone capability; with one, only
	 * PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 no runtime grant is needed to write system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Stores the pending request, explains it in a dialog and, on OK, opens the system screen
	 * where the user can let this package write settings. The return lands in onActivityResult
	 * under REQUEST_PERMISSION_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int pendingReason, int rowIndex) {
		pendingRequestType = pendingReason;
		pendingTrackIndex = rowIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
								startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Codes 1 to 3 are the sound types passed by setAsSoundWithPermission. A grant sets the sound
	 * for the stored track index, and a refusal does nothing. The pending request is cleared
	 * afterwards in every case, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * After the write-settings screen, a granted permission restarts the stored request through
	 * setAsSoundWithPermission, which may still ask for storage permission; a refusal drops the
	 * request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Scrolls to the row index that saveListState wrote to the activity-private preferences, or to
	 * row 0 when none is stored.
	 */
	private void restoreListScroll() {
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's player state and current index. commit writes synchronously, so the values are
	 * stored before onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			int position = (index != RecyclerView.NO_POSITION) ? index : 0;
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * For expandable lists the ad is refreshed first. A manager status of EXPANDED triggers a new
	 * expansion and SAVED a load with the 24-hour maximum age; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio553036_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist rather than in the intent, so it
	 * is set before the SAVE request is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.brirenex.lagutherain.Audio553036.PlaylistManager.action.SAVE",
				null, this, Audio553036_PlaylistManager.class);
		saveIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553036_playlist.json");
		Audio553036_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Expands the refresh item's action view to show progress. Before the menu exists, the request
	 * is kept in showRefreshMenuFlag, which onCreateOptionsMenu replays and the instance state
	 * preserves.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshMenuFlag = false;
		} else {
			showRefreshMenuFlag = true;
		}
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshMenuFlag = false;
	}

	/**
	 * Creates the adapter on first use and afterwards swaps its playlist, then restores the saved
	 * scroll. Auto-play starts only when the service is stopped, or paused on another playlist, so
	 * a track already playing or paused in this list is not restarted. For example, with
	 * AutoPlayTrack 2 and the service paused in this list, nothing plays, but the request is still
	 * consumed.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio553036));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else {
				if (!playFirstOnConnect) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * metadata is compared by reference with StreamMetadata.empty(), so the empty instance yields
	 * the plain title and no stream section. Otherwise a non-empty song title is appended after a
	 * blank line, and status, listener counts, peak, maximum and bitrate are joined by line
	 * separators. Artist, album and year are emptied so values from a previous track do not show.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
		String streamInfo;
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			infoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			streamInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			infoTitle = item.title;
			streamInfo = "";
		}
		infoShoutcast = streamInfo;
		infoArtistHeading = "";
		infoArtist = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * The dialog work is posted to the handler, so it runs on a later pass of the main loop. This
	 * holds also when it is called from onPrepareDialog while the progress dialog is still being
	 * prepared.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		clearTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, metadata);
					updateTrackInfoViews();
					showingTrackInfo = true;
					prepareTrackInfoDialog();
					// showingTrackInfo is set before showDialog, because onPrepareDialog fills the
					// views only when it is true.
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewTrackHtml(item.uri);
				}

			});
		}
	}

	/**
	 * Forgets the finished track info request.
	 */
	void clearTrackInfo() {
		infoTask = null;
		pendingInfoItem = null;
	}

	/**
	 * Fills the track info views from the stored fields; does nothing until the view exists. Each
	 * section is shown only with non-empty text and is hidden completely, heading and line
	 * included, otherwise.
	 */
	void updateTrackInfoViews() {
		if (infoView != null) {
			TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				if (infoTitle != null && infoTitle.length() > 0) {
					titleTextView.setText(infoTitle);
				} else {
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
			}
			View artistHeading = infoView.findViewById(R.id.artist_heading);
			View artistLineView = infoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);

			if (infoArtistHeading != null && infoArtistHeading.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(infoArtistHeading);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumHeading = infoView.findViewById(R.id.album_heading);
			View albumLineView = infoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);

			// The album section shows infoArtist, and the artist section above shows
			// infoArtistHeading, matching the keys these fields are saved under.
			if (infoArtist != null && infoArtist.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(infoArtist);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearHeading = infoView.findViewById(R.id.year_heading);
			View yearLineView = infoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);

			if (infoYear != null && infoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(infoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);

			if (infoShoutcast != null && infoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(infoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = infoView.findViewById(R.id.description_heading);
			View descriptionLineView = infoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);

			if (infoDescription != null && infoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(infoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// The saved scroll offset is applied in a posted runnable, after the
					// description text has been laid out, so the view has its full height to
					// scroll within.
					final ScrollView trackInfoScrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
					if (trackInfoScrollView != null) {
						trackInfoScrollView.post(new Runnable() {
							@Override
							public final void run() {
								trackInfoScrollView.scrollTo(0, infoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Readies the track info dialog to open at the top.
	 */
	void prepareTrackInfoDialog() {
		infoScrollY = 0;
	}

	/**
	 * False for a null uri and for the uri stored in lastFailedHtml; onPrepareDialog fetches
	 * stream details only when this is true.
	 */
	private boolean isNewTrackHtml(String trackUrl) {
		return trackUrl != null && !trackUrl.equals(lastFailedHtml);
	}

	/**
	 * Adds nothing for an index outside the playlist. An empty slot gets the generic header and no
	 * info entry, and the ringtone entry also requires phone capability.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO_ITEM, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneItem && hasPhoneService()) {
				menu.add(RINGTONE_ITEM, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem) {
				menu.add(NOTIFICATION_ITEM, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem) {
				menu.add(ALARM_ITEM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem) {
				menu.add(SHARE_ITEM, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Besides the groups added in onCreateItemContextMenu, groups 11 to 19 act on the cache and
	 * the player. In every group the item id is the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		if (menuItemId == MENU_ID_NONE) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent;
		AudioItem audioItem;
		switch (groupId) {
			// Opens the progress dialog first; onPrepareDialog then starts the fetch for
			// pendingInfoItem.
			case TRACK_INFO_ITEM:
				if (playlist != null) {
					audioItem = playlist.getItem(menuItemId);
					if (audioItem != null) {
						pendingInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Permission to write system settings is checked here first; storage permission is
			// checked afterwards inside setAsSoundWithPermission.
			case RINGTONE_ITEM:
				if (showRingtoneItem) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, menuItemId);
					} else {
						requestWriteSettingsPermission(1, menuItemId);
					}
				}
				break;
			case NOTIFICATION_ITEM:
				if (showNotificationItem) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, menuItemId);
					} else {
						requestWriteSettingsPermission(2, menuItemId);
					}
				}
				break;
			case ALARM_ITEM:
				if (showAlarmItem) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, menuItemId);
					} else {
						requestWriteSettingsPermission(3, menuItemId);
					}
				}
				break;
			case SHARE_ITEM:
				if (showShareItem) {
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(menuItemId);
						if (audioItem != null) {
							// Falls back to the app name when the item yields no text.
							String message = buildNowPlayingText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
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
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(menuItemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download, then play. Two separate request codes keep the load and play
						// PendingIntents apart. A fresh code on each call keeps an earlier play
						// intent for another track from being reused, because with flags 0 an
						// existing matching PendingIntent is returned with its old extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", menuItemId);
						playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
								Audio553036_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
						}
						Intent loadIntent = Audio553036_PlaylistManager.createLoadIntent(this, "Audio553036_playlist.json");
						playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// Without a bound cache service, the same request goes as a DOWNLOAD
							// intent to AudioCacheService.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
								intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(menuItemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadItem(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(menuItemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(menuItemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the track the service is currently on, and only within
			// this playlist.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Rewinds the track. For the current track the player seeks to 0; for the current
			// track or any other, the cache service's stored integer for the uri is set to 0 when
			// the cache is bound. The list is redrawn after either change.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updateAdapter = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemInt(playlist.getUri(menuItemId), 0);
						}
						updateAdapter = true;
					} else if (cacheService != null) {
						cacheService.setItemInt(playlist.getUri(menuItemId), 0);
						updateAdapter = true;
					}
					if (updateAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(menuItemId);
					if (audioItem != null) {
						if (cacheService == null) {
							intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int menuId = item.getItemId();
		switch (menuId) {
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
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Prefers the service's now-playing text when a track is prepared, ignoring the
				// no_track placeholder, and appends the uri of a remote item. Otherwise
				// buildNowPlayingText describes the playlist's current item, and when both give
				// nothing the app name is used.
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the mode on this list and on the service's list. The service's list is shuffled
	 * separately only when hasSameOrder reports that it differs from this list's order. The choice
	 * is committed to the preferences, which getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean regenerateShuffleQueue = true;
				if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
					regenerateShuffleQueue = false;
				}
				if (regenerateShuffleQueue) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sp = getSettingsPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	/**
	 * Applies the mode to the service, the playlist, the indicator and the preference, in that
	 * order. The toast appears only for a non-empty notification, which the indicator button
	 * passes and the menu choices do not.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sp = getSettingsPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	/**
	 * Leaves the blinker running when the time view has not been found yet.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves the track info state, the progress flag and the playlist flags for onCreate to read
	 * back. The dialog's scroll offset is captured only while the dialog is showing; otherwise no
	 * offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoArtist);
		savedInstanceState.putString("TrackInfoArtist", infoArtistHeading);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshMenuFlag);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The details dialog's view is kept in infoView so that updateTrackInfoViews and
	 * onSaveInstanceState can reach it, and OK and cancel both mark it closed. Cancelling the
	 * progress dialog cancels a running fetch and removes the dialog, so the next request builds a
	 * fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogType) {
		Dialog dialog;
		switch (dialogType) {
			case DIALOG_SHOW_TRACK_INFO:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogType);
				break;
		}
		return dialog;
	}

	/**
	 * For the progress dialog, picks the fetch by item kind. Live streams use StreamInfoTask
	 * unless their uri is the one in lastFailedHtml, in which case details show at once with empty
	 * metadata. Assets are opened through the AssetManager, and anything else goes to FileInfoTask
	 * with its uri. Each task reports to a listener built for this activity and item.
	 */
	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog) {
		super.onPrepareDialog(dialogType, dialog);
		if (dialogType == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo) {
				updateTrackInfoViews();
			}
		} else if (dialogType == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackHtml(item.uri)) {
						pendingInfoItem = item;
						StreamInfoTask task = new StreamInfoTask(new Audio553036_StreamInfoListener(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				pendingInfoItem = item;
				Audio553036_TrackInfoListener listener = new Audio553036_TrackInfoListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						String uriFromItem = item.uri;
						// Asset paths get the playlist folder as a prefix when one is set; for
						// example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						String assetFilename = (folder != null && !"".equals(folder)) ?
								folder + "/" + uriFromItem : uriFromItem;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							handler.post(new Audio553036_ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				FileInfoTask task = new FileInfoTask(listener);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, the progress dialog is removed on the next loop pass rather
			// than left open, and the failure is reported.
			if (handler != null) {
				handler.post(new Audio553036_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Asks the manager to load the saved json file, passing the maximum age in milliseconds. The
	 * outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an
	 * expansion.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent("com.brirenex.lagutherain.Audio553036.PlaylistManager.action.LOAD",
				null, this, Audio553036_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
				"Audio553036_playlist.json");
		loadPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Play hands this playlist to the service and starts the playlist's current index, or 0
	 * without a playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only when it plays this playlist. Otherwise
			// the selection moves in the local list and the rows are redrawn, without starting
			// playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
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
	 * Ignores every broadcast while the service plays a playlist of another identity, so playback
	 * of another playlist does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop the title is cleared unless it already shows no_track, and the seek
					// bar returns to the start.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updateSeekAndControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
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
					int seekPosition = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				}
				return;
			}
			if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. While the service is stopped, a non-empty text
				// is blanked when the title shows anything other than no_track; for example, after
				// a stop with the title "Song A", a later "Song A" update leaves the title empty.
				String nowPlayingText = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitleText(nowPlayingText);
				return;
			}
			// Only ERROR is acted on: its message, when present, replaces the title. TRACK_CHANGED
			// is received but changes nothing here.
			if (!"com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)
					&& "com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}

	}

	/**
	 * Looks up the seek bar again each time. When the service plays this playlist, it enables the
	 * bar and loads duration, position, title and button state from the service; otherwise it
	 * resets everything to the no_track state. The title is replaced only when no view is cached
	 * or it shows no_track, so a message set by the receiver stays.
	 */
	private void updateSeekAndControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int trackPosition = audioService.getCurrentPosition();
					String startTime;
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						startTime = TimeFormatter.format(trackPosition);
					} else {
						seekBar.setProgress(0);
						startTime = "0:00";
					}
					setCurrentTimeText(startTime);
					int trackDuration = audioService.getDuration();
					setTotalTimeText(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");
					// Starts the once-per-second progress loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it still plays this playlist; the time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Playing counts only when the service plays this playlist. Pause is then shown and play
	 * hidden, and otherwise the reverse, so when both buttons exist exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

}
