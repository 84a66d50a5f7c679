/*
 * Shows an audio playlist in a RecyclerView with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives playback by binding to AudioService and sending it action
 * intents. The playlist is either built inline from four resource arrays or, when expandable,
 * loaded or expanded by Audio553055_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. AudioCacheService is bound alongside for downloads and per-item
 * cache state. onStart binds both services and registers the receivers, onStop undoes all of it,
 * and onServiceConnected reconciles the displayed playlist with the one the service already holds.
 * Shuffle and repeat modes are persisted in shared preferences, and track details are fetched by
 * background tasks shown through managed dialogs 2 (details) and 3 (progress).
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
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
import com.brirenex.lagutherain.Playlist.RepeatMode;
import com.brirenex.lagutherain.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener of every control-bar button wired in onCreate, and as both the
 * row-click and context-menu listener of the PlaylistAdapter created in refreshPlaylistView.
 */
public class Audio553055 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Inflated content of dialog 2. It stays null until onCreateDialog builds that dialog, so
	 * updateTrackInfoViews does nothing before then.
	 */
	private View						trackInfoView;
	/**
	 * Scroll offset of the details ScrollView. onSaveInstanceState captures it while the dialog is
	 * showing, updateTrackInfoViews reapplies it after layout, and prepareTrackInfoDialog resets
	 * it to 0 for a new lookup.
	 */
	int									trackInfoScrollY;
	/**
	 * Texts shown by dialog 2. Each is saved and restored with the instance state, and a null or
	 * empty value hides its row.
	 */
	String 								trackTitle;
	String 								trackAlbum;
	String 								trackArtist;
	String 								trackYear;
	String 								trackShoutcast;
	String 								trackDescription;
	/**
	 * Item whose details are being fetched. It is set before showDialog(3), read by
	 * onPrepareDialog, and cleared when a lookup ends or is cancelled; it is saved as a Parcelable
	 * so a recreated activity restarts the lookup.
	 */
	AudioItem 							trackInfoItem;
	/**
	 * Running lookup task, cancelled from the progress dialog's cancel listener and from
	 * onDestroy.
	 */
	TrackInfoTask 						trackInfoTask;
	/**
	 * URL checked by isDifferentFromLastBad: a live stream whose URL equals it skips the stream
	 * lookup and shows empty metadata. It is saved under "LastBad7Html"; volatile makes writes
	 * from any thread visible here.
	 */
	volatile String 					lastBadHtml;

	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and both share paths
	 * pass it to AppInfo.getAppName.
	 */
	int 								accentColor 				= -1;

	/**
	 * True when the track arrays need Audio553055_PlaylistManager to load or expand them instead
	 * of being built inline. It gates the save in onStop, the reload in onRestart and, through
	 * needRefreshAction, the refresh menu item.
	 */
	private boolean 					playlistExpandable;

	/**
	 * Asks to start track 0 once both the playlist and the service exist. onCreate resets it to
	 * false; onServiceConnected and refreshPlaylistView consume it.
	 */
	private boolean 					pendingAutoPlay;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
	 */
	private boolean 					configChanging;
	/**
	 * Context-menu group (1, 2 or 3) waiting for a permission or settings grant; -1 means nothing
	 * is pending.
	 */
	private int 						pendingRequestCode 			= -1;
	/**
	 * Playlist position paired with pendingRequestCode; -1 means nothing is pending. Both are
	 * cleared together after every outcome.
	 */
	private int 						pendingSoundType 			= -1;
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType 					playerMode 					= PlayerType.STREAM;
	private boolean 					cacheServiceBound;
	private LocalBroadcastManager 		localBroadcastManager;
	/**
	 * One Toast reused by setShuffleMode and setRepeatMode, so each toggle replaces the text of
	 * the same toast.
	 */
	private Toast 						toast 						= null;
	/**
	 * Tint of active controls; applyToolbarColors recomputes it from the toolbar theme or the
	 * swatch title color.
	 */
	private int 						activeColor 				= 0xdfffffff;
	/**
	 * Tint of the shuffle and repeat icons when their mode is off; derived from activeColor in
	 * applyToolbarColors.
	 */
	private int 						inactiveColor 				= 0xdfffffff;
	private int 						toolbarColor;
	/**
	 * Together with serviceBinding this guards the playback binding: onStart binds only while both
	 * are false, and onStop unbinds when either is true.
	 */
	private boolean 					serviceBound 				= false;
	private boolean 					serviceBinding 				= false;
	/**
	 * Feature switches for the context-menu entries and the toolbar share action; each is checked
	 * both when the entry is added and when it is handled.
	 */
	private boolean 					ringtoneMenuEnabled 		= true;
	private boolean 					notificationMenuEnabled 	= true;
	private boolean 					alarmMenuEnabled 			= true;
	private boolean 					shareMenuEnabled 			= true;
	private boolean 					shareActionEnabled 			= true;
	/**
	 * Current phase of the blinking time text, flipped on each Blinker tick.
	 */
	private boolean 					blinkVisible 				= false;
	private AudioServiceReceiver 		audioServiceReceiver;
	private SetRingtoneReceiver 		setRingtoneReceiver;
	private PlaylistManagerReceiver 	playlistManagerReceiver;

	protected RecyclerView				playlistView;
	protected LinearLayoutManager 		layoutManager;
	/**
	 * Displayed playlist. It may be replaced by the service's own instance in onServiceConnected,
	 * or by the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist 					playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader 				pendingCacheInfo;
	private SeekBar 					seekBar;
	private TextView 					currentTimeView;
	private TextView 					totalTimeView;
	private TextView 					titleView;
	private ImageButton 				playButton;
	private ImageButton 				pauseButton;
	/**
	 * Refresh item found in onCreateOptionsMenu; null before the menu exists and when no refresh
	 * action is needed.
	 */
	private MenuItem 					refreshMenuItem;
	/**
	 * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu expands
	 * the item once it is created. It is saved with the instance state.
	 */
	private boolean 					startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean 					needRefreshAction;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the main looper.
	 */
	private final Handler 				handler 					= new Handler();
	private int 						displayRotation 			= -1;
	/**
	 * Track index from the "AutoPlayTrack" extra of the first launch intent; -1 means none. It is
	 * cleared after one attempt.
	 */
	private int 						autoPlayTrack 				= -1;

	/**
	 * Shared by all instances; used only for the parent-reachability check.
	 */
	private static AndromoActivity.ThemeHelper 		themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean 			enabled 					= true;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored, and compared with the no_track
	 * string to decide whether the title may be overwritten.
	 */
	private String 					statusText;
	/**
	 * True while dialog 2 should be showing; cleared by that dialog's OK and cancel listeners.
	 */
	boolean 						showingTrackInfo;
	/**
	 * Service instance taken from the binder in onServiceConnected. It can be null, so each use
	 * checks it first.
	 */
	private AudioService 			audioService;
	/**
	 * On connection, adopts the service's playlist when it is the same one, or hands the displayed
	 * playlist to an idle service, then runs any pending auto-play.
	 */
	private ServiceConnection 		playbackConnection 			= new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder; serviceRef.get() may yield null, which the
			// checks below tolerate.
			audioService 								= (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound 								= true;
			updateSeekBar();

			// The service may have been paused while the activity was stopped, so the time text
			// resumes blinking here.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
			{
				if (progressBlinker != null)
					progressBlinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist 				= audioService.getPlaylist();

				// A service with a non-empty but different playlist keeps it untouched; only an
				// empty or missing one is replaced.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service's instance makes the displayed current index and state
					// match what the service plays. Auto-play is switched off so binding alone
					// never starts playback.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist 						= servicePlaylist;
						audioService.startPosition 	= 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter 		= (PlaylistAdapter)playlistView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition 		= 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launch intent wins over the generic start at track 0.
				// Both flags are cleared so the start happens only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack 				= -1;
					pendingAutoPlay 			= false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay 			= false;
				}
			}

			// Redraws both indicators now that the service, a fallback source for the modes, is
			// reachable.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};
	private AudioCacheService 		audioCacheService;
	/**
	 * On connection, selects the shared cache file "audio_cache.dat" first and then calls
	 * mergeAndDelete on "Audio553055_cache.dat", in that order.
	 */
	private ServiceConnection 		cacheConnection 			= new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService 							= (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound 							= true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio553055_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound 							= false;
			pendingCacheInfo 							= null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible. It is started while
	 * playback of this playlist is paused; stopBlink and onStop stop it and make the text visible
	 * again so it is never left hidden.
	 */
	private Blinker 				progressBlinker 			= new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible 							= !blinkVisible;
			}
		}
	});
	private CacheSyncTask 			cacheSyncTask;
	/**
	 * Redraws the position once and reposts itself every 1000 ms only while the service reports
	 * playing. The loop ends on pause, or once onStop nulls seekBar.
	 */
	private Runnable 				progressUpdater 			= new Runnable()
	{
		@Override
		public final void run()
		{
			// Returning without reposting is what ends the update loop.
			if (audioService == null || seekBar == null)
			{
				return;
			}

			int pos = audioService.getCurrentPosition();

			if (pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else
			{
				// A -1 position is passed to setProgress, which ProgressBar clamps to the range
				// minimum, while the text shows 0:00.
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ThemeHelper with the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res 						= getResources();
        return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio553055_activity_title);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		eventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu. The group id selects the action and the item id carries the row
	 * position, which onContextItemSelected reads back through getItemId; an invalid position
	 * leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item 				= playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 opens the details lookup; it is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Group 1 (ringtone) also needs a cellular radio; groups 2, 3 and 4 are notification
			// sound, alarm sound and share.
			if (ringtoneMenuEnabled && hasCellularRadio())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the control bar, the list and the playlist source, restores dialog and status
		// state from the bundle, and applies the initial toolbar colors. The stub must be inflated
		// before the control buttons can be found.
		super.onCreate(savedInstanceState);
		localBroadcastManager 				= LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio553055_activity_title);
		ViewStub stub 						= findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// being given one.
			stub.setInflatedId(-1);

			if (stub.inflate() == null)
			{
				// When inflation yields no view, the stub is hidden.
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton 						= findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton 					= findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton 				= findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton 				= findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton 			= findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton 			= findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		playlistView 						= findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager 						= new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Filled only once; -1 is the unset marker.
		if (accentColor == -1)
			accentColor 					= AppInfo.getAppNameResId(this);
		// True when the details dialog was showing or a lookup was pending at save time; it picks
		// the maximum age for the playlist load below.
		boolean showingInfo = false;

		if (savedInstanceState != null)
		{
			showingInfo 						= savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo 					= showingInfo;
			lastBadHtml 						= savedInstanceState.getString("LastBad7Html");
			trackInfoItem 						= savedInstanceState.getParcelable("GettingTrackInfo");

			// A pending lookup counts as showing, because dialog 3 will be re-shown and restart
			// the fetch.
			if (trackInfoItem != null)
			{
				showingInfo 					= true;
			}

			trackTitle 							= savedInstanceState.getString("TrackInfoTitle");
			trackAlbum 							= savedInstanceState.getString("TrackInfoAlbum");
			trackArtist 						= savedInstanceState.getString("TrackInfoArtist");
			trackYear 							= savedInstanceState.getString("TrackInfoYear");
			trackShoutcast 						= savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription 					= savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY 					= savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText 							= savedInstanceState.getString("StatusText");
			// Restores the last status line into the control bar title.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady 				= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction 					= savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable 					= savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent 					= getIntent();

		// The launch extra is read only on first creation, so recreating the activity (for example
		// on rotation) does not auto-play again.
		if (startIntent != null && savedInstanceState == null)
		{
			autoPlayTrack 						= startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay 					= false;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist. A fresh creation still computes whether the list is
		// expandable.
		if (Audio553055_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable 			= Playlist.isExpandable(this, R.array.Audio553055_track_types, R.array.Audio553055_track_files);
				needRefreshAction 			= playlistExpandable;
			}

			// An expansion in progress shows the refresh progress again after recreation.
			if (Audio553055_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			// Otherwise an expandable list is loaded from "Audio553055_playlist.json" with a
			// maximum age of 0 when details are showing, else 86400000 ms (24 hours); a fixed list
			// is built inline from the four track arrays with the modes from preferences.
			playlistExpandable 				= Playlist.isExpandable(this, R.array.Audio553055_track_types, R.array.Audio553055_track_files);

			if (playlistExpandable)
			{
				needRefreshAction 			= true;

				if (showingTrackInfo || showingInfo)
				{
					loadPlaylist(0);
				}
				else
				{
					loadPlaylist(86400000L);
				}
			}
			else
			{
				Playlist.PlaylistBuilder builder 			= new Playlist.PlaylistBuilder(this);
				builder.id 						= "Audio553055/playlist_53";
				Playlist.PlaylistBuilder tracksBuilder 		= builder.addTracks(this, R.array.Audio553055_track_files,
						R.array.Audio553055_track_titles,
						R.array.Audio553055_track_descriptions,
						R.array.Audio553055_track_types);
				tracksBuilder.source 				= Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode 			= getShuffleMode();
				tracksBuilder.repeatMode 			= getRepeatMode();
				tracksBuilder.ownerClassName 			= getClass().getName();
				playlist 							= tracksBuilder.build();
				refreshPlaylistView();
			}
		}

		// Volume keys adjust the music stream while this activity has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display 					= wm.getDefaultDisplay();

		if (display != null)
		{
			// -1 is kept when no default display is available.
			displayRotation 				= display.getRotation();
		}

		// -1 resolves the colors from the toolbar theme before any palette swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected void onUserLeaveHint()
	{
    }

	/**
	 * Builds the managed dialogs: 2 shows the details view, and 3 is an indeterminate progress
	 * dialog for the lookup. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
                LayoutInflater li 				= LayoutInflater.from(this);
                trackInfoView 					= li.inflate(R.layout.audio_track_info, null);
                dialog 							= new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag keeps a later recreation from re-showing
                                // details that were dismissed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
			}
			case 3:
			{
				ProgressDialog progressDialog 		= new ProgressDialog(this);
				dialog 								= progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface arg0)
					{
						// Cancelling the progress dialog cancels the lookup, forgets its item and
						// removes the managed dialog so it is rebuilt next time.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask 			= null;
							trackInfoItem 			= null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog 									= super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 is refreshed from the fields. Dialog 3 starts the lookup here, because
		// onPrepareDialog runs on every showDialog(3), including the automatic re-show after
		// recreation.
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo)
			{
				updateTrackInfoViews();
			}
		}
		else if (id == 3)
		{
			// The field is copied to a local so the listeners below keep the item even after the
			// field is cleared.
			final AudioItem item 					= trackInfoItem;

			if (item != null)
			{
				// Live streams use StreamInfoTask unless their URL equals lastBadHtml; in that
				// case empty metadata is shown at once.
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastBad(item.uri))
					{
						trackInfoItem 		= item;
						StreamInfoTask streamInfoTask 	= new StreamInfoTask(new Audio553055_StreamInfoListener(this, item));
						trackInfoTask 		= streamInfoTask;
						streamInfoTask.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				trackInfoItem 		= item;
				Audio553055_TrackInfoListener listener 		= new Audio553055_TrackInfoListener(this, item);
				// Asset items are opened through AssetManager. The playlist folder is prefixed
				// when non-empty, so folder "music" and uri "a.mp3" open "music/a.mp3", and an
				// empty folder opens "a.mp3".
				if (item.isAsset())
				{
					AssetInfoTask assetInfoTask 	= new AssetInfoTask(listener);
					trackInfoTask 		= assetInfoTask;
					try
					{
						AssetManager assets 					= getAssets();
						String url 								= item.uri;
						String assetFolder 						= playlist != null ? playlist.folder : null;
						String assetPath 						= assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + url : url;
						assetInfoTask.execute(new AssetFileDescriptor[] {assets.openFd(assetPath)});
						return;
					}
					catch (IOException exception)
					{
						// When the asset cannot be opened, the lookup state is cleared and the
						// details for the bare item are posted instead.
						exception.printStackTrace();
						trackInfoTask 		= null;
						trackInfoItem 		= null;
						if (handler != null)
						{
							handler.post(new Audio553055_ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				// Any other item is read by FileInfoTask from its uri.
				FileInfoTask fileInfoTask 	= new FileInfoTask(listener);
				trackInfoTask 				= fileInfoTask;
				fileInfoTask.execute(new String[] {item.uri});
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is removed
			// with an error toast.
			if (handler != null)
			{
				handler.post(new Audio553055_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Each detail row, with its heading and line, is shown only when its text is non-empty and is
	 * hidden otherwise. Nothing happens until the dialog's view exists.
	 */
	void updateTrackInfoViews()
	{
		if (trackInfoView != null)
		{
			TextView titleText 						= trackInfoView.findViewById(R.id.title_text);

			if (titleText != null)
			{
				// A null or empty title falls back to the track_has_no_title string.
				titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
			}

			View heading 							= trackInfoView.findViewById(R.id.artist_heading);
			View line 								= trackInfoView.findViewById(R.id.artist_line);
			TextView text 							= trackInfoView.findViewById(R.id.artist_text);

			if (trackArtist != null && trackArtist.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (text != null)
				{
					text.setText(trackArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			heading 								= trackInfoView.findViewById(R.id.album_heading);
			line 									= trackInfoView.findViewById(R.id.album_line);
			text 									= trackInfoView.findViewById(R.id.album_text);

			if (trackAlbum != null && trackAlbum.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (text != null)
				{
					text.setText(trackAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			heading 								= trackInfoView.findViewById(R.id.year_heading);
			line 									= trackInfoView.findViewById(R.id.year_line);
			text 									= trackInfoView.findViewById(R.id.year_text);

			if (trackYear != null && trackYear.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (text != null)
				{
					text.setText(trackYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			heading 								= trackInfoView.findViewById(R.id.shoutcast_heading);
			line 									= trackInfoView.findViewById(R.id.shoutcast_line);
			text 									= trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackShoutcast != null && trackShoutcast.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (text != null)
				{
					text.setText(trackShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			heading 								= trackInfoView.findViewById(R.id.description_heading);
			line 									= trackInfoView.findViewById(R.id.description_line);
			text 									= trackInfoView.findViewById(R.id.description_text);

			if (trackDescription != null && trackDescription.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (text != null)
				{
					text.setText(trackDescription);
					text.setVisibility(View.VISIBLE);
					ScrollView sv 						= trackInfoView.findViewById(R.id.scrollview);

					if (sv != null)
					{
						final ScrollView scrollView 	= sv;
						// The scroll is posted so it runs after layout, once the restored offset
						// fits the content height.
						sv.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URL counts as not different, so a live stream without a uri goes straight to empty
	 * metadata.
	 */
	private boolean isDifferentFromLastBad(String trackUrl)
	{
		return trackUrl != null && !trackUrl.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup state at once, then on the main looper removes dialog 3, fills the detail
	 * fields and shows dialog 2. Callers may be on any thread because all UI work is posted.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata result)
	{
		clearTrackInfo();

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					String shoutcast 	= "";

					// empty() is compared by reference, so only that exact instance is treated as
					// no metadata.
					if (result != null && result != StreamMetadata.empty())
					{
						String separator 			= System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0)
						{
							// With the line separator "\n", item title "Live" and song "Tune" give
							// "Live\n\nTune"; without a song title only the item title is used.
							trackTitle 		= item.title + separator + separator + result.getSongTitle();
						}
						else
						{
							trackTitle 		= item.title;
						}

						StringBuilder builder 		= new StringBuilder();
						// The shoutcast block has five lines: online when status is non-zero
						// (offline otherwise), current and unique listeners, peak, maximum, and
						// bitrate.
						builder.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(separator);
						builder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)));
						builder.append(separator);
						builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)));
						builder.append(separator);
						builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)));
						builder.append(separator);
						builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
						shoutcast 					= builder.toString();
					}
					else
					{
						trackTitle 						= item.title;
					}

					// Stream details never carry album, artist or year, so those rows are hidden.
					trackAlbum 					= "";
					trackArtist 				= "";
					trackYear 					= "";
					trackShoutcast 				= shoutcast;
					trackDescription 			= item.description;
					updateTrackInfoViews();
					showingTrackInfo 			= true;
					prepareTrackInfoDialog();
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Forgets the finished lookup.
	 */
	void clearTrackInfo()
	{
		trackInfoTask 							= null;
		trackInfoItem 							= null;
	}

	/**
	 * Readies dialog 2 to open at the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY 						= 0;
	}

	/**
	 * SEQUENTIAL and any other mode reset the icon and tint it inactive; SHUFFLE keeps the current
	 * icon and only tints it active.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator 			= findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(activeColor, Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Applies the mode to the displayed playlist and, when bound, to the service's playlist,
	 * redraws the indicator, persists the mode as "PLAYLIST_MODE", and shows msg as a toast when
	 * it is non-empty. Menu callers pass null, so they get no toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode 				= mode;

			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist targetPlaylist 				= null;

		if (audioService != null)
			targetPlaylist 		= audioService.getPlaylist();

		if (targetPlaylist != null)
		{
			targetPlaylist.shuffleMode 			= mode;

			if (mode == ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when hasSameOrder reports that it differs
				// from the displayed list that was just shuffled, so one order is not shuffled
				// twice.
				boolean sameAsDisplayed 	= playlist != null ? targetPlaylist.hasSameOrder(playlist) : false;

				if (!sameAsDisplayed)
					targetPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences settings 				= getPlayerPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor 	= settings.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getSavedShuffleMode sees the new mode
				// immediately.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast 							= Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * OFF and unknown modes show the plain icon tinted inactive, ONE_TRACK shows the repeat-one
	 * icon tinted active, and ALL_TRACKS shows the plain icon tinted active.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator 				= findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This SRC_IN filter replaces the colorPrimary filter set just above, so
					// activeColor is what is drawn.
					repeatIndicator.setColorFilter(activeColor, Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Sends the mode to the service when bound, stores it on the displayed playlist, redraws the
	 * indicator, persists it as "REPEAT_MODE", and toasts msg when it is non-empty.
	 */
	private void setRepeatMode(RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
		{
			playlist.repeatMode 	= mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences settings 				= getPlayerPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor 	= settings.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast 							= Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		// -1 means no swatch: the music bar keeps its background, and only the text and icon
		// colors are reapplied.
		if (swatchColor != -1)
		{
			toolbarColor 						= swatchColor;
			LinearLayout musicBar 				= findViewById(R.id.music_controls);

			if (musicBar != null)
			{
				musicBar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleTextColor);
	}

	/**
	 * Picks activeColor from the argument or the toolbar theme, derives inactiveColor from it, and
	 * tints every control-bar icon and text. When the argument is -1 and the theme attribute is
	 * missing, activeColor keeps its previous value.
	 */
	private void applyToolbarColors(int titleTextColor)
	{
		// -1 means: take the active color from the toolbar theme
		if (titleTextColor == -1)
		{
			int themeResId 						= ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				titleTextColor 					= ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
				activeColor 					= titleTextColor;
			}
		}
		else
		{
			activeColor 						= titleTextColor;
		}

		// inactiveColor equals activeColor unless the toolbar theme supplies a derived inactive
		// color.
		inactiveColor 							= activeColor;
		int themeResId 							= ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			inactiveColor 						= ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

		ImageView playIcon 						= findViewById(R.id.play);

		if (playIcon != null)
		{
			playIcon.setColorFilter(activeColor, Mode.SRC_IN);
		}

		ImageView pauseIcon 					= findViewById(R.id.pause);

		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(activeColor, Mode.SRC_IN);
		}

		TextView playbackTitle 					= findViewById(R.id.track_title);

		if (playbackTitle != null)
		{
			playbackTitle.setTextColor(activeColor);
		}

		TextView currentTime 					= findViewById(R.id.time_current);

		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}

		ImageView prevIcon 						= findViewById(R.id.prev);

		if (prevIcon != null)
		{
			prevIcon.setColorFilter(activeColor, Mode.SRC_IN);
		}

		ImageView nextIcon 						= findViewById(R.id.next);

		if (nextIcon != null)
		{
			nextIcon.setColorFilter(activeColor, Mode.SRC_IN);
		}

		ImageView shuffleIcon 					= findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null)
		{
			// The shuffle and repeat icons start inactive here; their update methods retint them
			// for the current mode.
			shuffleIcon.setColorFilter(inactiveColor, Mode.SRC_IN);
		}

		ImageView repeatIcon 					= findViewById(R.id.indicator_repeat);

		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(inactiveColor, Mode.SRC_IN);
		}

		TextView totalTime 						= findViewById(R.id.time_total);

		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when the service is playing this very playlist; if it plays
		// another list, the play button stays visible.
		boolean youreNotWorking 				= playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton 							= findViewById(R.id.play);

		if (playButton != null)
		{
			if (youreNotWorking)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton 						= findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (youreNotWorking)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Binds the playback service unless already bound or binding, always binds the cache
		// service, registers each local receiver once, and draws the seek bar from the current
		// service reference.
		playerMode 						= PodcastPreferences.getPlayerType(this);

		if (serviceBound || serviceBinding)
		{

		}
		else
		{
			serviceBinding 					= true;
			// The START action with player type 0 is sent through bindService; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent startIntent 				= new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created only when its field is null; onStop unregisters and nulls it,
		// so start/stop cycles never register twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter 	= new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver 			= new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneIntentFilter 	= new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver 			= new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerIntentFilter 	= new IntentFilter("com.brirenex.lagutherain.Audio553055.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.brirenex.lagutherain.Audio553055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.brirenex.lagutherain.Audio553055.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.brirenex.lagutherain.Audio553055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.brirenex.lagutherain.Audio553055.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver 		= new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}
		// Drawn now from whatever service reference is held; onServiceConnected redraws once the
		// binding completes.
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		// For expandable lists, re-reads the manager's status after a stop: EXPANDED triggers a
		// new expansion, and SAVED reloads with a 24-hour maximum age.
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status 					= Audio553055_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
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
		// The first fully visible row is saved here, so restoreScrollPosition can return to it.
		saveScrollState();
		configChanging 							= false;
	}

	@Override
	public void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, unbinds both services and unregisters the receivers.
		super.onStop();

		if (playlistExpandable && !Audio553055_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask 						= null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound 						= false;
			serviceBinding 						= false;
		}
		unbindService(cacheConnection);
		cacheServiceBound 						= false;

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling seekBar ends progressUpdater at its null check; titleView is looked up again by
		// setTrackTitle on return.
		titleView = null;
		seekBar = null;
		hideRefreshAction();

		// The blinker is started again from onServiceConnected once the service is rebound.
		if (progressBlinker != null)
			progressBlinker.stop();

		// Leaves the time text visible in case the blinker stopped mid-phase.
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater 						= getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its icon, or removed when disabled.
		if (shareActionEnabled)
		{
			MenuItem shareAction 		= menu.findItem(R.id.share);

			if (shareAction != null)
			{
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null)
				{
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needed; a progress request made before the menu existed
		// is applied now.
		if (needRefreshAction)
		{
			refreshMenuItem 						= menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem 						= null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio item for the current modes: SEQUENTIAL checks "off" and any other
		// shuffle mode checks "on"; repeat defaults to the "off" item unless it is ONE_TRACK or
		// ALL_TRACKS.
		MenuItem shuffleMenu 			= menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleSubmenu 		= shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null)
			{
				MenuItem shuffleItem 		= null;
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					shuffleItem 				= shuffleSubmenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					shuffleItem 				= shuffleSubmenu.findItem(R.id.shuffle_mode_on);
				}

				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem menuItem 				= menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu 				= menuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subMenuItem 			= null;
				int subMenuItemId 								= R.id.repeat_mode_off;

				switch (getRepeatMode())
				{
					case ONE_TRACK:
					{
						subMenuItemId 					= R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						subMenuItemId 					= R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				subMenuItem 								= subMenu.findItem(subMenuItemId);

				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position stored by onCreateItemContextMenu; the group id chooses
		// the action.
		int position 						= item.getItemId();

		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					// Groups 1 to 3 set the track as a system sound. Without write-settings access
					// the system settings screen is requested first, and the group and position
					// are kept for onActivityResult.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(1, position);
						}
						else
						{
							requestWriteSettingsThenSet(1, position);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, position);
						}
						else
						{
							requestWriteSettingsThenSet(2, position);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, position);
						}
						else
						{
							requestWriteSettingsThenSet(3, position);
						}
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem 		= playlist.getItem(position);

						if (audioItem != null)
						{
							// The lookup runs in onPrepareDialog for dialog 3, which reads this
							// field.
							trackInfoItem 			= audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 4:
				{
					if (shareMenuEnabled)
					{
						Intent shareIntent 				= null;
						int toastId;
						if (playlist != null)
						{
							AudioItem trackItem 			= playlist.getItem(position);
							if (trackItem != null)
							{
								String postText 				= buildNowPlayingText(trackItem);

								// With nothing to describe, the text falls back to "listening to"
								// plus the app name.
								if (postText.length() == 0)
								{
									postText 		= getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}

								shareIntent 				= new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", postText);
							}
							else
							{
								toastId 					= R.string.error_could_not_get_selected_item;
								Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							toastId 					= R.string.error_no_playlist;
							Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				}
				case 11:
				{
					// Group 11 downloads the track and plays it when ready. The PLAY intent
					// carries the track index, player type 0, playlist id, manager prefix and
					// title, plus a nested PendingIntent that reloads "Audio553055_playlist.json".
					if (playlist != null)
					{
						AudioItem audioItem 			= playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Fresh request codes keep these PendingIntents apart from earlier
							// ones: with flags 0, getService returns an existing PendingIntent
							// whose request code and intent match, and extras do not count in that
							// match.
							int requestCode 				= RequestCodes.next();
							Playlist currentPlaylist 		= playlist;
							String title 					= audioItem.title;
							Intent playIntent 				= new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553055_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
							}

							Intent loadIntent 				= Audio553055_PlaylistManager.createLoadIntent(this, "Audio553055_playlist.json");
							playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingPlay 		= PendingIntent.getService(this, requestCode, playIntent, 0);

							if (pendingPlay != null)
							{
								// download the item and start playing it once it is there
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, pendingPlay);
								}
								else
								{
									// Without a bound cache service, the download is requested as
									// a DOWNLOAD service intent carrying the same autoplay
									// PendingIntent.
									Intent downloadIntent 		= new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(downloadIntent);
								}
								eventPrefix();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem 			= playlist.getItem(position);

						// Group 12 only downloads; live streams and non-downloadable items are
						// skipped.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService == null)
							{
								Intent downloadIntent 			= new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else
							{
								audioCacheService.downloadItem(audioItem.uri);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Group 13 cancels a download, and only while the cache service is bound.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem 			= playlist.getItem(position);

						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15:
				{
					playTrack(position);
					eventPrefix();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
					// Groups 16 and 17 pause or stop only when the row is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.startPosition 	= 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent 				= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
								audioService.startPosition 	= 0;
								audioService.setAutoPlay(false);
								Intent stopIntent 				= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;

                case 18:
					if (audioService != null && playlist != null)
					{
						boolean statusChanged 			= false;

						// Group 18 restarts the track: the current playing track seeks to 0 and
						// its stored value is reset; any other row only has its stored cache value
						// set to 0. The list is redrawn when something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startPosition 	= 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemInt(playlist.getUri(position), 0);
							statusChanged 	= true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemInt(playlist.getUri(position), 0);
							statusChanged 	= true;
						}

						if (statusChanged)
						{
							RecyclerView.Adapter adapter 	= playlistView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
				{
					// Group 19 deletes the cached file, directly or through a DELETE service
					// intent when the cache service is not bound.
					if (playlist != null)
					{
						AudioItem audioItem 			= playlist.getItem(position);

						if (audioItem != null)
						{
							if (audioCacheService == null)
							{
								Intent deleteIntent 			= new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							else
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
				}
				default:
				{
					// Unknown groups go to the superclass; known ones return true below.
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle items leave handled false, so the superclass also receives them after the mode
		// is set.
		boolean handled 							= false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// The item always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled 								= true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so the refreshed list reopens at
				// the same row.
				saveScrollState();
				expandPlaylist();
				eventPrefix();
				getActivityTitleForAnalytics();
				handled 							= true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled 							= true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled 							= true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled 							= true;
				}
				break;
			}
			case R.id.share:
			{
				String nowPlayingContent 					= "";
				// With a prepared service, the text is "listening to" plus the now-playing text
				// (unless that is the no_track placeholder), and remote items append their uri;
				// otherwise the playlist's current item is described.
				if (audioService != null && audioService.isPrepared())
				{
					String audioFileName 							= audioService.getNowPlayingText();
					if (audioFileName != null && audioFileName.length() > 0 && !audioFileName.equals(getString(R.string.no_track)))
					{
						nowPlayingContent 		= getString(R.string.listening_to, audioFileName);
					}

					AudioItem currentAudioItem 					= audioService.getCurrentItem();

					if (currentAudioItem != null && currentAudioItem.isRemote())
					{
						if (nowPlayingContent.length() > 0)
						{
							nowPlayingContent 		= nowPlayingContent + " ";
						}
						nowPlayingContent 		= nowPlayingContent + currentAudioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem 						= playlist.getCurrentItem();

					nowPlayingContent  							= buildNowPlayingText(audioItem);
				}

				if (nowPlayingContent.length() == 0)
				{
					nowPlayingContent 		= getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent i 									= new Intent("android.intent.action.SEND");
				i.setType("text/plain");
				i.putExtra("android.intent.extra.TEXT", nowPlayingContent);
				startActivity(i);
				handled 								= true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
				}
				handled 								= true;
				break;
			}
			default:
			{
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// The pending item is saved so dialog 3 can restart the lookup after recreation.
		if (trackInfoItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the details dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll 							= trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY 					= scroll.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Runs during a configuration change; the flag stays true until the next onPause.
		configChanging 							= true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running lookup so its listener does not post into a destroyed activity, and
		// drops the service reference.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask 							= null;
		}
		trackInfoItem 							= null;
		audioService 							= null;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// returning from the system "modify system settings" screen
		if (requestCode == 50)
		{
			// Request 50 is the write-settings screen opened by requestWriteSettingsThenSet. When
			// access is now granted, the kept group and position resume the sound flow; otherwise
			// both are cleared.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingSoundType != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingSoundType);
				}
			}
			else
			{
				pendingRequestCode 					= -1;
				pendingSoundType 					= -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id 								= view.getId();

		// Play hands the displayed playlist to the service and sends PLAY for its current index (0
		// when there is no playlist).
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition 	= 0;
				Intent playIntent 				= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startTrack 					= playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", startTrack);
				playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				eventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
                Intent pauseIntent 				= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
                Intent stopIntent				= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this playlist, prev and next go to the service; otherwise
			// only the displayed current index moves and the list is redrawn.
			if (isPlayingThisPlaylist())
			{
                Intent previousIntent 			= new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter 			= playlistView.getAdapter();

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
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
                Intent nextIntent 				= new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter 			= playlistView.getAdapter();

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
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			RepeatMode mode 						= getRepeatMode();

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Builds the share text for one item. Title "Song" with artist "A", no album and year "1999"
	 * gives "Song (A, 1999)"; a remote item appends a space and its uri; without a title the uri
	 * alone is used. An item with neither yields an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text 						= "";

		if (item != null)
		{
			String title 					= item.title;

			if (title != null && title.length() > 0)
			{
				String artist 				= item.artist;
				String album 				= item.album;
				String year 				= item.year;
				boolean hasArtist 			= artist != null && artist.length() > 0;
				boolean hasAlbum 			= album != null && album.length() > 0;
				boolean hasYear 			= year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					String details 			= title + " (";

					if (hasArtist)
					{
						details 			= details + artist;

						if (hasAlbum)
							details 		= details + ", " + album;

						if (hasYear)
							details 		= details + ", " + year;
					}
					else if (hasAlbum)
					{
						details 			= details + album;

						if (hasYear)
							details 		= details + ", " + year;
					}
					else if (hasYear)
					{
						details 			= details + year;
					}

					title 					= details + ")";
				}

				text 						= item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri 					= item.uri;

				if (uri != null && uri.length() > 0)
				{
					text 					= item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to string; empty text is returned as is.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void setCurrentTimeText(String text)
	{
		// The view is looked up lazily and cached for later calls.
		if (currentTimeView == null)
		{
			currentTimeView 				= findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView 					= findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks the position current on the displayed playlist first, so the playlist handed to the
	 * service carries it, then sends PLAY with that index. Nothing is sent when the adapter has no
	 * item there or the service is not connected.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter 				= (PlaylistAdapter)playlistView.getAdapter();
		AudioItem currentItem 					= adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (currentItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition 	= 0;
				audioService.setAutoPlay(false);
				Intent playIntent 				= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Nulling titleView makes the next setTrackTitle look the view up again.
				titleView 						= null;
				if (!serviceBound)
				{
					// When the connection was lost, the PLAY intent is reused to bind again.
					serviceBinding 			= true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	private void setSoundWithPermission(int ringtoneConstant, int position)
	{
		// Keeps the group and position, then either requests the storage permission (after a
		// rationale dialog when Android asks for one) or, when it is granted, sets the sound at
		// once.
		pendingRequestCode 					= ringtoneConstant;
		pendingSoundType 					= position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									// -1 is DialogInterface.BUTTON_POSITIVE and -2 is
									// BUTTON_NEGATIVE. The permission request uses the group as
									// its request code, so onRequestPermissionsResult can map it
									// back.
									case -1:
									{
										ActivityCompat.requestPermissions(Audio553055.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										return;
									}
									case -2:
									{
										pendingRequestCode 						= -1;
										pendingSoundType 							= -1;
										break;
									}
									default:
									{
										pendingRequestCode 						= -1;
										pendingSoundType 							= -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode 						= -1;
								pendingSoundType 							= -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneConstant);
			}
		}
		else
		{
			// Groups map to sound types 1, 2 and 4, the values that soundTypeName names as
			// ringtone, notification sound and alarm sound.
			switch (ringtoneConstant)
			{
				case 1:
				{
					setSoundAsType(position, 1);
					break;
				}
				case 2:
				{
					setSoundAsType(position, 2);
					break;
				}
				case 3:
				{
					setSoundAsType(position, 4);
					break;
				}
			}
			pendingRequestCode 					= -1;
			pendingSoundType 					= -1;
		}
	}

	private void requestWriteSettingsThenSet(int ringtoneConstant, int position)
	{
		// The group and position are kept across the trip to the system settings screen, which
		// returns in onActivityResult with request code 50.
		pendingRequestCode 					= ringtoneConstant;
		pendingSoundType 					= position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case -1:
							{
								Intent settingsIntent 					= new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The data URI scopes the settings screen to this app's package.
								settingsIntent.setData(Uri.parse("package:com.brirenex.lagutherain"));
								startActivityForResult(settingsIntent, 50);
								return;
							}
							case -2:
							{
								pendingRequestCode 						= -1;
								pendingSoundType 							= -1;
								break;
							}
							default:
							{
								pendingRequestCode 						= -1;
								pendingSoundType 							= -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode 						= -1;
						pendingSoundType 							= -1;
					}
				});
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and (for type 1) a cellular radio exists. It then hands the item,
	 * folder and type to SetRingtoneService; each failed check shows its own toast.
	 */
	private void setSoundAsType(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item 					= playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasCellularRadio() && type == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent 				= new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the context-menu group, and group 3 maps to type 4. The pending
		// values are cleared after any result, including the path passed to the superclass.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundAsType(pendingSoundType, 1);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundAsType(pendingSoundType, 2);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundAsType(pendingSoundType, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode 					= -1;
		pendingSoundType 					= -1;
	}

	/**
	 * Only types 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
	 */
	private String soundTypeName(int type)
	{
		int typeResId;

		switch (type)
		{
			case 1:
			{
				typeResId 							= R.string.ringtone;
				break;
			}
			case 2:
			{
				typeResId 							= R.string.notification_sound;
				break;
			}
			case 4:
			{
				typeResId 							= R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}

		return getString(typeResId);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no runtime grant exists for writing settings, so access counts as granted.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasCellularRadio()
	{
		TelephonyManager tm 				= (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager counts as having a
		// radio.
		return tm != null ? tm.getPhoneType() != 0 : true;
	}

	private static boolean isExternalStorageMounted()
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private boolean isPlayingThisPlaylist()
	{
		// Central test used by the receivers, the seek bar and prev/next: the service must hold
		// the same playlist as the one displayed.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is missing, so it can be saved and restored
		// later.
		statusText 							= title;

		if (titleView == null)
		{
			titleView 			= findViewById(R.id.track_title);
		}

		if (titleView != null)
		{ 
			titleView.setText(title);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder 			= new AlertDialog.Builder(this);
		// The same listener serves OK and Cancel, which it tells apart by the which argument; back
		// or outside-touch dismissal reaches onCancelListener instead.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
	}

	private void showRefreshAction()
	{
		// without a menu item yet, remember to start the progress once the menu is created
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady 				= false;
		}
		else
		{
			startProgressWhenReady 				= true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag keeps a menu created later from re-expanding the item.
		startProgressWhenReady 					= false;
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up on every call, since onStop nulls the field.
		seekBar 								= findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// While the service plays this playlist, the bar is enabled and, once prepared, its
			// max is set to the duration, so progress values are positions on the same scale.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is filled from the service only when it is missing or still shows
					// the no_track placeholder, so a status such as an error message is not
					// overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position 					= audioService.getCurrentPosition();
					String positionText;

					if (position != -1)
					{
						seekBar.setProgress(position);
						positionText 				= TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText 				= "0:00";
					}

					setCurrentTimeText(positionText);
					int duration 					= audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						// Starts the one-second update loop only while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call. User drags update the time text, but seek
				// the service only while it plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Not playing this playlist: the bar is disabled and reset to 0:00, the title shows
			// no_track, blinking stops, and the rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter 		= playlistView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void stopBlink()
	{
		// Does nothing until the time view has been found once.
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void expandPlaylist()
	{
		// The result arrives as PLAYLIST_EXPANDED (or ERROR), and the refresh progress stays
		// expanded until then. SAVE_AFTER_EXPANDING asks the manager to write
		// "Audio553055_playlist.json" afterwards.
		Intent expandPlaylistIntent 				= new Intent("com.brirenex.lagutherain.Audio553055.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553055_PlaylistManager.class);
		Playlist.PlaylistBuilder builder 					= new Playlist.PlaylistBuilder(this);
		builder.id 								= "Audio553055/playlist_53";
		builder.source 								= Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode 						= getShuffleMode();
		builder.repeatMode 							= getRepeatMode();
		builder.ownerClassName 						= getClass().getName();
		// The manager receives a playlist carrying only the id, modes and owner class name. The
		// track arrays travel in the intent.
		Audio553055_PlaylistManager.setCurrentPlaylist(builder.build());
		expandPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553055_track_files);
		expandPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio553055_track_titles);
		expandPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio553055_track_descriptions);
		expandPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio553055_track_types);
		expandPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553055_playlist.json");
		expandPlaylistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		showRefreshAction();
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
		// expansion.
		Intent loaderIntent 				= new Intent("com.brirenex.lagutherain.Audio553055.PlaylistManager.action.LOAD", null, this, Audio553055_PlaylistManager.class);
		loaderIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553055_playlist.json");
		loaderIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loaderIntent);
	}

	private void savePlaylist()
	{
		Intent saveIntent 					= new Intent("com.brirenex.lagutherain.Audio553055.PlaylistManager.action.SAVE", null, this, Audio553055_PlaylistManager.class);
		saveIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553055_playlist.json");
		// The displayed playlist goes into the manager's static slot before the SAVE intent, which
		// carries only the file name.
		Audio553055_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// hands a freshly loaded playlist to the service, keeping the service's current track where possible
	private void syncPlaylist(Playlist loaded)
	{
		if (audioService != null && loaded != null)
		{
			Playlist current 				= audioService.getPlaylist();

			if (current != null)
			{
				// The current-track search below runs only when the service's playlist is not
				// the displayed one itself. When it is, the loaded copy keeps its own current
				// index.
				if (!current.isIdentical(playlist))
				{
					// A service playing a different playlist is left alone, and the loaded copy is
					// not handed to it.
					if (!current.isSamePlaylist(loaded))
					{
						return;
					}

					int index 				= current.getCurrentIndex();

					// When the service's own index is unset or does not point at the item it
					// plays, that item is searched for in the loaded list, first by identity and
					// then by uri. If the playing track sat at index 3 before and is at index 5 in
					// the loaded list, the loaded current index becomes 5.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem 	= audioService.getCurrentItem();

						if (currentItem != null)
						{
							index 				= loaded.indexOf(currentItem);

							if (index == -1)
							{
								index 			= loaded.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index 				= -1;
						}
					}

					if (loaded.isValidIndex(index))
					{
						loaded.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the rows show the right state.
				loaded.playerState 			= audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition 	= 0;
		}
	}

	/**
	 * Creates the adapter the first time and otherwise swaps its playlist, restores the saved
	 * scroll row, then runs at most one pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553055));
		}
		else
		{
			PlaylistAdapter adapter 	= (PlaylistAdapter)playlistView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Here true means the service already holds this playlist. Auto-play runs when the
				// service is stopped, or when it is paused on a different playlist; a paused copy
				// of this list is not restarted.
				boolean adapterChanged 		= playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !adapterChanged))
				{
					playTrack(autoPlayTrack);
				}
				// The explicit track is tried only once, whether or not it started.
				autoPlayTrack 				= -1;
			}
			else if (pendingAutoPlay)
			{
				boolean adapterChanged 		= playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !adapterChanged))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending, pendingAutoPlay needs no clearing.
				return;
			}
			pendingAutoPlay 			= false;
		}
	}

	private void restoreScrollPosition()
	{
		// Mode 0 is MODE_PRIVATE on this activity's own preferences; a missing "listIndex" scrolls
		// to row 0.
		SharedPreferences settings 			= getPreferences(0);

		if (settings != null)
		{
			int listIndex 					= settings.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollState()
	{
		if (layoutManager != null)
		{
			// -1 (no fully visible row, for example an empty list) is stored as 0; the player
			// state and current track are saved with it.
			int firstVisible 				= layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == -1)
			{
				firstVisible 				= 0;
			}

			SharedPreferences settings 		= getPreferences(0);

			if (settings != null)
			{
				SharedPreferences.Editor editor 	= settings.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);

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

	private static String eventPrefix()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private SharedPreferences getPlayerPreferences()
	{
		// Private preferences file holding the persisted shuffle and repeat modes.
		return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode()
	{
		// The saved preference wins. Because a missing key defaults to OFF, the playlist and
		// service fallbacks apply only when no preferences object is returned. A stored value that
		// is not a RepeatMode name makes valueOf throw.
		RepeatMode mode 					= getSavedRepeatMode();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode 			= playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode 	= audioService.getRepeatMode();
			}
			else
			{
				mode 	= RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: a missing key defaults to SEQUENTIAL, and a stored value
		// that is not a ShuffleMode name makes valueOf throw.
		ShuffleMode mode 					= getSavedShuffleMode();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode 		= playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode 	= audioService.getShuffleMode();
			}
			else
			{
				mode 	= ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private ShuffleMode getSavedShuffleMode()
	{
		ShuffleMode mode 					= null;
		SharedPreferences settings 			= getPlayerPreferences();

		if (settings != null)
		{
			mode 		= ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private RepeatMode getSavedRepeatMode()
	{
		RepeatMode mode 					= null;
		SharedPreferences settings 			= getPlayerPreferences();

		if (settings != null)
		{
			mode 		= RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * Updates the control bar from AudioService broadcasts, ignoring every broadcast while the
	 * service plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action 	= intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName 					= intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name, since valueOf throws for null or
				// unknown text.
				PlaybackState state 				= PlaybackState.valueOf(stateName);

				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button and resets the position to
						// 0:00.
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar 		= findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// On stop the title is blanked only when it is not the no_track
						// placeholder, so that placeholder stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);

						// Paused keeps the position and starts blinking the time text.
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
						break;
					}
					default:
					{
						break;
					}
				}
				// Rows are redrawn after every state change so their playing markers follow the
				// service.
				RecyclerView.Adapter adapter 	= playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition 	= intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String msg 										= intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, new text is blanked unless the title
				// already shows no_track, matching the Stopped case above.
				if (msg == null || msg.length() == 0)
				{
					msg 							= getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					msg 							= "";
				}

				setTrackTitle(msg);
			}
			else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action))
			{
				String errorMessage 						= intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies playlists produced by Audio553055_PlaylistManager and drives the refresh progress
	 * from its broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action 				= intent.getAction();

			if ("com.brirenex.lagutherain.Audio553055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean adapterChanged 				= false;
				if (audioService != null)
				{
					// True when the service holds no playlist or holds this one; it is true only
					// when the service reference exists, which guards the service calls below.
					adapterChanged 		= audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}

				// Modes are read before the swap because getRepeatMode and getShuffleMode may fall
				// back to the playlist fields; the new playlist inherits them.
				RepeatMode originalRepeatMode 		= getRepeatMode();
				ShuffleMode originalShuffleMode 	= getShuffleMode();
				Playlist updatedPlaylist 			= Audio553055_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null)
				{
					playlist 				= updatedPlaylist;
					playlist.repeatMode 	= originalRepeatMode;
					playlist.shuffleMode 	= originalShuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved again through the manager.
					savePlaylist();

					if (adapterChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition 	= 0;
					}
					updateSeekBar();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			}
			else if ("com.brirenex.lagutherain.Audio553055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to a full expansion.
				expandPlaylist();
			}
			else if ("com.brirenex.lagutherain.Audio553055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, minus the save, which the manager already performs after
				// expanding; the refresh progress is then collapsed.
				boolean adapterChanged 				= false;
				if (audioService != null)
				{
					adapterChanged 		= audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}

				RepeatMode originalRepeatMode 		= getRepeatMode();
				ShuffleMode originalShuffleMode 	= getShuffleMode();
				Playlist updatedPlaylist 			= Audio553055_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null)
				{
					playlist 				= updatedPlaylist;
					playlist.repeatMode 	= originalRepeatMode;
					playlist.shuffleMode 	= originalShuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (adapterChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition 	= 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.brirenex.lagutherain.Audio553055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.brirenex.lagutherain.Audio553055.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorMessage 						= intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");

				if (errorMessage != null)
				{
					// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING
					// collapses the refresh progress.
					switch (PlaylistStatus.valueOf(errorMessage))
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action 								= intent.getAction();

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

	// brings the cache states of the playlist items in line with the files on disk and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be set before execute, since doInBackground dereferences it without a check.
		 */
		Audio553055 owner;

		@Override
		protected final void onPostExecute(Boolean hasChanges)
		{
			// A cancelled sync never touches the list.
			if (isCancelled())
			{
				return;
			}

			if (hasChanges && owner.playlistView != null)
			{
				RecyclerView.Adapter adapter 		= owner.playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final Boolean doInBackground(Void[] params)
		{
			Playlist list 		= owner.playlist;
			boolean hasChanges 	= false;

			if (list != null && owner.audioCacheService != null)
			{
				AudioItem currentItem;
				// With caching off, every cached file counts as missing, so all flags are cleared.
				boolean keepCaches 					= CacheSettings.isCacheEnabled();
				boolean autoDownload 				= CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					boolean playingThis 			= owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

					if (playingThis)
						currentItem 		= owner.audioService.getCurrentItem();
					else
						currentItem 		= AudioItem.empty();

					int itemOrder 		= owner.playlist.size();

					for (int i = 0; i < itemOrder && !isCancelled(); i++)
					{
						AudioItem audioItem 	= owner.playlist.getItem(i);

						if (audioItem != null)
						{
							String audioPath 		= audioItem.uri;
							boolean playingItem 	= audioItem.isSameAs(currentItem);
							boolean isCached 		= owner.audioCacheService.hasItem(audioPath);

							if (isCached)
							{
								CacheItem cacheItem 	= owner.audioCacheService.getCacheItem(audioPath);

								if (cacheItem.cached)
								{
									boolean mp3Exists 		= keepCaches && owner.cachedFileExists(cacheItem.fileName);
									if (!mp3Exists)
									{
										owner.audioCacheService.setItemFlag(audioPath, false);
										hasChanges 		= true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean mp3Exists 		= keepCaches && owner.cachedFileExists(cacheItem.fileName);
									if (mp3Exists)
									{
										owner.audioCacheService.setItemFlag(audioPath, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(audioPath, CacheState.NONE);
									}
									hasChanges 		= true;
								}

								CacheState cacheState 	= cacheItem.state;

								// QUEUED items are downloaded only when auto-download is on and
								// the item is downloadable and not a live stream.
								if (autoDownload && cacheState == CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										owner.audioCacheService.downloadItem(audioItem.uri);
									}
								}
								else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
								{
									// An item left marked as playing or streaming is set to
									// STOPPED unless it is the track currently playing in this
									// playlist.
									if (!playingThis || !playingItem)
									{
										owner.audioCacheService.setItemStatus(audioPath, CacheState.STOPPED);
										hasChanges 			= true;
									}
								}
							}

							if (playingThis && playingItem)
							{
								// The current track becomes STREAMING or PLAYING while playing and
								// PAUSED while paused; other service states leave it unchanged.
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setItemStatus(audioPath, CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setItemStatus(audioPath, CacheState.PLAYING);
									}
									hasChanges 	= true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(audioPath, CacheState.PAUSED);
									hasChanges 	= true;
								}
							}
						}
					}
				}
				else
				{
					int itemOrder 			= owner.playlist.size();

					for (int i = 0; i < itemOrder && !isCancelled(); i++)
					{
						AudioItem audioItem 	= owner.playlist.getItem(i);

						if (audioItem != null)
						{
							String audioPath 		= audioItem.uri;
							boolean isCached 		= owner.audioCacheService.hasItem(audioPath);

							if (isCached)
							{
								CacheItem cacheItem 	= owner.audioCacheService.getCacheItem(audioPath);

								if (cacheItem.cached)
								{
									boolean mp3Exists 		= keepCaches && owner.cachedFileExists(cacheItem.fileName);
									if (!mp3Exists)
									{
										owner.audioCacheService.setItemFlag(audioPath, false);
										hasChanges 		= true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean mp3Exists 		= keepCaches && owner.cachedFileExists(cacheItem.fileName);
									if (mp3Exists)
									{
										owner.audioCacheService.setItemFlag(audioPath, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(audioPath, CacheState.NONE);
									}
									hasChanges 		= true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService audioCache 		= owner.audioCacheService;
			}

			return hasChanges ? Boolean.TRUE : Boolean.FALSE;
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		// False without a bound cache service or with a null or empty name; otherwise tests the
		// file at the service's path for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}
}
