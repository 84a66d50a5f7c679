/*
 * Shows one track playlist in a RecyclerView, with transport controls that drive a bound
 * AudioService through direct calls and intents sent with startService. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio553032_PlaylistManager, whose local broadcasts swap in a new `playlist` and sync it with
 * the service. onStart binds the playback and cache services and registers three
 * LocalBroadcastManager receivers; onStop saves, unbinds and unregisters them again. Shuffle and
 * repeat modes are stored in shared preferences and applied to both the activity's and the
 * service's playlist. Per-track context menus set ringtone, notification or alarm sounds after
 * permission checks, share, manage cached downloads, or open a track info dialog filled by
 * background metadata tasks.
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

import java.io.File;
import java.io.IOException;

public class Audio553032 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means no colour has been chosen yet; onCreate replaces it only while it is still -1. It
	 * is also passed to AppInfo.getAppName when building share text.
	 */
	private int accentColor = -1;
	/**
	 * Set when cacheConnection connects. Callers fall back to intents sent to AudioCacheService
	 * whenever this is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private PlaylistLoader pendingDownload;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private View trackInfoView;
	private TextView totalTimeView;
	private MenuItem refreshItem;
	/**
	 * True when a refresh progress was asked for before the options menu existed;
	 * onCreateOptionsMenu replays it. It is kept in the instance state.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track arrays need expanding by the playlist manager rather than a direct
	 * build. onRestart and onStop check it before loading or saving.
	 */
	private boolean playlistExpandable;
	/**
	 * Set while the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When set, track 0 starts once both the playlist and the service are ready. The service
	 * connection and refreshPlaylistAdapter each clear it after use.
	 */
	private boolean autoPlayPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	/**
	 * Shared by all instances and used only for the parent reachability check.
	 */
	private static ThemeHelper helper = new ThemeHelper();
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Next visibility for the elapsed-time view. Each blinker tick flips it, so the text
	 * alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it. Dialog
	 * changes are posted here from metadata callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * True while the track info dialog (id 2) is open. Its OK and cancel handlers clear it, and it
	 * survives recreation through the saved state.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings hold the texts shown in dialog 2. They are saved and restored so the
	 * dialog can be filled again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info text. It is saved from the live view and restored by a
	 * posted scrollTo once the text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched. Preparing dialog 3 reads it, and clearTrackInfo or a
	 * cancel resets it to null.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch. The progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Stream URL whose metadata query last failed with code -3 or -1. isNewHtml compares against
	 * it so that URL is not queried again. Being volatile, a write from another thread is seen by
	 * the next read.
	 */
	volatile String lastHtml;
	private int displayRotation = -1;
	private static boolean enabled = true;
	private int toolbarColor;
	private AudioService audioService;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * once, by whichever runs first: the service connection or refreshPlaylistAdapter.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Full-strength control colour, white with alpha 0xDF until applyThemeColors sets it from the
	 * theme or accent.
	 */
	private int defaultTint = 0xDFFFFFFF;
	/**
	 * Dimmed colour used for shuffle and repeat indicators when their mode is off.
	 * applyThemeColors derives it from defaultTint.
	 */
	private int tint = 0xDFFFFFFF;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared against
	 * no_track to decide whether to retitle.
	 */
	private String statusText;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) waiting for a permission, or -1. It is
	 * paired with pendingTrackIndex, and both reset to -1 once the request ends or is refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound is true after the playback connection fires. serviceBinding is true from
	 * bindService until onStop, so a second bind is not started while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is a ServiceBinder holding a reference to the service. The result may be
			// null, and the checks below guard every use.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// When the service is paused on this playlist, the elapsed time starts blinking.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}
			Playlist loadedPlaylist;

			if (playlist != null && (audioService != null))
			{
				// Decides which playlist instance the service and this screen share. An empty
				// service takes ours; a matching one replaces ours, so its current index and
				// player state show in the list.
				loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist == null || loadedPlaylist.size() == 0)
				{
					// The service has no playlist yet, so hand it ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(loadedPlaylist))
				{
					playlist = loadedPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(loadedPlaylist);
				}
				// A pending launch request is honoured only after the playlist is settled. The
				// flags are cleared so the same request cannot replay on a later reconnect.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Refreshes the indicators here because getShuffleMode and getRepeatMode can fall back
			// to the service's modes once it is bound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// Selects the shared cache file first, then calls mergeAndDelete with this activity's
			// own cache file name.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio553032_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			pendingDownload = null;
		}
	};

	/**
	 * Each tick alternates the elapsed-time view between visible and invisible. When it stops,
	 * stopBlinking makes it visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				int visibility;

				if (blinkVisible)
					visibility = View.VISIBLE;
				else
					visibility = View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and elapsed text, then reposts itself after
	 * 1000 ms only while playing. A pause or stop therefore ends the updates with no explicit
	 * cancel.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					// -1 means the service has no position. The bar still receives -1, and the
					// text shows 0:00.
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
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/** 
	 * Called when the activity is first created. 
	 **/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent;
		ViewStub stub;
		Display display;

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio553032_activity_title);
		// The music_controls stub is inflated into the layout. NO_ID keeps the id from the
		// inflated layout itself, and a failed inflate hides the stub.
		stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

        // The layout is expected to contain the recycler, since it is used without a null check
        // here and later. Fixed size lets item changes skip full relayout.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppInfo.getAppNameResId(this);
		// Becomes true when a track info dialog was open or a fetch was in flight. The playlist is
		// then loaded with a max age of 0 rather than a day.
		boolean showingTrackInfoPrev = false;
		if (savedInstanceState != null)
		{	
			// Retrieve and restore previous state
			showingTrackInfoPrev = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoPrev;
			// Every key read here is written by onSaveInstanceState under the same name.
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfoPrev = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored status text back into the title view at once.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		intent = getIntent();
		// Launch extras are read only on a fresh start. After a rotation the saved state is used
		// instead, so the autoplay request is not replayed.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading or expanding, this decides between a manager
		// load and a direct build. Otherwise the manager's later broadcast delivers the playlist.
		if (!Audio553032_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio553032_track_types, R.array.Audio553032_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Accept a cached playlist up to a day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !showingTrackInfoPrev ? 86400000L : 0L);
			}
			else
			{
				// Builds the playlist at once from the files, titles, descriptions and types
				// arrays, with the fixed id, the stored modes and this class as owner.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio553032/playlist_34";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio553032_track_files,
					R.array.Audio553032_track_titles, R.array.Audio553032_track_descriptions, R.array.Audio553032_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are recomputed, because no saved values exist. During a
			// manager expansion the refresh progress is shown until PLAYLIST_EXPANDED or ERROR
			// arrives.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio553032_track_types, R.array.Audio553032_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio553032_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyThemeColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyThemeColors(-1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used when the system write-settings screen was opened. On return,
		// a still-pending sound request continues through setAsSound, which then checks storage
		// permission.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setAsSound(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// pendingItem is saved so that onPrepareDialog can restart the fetch after recreation.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Note scroll position of scrollview if track info is displayed
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		IntentFilter intentFilter;

		// Runs on every start. The playback bind happens only if no bind is already done or
		// pending, and uses the START action with player type 0.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				Intent playIntent;

				serviceBinding = true;
				playIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
				playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start because onStop always unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// and nulls all three, so each start/stop pair registers exactly once.
		if (audioServiceReceiver == null)
		{
			intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			intentFilter = new IntentFilter("com.brirenex.lagutherain.Audio553032.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553032.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553032.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		// Synchronize the seek bar with the actual session
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists reload on restart. EXPANDED makes the manager expand again and
		// skips the load; SAVED reloads the saved file, accepting up to a day of age.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio553032_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved on leaving, unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio553032_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The serviceBinding check also covers a bind still pending, so that connection is
		// released too.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		stopBlinking();
		unbindService(cacheConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped, so the next setTrackTitle and updateSeekBar look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	public void onDestroy()
	{
		// Stops any metadata fetch so its callback cannot show a dialog after the activity is
		// gone.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to load the saved JSON playlist if it is younger than maxAgeMillis. The
		// result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
		// expand.
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553032.PlaylistManager.action.LOAD", null, this, Audio553032_PlaylistManager.class);

		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553032_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu subMenu;

		// Checks the radio items that match the current modes. Any shuffle mode other than
		// SEQUENTIAL checks "on"; any repeat mode other than the two named ones checks "off".
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// Saves the list scroll first, so refreshPlaylistAdapter can restore it after the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.share:
				String messageDetails = "";
				String messageText;
				Intent intent;

				// Share text comes from the service when it is prepared: its now-playing text,
				// unless empty or no_track, plus the URI of a remote item. Otherwise it comes from
				// the playlist's current item. With neither, it names the app.
				if (audioService != null && audioService.isPrepared())
				{
					String metaText;

					metaText = audioService.getNowPlayingText();
					if (metaText != null && metaText.length() > 0 && !metaText.equals(getString(R.string.no_track)))
						messageDetails = getString(R.string.listening_to, metaText);
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote())
					{
						if (messageDetails.length() > 0)
							messageDetails += " ";
						messageDetails += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();

						messageDetails = formatNowPlaying(currentItem);
					}
				}
				messageText = messageDetails.length() == 0 ?
								getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
								: messageDetails;
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
				result = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				// Stop is sent as an intent so the service handles it like the other transport
				// actions.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				result = true;
				break;
			default:
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId;

			viewId = view.getId();
			// Play hands this playlist to the service first, so the index in the intent refers to
			// it. With no playlist, index 0 is sent.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					Intent playIntent;

					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent;

					pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent;

					stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service holds this playlist it moves the track itself. Otherwise only
				// the local current index moves, and the list redraws to show the new current row.
				if (isCurrentPlaylistPlaying())
				{
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes with a toast for each.
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode)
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
			}
		}
	}

	// Called when the user selects an item
	@Override
	public void onItemClick(int position)
	{
		// A negative position, such as RecyclerView's -1 for no position, is ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem item;

		// Menu entries carry the action as their group id and the track position as their item id.
		// onContextItemSelected decodes both. Ringtone appears only on devices with a phone.
		if (playlist != null && playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneMenuEnabled)
			{
				if (hasTelephony())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		String messageDetails;
		String messageText;
		Intent playIntent;
		boolean result;
		int tag;

		tag = item.getItemId();
		result = true;
		// The item id is the track position, so -1 is left to the base class.
		if (tag != -1)
		{
			int groupId = item.getGroupId();

			switch (groupId)
			{
				// Groups 1, 2 and 3 set the sound only after write-settings access has been
				// granted. Without it, the request is parked and the settings screen is offered.
				case 1:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
							setAsSound(1, tag);
						else
							requestWriteSettingsPermission(1, tag);
					}
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							setAsSound(2, tag);
						else
							requestWriteSettingsPermission(2, tag);
					}
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							setAsSound(3, tag);
						else
							requestWriteSettingsPermission(3, tag);
					}
					break;
				case 6:
					// Stores the item and shows the progress dialog. Preparing that dialog starts
					// the fetch.
					if (playlist != null)
					{
						audioItem = playlist.getItem(tag);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 4:
					if (!shareMenuEnabled)
						break;
					messageText = null;
					if (playlist != null)
					{
						audioItem = playlist.getItem(tag);
						if (audioItem != null)
						{
							messageDetails = formatNowPlaying(audioItem);
							messageText = messageDetails.length() == 0 ?
											getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
											: messageDetails;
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
					if (messageText != null)
					{
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, messageText);
						startActivity(intent);
					}
					break;
				// Groups 14 and 15 both play the chosen track.
				case 14:
				case 15:
					playTrack(tag);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null)
					{
						// Pause and stop reach the service only when it holds this playlist and
						// the id is its current index.
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(tag)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(playIntent);
						}
					}
					break;
				case 17:
					if (audioService != null)
					{
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(tag)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(playIntent);
						}
					}
					break;
				case 18:
				{
					// Restarts a track from zero. For the current track of the service the player
					// also seeks to 0; in every case the cached value stored for the track's URI
					// is set to 0 if the cache service is bound.
					boolean modified = false;

					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(tag)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemInt(playlist.getUri(tag), 0);
							}
							modified = true;
						}
						else
						{
							if (cacheService != null) {
								cacheService.setItemInt(playlist.getUri(tag), 0);
								modified = true;
							}
						}
						if (modified)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(tag);
						// Downloads only items that are downloadable and not live streams. Without
						// a bound cache service, a DOWNLOAD intent with autoplay false is sent
						// instead.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent requestIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

								requestIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
								requestIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
								startService(requestIntent);
							} else {
								cacheService.downloadItem(audioItem.uri);
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							audioItem = playlist.getItem(tag);
							if (audioItem != null)
								cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(tag);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Download-then-play: a PLAY intent for this track and playlist, with
							// a PendingIntent that reloads the saved playlist, is wrapped in a
							// PendingIntent handed to the cache download. Each PendingIntent gets
							// its own request code from RequestCodes.next, so they do not replace
							// each other.
							int id = RequestCodes.next();
							Playlist theList = this.playlist;
							String title = audioItem.title;

							Intent autoPlayIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", tag);
							autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
							if (theList != null)
								autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", theList.id);
							autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
								Audio553032_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
							Intent reloadIntent = Audio553032_PlaylistManager.createLoadIntent(this,
								"Audio553032_playlist.json");
							autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, id, autoPlayIntent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent loadIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

									loadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
									loadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
									loadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(loadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(tag);
						if (audioItem != null) {
							// Deletes the cached copy, either directly or through a DELETE intent
							// when the cache service is not bound.
							if (cacheService == null) {
								Intent clearIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								clearIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
								startService(clearIntent);
							} else {
								cacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position and current track whenever the screen loses focus.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Prepare the track info dialog
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is the track info view.
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				updateTrackInfoViews();
			}
		}
		else if (id == 3)
		{
			// Dialog 3 is the progress dialog. Preparing it starts the metadata fetch for
			// pendingItem. Every path removes it again.
			final AudioItem currentItem = pendingItem;

			if (currentItem != null)
			{
				if (currentItem.type.isLiveStream())
				{
					// A live stream is queried only if its URL differs from the last one that
					// failed. Otherwise the dialog opens at once with empty metadata.
					if (isNewHtml(currentItem.uri))
					{
						pendingItem = currentItem;
						StreamInfoTask.TrackLoadListener listener = new StreamInfoTask.TrackLoadListener() {
							@Override
							public void onResult(StreamMetadata metadata) {
								showTrackInfo(currentItem, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -3 and -1 keep the url, so it is not queried again.
								if (code == -3 || code == -1)
									lastHtml = url;
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						metadataTask = streamTask;
						streamTask.execute(new String[] { currentItem.uri });
					}
					else
						showTrackInfo(currentItem, StreamMetadata.empty());
				}
				else
				{
					pendingItem = currentItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Dialog 3 is removed before dialog 2 is shown. With no info, artist, album
							// and year are shown empty.
							removeDialog(3);
							clearTrackInfo();
							trackInfoTitle = currentItem.title;
							if (info != null)
							{
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}
							else
							{
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = currentItem.description;
							updateTrackInfoViews();
							showingTrackInfo = true;
							prepareTrackInfoDialog();
							showDialog(2);
						}
					};

					// Asset tracks are read through an asset file descriptor. The path is prefixed
					// with the playlist folder when one is set: folder "audio" with uri "a.mp3"
					// opens "audio/a.mp3".
					if (currentItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						metadataTask = assetInfoTask;
						String path;

						try
						{
							path = currentItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the request is forgotten and a
							// reset task is posted for the item.
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoResetTask(this, currentItem));
							}
						}
					}
					else
					{
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						metadataTask = fileInfoTask;
						fileInfoTask.execute(new String[] { currentItem.uri });
					}
				}
			}
			else
			{
				// Nothing is pending, for example after a restore without a saved item, so the
				// progress dialog is removed on the next loop and the failure reported.
				if (handler != null)
				{
					handler.post(new TrackInfoErrorToast(this));
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar with its icon. When sharing is disabled the item is
		// removed.
		if (shareEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item is kept only for expandable playlists. A progress request made before
		// the menu existed is applied now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
				showRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio553032_activity_title);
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
	private void setAsSound(int audioType, int position)
	{
		pendingRequestCode = audioType;
		pendingTrackIndex = position;
		// After write-settings, storage permission is checked. The permission request uses
		// audioType as its request code, so onRequestPermissionsResult can map it back. Once
		// granted, type 3 becomes sound type 4: an alarm choice on track 5 calls
		// setSoundFromTrack(5, 4).
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio553032.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, audioType);
			}
		}
		else
		{
			switch (audioType)
			{
				case 1:
					setSoundFromTrack(position, 1);
					break;
				case 2:
					setSoundFromTrack(position, 2);
					break;
				case 3:
					setSoundFromTrack(position, 4);
					break;
				default:
					break;
			}
			// The pending request is cleared once the sound has been handed off.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553032.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553032_PlaylistManager.class);

		// Registers an empty playlist with the fixed id and the current modes as the manager's
		// current list, then asks it to expand the resource arrays and save the result. Completion
		// arrives as PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio553032/playlist_34";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio553032_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553032_track_files);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553032_track_titles);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553032_track_descriptions);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553032_track_types);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553032_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	private void refreshPlaylistAdapter()
	{
		// Set up the RecyclerView
		if (recyclerView == null)
			return;
		// The adapter is created once. Later calls only swap its playlist, so scroll restoring and
		// row views stay with the same adapter.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553032));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		// Autoplay starts only when the service is stopped, or paused on another playlist, so an
		// active session on this playlist is not restarted. autoPlayTrack is cleared whether or
		// not it played. The early return leaves autoPlayPending for the service connection.
		if (playlist != null && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist;

				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist;

				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			else
				return;
			autoPlayPending = false;
		}
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist. The service's list
	 * is shuffled only when hasSameOrder says it differs from the list just shuffled here. The
	 * mode is stored under PLAYLIST_MODE, which loadShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		Playlist audioPlaylist;

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
					audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
		{
			int color = tint;

			// Shuffle on uses the full tint. Sequential uses the dimmed tint and resets the icon.
			switch (shuffleMode)
			{
				case SHUFFLE:
					color = defaultTint;
					break;
				case SEQUENTIAL:
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service's mode is set first, then the local playlist's. Both stay equal, and the
		// mode is stored under REPEAT_MODE for getRepeatMode.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			int color = tint;

			// ONE_TRACK shows the repeat-one icon. The two active modes use the full tint and OFF
			// the dimmed one.
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tint;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultTint;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = defaultTint;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tint;
					break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from setAsSound; code 3 maps to sound type 4. The pending
		// request is cleared afterwards whether access was granted or denied.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromTrack(pendingTrackIndex, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromTrack(pendingTrackIndex, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromTrack(pendingTrackIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick repeated taps replace the text rather than queue new
			// toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// -1 means no toolbar colour. Otherwise the music controls take it as background. The
		// accent, even -1, goes to applyThemeColors.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(accentColor);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which switches on the button id. Dismissing the
		// dialog reaches the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsPermission(int audioType, int position)
	{
		pendingRequestCode = audioType;
		pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Opens the system screen to grant write-settings access for this
							// package. The answer returns to onActivityResult with request code
							// 50.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

							intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
							startActivityForResult(intent, 50);
						}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Below API 23, write access is granted at install, so only newer versions ask
		// Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (!Settings.System.canWrite(this))
				result = false;
		}
		return result;
	}

	private void applyThemeColors(int accentColor)
	{
		ImageView imageView;
		int themeId;

		// With -1, the colour comes from the toolbar theme's primary text colour. If the theme
		// cannot be resolved, the previous defaultTint stays. The dimmed tint is always derived
		// again from defaultTint.
		if (accentColor == -1)
		{
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				defaultTint = accentColor;
			}
		}
		else
			defaultTint = accentColor;
		tint = defaultTint;
		themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			tint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), defaultTint);
		}
		// Transport buttons and time texts take the full colour. Shuffle and repeat start dimmed
		// until their update methods apply the mode.
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(defaultTint);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(defaultTint);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(defaultTint);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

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

	// Carries the service's current track and state over to a newly loaded playlist
	private void syncWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				// When the service already holds the activity's current list unchanged, the index
				// is not recomputed. A list with another playlist id leaves the service untouched.
				if (!serviceList.isIdentical(playlist))
				{
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;
					int current = serviceList.getCurrentIndex();

					// The service's own index is trusted only if its item matches the service's
					// current item. Otherwise the item is searched in the new list, first as an
					// item and then by URI, and -1 is used if not found.
					if (current == -1 || !AudioItem.areSame(serviceList.getItem(current), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null)
						{
							current = newPlaylist.indexOf(serviceItem);
							if (current == -1)
								current = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
							current = -1;
					}
					if (newPlaylist.isValidIndex(current))
						newPlaylist.setCurrentIndex(current);
				}
				// The new list takes the service's player state and is handed to the service, so
				// both share one instance.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.brirenex.lagutherain.Audio553032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist playlist;
				boolean samePlaylist;

				// Computed against the old playlist before it is replaced: true when the service
				// has no list or holds the same one.
				samePlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(Audio553032.this.playlist));
				// Modes come from preferences, so a loaded list never overrides the user's stored
				// shuffle and repeat choices.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				playlist = Audio553032_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio553032.this.playlist = playlist;
					Audio553032.this.playlist.repeatMode = repeatMode;
					Audio553032.this.playlist.shuffleMode = shuffleMode;
					syncWithService(Audio553032.this.playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back, with the modes and index just applied.
					savePlaylist();
					if (samePlaylist)
					{
						audioService.setPlaylist(Audio553032.this.playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.brirenex.lagutherain.Audio553032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.brirenex.lagutherain.Audio553032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist playlist;
				boolean samePlaylist;

				samePlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(Audio553032.this.playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				playlist = Audio553032_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio553032.this.playlist = playlist;
					Audio553032.this.playlist.repeatMode = repeatMode;
					Audio553032.this.playlist.shuffleMode = shuffleMode;
					syncWithService(Audio553032.this.playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist)
					{
						audioService.setPlaylist(Audio553032.this.playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
			}
			else if ("com.brirenex.lagutherain.Audio553032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brirenex.lagutherain.Audio553032.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusCode = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");

				// Of the error statuses, only ERROR_EXPANDING changes the screen, by hiding the
				// refresh progress.
				if (statusCode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The list is published as the manager's current playlist before SAVE starts, since the
		// intent carries only the file name.
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553032.PlaylistManager.action.SAVE",
			null, Audio553032.this, Audio553032_PlaylistManager.class);

		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553032_playlist.json");
		Audio553032_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean cachedFileExists(String filename)
	{
		// True only when the cache service is bound, the name is non-empty, and the path it maps
		// to exists on disk.
		return cacheService != null && filename != null && filename.length() > 0
			&& new File(cacheService.getItemPath(filename)).exists();
	}

	/**
	 * Brings cache entries in line with the files on disk and with the playing state, off the main
	 * thread. It returns a Boolean telling whether anything changed, and onPostExecute redraws the
	 * list only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio553032 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheAll;
			boolean cacheEnabled;
			boolean changed = false;
			AudioItem current;
			AudioCacheService cacheService;
			boolean isPlayingPlaylist;

			// Without a playlist or a bound cache service there is nothing to sync, so false is
			// returned.
			if (activity.playlist == null || activity.cacheService == null)
			{
				if (activity.playlist != null)
					cacheService = activity.cacheService;
				return changed;
			}
			cacheEnabled = CacheSettings.isCacheEnabled();
			cacheAll = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null)
			{
				isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When another playlist is playing, an empty item stands in as current, so no row
				// matches.
				current = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int size = activity.playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String key = item.uri;
						boolean matches = item.isSameAs(current);

						if (activity.cacheService.hasItem(key))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(key);

							// A cached entry loses its flag when caching is off or its file is
							// gone. A downloaded but unflagged entry gains the flag if its file
							// exists, or is reset to NONE.
							if (cacheItem.cached)
							{
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.cacheService.setItemFlag(key, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									activity.cacheService.setItemFlag(key, true);
								else
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are downloaded when auto download is on. Play states
							// left on rows other than the service's current track become STOPPED.
							if (cacheAll && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.downloadItem(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!isPlayingPlaylist || !matches))
							{
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's entry mirrors the service: streaming, playing or
						// paused. A stopped service leaves it as it is and skips the change mark.
						if (isPlayingPlaylist && matches)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
							}
							else
								continue;
							changed = true;
						}
					}
				}
			}
			else
			{
				// With no service, only the file-on-disk checks run. Play states are left
				// untouched.
				int size = activity.playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String key = item.uri;

						if (activity.cacheService.hasItem(key))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(key);

							if (cacheItem.cached)
							{
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									continue;
								activity.cacheService.setItemFlag(key, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									activity.cacheService.setItemFlag(key, true);
								else
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean changed = (Boolean)o;

			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{

		}
	}

	private SharedPreferences getPrefs()
	{
		SharedPreferences result;

		// A named preferences file shared by the mode settings. List position uses this activity's
		// own getPreferences file instead.
		result = getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);

		return result;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The playlist and service fallbacks run only when loadRepeatMode returns null, which
		// happens only when no preferences object is available.
		Playlist.RepeatMode result = loadRepeatMode();

		if (result == null) {
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = loadShuffleMode();

		if (result == null) {
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs;

		prefs = getPrefs();
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		return result;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs;

		prefs = getPrefs();
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		return result;
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs;
		int index = 0;

		// Scrolls to the row saved by saveListPosition, or to the top when nothing is saved.
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index;
			SharedPreferences prefs;

			// Stores the first fully visible row, or 0 when none is fully visible (-1), along with
			// the player state and current track index.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);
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
	 * Builds "title (artist, album, year)", leaving out empty parts, and appends the URI for
	 * now-playing items. Title "Song", no album, artist "A" and year "1999" give "Song (A, 1999)".
	 * With no title the URI alone is used, and with neither an empty string. A non-empty result is
	 * wrapped in listening_to.
	 */
	private String formatNowPlaying(AudioItem currentItem)
	{
		String result;
		String messageDetails;

		result = "";
		if (currentItem != null)
		{
			String title = currentItem.title;

			if (title != null && title.length() > 0)
			{
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					// Parts are joined with ", " in artist, album, year order and wrapped in
					// parentheses after the title.
					messageDetails = title + " (";
					if (hasArtist)
					{
						messageDetails += artist;
						if (hasAlbum)
						{
							messageDetails += ", " + album;
							if (hasYear)
								messageDetails += ", " + year;
						}
						else if (hasYear)
							messageDetails += ", " + year;
					}
					else if (hasAlbum)
					{
						messageDetails += album;
						if (hasYear)
							messageDetails += ", " + year;
					}
					else if (hasYear)
					{
						messageDetails += year;
					}
					messageDetails += ")";
				}
				else
					messageDetails = title;
				if (currentItem.isRemote())
				{
					if (messageDetails.length() > 0)
						messageDetails += " ";
					messageDetails += currentItem.uri;
				}
				result = messageDetails;
			}
			else
			{
				messageDetails = currentItem.uri;

				if (messageDetails != null && messageDetails.length() > 0)
					result = currentItem.uri;
			}
		}
		if (result.length() > 0)
			result = getString(R.string.listening_to, result);
		return result;
	}

	private void playTrack(int position)
	{
		// The current index is set before the adapter lookup, so the list marks the chosen row.
		// Playback starts only if the adapter has an item there and a service is bound.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			Intent playIntent;

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
			startService(playIntent);
			// The cached title view is dropped so updateSeekBar retitles from the service. If no
			// connection exists, the play intent is also used to bind.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else
				updateSeekBar();
		}
	}

	private void updateSeekBar()
	{
		int total = 0;
		int position;
		SeekBar.OnSeekBarChangeListener seekListener;
		String totalText;

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// When the service is unbound or on another playlist, the bar is disabled, the times
			// show 0:00, the title shows no_track, and the elapsed time stops blinking.
			if (audioService == null || !isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				totalText = "0:00";
				setCurrentTimeText(totalText);
				setTotalTimeText(totalText);
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				// Only a prepared player has a duration and position. The bar's max is the
				// duration, and the title is replaced when none is shown or it still reads
				// no_track.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						totalText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						totalText = "0:00";
					}
					setCurrentTimeText(totalText);
					total = audioService.getDuration();
					if (total != -1)
						totalText = TimeFormatter.format(total);
					else
						totalText = "0:00";
					setTotalTimeText(totalText);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only while it holds this playlist, but the elapsed
				// text always follows the drag.
				seekListener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				};
				seekBar.setOnSeekBarChangeListener(seekListener);
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when no view is found, so onSaveInstanceState still keeps it.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String totalText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(totalText);
	}

	private void setTotalTimeText(String totalText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalText);
	}

	private void stopBlinking()
	{
		// The view is forced visible, so stopping never leaves the time hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showRefreshItem()
	{
		boolean pending;

		// Without a menu item yet, the request is only remembered, and onCreateOptionsMenu applies
		// it.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
			pending = true;
		startProgressPending = pending;
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressPending = false;
	}

	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isNewHtml(String html)
	{
		// Null is never new, so a missing URL is never queried.
		return html != null && !html.equals(lastHtml);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while playing this playlist. In every case exactly one of the two
		// buttons is visible.
		boolean isCurrentPlaylist = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private boolean hasTelephony()
	{
		boolean result = true;
		// Reports a phone unless the telephony manager says PHONE_TYPE_NONE. A missing manager
		// counts as a phone.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			result = false;
		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this playlist, so another list's
			// playback never changes this screen.
			if (!isCurrentPlaylistPlaying()) {
				return;
			} else if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlaybackState state;
				String statusName;

				statusName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				// The state extra holds an enum constant name, read back with valueOf.
				state = AudioService.PlaybackState.valueOf(statusName);
				switch (state) {
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop clears the title to blank unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				// Rows show per-track play state, so the list is redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. New text while stopped blanks a title other than
				// no_track, matching the Stopped handling.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// The request is forgotten at once. The dialog swap is posted so it runs on the activity's
		// looper even when the callback comes from another thread.
		clearTrackInfo();
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					String description;
					// Compared by identity with the shared empty instance. With real metadata, the
					// song title follows the item title after a blank line, and the description
					// lists status, listeners, peak, max and bitrate, one per line.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String line = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + line + line + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						description = getString(metadata.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) + line
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + line
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						description = "";
					}
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					updateTrackInfoViews();
					showingTrackInfo = true;
					prepareTrackInfoDialog();
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Forgets the finished track info request.
	 */
	void clearTrackInfo()
	{
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * Fills the track info views from the stored fields; does nothing until the view exists. A
	 * section with empty or null text is hidden together with its heading and divider line.
	 */
	void updateTrackInfoViews()
	{
		if (trackInfoView != null)
		{
			TextView header;
			TextView textView;
			View view;
			View line;

			header = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (header != null)
			{
				String trackInfo;

				// A missing title shows track_has_no_title instead of an empty header.
				if (trackInfoTitle == null || trackInfoTitle.length() == 0)
					trackInfo = getString(R.string.track_has_no_title);
				else
					trackInfo = trackInfoTitle;
				header.setText(trackInfo);
			}
			view = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
					view.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			view = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
					view.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			view = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
					view.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			view = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
					view.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			view = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				final ScrollView scrollView;

				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// Restore scroll position of scrollview
					scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll applies after layout. It reads trackInfoScrollY
						// when it runs, so a prepareTrackInfoDialog call after this still opens at
						// the top.
						scrollView.post(new Runnable() {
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
				if (view != null)
					view.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Readies the track info dialog to open at the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	private void setSoundFromTrack(int position, int audioType)
	{
		CharSequence text = "";
		Intent intent;

		// Requires mounted external storage. Live streams cannot become sounds, and ringtones need
		// a phone. Otherwise the item, its playlist folder and the type are handed to
		// SetRingtoneService.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(audioType));
					}
					else if (!hasTelephony() && audioType == 1)
					{
						text = getString(R.string.unable_to_set_ringtone_on_wifi);
					}
					else
					{
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", audioType);
						startService(intent);
					}
				}
				else
					text = getString(R.string.error_could_not_get_selected_item);
			}
			else
			{
				text = getString(R.string.error_no_playlist);
			}
		}
		else
		{
			text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(audioType));
		}
		if (text != null && text.length() > 0)
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	// Sound types: 1 ringtone, 2 notification sound, 4 alarm sound
	private String getSoundTypeName(int audioType)
	{
		int resId;
		String result = "";

		// Unknown types throw, so callers pass only 1, 2 or 4.
		switch (audioType)
		{
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(audioType));
		}
		result = getString(resId);
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id)
		{
			// Dialog 2 keeps its inflated view in trackInfoView, so updateTrackInfoViews can fill
			// it each time the dialog is prepared. OK and cancel both mark it closed.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch, forgets the item and removes the
				// dialog, so the next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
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
}
