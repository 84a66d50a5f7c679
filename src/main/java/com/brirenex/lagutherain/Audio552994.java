/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built straight from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by the Audio552994_PlaylistManager
 * service, which reports back through local broadcasts to PlaylistManagerReceiver. onStart binds
 * both services and registers three receivers, and onStop undoes all of it, so every callback
 * below may run only between those two calls. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the local playlist and the service's playlist. Long-pressing a
 * row opens a context menu whose group id picks an action (sound setting with a permission flow,
 * share, track info dialog, cache work) and whose item id carries the track index.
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
 * Serves as the click listener for the player buttons and as the PlaylistAdapter's row-click and
 * context-menu listener, so button taps, row taps and context menu creation all arrive in this one
 * activity.
 */
public class Audio552994 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean keepAlive = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent is reachable under
     * the "material" key.
     */
    private static ThemeHelper parentChecker = new ThemeHelper();
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId only when still
	 * -1, and the share fallbacks hand it to AppInfo.getAppName.
	 */
	int themeId = -1;
	
	/** Name of the analytics event for this activity type. */
	private static String getAudioEventName()
    {
		// "Audio" lower-cased gives "audio", so the result is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * While a sound-setting permission flow is pending this holds the request code 1, 2 or 3
	 * (ringtone, notification, alarm) and pendingRingtoneType holds the track index picked in the
	 * context menu; both go back to -1 when the flow ends or is refused.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Each flag gates both adding its context menu entry in onCreateItemContextMenu and acting on
	 * it in onContextItemSelected, so turning one off hides and disables that entry together.
	 */
	private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

	/**
	 * When true the share item is forced onto the toolbar as an icon; when false
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private boolean shareActionEnabled = true;

	private boolean hasWriteSettingsPermission()
	{
		// Before API 23 there is no runtime WRITE_SETTINGS grant to check, so the permission is
		// treated as held.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(Audio552994.this) : true;
	}
	
	private boolean isOnCellular()
	{
		// Starts as true so a device whose TelephonyManager is unavailable is still treated as
		// cellular.
		boolean isOnCellular = true;
		TelephonyManager tm = (TelephonyManager)Audio552994.this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			// Any phone type other than PHONE_TYPE_NONE (GSM, CDMA, SIP and so on) counts as
			// cellular; the result hides the ringtone menu entry and refuses ringtone setting on
			// devices without a phone radio.
			switch (tm.getPhoneType())
			{
				case TelephonyManager.PHONE_TYPE_NONE:
					isOnCellular = false;
					break;
				default:
					isOnCellular = true;
					break;
			}
		}
		return isOnCellular;
	}
	
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount or removed card makes setAsSound refuse
		// with a toast.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

    /** UI for showing track info */
    View trackInfoView;
    /**
     * These fields are the text shown by the track info dialog (id 2); onSaveInstanceState writes
     * them and onCreate reads them back so the dialog can be rebuilt with the same content and
     * scroll position after a configuration change.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Non-null only while a track info lookup is in progress behind the progress dialog (id 3); it
     * is saved so a recreated activity knows a lookup was running.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written from the stream lookup error callback, hence volatile; it holds the URI of the last
     * live stream whose lookup failed with code -3 or -1, and onPrepareDialog skips a new lookup
     * for that same URI.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it, and
     * onCreate uses it to avoid forcing a fresh playlist load.
     */
    boolean showingTrackInfo;

	/**
	 * Set from the toolbar swatch and used as the background of the music controls bar.
	 */
	private int toolbarColor;

	/** Flag that indicates whether or not the Playlist can be expanded */
	private boolean playlistExpandable;

	/** Indicates whether to play the first track in the list after we have loaded the list */
	private boolean autoPlayFirst;

	/** Info about retaining state between configuration changes */
	private boolean retainingConfig;

	/** The RecyclerView for displaying tracks and content */
	protected RecyclerView recyclerView;
	
	/** The layout manager for the recycler view. */
	protected LinearLayoutManager layoutManager;
	
	/** Refresh button that animates */
	private MenuItem refreshItem;
	
	/** Starts the progress animation for the refresh menu item when it is ready */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true whenever the
	 * playlist is expandable and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;

    /**
     * The list shown in the RecyclerView; when the service already holds the same playlist, this
     * field is pointed at the service's instance so both share one current index and state.
     */
    private Playlist playlist;
    private PlaylistLoader trackInfoLoader;

	private boolean isPlayingThisPlaylist()
    {
		// True only when the service is bound, a local playlist exists and the service's playlist
		// isSamePlaylist as it; playback broadcasts and most UI updates are ignored otherwise.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu runs, which is later than onCreate;
	 * if it is missing the request is remembered and onCreateOptionsMenu starts the animation
	 * then.
	 */
	private void startProgressAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	private void stopProgressAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);

		}
		// Cleared even when there is no item yet, so a menu created later does not start a spinner
		// for work that has already finished.
		startProgressWhenReady = false;
	}

	private void updatePlayPauseButtons(boolean isPlaying)
    {
		// A service that is playing some other playlist still leaves this screen showing the play
		// button.
		isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            // Looked up lazily because the buttons come from the inflated controls stub and may be
            // absent in some layouts; every use below tolerates null.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Exactly one of play and pause is visible at a time.
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

    /** Player controls */
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * Default only; onStart replaces it with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast so repeated taps replace the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

    /**
     * Both colors are overwritten by applyThemeColors, which onCreate and onToolbarSwatchReady
     * call; activeColor tints the transport controls and "on" indicators, inactiveColor the "off"
     * shuffle and repeat indicators.
     */
    private int activeColor = -536870913;
	private int inactiveColor = -536870913;

    /**
     * serviceBinding goes true when bindService is called and serviceBound when the connection
     * arrives; onStart checks both so it never binds twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered with the
	 * LocalBroadcastManager; onStart creates one only when null and onStop unregisters and nulls
	 * it.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	
	private LocalBroadcastManager broadcastManager;

    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the bound cache service
     * it reads.
     */
    private CachePlaylistTask cacheTask;
    private AudioCacheService cacheService;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * The text last put in the title view; it is saved across recreation and compared with the
     * no_track string to tell a real title from the empty state.
     */
    private String statusText;

	/**
	 * Flipped on every blinker tick, so the current time alternates between shown and hidden while
	 * playback is paused.
	 */
	private boolean blinkVisible = false;
	 /** Animation for the "current time" text that "blinks" periodically when playback is paused. */
	private Blinker blinker = new Blinker(new Runnable() { @Override
	public void run()
	{
		// A tick before currentTimeView has been looked up does nothing; stopBlink later forces
		// the view back to VISIBLE so a stop never leaves the time hidden.
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}});
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	private int lastRotation = -1;

	/** An index into the current playlist indicating a track to play as soon as the playlist has loaded. */
	private int autoPlayTrack = -1;

    private AudioService audioService;

    /**
     * Binding delivers a ServiceBinder whose serviceRef yields the AudioService; the connection
     * then reconciles the service's playlist with the local one and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
        public final void onServiceConnected(ComponentName name, IBinder service)
		{
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The playback UI is refreshed before the playlist reconciliation and autoplay below,
            // so the seek bar and buttons first reflect what the service is already doing.
            refreshPlaybackUi();

            // Blink the current time while this playlist is paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
            {
                if (blinker != null)
            	    blinker.start();
            }

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// A service with no playlist or an empty one simply takes the local list, with
				// autoplay off so nothing starts until a track is chosen.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(serviceList))
				{
					// For the same playlist the local field adopts the service's instance and the
					// adapter is repointed at it, so row highlighting follows the service's
					// current index.
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(serviceList);
					}
				}

				// A specific track requested through the launch intent takes priority over
				// autoPlayFirst; both are reset so the autoplay happens only once per launch.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			
			// Make sure the shuffle and repeat icons are reflected correctly.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
        }

		@Override
        public final void onServiceDisconnected(ComponentName componentName)
		{
            serviceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
        public final void onServiceConnected(ComponentName name, IBinder service)
		{
            ServiceBinder binder = (ServiceBinder)service;
            // Connection for the download cache; cacheService stays null until this runs, and
            // every cache action below checks for null and falls back to an explicit service
            // intent.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
			// The shared cache file is selected before mergeAndDelete is handed this activity's
			// own cache file name.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio552994_cache.dat");
        }

		@Override
        public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// Losing the cache connection also drops trackInfoLoader.
			trackInfoLoader = null;
        }
    };

	@Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		// The broadcast manager must exist before onStart registers receivers, and the controls
		// stub is inflated before the button lookups below so they can find any views it adds.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio552994_activity_title);



		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID tells ViewStub not to override the inflated root's id, so the root keeps the
			// id given in its own layout.
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null)
			{
				controls.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// Set up the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, which lets it skip relayout of its own
		// bounds when the adapter reports changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) { themeId = AppInfo.getAppNameResId(this); }

        boolean isGettingMetadata = false;
        if (savedInstanceState != null)
        {
			// Field-value pairs that may need to be restored
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// In-progress track info that needs to show up in the right dialog
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in flight when state was saved counts as "getting metadata", which later
			// stops onCreate from requesting a fresh playlist load.
			isGettingMetadata = trackInfoItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text goes straight into the title view so the bar does not flash
			// empty until the service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreating the activity after rotation
		// does not replay an autoplay request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); // Play a specific track when launched from a notification
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// When the manager is not already busy, the playlist is built here; otherwise the restored
		// flags stand and only the spinner is resumed if an expansion is running.
		if (!Audio552994_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio552994_track_types, R.array.Audio552994_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A fresh start allows saved data up to 86400000 ms (24 hours) old; when track
				// info state is being restored the load passes 0 as the maximum age instead.
				boolean needFreshData = !isGettingMetadata && !showingTrackInfo;
				startPlaylistLoad(needFreshData ? 86400000L : 0L);
			}
			else
			{
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// The fixed id matches the one expandPlaylist uses, so both ways of building this
				// list give playlists with the same id.
				builder.id = "Audio552994/playlist_12";
				PlaylistBuilder pb = builder.addTracks(this, R.array.Audio552994_track_files, R.array.Audio552994_track_titles, R.array.Audio552994_track_descriptions, R.array.Audio552994_track_types);
				pb.source = PlaylistSource.AUTOMATIC;
				pb.shuffleMode = getShuffleMode();
				pb.repeatMode = getRepeatMode();
				pb.ownerClassName = getClass().getName();
				playlist = pb.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Recomputed only on a fresh start; after recreation the saved values for both
				// flags are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio552994_track_types, R.array.Audio552994_track_files);
			}
			// An expansion still running in the manager restarts the refresh spinner, which stops
			// when PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
			if (Audio552994_PlaylistManager.isExpanding(this))
			{
				startProgressAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// -1 means no highlight color yet, so the active color is taken from the toolbar theme
		// until onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
    }
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int highlightColor)
	{
		// The toolbar color becomes the background of the music controls
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(highlightColor);
	}
	
	private void applyThemeColors(int highlightColor)
	{
		// Without a highlight color the "active" color comes from the toolbar theme.
		if (highlightColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
				activeColor = ThemeUtils.getPrimaryTextColor(themed);
			}
		}
		else
		{
			activeColor = highlightColor;
		}
		
		// The "inactive" color defaults to the "active" color and is derived from the toolbar theme if there is one.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
			inactiveColor = ThemeUtils.getInactiveColor(themed, activeColor);
		}
		
		// Update the play button, the pause button and the time text
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		
		// Update the prev and next arrows
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Update the shuffle and the repeat icons
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start tinted inactive here; updateShuffleIcon and updateRepeatIcon
		// later switch them to activeColor when a mode is on.
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Update the total time
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}
	
	/**
	 * Stores the pending request, then asks for confirmation; OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes the flow.
	 * Negative, any other button and cancel all clear the pending state.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int ringtoneType)
	{
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		            	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            	intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
		            	Audio552994.this.startActivityForResult(intent, 50);
		                break;
		            case DialogInterface.BUTTON_NEGATIVE:
		            	pendingPermissionRequest = -1;
		                pendingRingtoneType = -1;
		                break;
		            default:
		            	pendingPermissionRequest = -1;
		                pendingRingtoneType = -1;
		                break;
		        }
		    }
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
            	pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
			}
		});
	}
	
	/**
	 * Stores the pending request first because a runtime permission result comes back
	 * asynchronously through onRequestPermissionsResult with the same request code; ringtoneType
	 * here is the track index that setAsSound receives.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, final int ringtoneType)
	{
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, the request is made only after the
			// user confirms the explanation dialog; otherwise it is made at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				            case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio552994.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
				                break;
				            case DialogInterface.BUTTON_NEGATIVE:
				                pendingPermissionRequest = -1;
				                pendingRingtoneType = -1;
				                break;
				            default:
				            	pendingPermissionRequest = -1;
				                pendingRingtoneType = -1;
				            	break;
				        }
				    }
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
		                pendingPermissionRequest = -1;
		                pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission already granted: the code picks the sound type directly, e.g. request
			// code 2 with track index 5 calls setAsSound(5, TYPE_NOTIFICATION), and the pending
			// state is cleared since no callback will follow.
			switch (requestCode)
			{
				case 1:
					setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the SetRingtoneService to use the track at the given index as a ringtone,
	 * notification sound or alarm sound.
	 */
	private void setAsSound(int index, int type)
	{
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and for ringtones a phone radio present; each failure shows its own toast and stops. On
		// success SetRingtoneService receives the item, the playlist folder and the
		// RingtoneManager type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				// An out-of-range index yields null instead of calling getItem, and lands in the
				// "could not get selected item" toast.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isOnCellular() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int type)
	{
		int resId;
		// Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names; any other type throws
		// IllegalArgumentException, and the callers in this class only pass those three.
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 map to ringtone, notification and alarm as in
		// requestStoragePermissionAndSet; a denied or cancelled request does nothing, and the
		// pending state is cleared in every case, including codes handed to super.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used when opening the write-settings screen; the decision rests
		// on re-checking hasWriteSettingsPermission rather than on resultCode, and success
		// continues into the storage permission step.
		if (requestCode == 50)
		{
			if (hasWriteSettingsPermission())
			{
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
				{
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingRingtoneType);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by the which argument; back
		// or outside taps go to cancelListener.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}


	private void startPlaylistLoad(long dataAgeMilliseconds)
	{
		// Asks the manager service to load the saved JSON playlist, accepting data no older than
		// the given age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
		// handled by PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.brirenex.lagutherain.Audio552994.PlaylistManager.action.LOAD", null, this, Audio552994_PlaylistManager.class);
		loadIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552994_playlist.json");
		loadIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", dataAgeMilliseconds);
		startService(loadIntent);
	}

    /**
     * Shows the track information dialog on the UI thread.
     */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
        // Clearing the lookup state first means onSaveInstanceState no longer records a finished
        // lookup as still running.
        trackInfoTask = null;
        trackInfoItem = null;

		if (handler != null)
		{
            // The dialog work is posted to the main-thread handler because the lookup callbacks
            // that call this method may arrive from task threads.
            handler.post(new Runnable()
			{
                @Override
                public void run()
				{
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates a fresh one and its cancel listener starts clean.
                    removeDialog(3);

					final String lineSeparator = System.getProperty("line.separator");
					
					if (metadata == null || metadata == StreamMetadata.empty())
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}
					else
					{
						// A non-empty song title is placed under the item title after a blank
						// line, e.g. "Radio" and "Song" become "Radio", separator, separator,
						// "Song"; otherwise the item title alone is used.
						trackTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;

						StringBuilder sb = new StringBuilder();

						// The trackShoutcast text is five lines: online or offline (any non-zero
						// status counts as online), current and unique listeners, peak, maximum
						// and bitrate.
						sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));

						trackShoutcast = sb.toString();
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
					differsFromLastHtml(item.uri);
                }
            });
        }
    }
	
	/**
	 * A null URI never counts as different; any other URI counts unless it equals the last failed
	 * one, so a failed stream is not queried again.
	 */
	private boolean differsFromLastHtml(final String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the playlist in the
	 * AudioService, updates the icon, saves the mode and optionally shows a toast.
	 * 
	 * @param shuffleMode	SHUFFLE to shuffle the playlist, SEQUENTIAL to play it in order.
	 * 
	 * @param message	Message to display as a Toast, may be null.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message)
	{
		// Update the shuffle mode on the local playlist (which can be null).
		if (playlist != null)
		{
			// The local list gets the new mode first and is reshuffled at once when SHUFFLE is
			// chosen.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		// Update the shuffle mode on the playlist in the AudioService (can be null).
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// The service list is reshuffled only when it does not have the same order as the
				// local list, which was shuffled just above.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		
		// Update the shuffle mode indicator even before we save them.
		updateShuffleIcon(shuffleMode);
		
		// Now save the shuffle mode.
		SharedPreferences settings = this.getPrefs();
		// The mode is stored by enum name under PLAYLIST_MODE and committed synchronously, and
		// loadShufflePref reads it back with valueOf.
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Display the message, if there is one
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Get the saved shuffle mode. If we haven't saved it yet, get the mode from the
	 * Playlist or the AudioService; otherwise return SEQUENTIAL.
	 * 
	 * @return The saved shuffle mode, if we saved it, or the mode in the local list
	 *         or service, if not. If none of those exist, return SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode()
	{
		// An unsaved key already reads as SEQUENTIAL, so the playlist and service fallbacks below
		// are reached only when getPrefs returns null.
		ShuffleMode result = loadShufflePref();
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}

	private SharedPreferences getPrefs()
	{
		// Modes live in this named preferences file, separate from the activity's own
		// getPreferences file used for the list position.
		return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Set the icon for this activity to the representation of the shuffle mode.
	 * 
	 * @param shuffleMode	SHUFFLE if the playlist is shuffled, SEQUENTIAL if it is not.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			// SHUFFLE only retints the current drawable with activeColor; SEQUENTIAL and any other
			// value reset the plain shuffle drawable and tint it inactive.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Get the saved repeat mode. If we haven't saved it yet, get the mode from the
	 * Playlist or the AudioService; otherwise return OFF.
	 * 
	 * @return The saved repeat mode, if we saved it, or the mode in the local list
	 *         or service, if not. If none of those exist, return OFF.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode result = loadRepeatPref();
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = RepeatMode.OFF;
			}
		}
		
		return result;
	}

	/**
	 * Set the icon for this activity to the representation of the repeat mode.
	 * 
	 * @param repeatMode	A RepeatMode enum indicating if we should repeat nothing
	 *                      or the current track or all tracks.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			// OFF and unknown values show the plain repeat icon in inactiveColor, ALL_TRACKS the
			// same icon in activeColor, and ONE_TRACK the repeat-one icon in activeColor.
			switch (repeatMode)
			{
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode for the audio service if it is non-null, for the
	 * local playlist if it is non-null, then updates the icon and saves the mode.
	 * 
	 * @param repeatMode	A RepeatMode enum indicating if we should repeat nothing
	 *                      or the current track or all tracks.
	 *                      
	 * @param message	Message to display as a Toast, may be null.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// The service is updated first and the local list second, then the icon and the
		// preference, mirroring setPlaylistMode.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Update the repeat mode icon even before we save it.
		updateRepeatIcon(repeatMode);
		
		// Now save the repeat mode.
		SharedPreferences settings = this.getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Display the message, if there is one
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private RepeatMode loadRepeatPref()
	{
		SharedPreferences settings = this.getPrefs();
		if (settings != null)
		{
			// A missing key defaults to "OFF"; a stored string that is not a RepeatMode name makes
			// valueOf throw IllegalArgumentException.
			String repeatPref = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			return RepeatMode.valueOf(repeatPref);
		}
		return null;
	}

	private ShuffleMode loadShufflePref()
	{
		SharedPreferences settings = this.getPrefs();
		if (settings != null)
		{
			String shufflePref = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			return ShuffleMode.valueOf(shufflePref);
		}
		return null;
	}

	/**
	 * Restore the list position that we saved from Preferences to the RecyclerView
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// A missing value defaults to 0, which scrolls to the top.
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Save the position of the first fully-visible cell in the RecyclerView for later retrieval in Preferences
	 */
	private void saveListPosition()
	{
		if (this.layoutManager != null)
		{
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example with an empty list,
			// and is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
		
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					// The player state name and current index are stored together with the scroll
					// position only when a playlist exists.
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Creates a Toast displaying the passed in message if non-null and non-empty.
	 * 
	 * @param message	The message to display in the Toast.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				// The Toast is created once with empty text and its text is replaced on each later
				// call.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The lookup item is stored only while a lookup runs, and the dialog scroll offset only
		// while the track info dialog shows; the keys match those read in onCreate.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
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
	public void onResume()
	{
        super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
        // The list position is stored on every pause, so restoreListPosition can scroll back after
        // the adapter is next refreshed.
        saveListPosition();
		this.retainingConfig = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called during a configuration change before the activity is torn down, so
		// retainingConfig is true only between this call and the next onPause.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on return: an EXPANDED status runs a new
		// expansion, and a SAVED status reloads the saved file with the 24-hour age limit.
		if (this.playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio552994_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        // AudioService is bound with its START action and player type 0; BIND_AUTO_CREATE creates
        // it if needed, and the connection callback arrives asynchronously.
        if (!this.serviceBound && !this.serviceBinding)
		{
            this.serviceBinding = true;
            Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		// The cache service is bound on every start and unbound on every stop, so the two calls
		// stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				// LocalBroadcastManager delivers only broadcasts sent inside this app process.
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio552994.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio552994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio552994.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.lagutherain.Audio552994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.lagutherain.Audio552994.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// The service may not be connected yet, so this first refresh usually shows the empty
		// state; onServiceConnected refreshes again once the service is known.
		refreshPlaybackUi();
	}
	
	@Override
    public void onStop()
	{
		super.onStop();
		

		// The playlist is handed to the manager for saving unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio552994_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (this.serviceBound || this.serviceBinding)
		{
			// Unbinding happens even when the connection has not arrived yet, because
			// serviceBinding alone already means bindService was called.
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		if (this.audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		stopBlink();
		
		// Cached views are dropped so the next lookup fetches them again.
		this.titleView = null;
		this.seekBar = null;

		stopProgressAnimation();
	}
	
	private void savePlaylist()
	{
		Intent saveplaylistIntent = new Intent("com.brirenex.lagutherain.Audio552994.PlaylistManager.action.SAVE", null, this, Audio552994_PlaylistManager.class);
		saveplaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552994_playlist.json");
		// The manager reads the playlist from this static holder, so it must be set before the
		// SAVE intent starts the service.
		Audio552994_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveplaylistIntent);
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so its callback does not try to show dialogs on a
		// destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

        trackInfoItem = null;
		
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is forced onto the toolbar as an icon; otherwise it is
        // removed.
        if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
				    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        }
		else
        {
            menu.removeItem(R.id.share);
        }

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is started now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				startProgressAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null)
			{
				// The submenu radio items are checked to match the saved modes each time the menu
				// opens.
				int itemId = this.getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = modeMenu.findItem(itemId);
				if (shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
			}
		}
		
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null)
		{
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem = modeMenu.findItem(itemId);
				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rc = false;
		
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The list position is saved before expanding so the refreshed list can scroll
				// back to it.
				rc = true;
				this.saveListPosition();
				this.expandPlaylist();
				getAudioEventName();
				this.getActivityTitleForAnalytics();
            	break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				rc = true;
				break;
			}
			case R.id.goto_current_track:
			{
				rc = true;
				// This item always shows the "no current track" toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.shuffle_mode_off:
				// The shuffle items leave rc false, so after the mode changes the item is also
				// passed to super.
				this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items act only when a local playlist exists; otherwise they fall through
				// to super.
				if (playlist != null)
				{
					this.setRepeatMode(RepeatMode.OFF, null);
					rc = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					rc = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					rc = true;
				}
				break;
			case R.id.share:
			{

				String audioText = "";
				// Share text comes from the service when it is prepared, as the listening_to
				// string around the now-playing text plus the URI for remote items; otherwise it
				// comes from the local current item through buildNowPlayingText.
				if (audioService != null  && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null)
					{
						if (title.length() > 0 && !title.equals(getString(R.string.no_track)))
						{
							audioText = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (audioText.length() > 0) { audioText += " "; }
						audioText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					audioText = buildNowPlayingText(currentItem);
				}

				// An empty share text falls back to the app name.
				if (audioText.length() == 0) { audioText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId)); }

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, audioText);
				startActivity(sendIntent);
				rc = true;
            	break;
			}
			default:
				break;
		}
		
		// The item is passed to super only when this switch did not handle it.
		return rc || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the local playlist to the service and starts from its current
					// index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAudioEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, previous and next are sent to it;
				// otherwise only the local current index moves and the rows redraw, without
				// starting playback.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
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
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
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
				// Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
				// again, with a toast naming the new mode.
				switch (getRepeatMode())
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private void expandPlaylist()
	{
		// The manager is seeded through setCurrentPlaylist with a playlist that has only the id,
		// modes and owner, then given the four resource arrays and the file name, and asked to
		// save after expanding; the spinner runs until the expanded or error broadcast arrives.
		Intent expandIntent = new Intent("com.brirenex.lagutherain.Audio552994.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552994_PlaylistManager.class);

		PlaylistBuilder pb = new PlaylistBuilder(this);
		pb.id = "Audio552994/playlist_12";
		pb.source = PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.ownerClassName = getClass().getName();
		Audio552994_PlaylistManager.setCurrentPlaylist(pb.build());
		expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552994_track_files);
		expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552994_track_titles);
		expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552994_track_descriptions);
		expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552994_track_types);
		expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552994_playlist.json");
		expandIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startProgressAnimation();
	}

	private void refreshPlaylistAdapter()
	{
		if (this.recyclerView == null) { return; }

		// The adapter is created once with this activity's row layout; later calls only swap its
		// playlist so scroll state and listeners stay in place.
		if (this.recyclerView.getAdapter() == null)
		{
			PlaylistAdapter.ItemClickListener clickListener = (PlaylistAdapter.ItemClickListener)Audio552994.this ;
			PlaylistAdapter.ContextMenuListener contextMenuListener = (PlaylistAdapter.ContextMenuListener)Audio552994.this;
			PlaylistAdapter adapter = new PlaylistAdapter((Context)Audio552994.this, clickListener, contextMenuListener, playlist, R.layout.audio_list_row_audio552994);
			this.recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();

		// Pending autoplay runs only when the service is stopped, or paused on a different
		// playlist, so a track already playing is never interrupted.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				// The flags are cleared even when playback was skipped; with no service yet they
				// are kept for onServiceConnected.
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// Context menu item ids are track indexes set in onCreateItemContextMenu, and group ids
		// choose the action; -1 means no index and goes to super.
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == -1) { return super.onContextItemSelected(item); }
		int menuGroupIndex = item.getGroupId();

		switch (menuGroupIndex)
		{
			case 1:
			{
				if (this.ringtoneMenuEnabled)
                {
					// Without write-settings permission the system settings screen comes first,
					// and its result later leads into the storage permission step.
					if (hasWriteSettingsPermission())
					{
						requestStoragePermissionAndSet(1, menuItemIndex);
					}
					else
					{
						requestWriteSettingsAndSet(1, menuItemIndex);
					}
				}
				break;
			}
			case 2:
			{
				if (this.notificationMenuEnabled)
				{
					if (hasWriteSettingsPermission())
					{
						requestStoragePermissionAndSet(2, menuItemIndex);
					}
					else
					{
						requestWriteSettingsAndSet(2, menuItemIndex);
					}
				}
				break;
			}
			case 3:
			{
				if (this.alarmMenuEnabled)
				{
					if (hasWriteSettingsPermission())
					{
						requestStoragePermissionAndSet(3, menuItemIndex);
					}
					else
					{
						requestWriteSettingsAndSet(3, menuItemIndex);
					}
				}
				break;
			}
			case 4:
			{
				if (this.shareMenuEnabled)
		        {
					Intent sendIntent = null;
					if (playlist != null)
					{
						// The share text is built from the row's item, falling back to the app
						// name when it comes out empty.
						AudioItem item1 = playlist.getItem(menuItemIndex);
						if (item1 != null)
						{
							String audioText = buildNowPlayingText(item1);
							// An empty share text falls back to the app name.
							if (audioText.length() == 0) { audioText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId)); }
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, audioText);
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

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}
			case 6:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(menuItemIndex);
					if (trackItem != null)
					{
						// The item is stored before showDialog(3), because onPrepareDialog starts
						// the lookup for whatever trackInfoItem holds.
						this.trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11:
			{
				if (this.playlist != null)
				{
					AudioItem trackItem = this.playlist.getItem(menuItemIndex);
					// Download and play applies only to downloadable items that are not live
					// streams.
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						// Separate request codes from RequestCodes.next keep the play and load
						// PendingIntents distinct from each other and from earlier ones.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", menuItemIndex);
						playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio552994_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
						}
						
						Intent loadIntent = Audio552994_PlaylistManager.createLoadIntent(this, "Audio552994_playlist.json");
						// The play intent carries a PendingIntent that reloads this playlist
						// through the manager, so the service can rebuild the list when the
						// download finishes.
						playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio552994.this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent playIntentPending = PendingIntent.getService(Audio552994.this, requestCode, playIntent, 0);
						if (playIntentPending != null)
						{
							// With the cache bound the download is requested directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true starts the cache service.
							if (this.cacheService != null)
							{
								this.cacheService.download(trackItem.uri, false, true, playIntentPending);
							}
							else
							{
								Intent downloadIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", playIntentPending);
								startService(downloadIntent);
							}
							getAudioEventName();
							this.getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(Audio552994.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				if (this.playlist != null)
				{
					AudioItem trackItem = this.playlist.getItem(menuItemIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						Intent intent = null;
						if (this.cacheService != null)
						{
							this.cacheService.downloadItem(trackItem.uri);
						}
						else
						{
							intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if (this.playlist != null && this.cacheService != null)
				{
					AudioItem trackItem = this.playlist.getItem(menuItemIndex);
					if (trackItem != null)
					{
						this.cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				this.playTrackAt(menuItemIndex);
				getAudioEventName();
				this.getActivityTitleForAnalytics();
            	break;
			}
			case 16:
			{
				Intent pauseIntent = null;

				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case 17:
			{
				Intent stopIntent = null;

				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case 18:
			{
				boolean changed = false;
				if (audioService != null && playlist != null)
				{
					// For the service's current track the player seeks to 0 as well as storing 0
					// through setItemInt; for other rows only setItemInt runs, and only with the
					// cache bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
					{
						// First, stop the AudioService and resume the track at zero.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (this.cacheService != null)
						{
							this.cacheService.setItemInt(playlist.getUri(menuItemIndex), 0);
						}
						changed = true;
					}
					else if (this.cacheService != null)
					{
						this.cacheService.setItemInt(playlist.getUri(menuItemIndex), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				if (this.playlist != null)
				{
					AudioItem trackItem = this.playlist.getItem(menuItemIndex);
					if (trackItem != null)
					{
						Intent intent = null;
						if (this.cacheService != null)
						{
							this.cacheService.deleteItem(trackItem.uri);
						}
						else
						{
							intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its checks led to no action.
		return true;
	}

	@Override
	public final void onItemClick(final int trackIndex)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (trackIndex < 0) { return; }
		this.playTrackAt(trackIndex);
		getAudioEventName();
		this.getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int trackIndex)
	{
		// Each entry's group id matches a case in onContextItemSelected and its item id is the
		// track index; a null item gets a generic header and no track info entry.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone radio as well as the flag.
			if (this.ringtoneMenuEnabled && isOnCellular())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private String buildNowPlayingText(final AudioItem item)
	{
		String audioName = "";

		if (item != null)
		{
			// Use the title, if we have one
			if (item.title != null && item.title.length() > 0)
			{
				audioName = item.title;
				// Add some stuff in parentheses
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear)
				{
					audioName += " (";

					// Show artist (and album)
					if (haveArtist)
					{
						audioName += artist;
						if (haveAlbum)
						{
							audioName += ", " + album;
						}
						if (haveYear)
						{
							audioName += ", " + year;
						}
					}

					// Show album
					else if (haveAlbum)
					{
						audioName += album;
						if (haveYear)
						{
							audioName += ", " + year;
						}
					}

					// Show year
					else if (haveYear)
					{
						audioName += year;
					}

					// Add a close parenthesis
					audioName += ")";
				}

				// Add the URL for remote items
				if (item.isRemote())
				{
					if (audioName.length() > 0)
					{
						audioName += " ";
					}
					audioName += item.uri;
				}
			}
			// Otherwise use the URI, if we have one
			else if (item.uri != null && item.uri.length() > 0)
			{
				audioName = item.uri;
			}
		}

		// The name is wrapped in the listening_to string; nothing usable gives an empty string so
		// callers can fall back to the app name.
		return audioName.length() > 0 ? getString(R.string.listening_to, audioName) : "";
	}

	private void setTrackTitle(final String trackTitle)
	{

		// statusText is recorded even when the view cannot be found, so the text is still saved
		// across recreation.
		this.statusText = trackTitle;
		if (this.titleView == null)
		{
			this.titleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.titleView != null)
		{
			this.titleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(final String currentTime)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(final String totalTime)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(totalTime);
		}
	}


	/**
	 * Play the selected track
	 *
	 * @param index
	 *            The index of the track to play
	 */
	private void playTrackAt(int index)
	{
		if (this.playlist != null)
		{
			// The local index moves first so the adapter and the service see the same current
			// track.
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		// The item comes from the adapter, so nothing plays before refreshPlaylistAdapter has set
		// one.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);

			startService(playIntent);

			// Dropping titleView makes refreshPlaybackUi take the title from the service for the
			// new track.
			this.titleView = null;
			if (serviceBound)
			{
				refreshPlaybackUi();
			}
			else
			{
				serviceBinding = true;
				// When not yet bound the play intent is also used to bind, and onServiceConnected
				// refreshes the UI once the connection arrives.
				bindService(playIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Updates the seek bar, the times, the title and the play/pause buttons
	 * from the state of the audio service.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				int msecs;
				
				seekBar.setEnabled(true);

				// An unprepared player leaves the seek bar at 0 with no times; once prepared the
				// bar's maximum is the duration in milliseconds.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is known yet, no
					// status text exists, or the status is the no_track text, so a broadcast title
					// is not overwritten.
					if (titleView == null || statusText == null ||  statusText.equals(getString(R.string.no_track)))
					{
						this.setTrackTitle(audioService.getNowPlayingText());
					}


					msecs = audioService.getCurrentPosition();
					String curTime = "0:00";
					// -1 means no position is known and shows as 0 with "0:00"; e.g. 65000 ms
					// would be formatted by TimeFormatter and set as progress 65000.
					if (msecs != -1)
					{
						seekBar.setProgress(msecs);
						curTime = TimeFormatter.format(msecs);
					}
					else
					{
						seekBar.setProgress(0);
					}
					this.setCurrentTime(curTime);
					
					msecs = audioService.getDuration();
					String ttlTime = "0:00";
					if (msecs != -1)
					{
						ttlTime = TimeFormatter.format(msecs);
					}
					this.setTotalTime(ttlTime);

					if (audioService.isPlaying())
					{
						// While playing, progressUpdater is scheduled one second later and keeps
						// rescheduling itself.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
					{
						// User drags seek only when this playlist is playing, but the time label
						// follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				this.updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Any other state shows the empty player: disabled bar, zero times, the no_track
				// title and no blinking, and the rows redraw to drop playing markers.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				this.stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the seek bar and the current time every second while playing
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
					int pos = audioService.getCurrentPosition();
					// -1 means no position is known and the label shows "0:00".
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					// Rescheduling stops as soon as the service is no longer playing, so the loop
					// ends by itself.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void stopBlink()
	{
		// Nothing happens before currentTimeView has been looked up; otherwise the view is forced
		// visible so a stop mid-blink never leaves it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true if the cached file at the given path exists.
	 */
	private boolean isCacheFilePresent(String path)
	{
		// Null or empty paths count as absent; otherwise the cache service maps the path to a file
		// and its existence is checked.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Applies a newly loaded playlist to the AudioService, keeping the current
	 * track and playback state if the service plays the same playlist.
	 * 
	 * @param newPlaylist	The new playlist to apply.
	 */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service list is not identical to the local playlist but is the same
				// playlist, the current track is found in the new list: by index if that entry
				// still matches the service's current item, else by item, then by URI; e.g. a
				// current URI at index 3 in the old list and 5 in the new gives index 5.
				if (!servicePlaylist.isIdentical((Object)playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						// A service playing a different playlist is left untouched.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a list, so the new playlist
				// reports the same playing or paused state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the track info dialog and the progress dialog shown while loading it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{

			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(Audio552994.this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						// OK and cancel both clear the flag, so a later recreation does not reopen
						// the dialog.
						showingTrackInfo = false;
					} })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog so the
				// next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;

		}

		return dialog;
	}
	
	/** Prepare a dialog before it shows. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch(id)
		{
			case 2:
				// Each section (artist, album, year, trackShoutcast text, description) is shown
				// with its heading and separator line only when non-empty, and hidden together
				// otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty title falls back to the track_has_no_title string.
						titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
					}
					
					
					View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
					View line = (View)trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (artist != null)
						{
							artist.setText(trackArtist);
							artist.setVisibility(View.VISIBLE);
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
						if (artist != null)
						{
							artist.setVisibility(View.GONE);
						}
					}
					
					heading = (View)trackInfoView.findViewById(R.id.album_heading);
					line = (View)trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (album != null)
						{
							album.setText(trackAlbum);
							album.setVisibility(View.VISIBLE);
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
						if (album != null)
						{
							album.setVisibility(View.GONE);
						}
					}
					
					heading = (View)trackInfoView.findViewById(R.id.year_heading);
					line = (View)trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (year != null)
						{
							year.setText(trackYear);
							year.setVisibility(View.VISIBLE);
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
						if (year != null)
						{
							year.setVisibility(View.GONE);
						}
					}
					
					heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
					line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null)
						{
							shoutcast.setText(trackShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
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
						if (shoutcast != null)
						{
							shoutcast.setVisibility(View.GONE);
						}
					}
					
					heading = (View)trackInfoView.findViewById(R.id.description_heading);
					line = (View)trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (description != null)
						{
							description.setText(trackDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null)
							{
								// The scroll is posted so it runs after layout; the offset is 0
								// for a new dialog and the saved value after recreation.
								scrollview.post(new Runnable()
								{
									 @Override
									 public void run()
									 {
										 scrollview.scrollTo(0, trackInfoScrollY);
									 }
								});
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
						if (description != null)
						{
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
			{
				if (trackInfoItem != null)
				{
					// Live streams use a StreamInfoTask, except when the URI is the last failed
					// one, in which case the dialog shows at once with empty metadata.
					if (trackInfoItem.type.isLiveStream())
					{
						if (differsFromLastHtml(trackInfoItem.uri))
						{
							final AudioItem selectedItem = this.trackInfoItem;
                            this.trackInfoItem = selectedItem;
							StreamInfoTask.TrackLoadListener callback = new StreamInfoTask.TrackLoadListener()
							{
								@Override
								public void onResult(StreamMetadata metadata)
								{
									showTrackInfo(selectedItem, metadata);
								}

								@Override
								public void onError(String url, int code)
								{
									// Only codes -3 and -1 keep the url, so it is not queried again.
									if (code == -3 || code == -1)
									{
										lastBadHtml = url;
									}
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { selectedItem.uri });
						}
						else
						{
							showTrackInfo(trackInfoItem, StreamMetadata.empty());
						}
					}
					else
					{
						final AudioItem selectedItem = this.trackInfoItem;
                        this.trackInfoItem = selectedItem;
						TrackInfoListener callback = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo metadata)
							{
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
								// Missing metadata falls back to the item title with empty artist,
								// album and year; a metadata title that is empty also falls back
								// to the item title.
								trackTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : selectedItem.title;
								trackArtist = metadata != null ? metadata.artist : "";
								trackAlbum = metadata != null ? metadata.album : "";
								trackYear = metadata != null ? metadata.year : "";
								trackShoutcast = "";
								trackDescription = selectedItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};

						// Asset tracks are opened from the app assets, other tracks are looked up
						// by URI through FileInfoTask.
						if (selectedItem.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try
							{
								String path = selectedItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder is prefixed when non-empty, e.g. folder
								// "audio" and URI "a.mp3" give "audio/a.mp3".
								if (folder != null && !"".equals(folder))
								{
									path = folder + "/" + path;
								}

								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								// When the asset cannot be opened the dialog still shows, with the
								// title and description only.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
                                    handler.post(new Runnable()
									{
                                        @Override
                                        public void run()
										{
                                            showTrackInfo(selectedItem, StreamMetadata.empty());
                                        }
                                    });
                                }
							}
						}
						else
						{
							FileInfoTask fileTask = new FileInfoTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] { selectedItem.uri });
						}
					}
				}
				else
				{
					// With no item to look up, the progress dialog is removed in a posted
					// runnable, after this prepare call has returned, and a toast tells why.
					if (handler != null)
					{
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
				}
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio552994_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Handles playback broadcasts from the service, and acts only while the service plays this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action))
			{
				// Player status changed
				String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name, because valueOf throws
				// for any other value.
				switch(PlaybackState.valueOf(stateName))
				{
					case Preparing:
						// Preparing shows the pause button and resets the time, Playing refreshes
						// everything and restarts the progress loop, Paused starts the blinking,
						// and Stopped resets the bar and time and blanks a real title.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows redraw after every state change so their playing markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position in audio changed, either seekTo called,
					// or by the timer callback firing every second.
					int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track; while stopped, a real title already on screen is
                // blanked instead.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped && Audio552994.this.statusText != null && !Audio552994.this.statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
				setTrackTitle(title);
			}
			else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles the manager's results: loaded and expanded lists replace the local playlist, a
	 * missing saved list triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brirenex.lagutherain.Audio552994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Load this playlist into the AudioService if the one in the
				// AudioService equals this one or if the service has not been
				// initialized yet (no playlist).
				boolean loadIntoService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				
				// First, set the playlist shuffle mode and repeat mode from whatever we saved
				// previously for the selected playlist.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager's list gets the saved modes, is synced into the service, redrawn and
				// saved back, and the service takes it when allowed.
				Playlist loadedPlaylist = Audio552994_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					// If the service is using the same playlist, update it too.
					applyPlaylistToService(playlist);
	
					refreshPlaylistAdapter();
					
					// Update the shuffle and repeat icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
		
					// Save ourselves
					savePlaylist();
					
					// Then update the AudioService if we should.
					if (loadIntoService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlaybackUi();
		
					// Blink the current time while this playlist is paused
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.brirenex.lagutherain.Audio552994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brirenex.lagutherain.Audio552994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Load this playlist into the AudioService if the one in the
				// AudioService equals this one, or if the service has not been
				// initialized yet (no playlist).
				boolean loadIntoService = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				
				// First, set the playlist shuffle mode and repeat mode from whatever we saved
				// previously for the selected playlist.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio552994_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					// If the service is using the same playlist, update it too.
					applyPlaylistToService(playlist);
	
					refreshPlaylistAdapter();
					
					// Update the shuffle and repeat icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
		
					// Then update the AudioService if we should.
					if (loadIntoService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// Stop the progress animation
				stopProgressAnimation();
			}
			else if ("com.brirenex.lagutherain.Audio552994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Try expanding the playlist.
				expandPlaylist();
			}
			else if ("com.brirenex.lagutherain.Audio552994.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorPref = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if (errorPref != null)
				{
					// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING stops
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorPref);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopProgressAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action);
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
	 * Reconciles the cache records of every playlist item with the files and the service state on
	 * a background thread; activity must be set before execute, and the Boolean result tells
	 * onPostExecute whether rows need redrawing.
	 */
	final class CachePlaylistTask extends AsyncTask
	{
		Audio552994 activity;
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both cache settings are read once per pass, so a change during the pass applies
				// from the next one.
				boolean isCachingEnabled = CacheSettings.isCacheEnabled();
				boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isInService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands in for the
					// current item so no row here matches it.
					AudioItem serviceItem = isInService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					// Cancellation is checked before each item, so a pass stops within one item of
					// cancel.
					for (int i = 0; i < len && !this.isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) { continue; }

						String uri = item.uri;
						boolean isServiceItem = item.isSameAs(serviceItem);

						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							// A cached flag is cleared when caching is off or the file is gone; a
							// DOWNLOADED record without the flag gets it if the file exists, or
							// drops back to NONE.
							if (cacheItem.cached)
							{
								// Unpin items whose cached file is missing
								if (!(isCachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)))
								{
									activity.cacheService.setItemFlag(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								if (isCachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))
								{
									activity.cacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheState.NONE);
								}
								updated = true;
							}

							CacheState state = cacheItem.state;
							// With auto download on, queued items that are downloadable and not
							// live streams start downloading.
							if (isAutoDownload && state == CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.downloadItem(item.uri);
								}
							}
							else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isInService || !isServiceItem))
							{
								// An active item that is not the service's current item has stopped
								activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
								updated = true;
							}
						}
						// The service's current item is marked STREAMING, PLAYING or PAUSED; any
						// other player state leaves it unchanged.
						if (isInService && isServiceItem)
						{
							CacheState status;
							if (activity.audioService.isPlaying())
							{
								status = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused())
							{
								status = CacheState.PAUSED;
							}
							else
							{
								continue;
							}
							activity.cacheService.setItemStatus(uri, status);
							updated = true;
						}
					}
				}
				else
				{
					// Without a service only the cached flags and DOWNLOADED records are
					// reconciled; active states are not touched.
					int len = activity.playlist.size();
					for (int i = 0; i < len && !this.isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) { continue; }
						String uri = item.uri;
						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached)
							{
								// Unpin items whose cached file is missing
								if (isCachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))
								{
									continue;
								}
								activity.cacheService.setItemFlag(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheState.DOWNLOADED)
								{
									continue;
								}
								if (isCachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))
								{
									activity.cacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean booleanResult = (Boolean)result;
			// Rows redraw only when the pass changed something, was not cancelled, and the list
			// view still exists.
			if (!isCancelled() && booleanResult && activity.recyclerView != null)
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
