/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a second bound AudioCacheService for downloads and cache state. In onCreate
 * the playlist is either built at once from resource arrays or requested from
 * Audio553007_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * handles by installing the playlist and syncing it to the service. onStart binds both services
 * and registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * the two calls work as a pair. Playback commands go to the service as intents passed to
 * startService, and state comes back through AudioServiceReceiver, which updates the seek bar, the
 * times, the title and the play/pause buttons. Repeat and shuffle modes are kept in
 * SharedPreferences and pushed to both the activity's playlist and the service.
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

// Audio player activity: shows the track list and the player controls.
public class Audio553007 extends AndromoActivity
	implements View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener
{
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	//region Constants (private)
	private static final String PREF_NAME = "com.brirenex.lagutherain.AudioActivity";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * Holds ShuffleMode.name(). loadShufflePref reads it back with valueOf, so the stored string
	 * has to be the exact name of an enum constant.
	 */
	private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
	/**
	 * Keys in the getPreferences store that saveScrollPosition writes. restoreScrollPosition reads
	 * LIST_POSITION_PREF.
	 */
	private static final String LIST_POSITION_PREF = "listIndex";
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String TRACK_POSITION_PREF = "currentTrack";
	/**
	 * Playlist file name that the playlist manager gets for load, save and expand, and for the
	 * load intent built in the download-and-play action.
	 */
	private static final String SAVED_PLAYLIST_FILENAME = "Audio553007_playlist.json";
	/**
	 * CacheConnection selects CACHE_FILENAME as the cache file, then merges OLD_CACHE_FILENAME
	 * into it and deletes the old file.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String OLD_CACHE_FILENAME = "Audio553007_cache.dat";

	/**
	 * 24 * 60 * 60 * 1000 milliseconds. It is passed as the MAX_AGE_MILLISECS extra of
	 * loadPlaylist, and 0 is passed instead when a track info dialog is being restored.
	 */
	private static final int MILLISECONDS_PER_DAY = 86400000;

	//region Keys (for Bundle.put* and Bundle.get*, etc.)
	private static final String KEY_IS_SHOWING_TRACK_INFO_DIALOG = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_NEEDS_REFRESH_MENU_ITEM = "NeedRefreshAction";
	private static final String KEY_IS_PROGRESS_PENDING_ON_REFRESH_MENU_ITEM = "StartProgressWhenActionReady";
	private static final String KEY_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	//endregion Keys (for Bundle.put* and Bundle.get*, etc.)

	//region Request codes/resolution codes
	private static final int ACTIVITY_WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Each code does two jobs: it is the sound type passed to setSoundWithPermission and the
	 * request code given to requestPermissions. onRequestPermissionsResult maps it back to a
	 * RingtoneManager type.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	//endregion Request codes/resolution codes

	//region Dialogs
	private static final int FIRST_DIALOG_ID = 0;
	/**
	 * Managed dialog ids for showDialog and onCreateDialog: 2 for track info and 3 for the
	 * progress dialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = FIRST_DIALOG_ID + 2;
	private static final int PROGRESS_DIALOG_ID = FIRST_DIALOG_ID + 3;
	/**
	 * String resource shown in the indeterminate progress dialog while track info is fetched.
	 */
	private static final int INITIAL_PROGRESS_MESSAGE_ID = R.string.getting_track_info;
	//endregion Dialogs

	//endregion Constants (private)

	//region Fields (private)
	private static boolean mRequestPending = true;
	/**
	 * Shared by every instance. isParentReachable queries it with "material".
	 */
	private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private volatile boolean mRetainingInstance;

	//region Player
	protected RecyclerView mRecycler; // list of audio tracks
	protected LinearLayoutManager mLayoutManager;
	/**
	 * The playlist shown in the list. It is null until it is built or loaded, and PlayerConnection
	 * can swap it for the service's own instance when both hold the same playlist.
	 */
	private Playlist mPlaylist;
	/**
	 * Cancelled and cleared in onStop. Its doInBackground reads this activity's fields.
	 */
	private CacheSyncTask mCacheSyncTask;
	/**
	 * Uri whose last stream query failed. isRetryable refuses to query it again, and the value is
	 * kept in the saved instance state.
	 */
	volatile String mLastBadHtml;
	/**
	 * Item whose info is being fetched for the progress dialog. A non-null value is saved as a
	 * Parcelable, so after recreation onCreate treats the info dialog as being restored.
	 */
	AudioItem mGettingTrackInfo;
	/**
	 * The running info task. Cancelling the progress dialog or onDestroy cancels it and sets it to
	 * null.
	 */
	TrackInfoTask mTrackInfoTask;
	boolean mShowingTrackInfo;
	private String mStatusText;
	/**
	 * Whether the refresh item stays in the options menu. onCreate sets it true only for
	 * expandable playlists.
	 */
	private boolean mRefreshNeeded;
	/**
	 * Set when showRefreshButton runs before the menu exists. onCreateOptionsMenu then calls
	 * showRefreshButton again to show the progress.
	 */
	private boolean mProgressPendingOnRefreshMenuItem;
	private MenuItem mRefreshMenuItem;
	private boolean mPlaylistExpandable;
	/**
	 * When true and the service is available, playTrack(0) runs once and the flag is cleared.
	 */
	private boolean mNeedsPlaylistRefresh;
	/**
	 * Track index from the "AutoPlayTrack" extra, with -1 meaning none. PlayerConnection or
	 * refreshPlaylistView uses it once and resets it to -1.
	 */
	private int mAutoPlayTrack = -1;

	/**
	 * Contents of the track info dialog. setTrackInfo fills them, and they are saved and restored
	 * so the dialog can be rebuilt after recreation. mTrackInfoScrollY is the dialog's vertical
	 * scroll offset.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Content view inflated in onCreateDialog. updateTrackInfoViews and onSaveInstanceState look
	 * up their child views in it.
	 */
	private View mTrackInfoView;
	//endregion Player

	private AudioService mService;
	private AudioServiceReceiver mServiceReceiver;
	private SetRingtoneReceiver mRingtoneReceiver;
	/**
	 * onStart calls bindService only when both flags are false, so a bind still in progress is not
	 * repeated. onStop unbinds if either flag is set.
	 */
	private boolean mServiceBound = false;
	private boolean mBindRequested = false;

	/**
	 * Bound cache service. While it is null, the cache actions start AudioCacheService with
	 * intents instead of calling it directly.
	 */
	private AudioCacheService mCacheService;
	private PlaylistLoader mCacheBinding;
	private boolean mCacheBound;

	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private LocalBroadcastManager mBroadcastManager;

	//region Toolbar
	int mDefaultColor = -1;
	/**
	 * Background colour of the player controls, taken from the toolbar swatch.
	 */
	private int mCurrentToolbarColor;
	private int mCurrentActionBarTextColor = 0xDFFFFFFF;
	/**
	 * Tint for indicators that are off, such as sequential shuffle and repeat off.
	 * applyToolbarColors derives it from the theme.
	 */
	private int mCurrentActionBarDisabledTextColor = 0xDFFFFFFF;
	//endregion Toolbar

	//region Controls
	private SeekBar seekBar;
	private TextView currentTimeTextView;
	private TextView timeTotalTextView;
	private TextView trackTitleTextView;
	private ImageButton buttonPlay1;
	private ImageButton buttonPause;
	/**
	 * A single Toast is reused, so quick mode toggles replace its text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Toggled by each run of the blinker runnable.
	 */
	private boolean mBlinkVisible = false;
	//endregion Controls

	//region Preferences
	private PlayerType mPlayerType = PlayerType.STREAM;
	//endregion Preferences

	//region Permissions
	private int mPendingPermissionRequest = -1;
	private int mPendingPermissionTrack = -1;
	//endregion Permissions

	//region Context menu options
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Whether the share item is forced into the toolbar or removed from the menu.
	 */
	private boolean mShareActionEnabled = true;
	//endregion Context menu options

	private final Handler mHandler = new Handler();
	private int mDisplayRotation = -1;

	/**
	 * Connections passed to bindService in onStart and to unbindService in onStop.
	 */
	final ServiceConnection mConnection = new PlayerConnection();

	final ServiceConnection mCacheConnection = new CacheConnection();

	// Makes the current time flash while playback is paused
	final Blinker mBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeTextView != null)
			{
				// The view is set from the flag before the flag flips, so successive runs
				// alternate between visible and invisible.
				if (mBlinkVisible)
					currentTimeTextView.setVisibility(View.VISIBLE);
				else
					currentTimeTextView.setVisibility(View.INVISIBLE);
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing
	final Runnable mProgressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (mService != null)
			{
				if (seekBar != null)
				{
					String sTime;
					int pos;
					pos = mService.getCurrentPosition();
					// The service returns -1 when it has no position. The bar then gets -1 and the
					// time shows "0:00".
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						sTime = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(pos);
						sTime = "0:00";
					}
					setTimeCurrent(sTime);
					if (mService.isPlaying())
						seekBar.postDelayed(mProgressUpdater, 1000L);
				}
			}
		}
	};
	//endregion Fields (private)


	//region Overridden Methods
	//region Android Activity class
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager has to exist before onStart registers the receivers.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio553007_activity_title);

		// The stub is filled with the controls layout. An inflated id of -1 (View.NO_ID) lets the
		// inflated root keep the id from its own layout.
		ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (playerControlsStub != null)
		{
			playerControlsStub.setLayoutResource(R.layout.music_controls);
			playerControlsStub.setInflatedId(-1);
			View playerControlsView = playerControlsStub.inflate();
			if (playerControlsView == null)
				playerControlsStub.setVisibility(View.GONE);
		}
		// Buttons are looked up only if they are not cached yet, and every control routes clicks
		// to onClick.
		if (buttonPlay1 == null)
			buttonPlay1 = (ImageButton)findViewById(R.id.play);
		if (buttonPlay1 != null)
			buttonPlay1.setOnClickListener(this);
		if (buttonPause == null)
			buttonPause = (ImageButton)findViewById(R.id.pause);
		if (buttonPause != null)
			buttonPause.setOnClickListener(this);
		ImageButton skipPrev = (ImageButton)findViewById(R.id.prev);
		if (skipPrev != null)
			skipPrev.setOnClickListener(this);
		ImageButton skipNext = (ImageButton)findViewById(R.id.next);
		if (skipNext != null)
			skipNext.setOnClickListener(this);

		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setOnClickListener(this);
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setOnClickListener(this);

		// The list holds one row per track. setHasFixedSize tells RecyclerView that content
		// changes don't resize it.
		mRecycler = (RecyclerView)findViewById(R.id.recycler);
		mRecycler.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecycler.setLayoutManager(mLayoutManager);

		if (mDefaultColor == -1)
			mDefaultColor = AppInfo.getAppNameResId(this);

		// True when the info dialog was showing or an info fetch was in progress. In that case the
		// saved playlist is loaded with max age 0.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(KEY_IS_SHOWING_TRACK_INFO_DIALOG);
			mShowingTrackInfo = showingTrackInfo;
			mLastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			mGettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (mGettingTrackInfo != null)
				showingTrackInfo = true;
			mTrackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			mTrackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			mTrackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			mTrackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			mTrackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			mTrackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			mTrackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			mStatusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// Puts the saved status text back into the title view straight away.
			if (mStatusText != null)
				setMessage(mStatusText);
			mProgressPendingOnRefreshMenuItem = savedInstanceState.getBoolean(KEY_IS_PROGRESS_PENDING_ON_REFRESH_MENU_ITEM);
			mRefreshNeeded = savedInstanceState.getBoolean(KEY_NEEDS_REFRESH_MENU_ITEM);
			mPlaylistExpandable = savedInstanceState.getBoolean(KEY_IS_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a recreated activity does not autoplay a
		// second time.
		if (intent != null && savedInstanceState == null)
		{
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		mNeedsPlaylistRefresh = false;

		// Three paths: the manager is idle and the playlist expandable, so it is loaded
		// asynchronously; the manager is idle and the playlist is not expandable, so it is built
		// now from resources; or the manager is busy, so the activity waits for its broadcast.
		if (!Audio553007_PlaylistManager.isLoadingOrExpanding(this))
		{
			mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio553007_track_types, R.array.Audio553007_track_files);
			if (mPlaylistExpandable)
			{
				mRefreshNeeded = true;
				// Skip the age limit when a track info dialog is being restored
				loadPlaylist(showingTrackInfo || mShowingTrackInfo ? 0 : MILLISECONDS_PER_DAY);
			}
			else
			{
				// Create the playlist from local data
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id string is used in expandPlaylist.
				builder.id = "Audio553007/playlist_19";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio553007_track_files,
						R.array.Audio553007_track_titles, R.array.Audio553007_track_descriptions,
						R.array.Audio553007_track_types);
				// Shuffle and repeat modes come from the saved preferences, not from the resource
				// arrays.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleModePlaylistPref();
				resourceBuilder.repeatMode = getRepeatModePlaylistPref();
				resourceBuilder.ownerClassName = getClass().getName();
				mPlaylist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Only on a fresh start. A recreated activity keeps the flags read from the bundle.
			if (savedInstanceState == null)
				mRefreshNeeded = mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio553007_track_types, R.array.Audio553007_track_files);

			// If the playlist is expanding, show the progress indicator
			if (Audio553007_PlaylistManager.isExpanding(this))
				showRefreshButton();
		}

		// The hardware volume buttons control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into its container. onDelayedAdLoad calls the same method again.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation time.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			mDisplayRotation = display.getRotation();

		// Passing -1 makes applyToolbarColors resolve the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The user is back from the system write-settings screen. If writing is now allowed, the
		// saved sound request goes on to the storage permission step. Otherwise the pending
		// request is dropped.
		if (requestCode == ACTIVITY_WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (mPendingPermissionRequest != -1 && mPendingPermissionTrack != -1)
					setSoundWithPermission(mPendingPermissionRequest, mPendingPermissionTrack);
			}
			else
			{
				mPendingPermissionRequest = -1;
				mPendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		// Play hands the playlist to the service and sends its play action. Pause and stop only
		// send the action. Previous and next go through the service only while it plays this
		// playlist. Shuffle toggles and repeat cycles.
		switch (v.getId())
		{
			case R.id.play:
				if (mService != null)
				{
					mService.setPlaylist(mPlaylist);
					mService.startPosition = 0;
					Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
					// Starts at the playlist's current index, or at 0 when there is no playlist.
					intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
					startService(intent);
					String analyticsEvent = getAnalyticsEvent();
					String analyticsTitle = getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (mService != null)
					startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
				break;
			case R.id.stop:
				if (mService != null)
					startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
				break;
			case R.id.prev:
				// When the service holds another playlist or none, only the local current index
				// moves and the rows are redrawn, so the audio already playing is not disturbed.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(mService.getPreviousAction(), null, this, mService.getClass()));
				}
				else
				{
					if (mPlaylist != null)
					{
						mPlaylist.previous();
						RecyclerView.Adapter adapter = mRecycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(mService.getNextAction(), null, this, mService.getClass()));
				}
				else
				{
					if (mPlaylist != null)
					{
						mPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = mRecycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleModePlaylistPref() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;

			case R.id.indicator_repeat:
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step saves
				// the preference and shows a toast.
				switch (getRepeatModePlaylistPref())
				{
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
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index. -1 belongs to items not added by onCreateItemContextMenu.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		// set when the action should be reported for analytics
		boolean handled = false;

		// Groups 1, 2, 3, 4, 6 and 11 to 19 are handled here. Any other group goes to the base
		// class.
		int groupId = item.getGroupId();

		switch (groupId)
		{
			case 14:
			case 15: // play track
				playTrack(index);
				handled = true;
				break;
			case 13: // remove from cache
				// Removing from the cache cancels the item's download through the bound cache
				// service. Nothing happens while it is unbound.
				if (mPlaylist != null && mCacheService != null)
				{
					AudioItem selectedItem = mPlaylist.getItem(index);
					if (selectedItem != null)
					{
						mCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 12: // cache
				if (mPlaylist != null)
				{
					AudioItem selectedItem = mPlaylist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						Intent intent = null;
						// Without a bound cache service, the download is requested by starting
						// AudioCacheService with the DOWNLOAD action and autoplay off.
						if (mCacheService == null)
						{
							intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							mCacheService.downloadItem(selectedItem.uri);
						}
					}
				}
				break;
			case 11: // download and play
				if (mPlaylist != null)
				{
					AudioItem selectedItem = mPlaylist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Play the file as soon as it is downloaded
						int rqsAutoPlay = RequestCodes.next();
						Playlist playlist = mPlaylist;
						String title = selectedItem.title;

						Intent startAudio = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
						startAudio.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
						startAudio.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							startAudio.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", playlist.id);
						startAudio.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553007_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
								startAudio.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
						// A PendingIntent for the playlist manager's load of the saved playlist
						// file travels as an extra of the play intent.
						Intent loadIntent = Audio553007_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
						startAudio.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent piStartAudio = PendingIntent.getService(this, rqsAutoPlay, startAudio, 0);
						// If the PendingIntent can't be created, a toast reports that the audio
						// service couldn't be started.
						if (piStartAudio != null)
						{
							if (mCacheService != null)
							{
								mCacheService.download(selectedItem.uri, false, true, piStartAudio);
							}
							else
							{
								Intent startCache = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startCache.putExtra("com.brirenex.lagutherain.extra.FROM_URI", selectedItem.uri);
								startCache.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
								startCache.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", piStartAudio);
								startService(startCache);
							}
							handled = true;
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 19: // delete
				if (mPlaylist != null)
				{
					AudioItem selectedItem = mPlaylist.getItem(index);
					if (selectedItem != null)
					{
						Intent intent = null;
						if (mCacheService == null)
						{
							intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
						else
						{
							mCacheService.deleteItem(selectedItem.uri);
						}
					}
				}
				break;
			case 16: // pause
				// Pause and stop apply only when the service holds this playlist and the chosen
				// row is its current track. Otherwise the item does nothing.
				if (mService != null && mPlaylist != null)
				{
					boolean nowPlayingThis = (mPlaylist.isSamePlaylist(mService.getPlaylist())
												&& mPlaylist.isCurrentIndex(index));
					if (nowPlayingThis)
					{
						mService.startPosition = 0;
						mService.setAutoPlay(false);
						Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				if (mService != null && mPlaylist != null)
				{
					boolean nowPlayingThis = (mPlaylist.isSamePlaylist(mService.getPlaylist())
												&& mPlaylist.isCurrentIndex(index));
					if (nowPlayingThis)
					{
						mService.startPosition = 0;
						mService.setAutoPlay(false);
						Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // rewind to the start
				if (mService != null && mPlaylist != null)
				{
					// Rewind seeks to 0 when the row is the current track, and in both cases
					// resets the integer the cache keeps for that uri to 0. The rows are redrawn
					// only if one of these happened.
					boolean changed = false;
					if (mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(index))
					{
						mService.startPosition = 0;
						mService.setAutoPlay(false);
						mService.seekTo(0);
						if (mCacheService != null)
							mCacheService.setItemInt(mPlaylist.getUri(index), 0);
						changed = true;
					}
					else if (mCacheService != null)
					{
						mCacheService.setItemInt(mPlaylist.getUri(index), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = mRecycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 1: // ringtone
				// On API 23 and later, setting a system sound first needs the write-settings grant
				// from the system screen. The storage permission is then checked in
				// setSoundWithPermission.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
					else
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
				}
				break;
			case 2: // notification
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
					else
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
				}
				break;
			case 3: // alarm
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
					else
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
				}
				break;
			case 6: // track info
				if (mPlaylist != null)
				{
					AudioItem selectedItem = mPlaylist.getItem(index);
					if (selectedItem != null)
					{
						// Only the item is stored here. showDialog calls onPrepareDialog, which
						// starts the fetch for mGettingTrackInfo.
						mGettingTrackInfo = selectedItem;
						showDialog(PROGRESS_DIALOG_ID);
					}
				}
				break;
			case 4: // share
				if (shareMenuEnabled)
				{
					Intent share = null;
					if (mPlaylist != null)
					{
						AudioItem selectedItem = mPlaylist.getItem(index);
						if (selectedItem != null)
						{
							// getNowPlayingText returns "" when the item has neither a title nor a
							// uri, so the text falls back to the listening_to string with the app
							// name.
							String msg = getNowPlayingText(selectedItem);

							if (msg.length() == 0)
							{
								msg = getString(R.string.listening_to, AppInfo.getAppName(this, mDefaultColor));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (share != null)
						startActivity(share);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		if (handled)
		{
			String analyticsEvent = getAnalyticsEvent();
			String analyticsTitle = getActivityTitleForAnalytics();
		}

		// Every handled group returns true, including cases where nothing was done because the
		// playlist or service was missing.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// The view is kept in mTrackInfoView so updateTrackInfoViews and onSaveInstanceState
			// can reach it. Both OK and cancel clear mShowingTrackInfo so the dialog is not
			// restored later.
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater dialogInflater = LayoutInflater.from(this);
				mTrackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setView(mTrackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							mShowingTrackInfo = false;
						}
					 })
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog)
						{
							mShowingTrackInfo = false;
						}
					 });
				dialog = builder.create();
				break;
			case PROGRESS_DIALOG_ID:
				// The progress dialog is indeterminate. Cancelling it while a task exists cancels
				// the task, clears the item and removes the dialog, so the next showDialog
				// rebuilds it through onCreateDialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(INITIAL_PROGRESS_MESSAGE_ID));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (mTrackInfoTask != null)
						{
							mTrackInfoTask.cancel(true);
							mTrackInfoTask = null;
							mGettingTrackInfo = null;
							removeDialog(PROGRESS_DIALOG_ID);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is forced into the toolbar with the share icon. Otherwise the item
		// is removed from the menu.
		if (mShareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists and remembered so
		// showRefreshButton can expand it. Progress requested before the menu existed is applied
		// here.
		if (mRefreshNeeded)
		{
			mRefreshMenuItem = menu.findItem(R.id.refresh);
			if (mProgressPendingOnRefreshMenuItem)
			{
				showRefreshButton();
			}
		}
		else
		{
			mRefreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The fetch is cancelled and the references dropped. mService is set to null so later
		// callbacks skip the service.
		if (mTrackInfoTask != null)
		{
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mGettingTrackInfo = null;

		mService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// Repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Shuffle items apply the mode but leave handled false, so the base class also sees
			// the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (mService != null)
					startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
				handled = true;
				break;
			case R.id.goto_current_track:
				// This item only shows a "no current track" toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				{
					// The scroll position is saved first, so refreshPlaylistView can return the
					// list to the same place after the expansion.
					saveScrollPosition();
					expandPlaylist();
					String analyticsEvent = getAnalyticsEvent();
					String analyticsTitle = getActivityTitleForAnalytics();
					handled = true;
				}
				break;
			// Share prefers the service's now-playing text while it is prepared and appends the
			// item uri for remote items. Next it uses the local current item, and last the
			// listening_to text with the app name.
			case R.id.share:
				String msg = "";
				if (mService != null && mService.isPrepared())
				{
					String title = mService.getNowPlayingText();
					// The service's text is skipped when it is empty or equals the no_track
					// string.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, title);
					}
					AudioItem item1 = mService.getCurrentItem();
					if (item1 != null && item1.isRemote())
					{
						if (msg.length() > 0)
							msg += " ";
						msg += item1.uri;
					}
				}
				else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
				{
					msg = getNowPlayingText(mPlaylist.getCurrentItem());
				}
				if (msg.length() == 0)
					msg = getString(R.string.listening_to, AppInfo.getAppName(this, mDefaultColor));
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(share);
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving here keeps the list position and the player state for the next
		// restoreScrollPosition.
		saveScrollPosition();

		mRetainingInstance = false;
	}

	@Override
	// Fills in the track info dialog, or starts fetching the track info
	//	for the progress dialog.
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// The track info dialog is filled from the saved fields each time it is shown. For the
		// progress dialog, the fetch starts here.
		if (id == TRACK_INFO_DIALOG_ID)
		{
			updateTrackInfoViews();
		}
		else if (id == PROGRESS_DIALOG_ID)
		{
			final AudioItem trackItem = mGettingTrackInfo;
			if (trackItem != null)
			{
				// A live stream is queried with StreamInfoTask unless its uri is the last one that
				// failed. In that case the dialog opens at once with empty metadata.
				if (trackItem.type.isLiveStream())
				{
					// Streams are only queried again if the last query of this uri didn't fail
					if (isRetryable(trackItem.uri))
					{
						mGettingTrackInfo = trackItem;
						StreamInfoTask streamTask = new StreamInfoTask(new Audio553007_StreamInfoListener(this, trackItem));
						mTrackInfoTask = streamTask;
						streamTask.execute(new String[]{trackItem.uri});
						return;
					}
					showTrackInfo(trackItem, StreamMetadata.empty());
					return;
				}
				mGettingTrackInfo = trackItem;
				Audio553007_TrackInfoListener fileListener = new Audio553007_TrackInfoListener(this, trackItem);
				if (trackItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(fileListener);
					mTrackInfoTask = assetTask;
					try
					{
						// Asset paths join the playlist folder and the uri. For example, folder
						// "audio" and uri "a.mp3" give "audio/a.mp3", and a null or empty folder
						// leaves "a.mp3".
						String fileName = trackItem.uri;
						String folder = mPlaylist != null ? mPlaylist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset can't be opened, the task and item are cleared and the
						// dialog is shown from a posted runnable instead of the fetch.
						e.printStackTrace();
						mTrackInfoTask = null;
						mGettingTrackInfo = null;
						if (mHandler != null)
						{
							mHandler.post(new Audio553007_ShowTrackInfoRunnable(this, trackItem));
						}
						return;
					}
				}
				// Items that are neither streams nor assets are read by FileInfoTask from their
				// uri.
				FileInfoTask fileTask = new FileInfoTask(fileListener);
				mTrackInfoTask = fileTask;
				fileTask.execute(new String[]{trackItem.uri});
				return;
			}
			// Nothing to fetch, for example a restored progress dialog with no item, so the
			// progress dialog is removed and a toast tells why.
			if (mHandler != null)
			{
				mHandler.post(new Audio553007_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	// Checks the menu items that match the current shuffle and repeat modes.
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu shuffleSubMenu = shuffle.getSubMenu();
			if (shuffleSubMenu != null)
			{
				int shuffleItem = R.id.shuffle_mode_on;
				if (getShuffleModePlaylistPref() == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleItem = R.id.shuffle_mode_off;
				MenuItem selectedShuffle = shuffleSubMenu.findItem(shuffleItem);
				if (selectedShuffle != null)
					selectedShuffle.setChecked(true);
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu repeatSubMenu = repeat.getSubMenu();
			if (repeatSubMenu != null)
			{
				// Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the "off" item.
				int repeatItem = R.id.repeat_mode_off;
				switch (getRepeatModePlaylistPref())
				{
					case ALL_TRACKS:
						repeatItem = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatItem = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem selectedRepeat = repeatSubMenu.findItem(repeatItem);
				if (selectedRepeat != null)
					selectedRepeat.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// grantResults can be empty when the request is interrupted, so the length is checked
			// before the first result is read.
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(mPendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(mPendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(mPendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes passed to the base
		// class.
		mPendingPermissionRequest = -1;
		mPendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react. The status the manager wrote while the activity was
		// stopped decides the action: EXPANDED runs expandPlaylist, SAVED reloads the saved file
		// with a one-day max age.
		if (mPlaylistExpandable)
		{
			AdHelper.refresh();

			// Check if playlist has been expanded or saved since we stopped
			PlaylistStatus status = Audio553007_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(MILLISECONDS_PER_DAY);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change. onPause resets the
		// flag.
		mRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The fetched item is stored only while a fetch is pending, so a restored activity reopens
		// the progress dialog only in that case.
		if (mGettingTrackInfo != null)
			outState.putParcelable(KEY_GETTING_TRACK_INFO, mGettingTrackInfo);
		outState.putString(KEY_LAST_BAD_HTML, mLastBadHtml);
		outState.putBoolean(KEY_IS_SHOWING_TRACK_INFO_DIALOG, mShowingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is not written and onCreate's default of 0 applies.
		if (mShowingTrackInfo && mTrackInfoView != null)
		{
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, mTrackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, mTrackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, mTrackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, mTrackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
		outState.putBoolean(KEY_IS_PROGRESS_PENDING_ON_REFRESH_MENU_ITEM, mProgressPendingOnRefreshMenuItem);
		outState.putBoolean(KEY_NEEDS_REFRESH_MENU_ITEM, mRefreshNeeded);
		outState.putBoolean(KEY_IS_PLAYLIST_EXPANDABLE, mPlaylistExpandable);
		outState.putString(KEY_STATUS_TEXT, mStatusText);
	}

	@Override
	// Binds to the audio service, registers the broadcast receivers and
	//	updates the player controls.
	public void onStart()
	{
		super.onStart();

		// The player type preference is read again on every start.
		mPlayerType = PodcastPreferences.getPlayerType(this);
		if (!mServiceBound && !mBindRequested)
		{
			mBindRequested = true;
			// The service is bound with its START action and player type 0.
			Intent serviceIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), mCacheConnection, BIND_AUTO_CREATE);

		// Register for audio service broadcasts
		if (mServiceReceiver == null)
		{
			// Each receiver is created and registered only while its field is null, and onStop
			// sets the field back to null. This keeps a start–stop pair from registering twice.
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
			{
				filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
				filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
				filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				mServiceReceiver = new AudioServiceReceiver();
				if (mServiceReceiver != null)
					mBroadcastManager.registerReceiver(mServiceReceiver, filter);
			}
		}

		if (mRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			{
				filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				mRingtoneReceiver = new SetRingtoneReceiver();
				if (mRingtoneReceiver != null)
					mBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
			}
		}

		// Register for playlist manager broadcasts
		if (mPlaylistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio553007.PlaylistManager.broadcast.PLAYLIST_LOADED");
			{
				filter.addAction("com.brirenex.lagutherain.Audio553007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction("com.brirenex.lagutherain.Audio553007.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filter.addAction("com.brirenex.lagutherain.Audio553007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				filter.addAction("com.brirenex.lagutherain.Audio553007.PlaylistManager.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				mPlaylistManagerReceiver = new PlaylistManagerReceiver();
				if (mPlaylistManagerReceiver != null)
					mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date. The service may not be connected yet, and then the
		// controls show the no-track state.
		updateControls();
	}

	@Override
	// Saves the playlist if needed, unbinds from the service and unregisters
	//	the broadcast receivers.
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (mPlaylistExpandable)
		{
			// Save the playlist if we aren't already saving it
			if (!Audio553007_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (mCacheSyncTask != null)
		{
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}

		// Unbinds even when the bind has only been requested, then clears both flags so onStart
		// binds again.
		if (mServiceBound || mBindRequested)
		{
			unbindService(mConnection);
			mServiceBound = false;
			mBindRequested = false;
		}
		stopBlinking();
		unbindService(mCacheConnection);
		mCacheBound = false;

		if (mServiceReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mServiceReceiver);
			mServiceReceiver = null;
		}

		if (mRingtoneReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}

		if (mPlaylistManagerReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}

		// Dropping the cached views makes setMessage and updateControls find them again. While
		// trackTitleTextView is null, updateControls also refreshes the title from the service.
		trackTitleTextView = null;
		seekBar = null;

		// Collapses any refresh progress so it doesn't stay visible after the activity stops.
		hideRefreshButton();
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int contentTextColor)
	{
		// -1 means the swatch has no status bar colour. Otherwise the controls bar takes that
		// colour as its background.
		if (statusBarColor != -1)
		{
			mCurrentToolbarColor = statusBarColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(mCurrentToolbarColor);
		}

		applyToolbarColors(contentTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The audio_main layout provides the stub, recycler and controls that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
	//endregion Android Activity class

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored. Any other row starts playing that track.
		if (position < 0)
			return;
		playTrack(position);
		String analyticsEvent = getAnalyticsEvent();
		String analyticsTitle = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		int index = position;
		// Group ids here match the cases in onContextItemSelected, and the item id is the row
		// position. The header uses the track title, and the info item is added only when the row
		// has an item.
		if (mPlaylist != null && mPlaylist.isValidIndex(index))
		{
			AudioItem selectedTrack = mPlaylist.getItem(index);
			if (selectedTrack != null)
			{
				menu.setHeaderTitle(selectedTrack.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone item is offered only on devices whose phone type is not NONE.
			if (ringtoneMenuEnabled && isPhoneDevice())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	//region Service
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent data)
		{
			String action = data.getAction();
			// resetPlaylist is decided against the old mPlaylist, before it is replaced. It is
			// false when there is no service, or when the service holds a different playlist that
			// must not be taken over.
			if ("com.brirenex.lagutherain.Audio553007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the new playlist to the service only if the service isn't playing another playlist
				boolean resetPlaylist = true;
				if (mService == null
						|| mService.getPlaylist() != null && !mService.getPlaylist().isSamePlaylist(mPlaylist))
					resetPlaylist = false;
				// The modes are read before mPlaylist changes, so any fallback in the getters
				// still sees the old playlist.
				Playlist.RepeatMode repeatMode = getRepeatModePlaylistPref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePlaylistPref();

				// Load the new playlist
				Playlist playlist = Audio553007_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					mPlaylist = playlist;
					// Restore our saved repeat/shuffle modes for the new playlist
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);

					refreshPlaylistView();

					updateIndicators();

					// After loading, the playlist is saved again with the restored modes.
					savePlaylist();

					if (resetPlaylist)
					{
						mService.setPlaylist(mPlaylist);
						mService.startPosition = 0;
					}

					updateControls();

					// Start blinking current time if paused
					if (mService != null && isPlayingThisPlaylist()
							&& mService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.brirenex.lagutherain.Audio553007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Request playlist be expanded
				expandPlaylist();
			}
			else if ("com.brirenex.lagutherain.Audio553007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded case, without the save: the expand request already
				// asked for a save after expanding.
				boolean resetPlaylist = true;
				if (mService == null
						|| mService.getPlaylist() != null && !mService.getPlaylist().isSamePlaylist(mPlaylist))
					resetPlaylist = false;

				// Load the new playlist
				Playlist.RepeatMode repeatMode = getRepeatModePlaylistPref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePlaylistPref();

				Playlist playlist = Audio553007_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					mPlaylist = playlist;
					// Restore our saved repeat/shuffle modes for the new playlist
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);

					refreshPlaylistView();

					updateIndicators();

					if (resetPlaylist)
					{
						mService.setPlaylist(mPlaylist);
						mService.startPosition = 0;
					}
				}

				// Cancel progress indicator that was displaying while we waited
				hideRefreshButton();
			}
			else if ("com.brirenex.lagutherain.Audio553007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brirenex.lagutherain.Audio553007.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String sStatus = data.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if (sStatus != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					if (status == PlaylistStatus.ERROR_EXPANDING)
					{
						hideRefreshButton();
					}
				}
			}
		}
	}

	// Updates the play/pause buttons, the times and the track title
	//	from the audio service broadcasts.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent data)
		{
			String action = data.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action))
			{
				String sState = data.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				data.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				// The state string must name a PlaybackState constant. valueOf throws for an
				// unknown name, and for null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
				switch (state)
				{
					// Preparing shows the now-playing text and the pause button, and resets the
					// progress to 0:00.
					case Preparing:
						if (mService != null)
							setMessage(mService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					case Stopped:
						// Stopped resets the bar and clears the title, unless the title is already
						// the no_track text.
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
							setMessage("");
						break;
					case Playing:
						// Playing runs a full updateControls, which also restarts the one-second
						// progress updates.
						updateControls();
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
				// Rows are redrawn after every state change so their playback state matches the
				// service.
				RecyclerView.Adapter adapter = mRecycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = data.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String sNowPlayingText = data.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While the service is stopped, any other
				// text is replaced by "", unless the title already reads no_track.
				if (sNowPlayingText == null || sNowPlayingText.length() == 0)
				{
					sNowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (mService != null && mService.getState() == AudioService.PlaybackState.Stopped && mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
						sNowPlayingText = "";
				}
				setMessage(sNowPlayingText);
			}
			else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action))
			{
				String sErrorMessage = data.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
				if (sErrorMessage != null)
					setMessage(sErrorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent data)
		{
			String action = data.getAction();
			if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action))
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
	//endregion Service

	//region AndromoActivity
	private static String getAnalyticsEvent() { return "Audio".toLowerCase()+"_event"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio553007_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean isDetailActivity() { return false; }
	/**
	 * Checks reachability through the shared ThemeHelper for the "material" theme.
	 */
	@Override
	protected boolean isParentReachable() { return themeChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }
	//endregion AndromoActivity
	//endregion Overridden Methods


	//region Custom Methods
	//region Implementations (classes)
	// Brings the cache state of the playlist items in line with the cached files
	//	and the player state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be set before execute, because doInBackground dereferences it without a null check
		 * and reads the activity's fields from a worker thread.
		 */
		Audio553007 activity;

		@Override
		protected final Boolean doInBackground(Void[] params)
		{
			boolean changed = false;
			// Without a playlist or a bound cache service, nothing is checked and false is
			// returned.
			if (activity.mPlaylist != null && activity.mCacheService != null)
			{
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadQueue = CacheSettings.isAutoDownloadEnabled();
				if (activity.mService != null)
				{
					// When the service holds another playlist, an empty item is used as the
					// comparison target, so this playlist has no now-playing track.
					boolean nowPlayingThis = activity.mPlaylist.isSamePlaylist(activity.mService.getPlaylist());
					AudioItem track = nowPlayingThis ? activity.mService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, size = activity.mPlaylist.size(); (i < size) && !isCancelled(); i++)
					{
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean now_playing = item.isSameAs(track);
						if (activity.mCacheService.hasItem(uri))
						{
							CacheItem cache = activity.mCacheService.getCacheItem(uri);
							// A cached item whose file is gone, or whose cache is disabled, loses
							// its cached flag. A DOWNLOADED item without the flag gets the flag if
							// its file exists, and otherwise goes back to NONE.
							if (cache.cached)
							{
								// The cached file may have been removed from the external store
								if (!(storageAvailable && activity.isCachedFileAvailable(cache.fileName)))
								{
									activity.mCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cache.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageAvailable && activity.isCachedFileAvailable(cache.fileName))
									activity.mCacheService.setItemFlag(uri, true);
								else
									activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState cacheState = cache.state;
							// QUEUED downloadable items that are not live streams start
							// downloading when auto-download is on. A PLAYING or STREAMING item
							// that is not the current track of this playlist becomes STOPPED.
							if (downloadQueue && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.mCacheService.downloadItem(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!nowPlayingThis || !now_playing))
							{
								activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Set the state of the track the service is playing
						if (nowPlayingThis && now_playing)
						{
							// The track the service is on gets STREAMING, PLAYING or PAUSED. In
							// any other player state it is left as it is and changed is not set.
							if (activity.mService.isPlaying())
								activity.mCacheService.setItemStatus(uri, activity.mService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							else if (activity.mService.isPaused())
								activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							else
								continue;
							changed = true;
						}
					}
				}
				else
				{
					// Without a service, only the cached flags are checked against the files on
					// disk.
					for (int i = 0, size = activity.mPlaylist.size(); (i < size) && !isCancelled(); i++)
					{
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						if (activity.mCacheService.hasItem(uri))
						{
							CacheItem cache = activity.mCacheService.getCacheItem(uri);
							if (cache.cached)
							{
								if (!(storageAvailable && activity.isCachedFileAvailable(cache.fileName)))
								{
									activity.mCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cache.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageAvailable && activity.isCachedFileAvailable(cache.fileName))
									activity.mCacheService.setItemFlag(uri, true);
								else
									activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Rows are redrawn only when the task was not cancelled and at least one item changed.
			if (!isCancelled() && result.booleanValue() && activity.mRecycler != null)
			{
				RecyclerView.Adapter adapter = activity.mRecycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	class PlayerConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is cast to ServiceBinder and the service taken from its serviceRef. The
			// code below checks mService for null before using it.
			mService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			mServiceBound = true;

			updateControls();

			if (mService != null && isPlayingThisPlaylist()
					&& mService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Apply our playlist to the service
			if (mPlaylist != null && mService != null)
			{
				// If the service holds the same non-empty playlist, the activity adopts the
				// service's instance so both share one object. If the service's playlist is empty
				// or null, the activity's playlist is handed over. A different non-empty playlist
				// is left alone.
				Playlist savedPlaylist = mService.getPlaylist();
				if (savedPlaylist != null && savedPlaylist.size() != 0)
				{
					if (mPlaylist.isSamePlaylist(savedPlaylist))
					{
						mPlaylist = savedPlaylist;
						mService.startPosition = 0;
						mService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)mRecycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(savedPlaylist);
					}
				}
				else
				{
					// Service doesn't have a playlist (or it has an empty one)
					mService.setPlaylist(mPlaylist);
					mService.startPosition = 0;
					mService.setAutoPlay(false);
				}
				// A pending autoplay from the launching intent is used here once. Otherwise a
				// requested refresh plays track 0.
				if (mAutoPlayTrack >= 0)
				{
					playTrack(mAutoPlayTrack);
					mAutoPlayTrack = -1;
					mNeedsPlaylistRefresh = false;
				}
				else if (mNeedsPlaylistRefresh)
				{
					playTrack(0);
					mNeedsPlaylistRefresh = false;
				}
			}

			// The indicators are refreshed after connecting, since the fallback modes can come
			// from the service.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mServiceBound = false;
		}
	}

	class CacheConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			mCacheBound = true;

			// Selects the current cache file before merging the old one into it and deleting the
			// old file.
			mCacheService.selectCache(CACHE_FILENAME);
			mCacheService.mergeAndDelete(OLD_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mCacheBound = false;
			mCacheBinding = null;
		}
	}
	//endregion Implementations (classes)

	//region Implementations (methods)
	private void applyToolbarColors(int contentTextColor)
	{
		// With -1, the text colour is resolved from the toolbar_theme attribute. If that attribute
		// resolves to 0, the previous colour is kept.
		if (contentTextColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				contentTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				mCurrentActionBarTextColor = contentTextColor;
			}
		}
		else
			mCurrentActionBarTextColor = contentTextColor;
		// The disabled colour starts equal to the text colour and is replaced by the theme's
		// inactive variant when a toolbar theme exists.
		mCurrentActionBarDisabledTextColor = mCurrentActionBarTextColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			mCurrentActionBarDisabledTextColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), mCurrentActionBarTextColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(mCurrentActionBarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(mCurrentActionBarTextColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(mCurrentActionBarTextColor);
		TextView time_current = (TextView)findViewById(R.id.time_current);
		if (time_current != null)
			time_current.setTextColor(mCurrentActionBarTextColor);
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(mCurrentActionBarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(mCurrentActionBarTextColor, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat start with the disabled tint. updateShuffleIndicator and
		// updateRepeatIndicator tint them again for their modes.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(mCurrentActionBarDisabledTextColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(mCurrentActionBarDisabledTextColor, PorterDuff.Mode.SRC_IN);
		TextView time_total = (TextView)findViewById(R.id.time_total);
		if (time_total != null)
			time_total.setTextColor(mCurrentActionBarTextColor);
	}

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			// There is no need to check for the WRITE_SETTINGS permission before API 23 (Marshmallow)
			return true;
		}
	}

	private String getSoundTypeName(int rInt)
	{
		int stringId = 0;
		// Only the three RingtoneManager types map to a name. Any other value throws
		// IllegalArgumentException.
		switch (rInt)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new java.lang.IllegalArgumentException("Invalid type: " + rInt);
		}
		String sSoundName = getString(stringId);

		return sSoundName;
	}

	private String getNowPlayingText(AudioItem selectedItem)
	{
		String nowPlaying = "";
		if (selectedItem != null)
		{
			String title = selectedItem.title;
			if (title != null && title.length() > 0)
			{
				// This local holds the item's year field, not a file name.
				String fileName = selectedItem.year;
				String album = selectedItem.album;
				String artist = selectedItem.artist;
				boolean hasFileName = (fileName != null && fileName.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				if (hasFileName || hasAlbum || hasArtist)
				{
					// Builds "title (year, album, artist)" from the parts present. For example,
					// title "T", year "1999" and artist "A" give "T (1999, A)". With no extra parts, the
					// title alone is used.
					String msg = title + " (";
					if (hasFileName)
					{
						msg += fileName;
						if (hasAlbum)
							msg += ", " + album;
						if (hasArtist)
							msg += ", " + artist;
					}
					else
					{
						if (hasAlbum)
						{
							msg += album;
							if (hasArtist)
								msg += ", " + artist;
						}
						else
						{
							msg += artist;
						}
					}
					msg += ")";
					title = msg;
				}
				nowPlaying = title;
				// Remote items also get their uri after a space. For example "T (1999, A)" becomes
				// "T (1999, A) " followed by the uri before the wrapping below.
				if (selectedItem.isRemote())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += selectedItem.uri;
				}
			}
			else
			{
				// With no title, the uri stands in for it. With neither, the text is empty.
				String fileName = selectedItem.uri;
				if (fileName != null && fileName.length() > 0)
					nowPlaying = selectedItem.uri;
			}
		}
		// A non-empty result is wrapped in the listening_to string, so it is not just the bare title.
		String text = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

		return text;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();

		boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state);

		return mediaMounted;
	}

	private boolean isPhoneDevice()
	{
		// Treated as a phone when no TelephonyManager is available.
		boolean isPhone = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			isPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return isPhone;
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// True only when the cache service is bound, the name is not empty and the file at the
		// cache service's path for it exists.
		return mCacheService != null && fileName != null && fileName.length() > 0
				&& new File(mCacheService.getItemPath(fileName)).exists();
	}

	private boolean isRetryable(String uri)
	{
		// A null uri is never retried. While mLastBadHtml is null, every non-null uri is
		// retryable.
		return uri != null && !uri.equals(mLastBadHtml);
	}

	private void expandPlaylist()
	{
		// Create the playlist from local data, with the repeat/shuffle modes from preferences
		Intent intentLoadPlaylist = new Intent("com.brirenex.lagutherain.Audio553007.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553007_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio553007/playlist_19";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleModePlaylistPref();
		builder.repeatMode = getRepeatModePlaylistPref();
		builder.ownerClassName = getClass().getName();
		Audio553007_PlaylistManager.setCurrentPlaylist(builder.build());
		intentLoadPlaylist.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553007_track_files);
		intentLoadPlaylist.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553007_track_titles);
		intentLoadPlaylist.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553007_track_descriptions);
		intentLoadPlaylist.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553007_track_types);
		intentLoadPlaylist.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		intentLoadPlaylist.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intentLoadPlaylist);

		// Display a progress indicator (in the refresh button) while the playlist is expanded
		showRefreshButton();
	}

	private void loadPlaylist(long maxAge)
	{
		// Restore the playlist that was saved
		Intent intentLoadPlaylist = new Intent("com.brirenex.lagutherain.Audio553007.PlaylistManager.action.LOAD", null, this, Audio553007_PlaylistManager.class);
		intentLoadPlaylist.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		intentLoadPlaylist.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intentLoadPlaylist);
	}

	private void refreshPlaylistView()
	{
		// The adapter is created once with this activity as its context, click listener and
		// context-menu listener. Later calls only swap its playlist.
		if (mRecycler == null)
			return;

		// Set our playlist as the data source of the list
		if (mRecycler.getAdapter() == null)
			mRecycler.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio553007));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)mRecycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(mPlaylist);
		}

		restoreScrollPosition();

		if (mPlaylist != null && mService != null)
		{
			// An autoplay track plays only if the service is stopped, or paused on a different
			// playlist, so paused playback of this playlist is not restarted. The request is
			// cleared either way.
			if (mAutoPlayTrack >= 0)
			{
				boolean nowPlayingThis = mPlaylist.isSamePlaylist(mService.getPlaylist());
				if (mService.isStopped() || (mService.isPaused() && !nowPlayingThis))
					playTrack(mAutoPlayTrack);
				mAutoPlayTrack = -1;
			}
			else if (mNeedsPlaylistRefresh)
			{
				boolean nowPlayingThis = mPlaylist.isSamePlaylist(mService.getPlaylist());
				if (mService.isStopped() || (mService.isPaused() && !nowPlayingThis))
					playTrack(0);
			}
			else
				return;
			mNeedsPlaylistRefresh = false;
		}
	}

	// Keeps the current track of the service when the service is playing an
	//	equivalent playlist, then hands the playlist to the service.
	private void syncServicePlaylist(Playlist playlist)
	{
		// If the service's playlist is not the activity's own object, the new playlist has to be
		// the same playlist, or nothing is handed over. The current track is then carried into the
		// new instance.
		if (mService != null && playlist != null)
		{
			Playlist activePlaylist = mService.getPlaylist();
			if (activePlaylist != null)
			{
				if (!activePlaylist.isIdentical((Object)mPlaylist))
				{
					if (!activePlaylist.isSamePlaylist(playlist))
						return;
					int index = activePlaylist.getCurrentIndex();
					// The service's current index is kept when its item matches the item the
					// service reports. Otherwise the new playlist is searched for that item, first
					// by item and then by uri. For example, a track at index 3 in the old list
					// that sits at 5 in the new one becomes index 5.
					if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), mService.getCurrentItem()))
					{
						AudioItem currentItem = mService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
								index = playlist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// The new playlist takes the service's player state before it is handed to the
				// service.
				playlist.playerState = mService.getState();
			}
			mService.setPlaylist(playlist);
			mService.startPosition = 0;
		}
	}

	private Playlist.RepeatMode getRepeatModePlaylistPref()
	{
		// loadRepeatPref returns a value whenever getPrefs returns a store, OFF by default, so the
		// playlist and service fallbacks apply only when no store is returned.
		Playlist.RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null)
		{
			if (mPlaylist != null)
				repeatMode = mPlaylist.repeatMode;
			else
			if (mService != null)
				repeatMode = mService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleModePlaylistPref()
	{
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null)
		{
			if (mPlaylist != null)
				shuffleMode = mPlaylist.shuffleMode;
			else
			if (mService != null)
				shuffleMode = mService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleModePlaylistPref());
		updateRepeatIndicator(getRepeatModePlaylistPref());
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String sToastMessage)
	{
		// Turning shuffle on reshuffles the activity's playlist. The service's playlist is
		// reshuffled only when its order differs from that one, or when the activity has none, so
		// a shared instance is not shuffled twice.
		if (mPlaylist != null)
		{
			mPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				mPlaylist.shuffle();
		}
		Playlist servicePlaylist = (mService != null) ? mService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (mPlaylist != null ? !servicePlaylist.hasSameOrder(mPlaylist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Save our preference
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null)
			{
				prefs.putString(SHUFFLE_MODE_PREF, shuffleMode.name());
				// commit writes the preference synchronously before the toast appears.
				prefs.commit();
			}
		}

		// Visual feedback
		if (sToastMessage != null && sToastMessage.length() > 0)
			showToast(sToastMessage);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator == null)
			return;
		int color;
		// SHUFFLE keeps the current drawable and gets the active tint. SEQUENTIAL and any other
		// mode show the shuffle icon with the disabled tint.
		switch (shuffleMode)
		{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = mCurrentActionBarDisabledTextColor;
				break;
			case SHUFFLE:
				color = mCurrentActionBarTextColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(mCurrentActionBarDisabledTextColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String sToastMessage)
	{
		// Repeat is set on the service itself, while shuffle is set on the service's playlist.
		if (mService != null)
			mService.setRepeatMode(repeatMode);
		if (mPlaylist != null)
			mPlaylist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		// Save our preference
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null)
			{
				prefs.putString(REPEAT_MODE_PREF, repeatMode.name());
				prefs.commit();
			}
		}

		// Visual feedback
		if (sToastMessage != null && sToastMessage.length() > 0)
			showToast(sToastMessage);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator == null)
			return;
		int color;
		// ONE_TRACK shows the repeat-one icon. ALL_TRACKS and ONE_TRACK get the active tint, and
		// OFF the disabled tint.
		switch (repeatMode)
		{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = mCurrentActionBarDisabledTextColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = mCurrentActionBarTextColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = mCurrentActionBarTextColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(mCurrentActionBarDisabledTextColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553007.PlaylistManager.action.SAVE", null, this, Audio553007_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// starts it.
		Audio553007_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}

	void updateTrackInfoViews()
	{
		// Does nothing until the dialog is flagged as showing and its view is inflated.
		if (!mShowingTrackInfo || mTrackInfoView == null)
			return;

		TextView titleView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
		if (titleView != null)
		{
			// The title row always stays visible, and an empty title shows the track_has_no_title
			// text.
			if (mTrackInfoTitle == null || mTrackInfoTitle.length() == 0)
				titleView.setText(getString(R.string.track_has_no_title));
			else
				titleView.setText(mTrackInfoTitle);
		}

		View artistHeaderView = (View)mTrackInfoView.findViewById(R.id.artist_heading);
		View artistLineView = (View)mTrackInfoView.findViewById(R.id.artist_line);
		TextView artistView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
		// For artist, album, year, stream data and description alike, an empty or null value hides
		// the heading, the divider line and the text, and any other value shows all three.
		if (mTrackInfoArtist == null || mTrackInfoArtist.length() == 0)
		{
			if (artistHeaderView != null)
			{
				artistHeaderView.setVisibility(View.GONE);
			}
			if (artistLineView != null)
				artistLineView.setVisibility(View.GONE);
			if (artistView != null)
				artistView.setVisibility(View.GONE);
		}
		else
		{
			if (artistHeaderView != null)
				artistHeaderView.setVisibility(View.VISIBLE);
			if (artistLineView != null)
				artistLineView.setVisibility(View.VISIBLE);
			if (artistView != null)
			{
				artistView.setText(mTrackInfoArtist);
				artistView.setVisibility(View.VISIBLE);
			}
		}

		View albumHeaderView = mTrackInfoView.findViewById(R.id.album_heading);
		View albumLineView = mTrackInfoView.findViewById(R.id.album_line);
		TextView albumView = (TextView)mTrackInfoView.findViewById(R.id.album_text);
		if (mTrackInfoAlbum == null || mTrackInfoAlbum.length() == 0)
		{
			if (albumHeaderView != null)
			{
				albumHeaderView.setVisibility(View.GONE);
			}
			if (albumLineView != null)
				albumLineView.setVisibility(View.GONE);
			if (albumView != null)
				albumView.setVisibility(View.GONE);
		}
		else
		{
			if (albumHeaderView != null)
				albumHeaderView.setVisibility(View.VISIBLE);
			if (albumLineView != null)
				albumLineView.setVisibility(View.VISIBLE);
			if (albumView != null)
			{
				albumView.setText(mTrackInfoAlbum);
				albumView.setVisibility(View.VISIBLE);
			}
		}

		View yearHeaderView = (View)mTrackInfoView.findViewById(R.id.year_heading);
		View yearLineView = (View)mTrackInfoView.findViewById(R.id.year_line);
		TextView yearView = (TextView)mTrackInfoView.findViewById(R.id.year_text);
		if (mTrackInfoYear == null || mTrackInfoYear.length() == 0)
		{
			if (yearHeaderView != null)
			{
				yearHeaderView.setVisibility(View.GONE);
			}
			if (yearLineView != null)
				yearLineView.setVisibility(View.GONE);
			if (yearView != null)
				yearView.setVisibility(View.GONE);
		}
		else
		{
			if (yearHeaderView != null)
				yearHeaderView.setVisibility(View.VISIBLE);
			if (yearLineView != null)
				yearLineView.setVisibility(View.VISIBLE);
			if (yearView != null)
			{
				yearView.setText(mTrackInfoYear);
				yearView.setVisibility(View.VISIBLE);
			}
		}

		View shoutcastHeaderView = (View)mTrackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLineView = (View)mTrackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
		if (mTrackInfoShoutcast == null || mTrackInfoShoutcast.length() == 0)
		{
			if (shoutcastHeaderView != null)
			{
				shoutcastHeaderView.setVisibility(View.GONE);
			}
			if (shoutcastLineView != null)
				shoutcastLineView.setVisibility(View.GONE);
			if (shoutcastView != null)
				shoutcastView.setVisibility(View.GONE);
		}
		else
		{
			if (shoutcastHeaderView != null)
				shoutcastHeaderView.setVisibility(View.VISIBLE);
			if (shoutcastLineView != null)
				shoutcastLineView.setVisibility(View.VISIBLE);
			if (shoutcastView != null)
			{
				shoutcastView.setText(mTrackInfoShoutcast);
				shoutcastView.setVisibility(View.VISIBLE);
			}
		}

		View descriptionHeaderView = mTrackInfoView.findViewById(R.id.description_heading);
		View descriptionLineView = mTrackInfoView.findViewById(R.id.description_line);
		TextView descriptionView = (TextView)mTrackInfoView.findViewById(R.id.description_text);
		if (mTrackInfoDescription == null || mTrackInfoDescription.length() == 0)
		{
			if (descriptionHeaderView != null)
			{
				descriptionHeaderView.setVisibility(View.GONE);
			}
			if (descriptionLineView != null)
				descriptionLineView.setVisibility(View.GONE);
			if (descriptionView != null)
				descriptionView.setVisibility(View.GONE);
		}
		else
		{
			if (descriptionHeaderView != null)
				descriptionHeaderView.setVisibility(View.VISIBLE);
			if (descriptionLineView != null)
				descriptionLineView.setVisibility(View.VISIBLE);
			if (descriptionView != null)
			{
				descriptionView.setText(mTrackInfoDescription);
				descriptionView.setVisibility(View.VISIBLE);

				final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// The scroll is posted so it runs after the text is laid out. It reads
					// mTrackInfoScrollY when it runs, and it happens only when a description is
					// shown.
					scrollView.post(new Runnable() {
						@Override
						public void run()
						{
							scrollView.scrollTo(0, mTrackInfoScrollY);
						}
					});
				}
			}
		}
	}

	void clearTrackInfo()
	{
		mTrackInfoTask = null;
		mGettingTrackInfo = null;
	}

	void prepareTrackInfoDialog()
	{
		// Makes a newly shown info dialog start at the top.
		mTrackInfoScrollY = 0;
	}

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Can be called from the info listeners. The UI work is posted to mHandler so it runs on
		// the main thread.
		clearTrackInfo();
		if (mHandler != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Order matters: the progress dialog goes, the fields are filled, the scroll
					// is reset, and only then is the dialog flagged and shown, so onPrepareDialog
					// fills its views from the new fields.
					removeDialog(PROGRESS_DIALOG_ID);
					setTrackInfo(item, metadata);
					updateTrackInfoViews();
					prepareTrackInfoDialog();
					mShowingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isRetryable(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcast;
		// StreamMetadata.empty() is compared by identity. Any other metadata adds the song title
		// after two line separators, for example "Radio", a blank line, then "Song".
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			mTrackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle() : item.title;
			// The stream text has five lines: online when status is non-zero and offline
			// otherwise, current and unique listeners, peak listeners, max listeners, and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		}
		else
		{
			mTrackInfoTitle = item.title;
			shoutcast = "";
		}
		mTrackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared here. The description comes from the item.
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = item.description;
	}

	private void showRefreshButton()
	{
		// Expands the refresh item's action view. If the menu doesn't exist yet, the request is
		// remembered for onCreateOptionsMenu.
		if (mRefreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(mRefreshMenuItem);
			mProgressPendingOnRefreshMenuItem = false;
		}
		else
			mProgressPendingOnRefreshMenuItem = true;
	}

	private void hideRefreshButton()
	{
		if (mRefreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(mRefreshMenuItem);
		}
		// Cleared even without a menu item, so a later onCreateOptionsMenu doesn't show progress
		// again.
		mProgressPendingOnRefreshMenuItem = false;
	}

	private void updateControls()
	{
		// The seek bar is looked up again on every call because onStop drops the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (mService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);
			if (mService.isPrepared())
			{
				// The bar's maximum is the track duration in the same units as the positions, so
				// progress maps directly to a seek position.
				seekBar.setMax(mService.getDuration());
				// The title is taken from the service when the title view was dropped, when no
				// status exists yet, or when the status still reads no_track.
				if (trackTitleTextView == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track)))
					setMessage(mService.getNowPlayingText());
				int curPos = mService.getCurrentPosition();
				String sCurPos;
				if (curPos != -1)
				{
					seekBar.setProgress(curPos);
					sCurPos = TimeFormatter.format(curPos);
				}
				else
				{
					seekBar.setProgress(0);
					sCurPos = "0:00";
				}
				setTimeCurrent(sCurPos);
				int totalDuration = mService.getDuration();
				String sTotalTime;
				// A duration of -1 means unknown and shows "0:00".
				if (totalDuration != -1)
					sTotalTime = TimeFormatter.format(totalDuration);
				else
					sTotalTime = "0:00";
				setTimeTotal(sTotalTime);
				if (mService.isPlaying())
				{
					// Update the seek bar position every second while playing
					seekBar.postDelayed(mProgressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// Only user drags seek, and only while the service plays this playlist. The time label
			// follows the drag in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && mService != null)
					{
						if (isPlayingThisPlaylist())
						{
							mService.seekTo(progress);
						}
						setTimeCurrent(TimeFormatter.format(progress));
					}
				}
			});
			updatePlayPauseButtons(mService.isPlaying());
		}
		else
		{
			// Without this playlist in the service, the controls are reset to the no-track state
			// and the rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setTimeCurrent("0:00");
			setTimeTotal("0:00");
			setMessage(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = mRecycler.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to the top of the list when no position was saved.
			int listPosition = prefs.getInt(LIST_POSITION_PREF, 0);
			if (mLayoutManager != null)
				mLayoutManager.scrollToPosition(listPosition);
		}
	}

	private void saveScrollPosition()
	{
		if (mLayoutManager == null)
			return;
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and 0 is
		// saved in that case.
		int listPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (listPosition == -1)
			listPosition = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(LIST_POSITION_PREF, listPosition);
				if (mPlaylist != null)
				{
					// The player state name and the current index are saved next to the list
					// position when a playlist exists.
					editor.putString(PLAYER_STATE_PREF, mPlaylist.playerState.name());
					editor.putInt(TRACK_POSITION_PREF, mPlaylist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	//region Permissions
	// type is one of the PERMISSIONS_REQUEST_SET_* codes
	private void setSoundWithPermission(int type, int index)
	{
		// The pending values are stored first so the dialog and permission callbacks know which
		// track and sound type to apply.
		mPendingPermissionRequest = type;
		mPendingPermissionTrack = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, the confirm dialog explains the
			// request first. OK requests the storage permission, and cancel or dismissal drops the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before requesting it
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int button)
										{
											switch (button)
											{
												case DialogInterface.BUTTON_POSITIVE:
													// Uses the pending type as the request code, which
													// onRequestPermissionsResult maps back to a sound
													// type.
													ActivityCompat.requestPermissions(Audio553007.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingPermissionRequest);
													break;
												default:
													mPendingPermissionRequest = -1;
													mPendingPermissionTrack = -1;
													break;
											}
										}
									},
									new DialogInterface.OnCancelListener()
									{
										@Override
										public void onCancel(DialogInterface mDialog)
										{
											mPendingPermissionRequest = -1;
											mPendingPermissionTrack = -1;
										}
									});
				return;
			}
			// The result is received in onRequestPermissionsResult()
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		// The storage permission is already granted, so the type is mapped to its RingtoneManager
		// type and the sound is set at once.
		switch (type)
		{
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		mPendingPermissionRequest = -1;
		mPendingPermissionTrack = -1;
	}

	private void requestWriteSettingsPermission(int type, int index)
	{
		// The pending values survive the trip to the system settings screen, where
		// onActivityResult picks them up again.
		mPendingPermissionRequest = type;
		mPendingPermissionTrack = index;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int button)
								{
									switch (button)
									{
										case DialogInterface.BUTTON_POSITIVE:
											// The result is checked in onActivityResult()
											Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											// The data uri names this app's package so the system
											// screen opens its write-settings toggle.
											grantIntent.setData(Uri.parse("package:com.brirenex.lagutherain"));
											startActivityForResult(grantIntent, ACTIVITY_WRITE_SETTINGS_REQUEST);
											break;
										default:
											mPendingPermissionRequest = -1;
											mPendingPermissionTrack = -1;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface mDialog)
								{
									mPendingPermissionRequest = -1;
									mPendingPermissionTrack = -1;
								}
							});
	}

	private boolean isPlayingThisPlaylist()
	{
		// False when either the service or the playlist is missing.
		boolean thisPlaylist = (mService != null && mPlaylist != null
									&& mPlaylist.isSamePlaylist(mService.getPlaylist()));

		return thisPlaylist;
	}
	//endregion Permissions

	// rInt is a RingtoneManager.TYPE_* value
	private void setAsSound(int index, int rInt)
	{
		// Check if sdcard is mounted
		if (isExternalStorageMounted())
		{
			if (mPlaylist != null)
			{
				AudioItem item;
				if (mPlaylist.isValidIndex(index))
					item = mPlaylist.getItem(index);
				else
					item = null;
				if (item != null)
				{
					// Live streams can't be used as sounds
					if (item.type.isLiveStream())
					{
						String sSoundName = getString(R.string.unable_to_set_live_stream, getSoundTypeName(rInt));
						Toast.makeText(this, sSoundName, Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && rInt == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
					intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", rInt);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		String sSoundName = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(rInt));
		Toast.makeText(this, sSoundName, Toast.LENGTH_LONG).show();
	}

	private void startBlinking()
	{
		// Starts the Blinker, which runs the runnable that toggles the current-time view.
		if (mBlinker != null)
			mBlinker.start();
	}

	private void stopBlinking()
	{
		// Stops the blinking and makes the time visible again, so it isn't left hidden mid-blink.
		// Nothing happens while the time view is not cached.
		if (mBlinker != null && currentTimeTextView != null)
		{
			mBlinker.stop();
			currentTimeTextView.setVisibility(View.VISIBLE);
		}
	}

	private void setTimeTotal(String sTotalTime)
	{
		// The total time view is looked up once and cached.
		if (timeTotalTextView == null)
			timeTotalTextView = (TextView)findViewById(R.id.time_total);
		if (timeTotalTextView != null)
			timeTotalTextView.setText(sTotalTime);
	}

	private void setTimeCurrent(String sCurrentPosition)
	{
		if (currentTimeTextView == null)
			currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setText(sCurrentPosition);
	}

	private void setMessage(String message)
	{
		// The text is stored even without a view, so it can be saved and compared with the
		// no_track string later.
		mStatusText = message;
		if (trackTitleTextView == null)
			trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleTextView != null)
			trackTitleTextView.setText(message);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Shows the pause button only when the service is playing this playlist. Exactly one of
		// play and pause is visible.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (buttonPlay1 == null)
			buttonPlay1 = (ImageButton)findViewById(R.id.play);
		if (buttonPlay1 != null)
			buttonPlay1.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (buttonPause == null)
			buttonPause = (ImageButton)findViewById(R.id.pause);
		if (buttonPause != null)
			buttonPause.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void showToast(String sText)
	{
		if (sText != null && sText.length() > 0)
		{
			// Empty text shows no toast. Otherwise one Toast is created once and its text replaced
			// on each call.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(sText);
				toast.show();
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);

		return prefs;
	}

	private Playlist.RepeatMode loadRepeatPref()
	{
		Playlist.RepeatMode repeatMode = null;

		// Load our saved preference for repeat mode
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			// Defaults to OFF. valueOf throws IllegalArgumentException if the stored string is not
			// a RepeatMode name.
			String sMode = settings.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(sMode);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShufflePref()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// Load our saved preference for shuffle mode
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			// Defaults to SEQUENTIAL, with the same valueOf rule as the repeat mode.
			String sMode = settings.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(sMode);
		}

		return shuffleMode;
	}

	private void playTrack(int index)
	{
		// The playlist's current index moves even when no service is available, so the row
		// selection follows the tap.
		if (mPlaylist != null)
			mPlaylist.setCurrentIndex(index);

		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)mRecycler.getAdapter();
		if (adapter != null)
			selectedItem = (AudioItem)adapter.getItem(index);

		// The item comes from the adapter. Playback starts only when that item and the service
		// both exist, with the playlist handed over and autoplay off.
		if (selectedItem != null && mService != null)
		{
			mService.setPlaylist(mPlaylist);
			mService.startPosition = 0;
			mService.setAutoPlay(false);

			Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
			intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the title view makes the next updateControls refresh the title from the
			// service.
			trackTitleTextView = null;

			// If the service isn't bound yet, it is bound with the same play intent. Otherwise the
			// controls are updated at once.
			if (!mServiceBound)
			{
				mBindRequested = true;
				bindService(intent, mConnection, BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener handles both OK and Cancel. Callers tell them apart by checking for
		// BUTTON_POSITIVE.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	//endregion Implementations (methods)
	//endregion Custom Methods
}
