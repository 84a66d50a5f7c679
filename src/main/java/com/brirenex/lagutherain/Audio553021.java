/*
 * Activity that lists one playlist's audio tracks and drives playback through a bound
 * AudioService, with prev/play/pause/next, shuffle and repeat controls and a seek bar. The
 * playlist is either built on the spot from resource arrays or loaded, expanded and saved by the
 * Audio553021_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; AudioServiceReceiver turns playback broadcasts into UI updates. onStart
 * binds to AudioService and AudioCacheService and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters, so the two callbacks have to stay paired. Shuffle and repeat
 * modes are stored in shared preferences, and those stored values take precedence over the
 * playlist's and the service's own modes. A long press on a row offers track info, share and
 * set-as-ringtone, notification or alarm; the ringtone paths go through the write-settings and
 * storage permission flows before starting SetRingtoneService.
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
 * The activity is its own click listener for the control buttons, and updateRecycler hands it to
 * PlaylistAdapter both as the item click listener and as the context menu listener.
 */
public class Audio553021 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean debugLogging = true;
	
	/**
	 * Static, so every instance shares it; in this class it is read only by isParentReachable.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	
	/**
	 * Filled in by serviceConnection and set back to null only in onDestroy, so after onStop it
	 * can still hold the instance from the previous binding.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop. onStop reads it together
	 * with serviceBinding to decide whether unbindService is owed.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before each bindService call so that onStart does not bind a second time while a
	 * connection is still pending. Only onStop resets it.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * The activity's own playlist. onServiceConnected can swap in the service's equal instance,
	 * and the playlist manager broadcasts replace it with the loaded or expanded one.
	 */
	private Playlist playlist;
	
	/**
	 * -1 means not yet set; onCreate fills it in once, and the value is passed to
	 * AppInfo.getAppName when a share text falls back to the app name.
	 */
	int accentColor = -1;
	
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Content view of the track info dialog (id 2). It is inflated in onCreateDialog, and
	 * updateTrackInfoViews and onSaveInstanceState look up its child views.
	 */
	private View trackInfoView;
	
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with
	 * R.string.no_track to decide whether a new now-playing text should replace it.
	 */
	private String statusText;
	
	/**
	 * Non-null only when onCreateOptionsMenu kept the refresh item, that is when needRefreshAction
	 * was set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation that was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it once the item appears. It is also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists; decides whether the refresh menu item is kept.
	 */
	private boolean needRefreshAction;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The fields from here down to trackInfoDescription hold the track info dialog's state.
	 * onSaveInstanceState writes them and onCreate reads them back, so the dialog shows the same
	 * text after a configuration change.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for the "getting track info" dialog (id 3). It is saved
	 * as a Parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live stream whose URI equals this value is not queried again; hasNewHtml compares against
	 * it. It is volatile because it is read across threads.
	 */
	volatile String lastBadHtml;
	
	/**
	 * The pending set-as-sound request. The code is 1 for ringtone, 2 for notification and 3 for
	 * alarm, and the argument is the playlist position; -1 in either means nothing is pending.
	 * Both have to survive the permission dialogs and the system settings round trip.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	
	// Intent "extra" data
	private int autoPlayTrack = -1;
	
	/**
	 * Whether the playlist is built by the playlist manager instead of directly from resource
	 * arrays. It decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks updateRecycler or onServiceConnected to start track 0 once both the playlist and the
	 * service are available.
	 */
	private boolean startPlaylistPending;
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedInstance;
	
	// Control views
	private SeekBar seekBar;
	/**
	 * The time and title views are looked up lazily by their setters and cached here.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private TextView trackTitleView;
	
	/**
	 * One Toast reused by showToast, so quick repeated taps replace the text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	
	// Colors
	private int toolbarColor;
	/**
	 * Initial values only; applyThemeColors overwrites both during onCreate.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	
	// Receivers and connections
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver field is non-null while registered. onStop unregisters and nulls them so the
	 * next onStart registers fresh ones.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Reset in onStop, because cacheConnection is unbound there on every stop.
	 */
	private boolean cacheBound;
	
	// Keep track of async cache service task so we don't have multiples
	private CacheRefreshTask cacheTask;
	
	// Reference to the cache service for updating cache state
	private AudioCacheService audioCacheService;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader connectedTask;
	
	// Context menu flags
	private boolean contextRingtoneEnabled = true;
	/**
	 * Each flag hides the matching context menu entry and makes the matching action a no-op in
	 * onContextItemSelected.
	 */
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareMenuEnabled = true;
	
	/**
	 * Next visibility for the elapsed-time view; the blinker flips it on each tick.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created on the thread that constructs the activity. It posts dialog work from the metadata
	 * callbacks back to that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	
	/**
	 * The connection callback reconciles the activity's playlist with the service's, refreshes the
	 * controls and handles any auto-play request that waited for the binding.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {		
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			refreshPlayerUi();
			
			// A playlist that is already paused in the service starts the elapsed-time blinker
			// straight away, matching what the Paused broadcast would do.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			// Be sure the current playlist is known to the service
			if (playlist != null && audioService != null) {
				final Playlist savedPlaylist = audioService.getPlaylist();
				if (savedPlaylist != null && savedPlaylist.size() != 0) {
					// The service already has a playlist with contents; use it if it is ours
					if (playlist.isSamePlaylist(savedPlaylist)) {
						playlist = savedPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(savedPlaylist);
						}
					}
				} else {
					// The service has no playlist, give it ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				
				// See if we need to play a specific track (from Intent)
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaylistPending = false;
				} else if (startPlaylistPending) {
					playTrackAt(0);
					startPlaylistPending = false;
				}
			}
			
			updateModeIndicators();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	
	/**
	 * Binding is done in onStart and undone in onStop. On each connection the shared cache is
	 * selected before the per-activity cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {		
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.selectCache("audio_cache.dat"); 
			audioCacheService.mergeAndDelete("Audio553021_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// connectedTask is only reset here; the cache task in cacheTask is cancelled
			// separately in onStop.
			connectedTask = null;
		}
	};
	
	// Blinker used when the player is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Toggle the visibility
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Updates the seek bar and the elapsed time once a second while playing
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
			        final int position = audioService.getCurrentPosition();
			        // -1 from getCurrentPosition means no usable position, so the text shows
			        // "0:00" instead of a formatted time.
			        if (position != -1) {
			            seekBar.setProgress(position);
			            setCurrentTimeText(TimeFormatter.format(position));
			        } else {
			            seekBar.setProgress(position);
			            setCurrentTimeText("0:00");
			        }
			  
			        if (audioService.isPlaying()) {
			            seekBar.postDelayed(progressRunnable, 1000L);
			        }
				}
			}
		}
	};
	
	/**
	 * Positions below zero come from rows without an adapter position and are ignored.
	 */
	@Override // com.brirenex.lagutherain.PlaylistAdapter.ItemClickListener
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		
		playTrackAt(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override // com.brirenex.lagutherain.PlaylistAdapter.ContextMenuListener
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Do nothing if position is not valid
		if (playlist == null || !playlist.isValidIndex(position))
		    return;

		AudioItem audioItem = playlist.getItem(position);
		
		// The track info entry (group 6) is added only when the position resolves to an item;
		// otherwise the header falls back to a generic title.
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Ringtone menu item
		if (contextRingtoneEnabled && hasCellularPhone())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		
		// Notification sound
		if (contextNotificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		
		// Alarm sound
		if (contextAlarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		
		// Share menu item
		if (contextShareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * The item id is the playlist position set in onCreateItemContextMenu and the group id picks
	 * the action. Every group listed here returns true whether or not it acted.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// If no track selected, let the superclass handle it
		final int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			// Cases 1 to 3 differ only in the request code. If the app may already write system
			// settings, the flow goes straight to the storage permission step; otherwise the
			// system settings screen opens first and onActivityResult resumes the request.
			case 1: 
				// Handle ringtone
				if (contextRingtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
				
			case 2:
				// Handle notification sound
				if (contextNotificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
				
			case 3:
				// Handle alarm sound
				if (contextAlarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
				
			case 4:
				// Handle share
				if (contextShareEnabled) {
					// Share text comes from getTrackDescription; an item with neither title nor
					// URI gives an empty string, which falls back to the app name.
					Intent share = null;
			        if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String description = getTrackDescription(audioItem);
							if (description.length() == 0)
								description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this,
							 R.string.error_could_not_get_selected_item,
							 Toast.LENGTH_LONG).show();
						}	
					}  else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
			        if (share != null) {
			        	startActivity(share);
			        }
				}
				break;
				
			// Stores the item and opens the progress dialog; onPrepareDialog for id 3 is what
			// actually starts the fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);	// GETTING_TRACK_INFO_DIALOG
					}
				}
				break;
				
			// Download, then play through AudioService. The PLAY request is wrapped in a
			// PendingIntent that the cache service fires when the download completes. Each
			// PendingIntent gets a fresh RequestCodes.next() value because, with flags 0, a
			// PendingIntent matching an existing one in everything except extras would be returned
			// with the old extras.
			case 11:
				// Download and then play with AudioService
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						final int serviceRequestCode = RequestCodes.next();
						final Playlist currentPlaylist = playlist;
						final String fileTitle = audioItem.title;
						final Intent audioServiceIntent =
								new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
						audioServiceIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", itemId);
						audioServiceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
						
						// currentPlaylist is the same reference as playlist, which was already
						// checked for null above.
						if (currentPlaylist != null) {
							audioServiceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						audioServiceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
								Audio553021_PlaylistManager.getActionPrefix());
						
						if (fileTitle != null && !fileTitle.isEmpty()) {
							audioServiceIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", fileTitle);
						}
						
						// Let the service load the playlist while the track is being downloaded
						Intent playlistLoadIntent = Audio553021_PlaylistManager.createLoadIntent(
								this, 
								"Audio553021_playlist.json");
						audioServiceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this, 
										RequestCodes.next(), 
										playlistLoadIntent, 
										0));
						
						final PendingIntent audioServicePendingIntent = 
								PendingIntent.getService(this, serviceRequestCode, audioServiceIntent, 0);
						
						// A bound cache service is called directly; otherwise the same request
						// goes through startService with the URI, the auto-play flag and the PLAY
						// PendingIntent as extras.
						if (audioServicePendingIntent != null) {
							// Download the file
							if (audioCacheService != null) {
								// We are bound to the audioCacheService so we can call the method directly
								audioCacheService.download(audioItem.uri, false, true, audioServicePendingIntent);
							} else {
								final Intent cacheIntent = 
										new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", audioServicePendingIntent);
								startService(cacheIntent);
							}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download only: the same two routes as case 11, with auto-play off and no
			// PendingIntent.
			case 12:
				// Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadItem(audioItem.uri);
						}
					}
				}
				break;
				
			// Cancelling works only while bound to the cache service; there is no Intent route for
			// it.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
				
			case 14:
			case 15:
				// Play
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
				
			// Pause and stop apply only when the service holds this playlist and the chosen row is
			// its current track; other rows do nothing.
			case 16:
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 17:
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			// For the current track of the service's playlist the playback position is reset by
			// seeking to 0 and storing 0 in the cache record. For any other row only the stored
			// value is reset, which needs a bound cache service. The list is redrawn so the row
			// shows the reset.
			case 18:
				// Reset the playback position
				if (audioService != null && playlist != null) {
					boolean positionReset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemInt(playlist.getUri(itemId), 0);
						}
						positionReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemInt(playlist.getUri(itemId), 0);
						positionReset = true;
					}
					
					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null) {
				        	adapter.notifyDataSetChanged();
				        }
					}
				}
				break;
				
            // Deleting the cached file goes through a direct call when bound, otherwise through a
            // DELETE Intent to the cache service.
            case 19:
                // Delete cache file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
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
	 * Wires up the controls and the list, restores saved state, reads the auto-play extra on a
	 * fresh start, then either asks the playlist manager for the playlist or builds it from
	 * resource arrays. Theme colors are applied last, after all control views exist.
	 */
	@Override // Activity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio553021_activity_title);
		
		// Set up for controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View v = controlsStub.inflate();
			if (v == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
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
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// Prepare playlist & track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}

		// True when the track info dialog was showing or its fetch was in progress before
		// recreation. In that case the saved playlist is requested with a maximum age of 0 instead
		// of 86400000 ms (24 hours).
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
		    // Every key read here has to match the key written in onSaveInstanceState, including
		    // the spelling of "LastBad7Html".
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		    if (pendingItem != null) {
		    	restoringTrackInfo = true;
		    }
		    
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		    statusText = savedInstanceState.getString("StatusText");
		    if (statusText != null) {
		    	setTrackTitle(statusText);
		    }
		    
		    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		// Extras are read only on first creation, so after a rotation autoPlayTrack stays -1 and
		// the track is not started a second time.
		if (intent != null && savedInstanceState == null) {
			// Default to -1 for autoPlayTrack to indicate no track to auto-play
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		startPlaylistPending = false;
		
		// When the manager is idle, expandable playlists are requested from it and the result
		// arrives through PlaylistManagerReceiver after onStart registers it. Fixed playlists are
		// built here from four parallel resource arrays and shown immediately.
		if (!Audio553021_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio553021_track_types,
					R.array.Audio553021_track_files);
					
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This id is the same one expandPlaylist gives the manager's playlist.
				builder.id = "Audio553021/playlist_29";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, 
							R.array.Audio553021_track_files, 
							R.array.Audio553021_track_titles, 
							R.array.Audio553021_track_descriptions, 
							R.array.Audio553021_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The effective modes come from preferences first, so the new playlist starts in
				// the user's last shuffle and repeat setting.
				tracksBuilder.shuffleMode = getEffectiveShuffleMode();
				tracksBuilder.repeatMode = getEffectiveRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				
				updateRecycler();
			}
		} else {
			// The manager is already busy with this playlist. Only the expandable flag is set up
			// on a fresh start, and the refresh animation reflects an expansion in progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio553021_track_types, R.array.Audio553021_track_files);	
				needRefreshAction = playlistExpandable; 			
			}
			
			if (Audio553021_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Save display rotation
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
	        rotation = display.getRotation();
		
		// Apply custom colors with theme color as default
		applyThemeColors(-1);
	}
	
	/**
	 * Managed dialogs are created once per id and reused, so trackInfoView is inflated only when
	 * dialog 2 is first created. Id 3 is the indeterminate "getting track info" dialog.
	 */
	@Override // android.app.Activity
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:		// TRACK_INFO_DIALOG
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {					
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface arg0) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:		// GETTING_TRACK_INFO_DIALOG
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);	// GETTING_TRACK_INFO_DIALOG
					}					
				}});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Decides which items the menu keeps: share as an always-visible action, or removed; refresh
	 * only for expandable playlists. A refresh animation requested before the menu existed starts
	 * here.
	 */
	@Override // Activity
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);			
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Calls AndromoActivity's overload with the inflater, the menu and false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override // Activity
	public void onDestroy() {
		// Cancels any metadata fetch so its callback does not touch a destroyed activity. The
		// service reference is dropped here rather than in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		
		// Try to avoid memory leaks
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Items that did not set handled also go to the superclass; the two shuffle cases change the
	 * mode but leave handled false.
	 */
	@Override // Activity
	public boolean onOptionsItemSelected(MenuItem item) {
        // Track if we did something
        boolean handled = false;

		switch (item.getItemId()) {
		
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.refresh:
			// The list position is saved before the expansion replaces the list, so updateRecycler
			// can scroll back to it.
			saveListPosition();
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
			
		// Share text, in order of preference: "listening to" with the service's now-playing text,
		// plus the URI for remote items; then the description of the playlist's current item; then
		// the app name. Example: now-playing "Song" and a remote URI give the formatted string
		// with "Song", a space and the URI.
		case R.id.share:
			String def = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
					def = getString(R.string.listening_to, trackTitle);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (def.length() > 0)
						def += " ";
					def += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				def = getTrackDescription(playlist.getCurrentItem());
			} 

			if (def.length() == 0) {
				def = getString(R.string.listening_to, 
						AppInfo.getAppName(this, accentColor));
			}
			
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, def);
			startActivity(share);
			handled = true;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		// Stop sends an Intent to the service, which stops whatever it is playing, even a
		// different playlist.
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), 
						null, 
						this, 
						audioService.getClass()));
			}
			handled = true;
			break;
			
		default:
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override // Activity
	public void onPause() {
		// Saves the list's scroll position, player state and current track on every pause.
		super.onPause();
		saveListPosition();
		retainedInstance = false;
	}
	
	/**
	 * Runs on each showDialog. Id 2 fills the info views; id 3 starts the fetch that fits the
	 * pending item's type, and that fetch ends in showTrackInfo, which removes dialog 3 and shows
	 * dialog 2.
	 */
	@Override // Activity
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {	// TRACK_INFO_DIALOG
			updateTrackInfoViews();
		} else if (id == 3) {	// GETTING_TRACK_INFO_DIALOG
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// Live streams are queried for stream metadata unless hasNewHtml rejects the URI;
				// a rejected or null URI goes straight to the info already in the item, using the
				// empty metadata sentinel.
				if (audioItem.type.isLiveStream()) {
					// Streamed, query the stream metadata
					if (hasNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						
						StreamInfoTask task = new StreamInfoTask(new Audio553021_StreamInfoListener(this, audioItem));
						pendingTask = task;
						task.execute(new String[] { audioItem.uri });						
					} else {
						// A previous attempt failed, so show the info we have
						showTrackInfo(audioItem, StreamMetadata.empty());						
					}
				} else {
					pendingItem = audioItem;
					
					final Audio553021_TrackInfoListener l = new Audio553021_TrackInfoListener(this, audioItem);
					
					// Asset paths are relative to the playlist folder when one is set; folder
					// "songs" and url "a.mp3" give "songs/a.mp3". openFd throws for assets stored
					// compressed in the package, which ends here with the item's own details.
					if (audioItem.isAsset())	{
						// From assets
						final AssetInfoTask task = new AssetInfoTask(l);
				        pendingTask = task;
				        try {					        	
				        	String assetName = audioItem.uri;
				        	final String folderName = playlist != null ? playlist.folder : null;
				        	if (folderName != null && !"".equals(folderName)) {
				        		assetName = folderName + "/" + audioItem.uri;
				        	}
				        	task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
				        } catch (IOException e) {
				        	e.printStackTrace();
				        	pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio553021_ShowTrackInfoRunnable(this, audioItem));
							}
				        }
			        } else {
						// From a file
						final FileInfoTask task = new FileInfoTask(l);
				        pendingTask = task;
				        task.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// No pending item, remove the dialog and say so
				if (handler != null)
					handler.post(new Audio553021_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the sub-menu entries matching the effective modes. Example: with no REPEAT_MODE
	 * stored, getEffectiveRepeatMode gives OFF and repeat_mode_off is checked.
	 */
	@Override // Activity
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set up shuffle modes
		final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
	    if (shuffleModeMenuItem != null) {
		    SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
		    if (shuffleModeSubMenu != null) {
		    	Playlist.ShuffleMode mode = getEffectiveShuffleMode();
		    	MenuItem item = shuffleModeSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
		    			R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		    	if (item != null) {
		    		item.setChecked(true);
		    	}
		    }
	    }

		// Set up repeat modes
		final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
	    if (repeatModeMenuItem != null) {
		    SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
		    if (repeatModeSubMenu != null) {
		    	Playlist.RepeatMode mode = getEffectiveRepeatMode();
		    	int menuItemResId = R.id.repeat_mode_off;
		    	switch (mode) {
		    	case ONE_TRACK:
		    		menuItemResId = R.id.repeat_mode_single;
		    		break;
		    	case ALL_TRACKS:
		    		menuItemResId = R.id.repeat_mode_all;
		    		break;
		    	default:
		    		break;
		    	}

		    	MenuItem item = repeatModeSubMenu.findItem(menuItemResId);
		    	if (item != null) {
		    		item.setChecked(true);
		    	}
		    }
	    }

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request codes are the 1, 2 and 3 that setAsSoundWithPermission passes to
	 * requestPermissions, and pendingRequestArg still holds the playlist position. Denial does
	 * nothing, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			// Notification sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3:
			// Alarm sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}
	
	/**
	 * When returning to a stopped screen with an expandable playlist, an EXPANDED status triggers
	 * a new expansion and a SAVED status reloads the file with a maximum age of 86400000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
		    AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio553021_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override // Activity
	public void onResume() {
		super.onResume();
	}
	
	@Override // Activity
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes everything onCreate reads back. The dialog's scroll offset is read from its live
	 * ScrollView only while the dialog is showing; otherwise no TrackInfoScrollY is written and
	 * onCreate restores 0.
	 */
	@Override // Activity
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
	    savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
    		View view = trackInfoView.findViewById(R.id.scrollview);
    		if (view != null) {
    			trackInfoScrollY = view.getScrollY();
		        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
	    }

	    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	    
	    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		
	    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    
	    savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to both services and registers the three local receivers; the null checks keep a
	 * receiver from being registered twice. refreshPlayerUi runs right away with whatever
	 * audioService holds, and runs again from onServiceConnected once the binding is live.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Reload the player type preference
		playerType = PodcastPreferences.getPlayerType(this);
			
		// Bind to the service if not already bound or binding
		if (!serviceBound && !serviceBinding) {
			// Marked before bindService so that playTrackAt or a second onStart do not start
			// another bind while the connection is pending.
			serviceBinding = true;  
			final Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service; cacheConnection sets its cache files
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Register local broadcast receiver instances
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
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
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();    
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio553021.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio553021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio553021.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.lagutherain.Audio553021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.lagutherain.Audio553021.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT); 
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Update player UI labels, buttons, and seek bar
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, then
	 * cancels the cache task, unbinds both services, stops blinking and unregisters the receivers.
	 * The seek bar and title view references are dropped so they are looked up again after the
	 * next start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio553021_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Kill the cache task if the activity is stopped	
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		stopBlinking();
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
		
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background color; in that case the controls keep their background and only
		// the foreground colors are applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}
	
	@Override // AndromoActivity
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio553021_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes); 
	}
	
	@Override // AndromoActivity
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared ThemeHelper whether the parent screen can be reached under the
		// "material" theme name.
		return themeHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override // AndromoActivity
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Play hands the playlist to the service and starts the current index, or index 0 when there
	 * is no playlist. Prev and next go through the service only when it holds this playlist;
	 * otherwise they just move this playlist's current index and redraw the list without starting
	 * playback.
	 */
	@Override // View.OnClickListener
	public void onClick(View view) {
		if (view == null)
			return;

		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		
		case R.id.pause:
			if (audioService != null) {
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), 
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
			
		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		
		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				final Intent startIntent = new Intent(audioService.getPreviousAction(), 
						null, this, audioService.getClass());
				startService(startIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				final Intent startIntent = new Intent(audioService.getNextAction(), 
						null, this, audioService.getClass());
				startService(startIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		case R.id.indicator_shuffle:
			if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			// Tapping the repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
			// with a toast for each step.
			Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
			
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
			break;
		
		default:
			break;
		}
	}
	
	// Methods for dealing with shuffle mode
	
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
		    	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
	    }
	}
	
	/**
	 * Applies the mode to this playlist and to the service's playlist. The service's copy is
	 * reshuffled only when it does not already have the same order as ours. The mode is then
	 * stored under PLAYLIST_MODE, the key getSavedShuffleMode reads, and a toast is shown only for
	 * a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		    
		    // Reshuffle now if needed
		    if (mode == Playlist.ShuffleMode.SHUFFLE) {
		    	playlist.shuffle();
		    }
		}
		
		Playlist playlistFromService = null;
		if (audioService != null) {
			playlistFromService = audioService.getPlaylist();
		}
		if (playlistFromService != null) {
		    playlistFromService.shuffleMode = mode;
		    // Re-shuffle the service's playlist unless it matches ours
		    if (mode == Playlist.ShuffleMode.SHUFFLE 
		    &&  (playlist == null
		      ||  !playlistFromService.hasSameOrder(playlist))) {
		    	playlistFromService.shuffle();
		    }
		}
				
		// Update icon
		updateShuffleIndicator(mode);
		
		// Save in preferences
		SharedPreferences sp = getAppPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following getEffectiveShuffleMode already sees
				// the new value.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	// Methods for dealing with repeat mode
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK has its own icon; OFF and ALL_TRACKS share the plain repeat icon and differ
		// only in color.
		final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
	    if (repeatImageView != null) {
			switch (mode) {
			case OFF:
		    	repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
		    	repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    	repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		    	break;
		    	
			case ALL_TRACKS:
		    	repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
	    }
	}
	
	/**
	 * Sets the mode on the service, then on this playlist, then stores it under REPEAT_MODE, the
	 * key getSavedRepeatMode reads. This runs even when neither a service nor a playlist is
	 * present.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Update service
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		// Update playlist
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
				
		// Update icon
		updateRepeatIndicator(mode);
		
		// Save in preferences
		SharedPreferences sp = getAppPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getEffectiveShuffleMode());
		updateRepeatIndicator(getEffectiveRepeatMode());
	}
	
	/**
	 * The same listener handles both buttons, so callers switch on which: BUTTON_POSITIVE
	 * continues, and anything else, including the negative button, clears the pending request.
	 */
	private void showConfirmDialog(
			String message, 
			DialogInterface.OnClickListener confirmListener, 
			DialogInterface.OnCancelListener cancelListener) 
	{
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, confirmListener)
		.setNegativeButton(android.R.string.cancel, confirmListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/**
	 * Exactly one of Play and Pause is visible. Pause shows only when playback is likely and the
	 * service holds this playlist, so another playlist playing still leaves Play showing.
	 */
	private void updatePlayPauseButtons(boolean isProbablyPlaying) {		
		boolean showAsPlaying = isProbablyPlaying && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showAsPlaying)
				// Hide Play button if playing
				playButton.setVisibility(View.GONE);
			else
				// Show Play button if not playing
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showAsPlaying)
				// Show Pause button if playing
				pauseButton.setVisibility(View.VISIBLE);
			else
				// Hide Pause button if not
				pauseButton.setVisibility(View.GONE);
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
	 * False for a null URI or one equal to lastBadHtml; a stream URI that did not match gives
	 * true.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	private boolean isCachedFilePresent(String fileName) {
		// Needs a bound cache service and a non-empty name, and asks the cache service for the
		// file's path before checking that the file exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}
	
	// Hands the given playlist to the service, keeping the service's current track when possible
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// isIdentical compares against the field playlist, not newPlaylist. Both
				// receiver callers assign newPlaylist to that field just before calling, so here
				// they are the same object.
				if (!servicePlaylist.isIdentical((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when its item is the one actually playing.
					// Otherwise the playing item is looked up in the new playlist, first by item,
					// then by URI; for example, a playing item found only by URI at position 4
					// makes 4 the current index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's current playlist, re-apply
	 * the effective modes, sync it with the service and redraw. LOADED also saves the result and
	 * restores the blinking state. NOT_LOADED falls back to expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.brirenex.lagutherain.Audio553021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the previous one.
				final boolean updateService 
					= audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				
				final Playlist savedPlaylist 
					= Audio553021_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					// The user's stored shuffle and repeat modes override whatever modes the
					// loaded playlist carries.
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					updateRecycler();
					updateModeIndicators();
				    savePlaylist();
				    if (updateService) {
				    	audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				    
				    refreshPlayerUi();
				    if (audioService != null && isPlayingThisPlaylist()
				    		&& audioService.getState() == AudioService.PlaybackState.Paused) {
				    	startBlinking();
				    }
				}
			} else if ("com.brirenex.lagutherain.Audio553021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.brirenex.lagutherain.Audio553021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean updateService 
					= audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				
				final Playlist savedPlaylist 
						= Audio553021_PlaylistManager.getCurrentPlaylist();
				
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					updateRecycler();
					updateModeIndicators();
				    if (updateService) {
				    	audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh animation ends on EXPANDED whether or not a playlist came back, and
				// on ERROR_EXPANDING below.
				stopRefreshAnimation();
			} else if ("com.brirenex.lagutherain.Audio553021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.brirenex.lagutherain.Audio553021.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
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
	 * Every broadcast is ignored unless the service holds this playlist, so another screen's
	 * playback leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
            if (!isPlayingThisPlaylist()) {
            	return;
            }
 
			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				
				// The state extra has to be present and match a PlaybackState name, or valueOf
				// throws.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				// Preparing shows the now-playing text, switches to Pause and resets the time;
				// Stopped resets and clears a real title; Playing does a full refresh; Paused
				// shows Play and starts blinking.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);				
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
					
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					
					if (statusText != null 
					 && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");				
					}
					break;
					
				case Playing:
					refreshPlayerUi();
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
				
			    // The list is redrawn after every state change so the rows can reflect the new
			    // player state.
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
			} else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the progress bar
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text becomes R.string.no_track. A non-empty text is blanked
				// when the service is stopped and a real title is already showing.
				String text = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// If nothing is playing, clear the title
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					 && statusText != null 
					 && !statusText.equals(getString(R.string.no_track)))
						text = "";
				} else {
					text = getString(R.string.no_track);
				}
				
				setTrackTitle(text);
			} else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
	        	final String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
	        	if (errorMessage != null)
	        		setTrackTitle(errorMessage);
	        }
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
	 * the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.brirenex.lagutherain.Audio553021.PlaylistManager.action.LOAD", null,
				this, Audio553021_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553021_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Seeds the manager with an empty playlist carrying the shared id, source, modes and owner
	 * class, then asks it to fill the playlist from the four parallel resource arrays and save it
	 * to the same file loadPlaylist reads. The refresh animation runs until EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.brirenex.lagutherain.Audio553021.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio553021_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio553021/playlist_29";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio553021_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio553021_track_files);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio553021_track_titles);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio553021_track_descriptions);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio553021_track_types);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553021_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Called from the metadata listeners. The pending fetch is cleared at once, and the dialog
	 * work is posted to handler so it runs on the handler's thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {		
		clearTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() { @Override public final void run() {
				// We already have the info, remove the progress dialog
				removeDialog(3);
				
				// Get the title and stream details
				if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
					// StreamMetadata.empty() is a sentinel compared by identity. With a stream
					// title, the heading becomes the item title, a blank line, then the stream
					// title; "Radio" and "Song" give "Radio\n\nSong" when the separator is \n.
					final String lineSeparator = System.getProperty("line.separator");
					trackInfoTitle = (streamMetadata.getSongTitle().length() > 0) 
							? audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle()
							: audioItem.title;
					
					// Status text reads online for any nonzero status; listener counts, peak,
					// maximum and bitrate follow, one per line.
					trackInfoShoutcast = 
							getString(streamMetadata.status != 0 
									? R.string.metadata_status_online 
									: R.string.metadata_status_offline) 
							+ lineSeparator 
							+ getString(R.string.metadata_current_listeners, 
									streamMetadata.currentListeners, 
									streamMetadata.uniqueListeners) 
							+ lineSeparator 
							+ getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) 
							+ lineSeparator 
							+ getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) 
							+ lineSeparator 
							+ getString(R.string.metadata_bitrate, streamMetadata.bitrate);
				} else {
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				}

				// This path never fills artist, album or year, so updateTrackInfoViews hides those
				// sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				
				// Display the track info
				prepareTrackInfoDialog();
				showingTrackInfo = true;
				showDialog(2); // TRACK_INFO_DIALOG
				
				hasNewHtml(audioItem.uri);
			}});
		}
	}
	
	void clearTrackInfo() {
		// Dropped without cancelling, since the task that called back has already finished.
		pendingTask = null;
		pendingItem = null;
	}

	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Each of the five sections shows its heading, divider and text only when its value is
	 * non-empty, and is GONE otherwise. The title falls back to R.string.track_has_no_title.
	 */
	void updateTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {	
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
						trackInfoTitle :
						getString(R.string.track_has_no_title));
			}
			
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artist != null) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artist != null) {
					artist.setVisibility(View.GONE);
				}
			}
			
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (album != null) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (album != null) {
					album.setVisibility(View.GONE);
				}
			}
			
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (year != null) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (year != null) {
					year.setVisibility(View.GONE);
				}
			}
			

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcast != null) {
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcast != null) {
					shoutcast.setVisibility(View.GONE);
				}
			}
			

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (description != null) {
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);
					
					// Restore the saved scroll position of the dialog
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
						scrollView.post(new Runnable() { @Override public final void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (description != null) {
					description.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * -1 takes the active color from the primary text color of the toolbar theme; any other value
	 * is used as it is. The inactive color is derived from the active one, or equals it when the
	 * theme attribute is missing. The shuffle and repeat indicators start with the inactive color
	 * until updateModeIndicators recolors them.
	 */
	private void applyThemeColors(int color) {
        if (color == -1) {
        	final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        	if (themeResId != 0) {
	        	activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
        	}
        } else {
        	activeColor = color;
        }
        
        inactiveColor = activeColor;
        
		final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
	        inactiveColor = ThemeUtils.getInactiveColor(
	        		ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
		    playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
		    pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
		    titleTextView.setTextColor(activeColor);
        }

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
		    timeCurrentTextView.setTextColor(activeColor);
        }
        
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
		    prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
		    nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleModeImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleModeImageView != null) {
		    shuffleModeImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatModeImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeImageView != null) {
		    repeatModeImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
		    timeTotalTextView.setTextColor(activeColor);
        }
	}
	
	private static String getAnalyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private String getTrackDescription(AudioItem audioItem) {
		// Builds "title (artist, album, year)" from the non-empty parts; title "Intro", artist
		// "Band" and album "Live" give "Intro (Band, Live)". With none of those parts it is just
		// the title. Remote items get a space and the URL appended, and without a title the URL
		// alone is used. A non-empty result goes through R.string.listening_to; an empty one stays
		// empty.
		String def = "";
		if (audioItem != null) {
			String episodeTitle = audioItem.title;
			if (episodeTitle != null && episodeTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				if (haveArtist || haveAlbum || haveYear) {
					def = episodeTitle + " (";
					
					if (haveArtist) {
						def += artist;
						if (haveAlbum)
							def += ", " + album;
						if (haveYear)
							def += ", " + year;
					} else if (haveAlbum) {
						def += album;
						if (haveYear)
							def += ", " + year;
					} else if (haveYear) {
						def += year;
					}
	
					def += ")";
				} else {
					def = episodeTitle;
				}
	
				if (audioItem.isRemote()) {
					// Add the URL
					def += (def.length() > 0 ? " " : "") + audioItem.uri;
				}					
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				def = audioItem.uri;
			}
		}
		
		def = def.length() > 0 ? getString(R.string.listening_to, def) : "";
		return def;
	}
	
	/**
	 * Reconciles each playlist item's cache record with the files on disk and with what the
	 * service is doing. onPostExecute redraws the list when anything changed and the task was not
	 * cancelled; onStop cancels the task.
	 */
	final class CacheRefreshTask extends AsyncTask {
	    Audio553021 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				final boolean doDeletion = CacheSettings.isCacheEnabled();
				final boolean doAutoDownload = CacheSettings.isAutoDownloadEnabled();

				if (this.activity.audioService != null) {
					boolean activePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem activeAudioItem = activePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int pos = 0, n = this.activity.playlist.size(); pos < n; pos++) {
						if (this.isCancelled())
							break;
						final AudioItem audioItem = this.activity.playlist.getItem(pos);
						if (audioItem == null)
							continue;
						final String url = audioItem.uri;
						final boolean active = audioItem.isSameAs(activeAudioItem);
						if (this.activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
							// An item flagged as cached keeps the flag only while caching is
							// enabled and its file exists. A DOWNLOADED item whose file exists
							// becomes flagged as cached, and one whose file is missing drops back
							// to NONE.
							if (cacheItem.cached) {
								if (!(doDeletion && this.activity.isCachedFilePresent(cacheItem.fileName))) {
									this.activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (doDeletion && this.activity.isCachedFilePresent(cacheItem.fileName)) {
									this.activity.audioCacheService.setItemFlag(url, true);
								} else {
									this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							
							final CacheItem.CacheState state = cacheItem.state;
							
							// Start auto-downloading if needed
							if (doAutoDownload && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									this.activity.audioCacheService.downloadItem(audioItem.uri);	
								}
							} else if ((state == CacheItem.CacheState.PLAYING 
							        || state == CacheItem.CacheState.STREAMING) 
							        && (!activePlaylist || !active)) {
								this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						// The active item's state follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused, unchanged otherwise.
						if (activePlaylist && active) {
				    		if (this.activity.audioService.isPlaying()) {
				    			this.activity.audioCacheService.setItemStatus(url, this.activity.audioService.isStreaming() 
				    					? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (this.activity.audioService.isPaused()) {
				    			this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					for (int pos = 0, n = this.activity.playlist.size(); pos < n; pos++) {
						if (this.isCancelled())
							break;
						final AudioItem audioItem = this.activity.playlist.getItem(pos);
						if (audioItem == null)
							continue;
						final String url = audioItem.uri;
						if (this.activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
							if (cacheItem.cached) {
								if (doDeletion && this.activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								this.activity.audioCacheService.setItemFlag(url, false);
								changed = true;
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (doDeletion && this.activity.isCachedFilePresent(cacheItem.fileName)) {
									this.activity.audioCacheService.setItemFlag(url, true);
								} else {
									this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.audioCacheService;
			}

	        return changed;
	    }
		
		@Override
	    protected final void onCancelled() {
	    }

	    @Override
	    protected final void onPostExecute(Object result) {
	        Boolean changed = (Boolean) result;

	        if (!isCancelled() && changed && this.activity.recyclerView != null) {
		    	RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
			    if (adapter != null) {
			    	adapter.notifyDataSetChanged();
			    }
	        }
	    }
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
	 * saved position. A waiting auto-play request starts only when the service is stopped, or
	 * paused on a different playlist; the request is cleared either way.
	 */
	private void updateRecycler() {
		if (recyclerView == null)
			return;
		
	    if (recyclerView.getAdapter() == null) {
	    	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
	    		R.layout.audio_list_row_audio553021));
	    } else {
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    		}
	    }
		
		restoreListPosition();

		if (playlist != null && audioService != null) {
	    	if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
	    		autoPlayTrack = -1;
	    	} else {
	    		// With nothing pending, the method returns before startPlaylistPending is touched.
	    		if (!startPlaylistPending) {
	    			return;
	    		}
	    		
	    		boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrackAt(0);
				}
	    	}

	    	startPlaylistPending = false;
	    }
	}
	
	/**
	 * Playback is started only when the adapter has an item at that position and a service
	 * reference exists. trackTitleView is cleared so that refreshPlayerUi rewrites the title.
	 * Without a live binding the same Intent is also used to bind, and onServiceConnected
	 * refreshes the UI.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}
	
	/** Returns true if the AudioService is playing the playlist managed by this activity */	
	private boolean isPlayingThisPlaylist() {
		return audioService != null 
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Below API 23 writing system settings needs no runtime grant, so this is true there.
	 */
	private boolean canWriteSettings() {
		boolean isGranted = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isGranted = Settings.System.canWrite(this);
		}

		return isGranted;
	}
	
	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean hasCellularPhone() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;		
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * When the refresh item does not exist yet, startProgressWhenReady is set so
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = refreshMenuItem == null;
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Does nothing until currentTimeView has been looked up; when it runs, the time is left
	 * visible whatever blink phase it stopped in.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks up the seek bar when onStop has dropped it, then zeroes the bar and the time text.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Re-finds the seek bar on every call and does nothing if there is none. When the service
	 * holds this playlist, the bar is enabled, its maximum is set to the duration, position and
	 * times are shown, progressRunnable starts while playing, and user drags seek. Otherwise all
	 * controls reset to "no track".
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
			// If playing this playlist, the UI should be active;
			// otherwise leave the UI inactive and reset the progress
    		if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					// The now-playing text replaces the title when the title view has not been
					// looked up yet, or when no real title is showing.
					if (trackTitleView == null || statusText == null 
							|| statusText.equals(getString(R.string.no_track))
					) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					final int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					final int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// Allow the user to seek within whatever is playing
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; updates from setProgress arrive with
						// fromUser false and are ignored.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
						        audioService.seekTo(progress);
	            			}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Reset progress
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
			}
		}
	}
	
	/**
	 * The playlist is handed over through the manager's static current playlist before the SAVE
	 * Intent starts, so the manager saves this exact instance to the same file loadPlaylist reads.
	 */
	private void savePlaylist() {		
		final Intent intent = new Intent("com.brirenex.lagutherain.Audio553021.PlaylistManager.action.SAVE", null,
				this, Audio553021_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553021_playlist.json");
		Audio553021_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
    private SharedPreferences getAppPreferences() {
	    // A private preferences file shared by name; mode 0 is MODE_PRIVATE.
	    return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", 0);
    }
    
    /**
     * getSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and service
     * fallbacks here are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
    	Playlist.RepeatMode mode = getSavedRepeatMode();
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.repeatMode;
    		} else if (audioService != null) {
    			mode = audioService.getRepeatMode();
    		} else {
    			mode = Playlist.RepeatMode.OFF;
    		}
    	}
    	return mode;
    }
    
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
    	Playlist.ShuffleMode mode = getSavedShuffleMode();
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			mode = audioService.getShuffleMode();
    		} else {
    			mode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return mode;
    }
    
    private Playlist.RepeatMode getSavedRepeatMode() {
    	SharedPreferences sp = getAppPreferences();
    	// Only names written with mode.name() round-trip; any other stored string makes valueOf
    	// throw.
    	return sp != null ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
    			: null;
    }
    
    private Playlist.ShuffleMode getSavedShuffleMode() {
    	SharedPreferences sp = getAppPreferences();
    	return sp != null
    			? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
	
	/**
	 * Checks run in this order: external storage mounted, a playlist, a valid position, not a live
	 * stream, then ringtones only on phones. Example: on a device without telephony a notification
	 * sound still goes to SetRingtoneService, while a ringtone shows the Wi-Fi toast.
	 */
	private void setAsSound(final int requestArg, final int soundTypeId) {
		if (isExternalStorageMounted()) {
			final Playlist currentPlaylist = playlist;
			if (currentPlaylist != null) {
				// Get the item the user chose
				final AudioItem audioItem = currentPlaylist.isValidIndex(requestArg) ? currentPlaylist.getItem(requestArg) : null;
				
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundTypeId)), Toast.LENGTH_LONG).show();
					} else if (hasCellularPhone() || soundTypeId != RingtoneManager.TYPE_RINGTONE) {
						final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						ringtoneIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", soundTypeId);
						startService(ringtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}	
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundTypeId)), Toast.LENGTH_LONG).show();
		}	
	}
	
	/**
	 * Without storage permission the request is parked in the pending fields, and the grant result
	 * arrives in onRequestPermissionsResult with whichRequest as its request code, either directly
	 * or after a rationale dialog. With permission the sound is set at once and the pending
	 * request is cleared.
	 */
	private void setAsSoundWithPermission(int whichRequest, final int requestArg) {
    	pendingRequestCode = whichRequest;
		pendingRequestArg = requestArg;
		
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    			!= PackageManager.PERMISSION_GRANTED) {
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showConfirmDialog(getString(R.string.file_save_permission_request), 
    				new DialogInterface.OnClickListener() {
    					@Override
    					public final void onClick(DialogInterface dialog, int which) {
    						switch (which) {
    						case DialogInterface.BUTTON_POSITIVE:
    							// pendingRequestCode still holds whichRequest here, so the result
    							// arrives under the same code 1, 2 or 3.
    							ActivityCompat.requestPermissions(Audio553021.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
    							break;
    							
    						default:
    							pendingRequestCode = -1;
    			            	pendingRequestArg = -1;
    							break;
    						}
    					}
    				}, new DialogInterface.OnCancelListener() { 
    					@Override
    					public final void onCancel(DialogInterface dialog) {			
    			        	pendingRequestCode = -1;
    			        	pendingRequestArg = -1;
    					}
    				});
        		return;
        	}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichRequest);
			return;
		}
    	
		switch (whichRequest) {
		case 1:
			setAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
        	break;
        	
		case 2:
			setAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
			break;
			
		case 3:
			setAsSound(requestArg, RingtoneManager.TYPE_ALARM);
			break;
			
		default:
			break;
		}

    	// The request has been handled
    	pendingRequestCode = -1;
    	pendingRequestArg = -1;
	}
	
	/**
	 * Opens the system write-settings screen for this package with request code 50 after the user
	 * confirms; onActivityResult checks again and continues into the storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestType, final int requestArg) {
		pendingRequestCode = requestType;
		pendingRequestArg = requestArg;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.brirenex.lagutherain"));
						startActivityForResult(settingsIntent, 50);
						break;
						
					default:	// Negative or any other value
						pendingRequestCode = -1;
		            	pendingRequestArg = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() { 
				@Override
				public final void onCancel(DialogInterface dialog) {			
		        	pendingRequestCode = -1;
		        	pendingRequestArg = -1;
				}
			});
	}
	
	/**
	 * The result code is not used: canWriteSettings is checked again, since the settings screen
	 * reports the choice through that state. A grant continues the parked request, and a refusal
	 * clears it.
	 */
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		if (requestCode == 50) {
            if (canWriteSettings()) {
            	if (pendingRequestCode != -1 && pendingRequestArg != -1) {
            		setAsSoundWithPermission(pendingRequestCode, pendingRequestArg);
            	}
            } else {
            	pendingRequestCode = -1;
            	pendingRequestArg = -1;
            }
		}
        
	    super.onActivityResult(requestCode, responseCode, data);
	}
	
	/** Returns a String describing the type of sound the user wants to set */
	private String getSoundTypeName(int soundTypeId) {
		int messageId;
		switch (soundTypeId) {
		case RingtoneManager.TYPE_RINGTONE:
			messageId = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			messageId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_ALARM:
			messageId = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + soundTypeId);
		}
		
		return getString(messageId);
	}
	
	/**
	 * statusText is recorded even when no title view exists, so the text is still saved and
	 * restored across recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
    private void restoreListPosition() {
	    // Reads the activity's own preferences; with nothing saved the list scrolls to position 0.
	    SharedPreferences sp = getPreferences(MODE_PRIVATE);
	    if (sp != null) {
		    int index = sp.getInt("listIndex", 0);
	   		
	   		if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
	    	}
	    }
    }
    
	private void saveListPosition() {
   		if (layoutManager != null) {
			// -1, meaning no fully visible row, is stored as 0. The player state and current index
			// are saved too; playlist.playerState must be non-null because its name is stored.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {				
				index = 0;
			}
	        SharedPreferences sp = getPreferences(MODE_PRIVATE);
	        if (sp != null) {
		        SharedPreferences.Editor ed = sp.edit();
		        if (ed != null) {
			        ed.putInt("listIndex", index);
			        
				    // Save player state if possible
				    if (playlist != null) {
				        ed.putString("playerState", playlist.playerState.name());
				        ed.putInt("currentTrack", playlist.getCurrentIndex());
				    }

			        ed.commit();
		        }
	        }
    	}
    }
}
