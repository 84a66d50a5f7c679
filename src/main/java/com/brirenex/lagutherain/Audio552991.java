package com.brirenex.lagutherain;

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
 * An activity that plays the Audio552991 playlist.
 * Individual tracks can be played by tapping them in the list;
 * a long click offers track information, sharing and setting
 * the track as a ringtone, notification or alarm sound.
 */
public class Audio552991 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * This activity's helper object.
	 */
	private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();
	private static boolean defaultFlag = true;
	/**
	 * Returns an event name string for this activity.
	 * @return An event name string for this activity.
	 */
	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Resource id passed to AppInfo for the fallback share text.
	 */
	int defaultArtRes = -1;
	/**
	 * The color applied to the playback controls.
	 */
	private int accentColor = -536870913;
	/**
	 * Automatically performed track index, or -1 for none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Whether service binding is active.
	 */
	private boolean serviceBinding = false;
	/**
	 * Whether the audio service is bound.
	 */
	private boolean serviceBound = false;
	/**
	 * Whether the current activity instance is being retained.
	 */
	private boolean retainingConfig = false;
	/**
	 * Whether the track information dialog is displayed.
	 */
	boolean showingTrackInfo = false;
	/**
	 * The backing playlist for this activity.
	 */
	private Playlist playlist = null;
	/**
	 * Whether the playlist can be obtained from the playlist manager.
	 */
	private boolean playlistExpandable = false;
	/**
	 * The RecyclerView that displays the playlist.
	 */
	protected RecyclerView recyclerView = null;
	/**
	 * The LayoutManager of the playlist RecyclerView.
	 */
	protected LinearLayoutManager layoutManager = null;
	/**
	 * Whether the first track should be played once possible.
	 */
	private boolean playPending = false;
	/**
	 * The status callback for this activity.
	 */
	private PlaylistLoader statusCallback = null;
	/**
	 * The cached seek time position indicator bar.
	 */
	private SeekBar seekBar = null;
	/**
	 * The cached current time position indicator.
	 */
	private TextView currentTimeView = null;
	/**
	 * The cached total time indicator.
	 */
	private TextView totalTimeView = null;
	/**
	 * The cached track title indicator.
	 */
	private TextView titleView = null;
	/**
	 * The cached play button.
	 */
	private ImageButton playButton = null;
	/**
	 * The cached pause button.
	 */
	private ImageButton pauseButton = null;
	/**
	 * The MenuItem that provides the refresh button.
	 */
	private MenuItem refreshItem = null;
	/**
	 * Handler directed to the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The current status string for the activity, if any.
	 */
	private String statusText;
	/**
	 * The background color of the music controls.
	 */
	private int toolbarColor;
	/**
	 * The color applied to the shuffle and repeat indicators.
	 */
	private int secondaryColor = -536870913;
	// Runtime permission storage.
	/**
	 * The pending permission request code.
	 */
	private int permRequestCode = -1;
	/**
	 * The track index of the pending permission request.
	 */
	private int permRequestIndex = -1;
	/**
	 * The current stored player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The reusable toast.
	 */
	private Toast toast = null;
	/**
	 * Whether to enable setting the track as the ringtone.
	 */
	private boolean ringtoneEnabled = true;
	/**
	 * Whether to enable setting the track as the notification sound.
	 */
	private boolean notificationEnabled = true;
	/**
	 * Whether to enable setting the track as the alarm sound.
	 */
	private boolean alarmEnabled = true;
	/**
	 * Whether sharing is enabled.
	 */
	private boolean shareEnabled = true;
	/**
	 * Whether to show the sharing button in the action bar.
	 */
	private boolean shareInActionBar = true;
	/**
	 * The current blink state of the elapsed time readout.
	 */
	private boolean blinkOn = false;
	/**
	 * Whether the AudioCacheService is bound.
	 */
	private boolean cacheBound;
	/**
	 * Blinks the elapsed time readout while paused.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// blinkOn flips after each tick, so starting from false the first tick hides the
				// readout and the next one shows it.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Builds and returns a "Now Playing" title for the supplied AudioItem.
	 * @param item The supplied AudioItem.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// With no usable title and no URI, the result is empty.
		String itemTitle = "";
		if (item != null) {
			String title = item.title;
			int hasTitle = (title != null && title.length() > 0) ? 1 : 0;
			if (hasTitle != 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				int hasAlbum = (album != null && album.length() > 0) ? 1 : 0;
				int hasArtist = (artist != null && artist.length() > 0) ? 1 : 0;
				int hasYear = (year != null && year.length() > 0) ? 1 : 0;
				// Present fields go inside the brackets in the order album, artist, year. For
				// example, title "Intro" with album "Live" and artist "Band" gives "Intro (Live,
				// Band)".
				if (hasAlbum != 0 || hasArtist != 0 || hasYear != 0) {
					title += " (";
					if (hasAlbum != 0) {
						title += album;
						if (hasArtist != 0) {
							title += ", " + artist;
						}
						if (hasYear != 0) {
							title += ", " + year;
						}
					}
					else if (hasArtist != 0) {
						title += artist;
						if (hasYear != 0) {
							title += ", " + year;
						}
					}
					else {
						title += year;
					}
					title += ")";
				}
				// A remote URI is appended after a space, but only when the item has a title.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				itemTitle = title;
			}
			else {
				// Without a title the URI alone is used.
				String path = item.uri;
				if (path != null && path.length() > 0) {
					itemTitle = item.uri;
				}
			}
		}
		return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
	}

	/**
	 * The audio service bound to this activity.
	 */
	private AudioService audioService = null;
	/**
	 * Connection to the AudioService class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		/**
		 * Callback indicating successful service connection.
		 * @param className The component name.
		 * @param service The service binder.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// audioService can still be null after this line, so every use below checks it first.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio552991.this.serviceBound = true;
			updateSeekBar();
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's playlist and
				// is set not to auto-resume.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// When the service already plays a matching playlist, the activity adopts the
					// service's instance. Both then share one current index and state, and the
					// adapter is pointed at that instance. A non-matching service playlist is left
					// alone.
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				// Play the requested track, if any.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playPending = false;
				}
				else if (playPending) {
					playTrackAt(0);
					playPending = false;
				}
			}
			// The indicators are refreshed after the service is known, because the modes can fall
			// back to the service's values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		/**
		 * Callback indicating a service disconnection.
		 * @param arg0 The classname of the disconnected service.
		 */
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Audio552991.this.serviceBound = false;
		}
	};
	/**
	 * The audio cache service bound to this activity.
	 */
	private AudioCacheService cacheService = null;
	/**
	 * Connection to the AudioCacheService class.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		/**
		 * Callback indicating successful service connection.
		 * @param className The component name.
		 * @param service The service binder.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio552991.this.cacheBound = true;
			// The shared cache file is selected before the activity-named file is passed to
			// mergeAndDelete. Swapping the two calls would run the merge against whichever cache
			// was selected before.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio552991_cache.dat");
		}
		/**
		 * Callback indicating a service disconnection.
		 * @param arg0 The classname of the disconnected service.
		 */
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Audio552991.this.cacheBound = false;
			// The status callback is dropped together with the cache binding.
			Audio552991.this.statusCallback = null;
		}
	};
	/**
	 * Receiver for UI status broadcasts from the AudioService.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Receiver for SetRingtoneService broadcasts.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Broadcast receiver for the PlaylistManager class.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The local broadcast manager that sends and receives audio broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Runnable that updates the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 is shown as 0:00. The seek bar itself clamps the -1 to its
					// minimum of 0.
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					// The updater posts itself again every 1000 ms only while the service is
					// playing, so it stops by itself on pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * The current track info task for this activity.
	 */
	TrackInfoTask trackInfoTask = null;
	/**
	 * The list item whose information is being retrieved.
	 */
	AudioItem pendingItem = null;
	/**
	 * The background task that checks for changes in cache state.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * A receiver for SetRingtoneService broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receives the indicated broadcasts.
		 * @param context The receiving context.
		 * @param broadcast The received broadcast intent.
		 */
		@Override
		public void onReceive(Context context, Intent broadcast) {
			String action = broadcast.getAction();
			if (!"com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * A receiver for broadcasts sent by the audio playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives the indicated broadcasts.
		 * @param context The receiving context.
		 * @param broadcast The received broadcast intent.
		 */
		@Override
		public void onReceive(Context context, Intent broadcast) {
			String action = broadcast.getAction();
			if ("com.brirenex.lagutherain.Audio552991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Reads true when there is no service, or when the service holds a non-null
				// playlist that does not match this one. A service with no playlist reads false,
				// so it is handed the loaded playlist below.
				boolean notPlaying = audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio552991_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The repeat and shuffle modes were read before this assignment, so the
					// fallback in getRepeatMode and getShuffleMode still sees the old playlist.
					// The modes are then carried over to the loaded one.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// This runs before the adapter refresh, so the service's current track is
					// mapped into the new playlist before the rows are drawn.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only a plain load saves here. The EXPAND request already asks the manager to
					// save after expanding.
					savePlaylist();
					if (!notPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.brirenex.lagutherain.Audio552991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be used, so the playlist is rebuilt from the track
				// resources.
				expandPlaylist();
			}
			else if ("com.brirenex.lagutherain.Audio552991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean notPlaying = audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio552991_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (!notPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh progress is hidden even when the manager has no current playlist, so
				// the spinner cannot stay on.
				hideRefreshAction();
			}
			else if (!"com.brirenex.lagutherain.Audio552991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.brirenex.lagutherain.Audio552991.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = broadcast.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra must be a PlaylistStatus constant name; valueOf throws on
					// any other value.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
	 * A receiver for UI status broadcasts from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives the indicated broadcasts.
		 * @param context The receiving context.
		 * @param broadcast The received broadcast intent.
		 */
		@Override
		public void onReceive(Context context, Intent broadcast) {
		}
	}
	/**
	 * A receiver for UI status broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives playback state change broadcasts.
		 * @param context The receiving context.
		 * @param broadcast The received broadcast intent.
		 */
		@Override
		public void onReceive(Context context, Intent broadcast) {
			String action = broadcast.getAction();
			// Broadcasts about any other playlist are ignored, so this screen only reflects its
			// own tracks.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = broadcast.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				broadcast.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				// The broadcast must carry a valid state name; valueOf throws on a missing or
				// unknown one.
				PlaybackState state =
						PlaybackState.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// Reset the seek bar and elapsed time.
					if (seekBar == null) {
						// onStop drops the cached seek bar, so it is looked up again here.
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared unless it already shows the no-track text. That
					// placeholder is kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Begin or restart blinking.
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				default:
					break;
				}
				// Notify the RecyclerView that the active status has changed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
				// Update both the seek bar and elapsed time indicator.
				if (seekBar != null) {
					int progress = broadcast.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = broadcast.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to the no-track string. A non-empty text is blanked
				// while the service is stopped, unless the title already shows no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio552991.this.getString(R.string.no_track);
				}
				else {
					// Clear the text if the state is stopped.
					if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTitleText(nowPlayingText);
			}
			else if (!"com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)
					&& "com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
				String status = broadcast.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
				if (status != null) {
					setTitleText(status);
				}
			}
		}
	}
	/**
	 * An AsyncTask subclass that checks for changes in cache state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The owner activity for this task.
		 */
		Audio552991 owner;
		/**
		 * Brings the cache states of the playlist items up to date.
		 * @param params Call parameters.
		 * @return Whether any cache state changed.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			// Runs off the main thread. owner must be set before execute, and the result is a
			// Boolean telling onPostExecute whether to redraw.
			boolean cacheChanged = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cacheAvailable = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					// When the service plays another playlist, playingItem is a placeholder. The
					// branches below also test playingPlaylist, so no row in this list is marked
					// as playing.
					boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem playingItem = (playingPlaylist)?
							owner.audioService.getCurrentItem() : AudioItem.empty();
					int audioTrackCount = owner.playlist.size();
					for (int trackIndex = 0; trackIndex < audioTrackCount; ++trackIndex) {
						// Cancellation is checked once per track, so a cancelled task stops
						// between items rather than mid-item.
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							boolean playing = item.isSameAs(playingItem);
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (owner.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										File cacheFile = new File(owner.cacheService.getItemPath(cacheItem.fileName));
										if (cacheFile.exists()) {
											fileExists = true;
										}
									}
									// A downloaded flag is cleared when the cache is unavailable
									// or the cached file is gone.
									if (!cacheAvailable || !fileExists) {
										owner.cacheService.setItemFlag(uri, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (owner.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										File cacheFile = new File(owner.cacheService.getItemPath(cacheItem.fileName));
										if (cacheFile.exists()) {
											fileExists = true;
										}
									}
									// A DOWNLOADED state with its file present becomes the
									// downloaded flag; without the file, it is reset to NONE.
									// Either way the list must be redrawn.
									if (cacheAvailable && fileExists) {
										owner.cacheService.setItemFlag(uri, true);
									}
									else {
										owner.cacheService.setItemStatus(uri, CacheState.NONE);
									}
									cacheChanged = true;
								}
								CacheState cacheState = cacheItem.state;
								// Queued items start downloading only with auto-download on, and
								// only when they are downloadable and not live streams.
								if (autoDownload &&
										cacheState == CacheState.QUEUED) {
									if (item.isDownloadable() &&
											!item.type.isLiveStream()) {
										owner.cacheService.downloadItem(item.uri);
									}
								}
								else if (cacheState == CacheState.PLAYING ||
										cacheState == CacheState.STREAMING) {
									// Any row still marked PLAYING or STREAMING that is not the
									// service's current item is marked STOPPED.
									if (!playingPlaylist || !playing) {
										owner.cacheService.setItemStatus(uri, CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}
							if (playingPlaylist && playing) {
								CacheState newState;
								// The current row gets STREAMING or PLAYING while playing, and
								// PAUSED while paused. Other service states leave it unchanged.
								if (owner.audioService.isPlaying()) {
									newState = (owner.audioService.isStreaming())?
											CacheState.STREAMING : CacheState.PLAYING;
									owner.cacheService.setItemStatus(uri, newState);
									cacheChanged = true;
								}
								else if (owner.audioService.isPaused()) {
									newState = CacheState.PAUSED;
									owner.cacheService.setItemStatus(uri, newState);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service, only file presence is reconciled; no row changes
					// its play state.
					int audioTrackCount = owner.playlist.size();
					for (int trackIndex = 0; trackIndex < audioTrackCount; ++trackIndex) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (owner.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										File cacheFile = new File(owner.cacheService.getItemPath(cacheItem.fileName));
										if (cacheFile.exists()) {
											fileExists = true;
										}
									}
									if (cacheAvailable && fileExists) {
										// A downloaded item whose file is still there needs no
										// change and does not mark the cache as changed.
										continue;
									}
									owner.cacheService.setItemFlag(uri, false);
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (owner.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										File cacheFile = new File(owner.cacheService.getItemPath(cacheItem.fileName));
										if (cacheFile.exists()) {
											fileExists = true;
										}
									}
									if (cacheAvailable && fileExists) {
										owner.cacheService.setItemFlag(uri, true);
									}
									else {
										owner.cacheService.setItemStatus(uri, CacheState.NONE);
									}
								}
								else {
									continue;
								}
								cacheChanged = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.cacheService;
			}
			return cacheChanged;
		}
		/**
		 * Does nothing on cancellation.
		 */
		@Override
		protected void onCancelled() {
		}
		/**
		 * Refreshes the list if any cache state changed.
		 * @param param Whether any cache state changed.
		 */
		@Override
		protected void onPostExecute(Object param) {
			boolean cacheChanged = ((Boolean) param);
			// Nothing is redrawn after cancellation or when no state changed.
			if (isCancelled() || cacheChanged == false) {
				return;
			}
			if (owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Sets the colors of the playback controls.
	 * @param color The control color, or -1 for the toolbar theme's color.
	 */
	private void applyThemeColors(int color) {
		// -1 asks for the toolbar theme's accent. If the theme cannot be resolved, accentColor
		// keeps its previous value. Because -1 is also 0xFFFFFFFF, an explicit opaque white is
		// treated the same way.
		boolean isDefault = (color == -1);
		if (isDefault) {
			int base = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (base != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, base));
				this.accentColor = color;
			}
		}
		else {
			this.accentColor = color;
		}
		// The secondary color defaults to the accent when the toolbar theme has no secondary
		// color.
		this.secondaryColor = this.accentColor;
		int base = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (base != 0) {
			this.secondaryColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, base),
					this.accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}
	/**
	 * Returns the class names of the parent activities.
	 * @return The parent activity class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Asks the playlist manager to expand the playlist.
	 */
	private void expandPlaylist() {
		// The request carries only resource ids and the file name. The manager's current playlist
		// is replaced first with one built from just the name, source, modes and owner.
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552991.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio552991_PlaylistManager.class);
		ShuffleMode shuffleMode = getShuffleMode();
		RepeatMode repeatMode = getRepeatMode();
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.id = "Audio552991/playlist_9";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = repeatMode;
		builder.ownerClassName = getClass().getName();
		Audio552991_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio552991_track_files);
		intent.putExtra(
				"com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio552991_track_titles);
		intent.putExtra(
				"com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio552991_track_descriptions);
		intent.putExtra(
				"com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio552991_track_types);
		String filePath = "Audio552991_playlist.json";
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filePath);
		// The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * Refreshes the playlist adapter to display a new playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist, so the RecyclerView
		// keeps its adapter.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552991);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			boolean playingPlaylist = false;
			// Play the requested track if the service is idle or busy with another playlist.
			if (autoPlayTrack >= 0) {
				playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								!playingPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending play there is nothing more to do.
				if (!playPending) {
					return;
				}
				playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								!playingPlaylist)) {
					playTrackAt(0);
				}
			}
			// playPending is cleared only once both the playlist and the service exist; until then
			// onServiceConnected can still act on it.
			playPending = false;
		}
	}
	/**
	 * Returns the activity type String used for analytics.
	 * @return The analytics activity type String.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	/**
	 * Returns the activity title String used for analytics.
	 * @return The analytics activity title String.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio552991_activity_title);
	}
	/**
	 * Returns the preference file for this activity.
	 * @return The preference file for this activity.
	 */
	private SharedPreferences getPrefs() {
		// The repeat and shuffle preferences live in a file whose name does not include this
		// activity. The list position uses getPreferences instead, which is per activity.
		return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Loads and returns the shared preference value for repeat mode.
	 * @return The shared preference value, or null if not found.
	 */
	private RepeatMode loadRepeatPref() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored value must be a RepeatMode constant name; valueOf throws on anything
			// else. OFF is used when nothing is stored.
			repeatMode = RepeatMode.valueOf(prefs.
					getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	/**
	 * Loads and returns the shared preference value for shuffle mode.
	 * @return The shared preference value, or null if not found.
	 */
	private ShuffleMode loadShufflePref() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored value must be a ShuffleMode constant name; valueOf throws on anything
			// else. SEQUENTIAL is used when nothing is stored.
			shuffleMode = ShuffleMode.valueOf(prefs.
					getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	/**
	 * Gets the preferred repeat mode.
	 * @return The current repeat mode.
	 */
	private RepeatMode getRepeatMode() {
		// The order is the saved preference, then the playlist, then the service, then OFF.
		RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Gets the preferred shuffle mode.
	 * @return The current shuffle mode.
	 */
	private ShuffleMode getShuffleMode() {
		// The order is the saved preference, then the playlist, then the service, then SEQUENTIAL.
		ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Scrolls the list to the saved index of the first visible item.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top of the list when no position was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	/**
	 * Saves the index of the first completely displayed position.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int topVisibleItemPosition =
				layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, for example in an empty list, so 0 is stored instead.
		if (topVisibleItemPosition == -1) {
			topVisibleItemPosition = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", topVisibleItemPosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the position is on disk before the activity can
				// be stopped.
				editor.commit();
			}
		}
	}
	/**
	 * Returns whether the audio service is playing this activity's playlist.
	 * @return True if the service's playlist matches this playlist.
	 */
	private boolean isPlayingPlaylist() {
		// Matching playlists count as the same even when they are different instances.
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * Updates the state of the shuffle mode indicator, if present.
	 * @param mode The shuffle mode.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().
						getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// Shuffle keeps the current drawable and only changes its tint to the accent
				// color.
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().
						getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * Updates the state of the repeat mode indicator, if present.
	 * @param mode The repeat mode.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		int color;
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().
						getDrawable(
								R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().
						getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().
						getDrawable(
								R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.
						resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				imageView.setImageDrawable(getResources().
						getDrawable(
								R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				// Returns early so the shared tint step below does not apply to an unknown mode.
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Sets the repeat mode.
	 * @param mode Off, all or one.
	 * @param message The message to display.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			// The service, the local playlist, the indicator and the stored preference all get the
			// same mode. The stored preference is what getRepeatMode returns next.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Sets the shuffle mode.
	 * @param mode Sequential or shuffle.
	 * @param message The message to display on change completion.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Only SHUFFLE reorders anything; switching back to SEQUENTIAL just records the mode.
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null?
				audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			// Shuffle the service playlist unless its tracks match the local playlist.
			boolean localAndAudioPlaylistsAreDifferent = playlist != null?
					!audioPlaylist.hasSameOrder(playlist) : true;
			if (mode == ShuffleMode.SHUFFLE && localAndAudioPlaylistsAreDifferent) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Shows or queues the display of the refresh action progress.
	 */
	private void showRefreshAction() {
		// Until the options menu exists, refreshItem is null and the request is remembered.
		// onCreateOptionsMenu replays it.
		boolean queueCall = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			queueCall = false;
		}
		progressStartPending = queueCall;
	}
	/**
	 * Hides the refresh action progress.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}
	/**
	 * Updates the seek bar, time indicators, title and buttons from the audio service.
	 */
	private void updateSeekBar() {
		// The seek bar is looked up on every call, because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's maximum is the track duration, so progress values are positions in
					// the same unit the service reports.
					seekBar.setMax(audioService.getDuration());
					// The title is filled from the service only when it is empty or shows the
					// no-track placeholder, so an error or status text already shown is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					String progressText = "0:00";
					if (progress != -1) {
						seekBar.setProgress(progress);
						progressText = TimeFormatter.format(progress);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(progressText);
					// Update the total time indicator.
					int total = audioService.getDuration();
					progressText = "0:00";
					if (total != -1) {
						progressText = TimeFormatter.format(total);
					}
					setTotalTimeText(progressText);
					if (audioService.isPlaying()) {
						// This starts the once-per-second progress updater while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Watch for user progress changes.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(SeekBar bar) {
							}
							@Override
							public void onStopTrackingTouch(SeekBar bar) {
							}
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
								// Only user drags seek, and only when this activity's playlist is
								// the one playing. The time text still follows the thumb
								// otherwise.
								if (isUser && audioService != null) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Reset and disable the seek bar.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				// Without this playlist playing, every control falls back to the idle no-track
				// display.
				setTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Shows either the play or the pause button.
	 * @param playing Whether playback is in progress.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only while this activity's playlist is the one playing.
		// Another playlist's playback shows play here.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Sets the total time text.
	 * @param time The descriptive total time text.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	/**
	 * Sets the current time text.
	 * @param time The descriptive current time text.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * Shows the title for the current track or station, if possible.
	 * @param title The descriptive title.
	 */
	private void setTitleText(String title) {
		// The text is kept even when the view is missing, so it survives onSaveInstanceState.
		this.statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	/**
	 * Stops blinking the elapsed time readout and shows it.
	 */
	private void stopBlinking() {
		// Does nothing until the elapsed-time view has been looked up.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Passes the loaded playlist to the audio service, keeping its current track.
	 * @param newPlaylist The loaded playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service without losing the track the service is on.
		// Does nothing without a service or a playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service still holds this activity's previous playlist, only the state
				// is copied. The index search below runs only for a different playlist that
				// matches the new one.
				if (!servicePlaylist.isIdentical(playlist)) {
					// A service playlist that does not match the new one is left in place and is
					// not replaced.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is used only while it still points at the item the service
					// is playing. Otherwise the item is looked up in the new playlist, first as an
					// item, then by URI. For example, a track at index 3 that moved to index 5
					// after a reload is found at 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// This is also reached when the service had no playlist, so the loaded list becomes
			// the service's playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	/**
	 * Starts the playback service and plays the track.
	 * @param index The track to play.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			// The index is set on the local playlist first, so the service receives it already
			// positioned.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null? (AudioItem) adapter.getItem(index) : null;
		// Without an adapter item or a service, only the local index moves.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
			startService(intent);
			// Force the title view to be looked up again.
			titleView = null;
			// The start intent is reused for binding, so an unbound activity connects to the
			// service it just started.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	/**
	 * Sets the selected track as the device ringtone, notification sound or alarm sound.
	 * @param index The selected track index.
	 * @param soundType The ringtone, notification or alarm type.
	 */
	private void setAsSound(int index, int soundType) {
		// External storage is checked before the playlist and item, so the no-storage message
		// takes priority.
		boolean canSave = false;
		if (isStorageMounted()) {
			canSave = true;
		}
		if (canSave) {
			if (playlist == null) {
				int errorMessageId = R.string.error_no_playlist;
				Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item == null) {
				int errorMessageId = R.string.error_could_not_get_selected_item;
				Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
				return;
			}
			// Live streams have no file to store, so they are refused for every sound type.
			if (item.type.isLiveStream()) {
				int errorMessageId = R.string.unable_to_set_live_stream;
				String message = getString(errorMessageId,
						getSoundTypeName(soundType));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}
			// Type 1, the ringtone, is refused on devices without telephony.
			if (!isCellularCapable() && soundType == 1) {
				int errorMessageId = R.string.unable_to_set_ringtone_on_wifi;
				Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", soundType);
			startService(intent);
		}
		else {
			int errorMessageId = R.string.unable_to_set_no_external_storage;
			String message = getString(errorMessageId,
					getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Returns a descriptive string for the selected sound.
	 * @param soundType The ringtone (1), notification (2) or alarm (4) type.
	 * @return The name of the sound type.
	 */
	private String getSoundTypeName(int soundType) {
		// Only 1, 2 and 4 are accepted; any other value throws. Callers map the alarm request code
		// 3 to type 4 first.
		int typeNameId;
		switch (soundType) {
		case 1:
			typeNameId = R.string.ringtone;
			break;
		case 4:
			typeNameId = R.string.alarm_sound;
			break;
		case 2:
			typeNameId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(typeNameId);
	}
	/**
	 * Handles click events from the PlaylistAdapter.
	 * @param position The list position of the selected item.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Handles ContextMenu click (long click) events from the PlaylistAdapter.
	 * @param menu The context menu to fill.
	 * @param position The list position of the selected item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id names the action and the item id carries the list position. Groups are 1
		// ringtone, 2 notification, 3 alarm, 4 share and 6 track information.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on telephony-capable devices, matching the check
			// in setAsSound.
			if (ringtoneEnabled && isCellularCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Handles selections made on the context menu.
	 * @param item The selected item.
	 * @return True if the selection was handled; false, otherwise.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID holds the playlist index.
		Intent intent;
		int index = item.getItemId();
		// Menu items without a position are passed to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		case 1:
			// Set as ringtone.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					checkPermissionThenSet(1, index);
				}
				else {
					requestSettingsPermissionThenSet(1, index);
				}
			}
			break;
		case 2:
			// Set as notification sound.
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkPermissionThenSet(2, index);
				}
				else {
					requestSettingsPermissionThenSet(2, index);
				}
			}
			break;
		case 3:
			// Set as alarm sound.
			if (alarmEnabled) {
				if (canWriteSettings()) {
					// Request code 3 stands for the alarm; it becomes sound type 4 only when
					// setAsSound is called.
					checkPermissionThenSet(3, index);
				}
				else {
					requestSettingsPermissionThenSet(3, index);
				}
			}
			break;
		case 4:
			// Share this item.
			if (shareEnabled) {
				intent = null;
				if (playlist == null) {
					int errorMessageId = R.string.error_no_playlist;
					Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
				}
				else {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String title = buildNowPlayingText(audioItem);
						String artChoice = title;
						if (artChoice.length() == 0) {
							artChoice = getString(R.string.listening_to,
									AppInfo.getAppName(this, defaultArtRes));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, artChoice);
					}
					else {
						int errorMessageId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6:
			// Get and show track information, if possible.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					pendingItem = audioItem;
					// Showing dialog 3 starts the fetch in onPrepareDialog, which reads
					// pendingItem, so pendingItem must be set first.
					showDialog(3);
				}
			}
			break;
		case 13:
			// Cancel the download of the item, if possible.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 11:
			// Download the URI and play the item.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code. With flags 0, equal intents
					// under the same code would resolve to one shared PendingIntent.
					int requestCode = RequestCodes.next();
					Playlist local = playlist;
					String title = audioItem.title;
					intent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
					intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
					if (local != null) {
						intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", local.id);
					}
					intent.putExtra(
							"com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
							Audio552991_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
					}
					String playlistFileName = "Audio552991_playlist.json";
					Intent playlistLoadIntent =
							Audio552991_PlaylistManager.createLoadIntent(
									this, playlistFileName);
					PendingIntent playlistLoadPendingIntent =
							PendingIntent.getService(
									this, RequestCodes.next(),
									playlistLoadIntent, 0);
					intent.putExtra(
							"com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
							playlistLoadPendingIntent);
					PendingIntent autoPlayIntent =
							PendingIntent.getService(
									this, requestCode, intent, 0);
					if (autoPlayIntent != null) {
						// With the cache service bound, the download is requested directly.
						// Otherwise the same request goes out as a DOWNLOAD intent carrying the
						// autoplay intent.
						if (cacheService != null) {
							cacheService.download(
									audioItem.uri, false, true, autoPlayIntent);
						}
						else {
							Intent cacheIntent = new Intent(
									"com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(
									"com.brirenex.lagutherain.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra(
									"com.brirenex.lagutherain.extra.AUTOPLAY",
									true);
							cacheIntent.putExtra(
									"com.brirenex.lagutherain.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
							startService(cacheIntent);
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
		case 18:
			// Rewind the item to its start.
			if (audioService != null && playlist != null) {
				boolean cacheUpdated = false;
				// The service seeks to 0 only when this item is the current track of the playlist
				// it plays. The cached position is reset in both branches.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemInt(playlist.getUri(index), 0);
					}
					cacheUpdated = true;
				}
				else if (cacheService != null) {
					cacheService.setItemInt(playlist.getUri(index), 0);
					cacheUpdated = true;
				}
				if (cacheUpdated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 12:
			// Download the item without playing it.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadItem(audioItem.uri);
					}
					else {
						Intent cacheIntent = new Intent(
								"com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra(
								"com.brirenex.lagutherain.extra.FROM_URI",
								audioItem.uri);
						cacheIntent.putExtra(
								"com.brirenex.lagutherain.extra.AUTOPLAY",
								false);
						startService(cacheIntent);
					}
				}
			}
			break;
		case 19:
			// Delete the file from the cache.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.uri);
					}
					else {
						Intent cacheIntent = new Intent(
								"com.brirenex.lagutherain.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra(
								"com.brirenex.lagutherain.extra.FROM_URI",
								audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		case 17:
			// Stop the specified item if it is current.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 16:
			// Pause the specified item if it is current.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 14:
		case 15:
			// Play the item.
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	/**
	 * Returns whether the device is capable of telephony.
	 * @return False if the device has no phone radio; true, otherwise.
	 */
	private boolean isCellularCapable() {
		// Devices with no TelephonyManager are treated as capable.
		boolean cellularCapable = true;
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			cellularCapable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return cellularCapable;
	}
	/**
	 * Handles Click events from visible items with set listeners.
	 * @param view The source of the click event.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// With no playlist, index 0 is requested.
				int index = playlist != null? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
				intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service is not on this playlist, prev and next only move the local cursor
			// and redraw. Otherwise they are sent to the service.
			if (!isPlayingPlaylist()) {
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
			else {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.next) {
			if (!isPlayingPlaylist()) {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle mode.
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycle through the repeat modes.
			RepeatMode repeatMode = getRepeatMode();
			// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			switch (repeatMode) {
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Asks the playlist manager to load the saved playlist.
	 * @param maxAgeMillis The maximum age of the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552991.PlaylistManager.action.LOAD", null,
				this, Audio552991_PlaylistManager.class);
		String filePath = "Audio552991_playlist.json";
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filePath);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Handles the creation of this activity.
	 * @param savedInstanceState Saved state data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio552991_activity_title);
		// Inflate the music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its layout instead of
			// taking a new one.
			stub.setInflatedId(-1);
			View layoutView = stub.inflate();
			if (layoutView == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		// Get the RecyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultArtRes == -1) {
			defaultArtRes = AppInfo.getAppNameResId(this);
		}
		boolean albumArtShown;
		if (savedInstanceState != null) {
			albumArtShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = albumArtShown;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info fetch that was in progress counts as a shown dialog for the load below.
			if (pendingItem != null) {
				albumArtShown = true;
			}
			// Restore track information if present.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Keep any current status viewable to the user.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			// Restore operation flags.
			this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			albumArtShown = false;
		}
		// If we received an intent with an auto play track index, play that track.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playPending = false;
		// When the manager is not already busy, the playlist is either loaded from the saved file
		// or built from resources. When it is busy, its broadcast delivers the list later.
		if (Audio552991_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio552991_track_types,
					R.array.Audio552991_track_files);
			if (playlistExpandable) {
				// Signal that the playlist manager will load the list.
				refreshNeeded = true;
				// 86400000 ms is 24 * 60 * 60 * 1000, one day. 0 is passed while the track-info
				// dialog was showing or pending.
				long millis = 86400000L;
				if (showingTrackInfo || albumArtShown) {
					millis = 0;
				}
				loadPlaylist(millis);
			}
			else {
				// Build the playlist from the resources.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.id = "Audio552991/playlist_9";
				builder = builder.addTracks(
						this,
						R.array.Audio552991_track_files,
						R.array.Audio552991_track_titles,
						R.array.Audio552991_track_descriptions,
						R.array.Audio552991_track_types);
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = shuffleMode;
				builder.repeatMode = repeatMode;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else {
			// On recreation the saved expandable flag is kept; it is computed only on a fresh
			// start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio552991_track_types,
						R.array.Audio552991_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio552991_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Manage content volume directly.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Set the advertisements.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Colors are applied last, after the controls have been inflated.
		applyThemeColors(-1);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * Builds the track information dialog and its progress dialog.
	 * @param id The id of the dialog that will be returned.
	 * @return The newly created Dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {
							// Both dismissing and cancelling clear the flag, so the dialog is not
							// re-shown after recreation.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
			break;
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			String message = getString(R.string.getting_track_info);
			pd.setMessage(message);
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling tears down only when a fetch is running. removeDialog makes the
					// next showDialog(3) build a fresh dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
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
	/**
	 * Creates the options menu.
	 * @param menu The options menu.
	 * @return True to show the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is set only when the refresh action is kept, and a pending spinner request
		// is replayed once it exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	/**
	 * Fills the track information dialog's views from the stored fields; does nothing
	 * until the dialog's view exists.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			// Title.
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = getString(R.string.track_has_no_title);
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title = trackInfoTitle;
				}
				textView.setText(title);
			}
			// Artist.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			// Album.
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			// Year.
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			// Shoutcast.
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			// Description.
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// Restore the last scroll position.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog has laid out its
						// content.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * Ensures that the dialog is properly prepared before display.
	 * @param id The id of the dialog to display.
	 * @param dialog The dialog to prepare.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				updateTrackInfoViews();
			}
		}
		else if (id == 3) {
			// Get the currently selected playlist item.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose URL matches the last failed one is not fetched again. It is
					// shown with empty metadata instead.
					boolean hasNewHtml = isNewHtml(item.uri);
					if (hasNewHtml) {
						pendingItem = item;
						Audio552991_StreamInfoListener trackInfoCallback =
								new Audio552991_StreamInfoListener(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
						trackInfoTask = streamInfoTask;
						String[] taskParams = new String[] { item.uri };
						streamInfoTask.execute(taskParams);
					}
					else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {
					// Asset and on-line sources.
					pendingItem = item;
					Audio552991_TrackInfoListener trackInfoCallback =
							new Audio552991_TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
						trackInfoTask = assetInfoTask;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when one is set.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							AssetFileDescriptor[] taskParams = new AssetFileDescriptor[] { afd };
							assetInfoTask.execute(taskParams);
						}
						catch (IOException ex) {
							// If the asset cannot be opened, no task is left pending and the
							// failure is handled on the handler's thread.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio552991_ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
						trackInfoTask = fileInfoTask;
						String[] taskParams = new String[] { item.uri };
						fileInfoTask.execute(taskParams);
					}
				}
			}
			else if (handler != null) {
				handler.post(new Audio552991_TrackInfoErrorRunnable(this));
			}
		}
	}
	/**
	 * Checks the current shuffle and repeat modes just prior to display.
	 * @param menu The shown Menu.
	 * @return True to show the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu submenu = null;
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				boolean isSequential = getShuffleMode() == ShuffleMode.SEQUENTIAL;
				int selectedId = (isSequential)?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = submenu.findItem(selectedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				menuItem = submenu.findItem(selectedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Saves the current activity state.
	 * @param outState Bundle in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position if the layout has a scrollview.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				int scrollY = view.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	/**
	 * Marks the instance as retained across the configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set between onStop and onDestroy during a configuration change, and cleared again in the
		// next onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Responds to the activation of an item on the action bar.
	 * @param item One of this menu's action bar items.
	 * @return True if the item was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				RepeatMode mode = RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				RepeatMode mode = RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				RepeatMode mode = RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
		else if (id == R.id.shuffle_mode_off) {
			ShuffleMode mode = ShuffleMode.SEQUENTIAL;
			setShuffleMode(mode, null);
		}
		else if (id == R.id.shuffle_mode_on) {
			ShuffleMode mode = ShuffleMode.SHUFFLE;
			setShuffleMode(mode, null);
		}
		else if (id == R.id.share) {
			// The share text is "listening to" plus the service's now-playing text, followed by
			// the track URI when it is remote. The app label is the fallback.
			String currentTrack = "";
			if (audioService != null && audioService.isPrepared()) {
				String textToShow = audioService.getNowPlayingText();
				if (textToShow != null && textToShow.length() > 0) {
					String str = getString(R.string.no_track);
					if (!textToShow.equals(str)) {
						currentTrack = getString(R.string.listening_to, textToShow);
					}
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isRemote()) {
					if (currentTrack.length() > 0) {
						currentTrack += " ";
					}
					currentTrack += item1.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				currentTrack = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (currentTrack.length() == 0) {
				String title = getString(R.string.listening_to,
						AppInfo.getAppName(this, defaultArtRes));
				currentTrack = title;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
			startActivity(intent);
			handled = true;
		}
		return (handled || super.onOptionsItemSelected(item));
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Saves the list position when the activity is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so restoreListPosition sees it after
		// recreation.
		saveListPosition();
		retainingConfig = false;
	}
	/**
	 * Reloads or expands the playlist when the activity restarts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio552991_PlaylistManager.readStatus(this);
			// An expanded playlist is expanded again on restart. A saved one is reloaded if it is
			// at most one day old, 86400000 ms.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Binds to the playback service and registers the broadcast receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the AudioService, if necessary.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the AudioCacheService.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Create and register the AudioServiceReceiver.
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
		// Create and register the ringtone receiver.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Create and register the PlaylistManager receiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio552991.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio552991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio552991.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.lagutherain.Audio552991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.lagutherain.Audio552991.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Update the seek bar for tracks in motion.
		updateSeekBar();
	}
	/**
	 * Disconnects from the playback service and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Save the playlist for next time.
		if (playlistExpandable) {
			if (!Audio552991_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// The cache sync task is cancelled so it cannot redraw the list after the activity stops.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from the Service if appropriate.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		// Unregister the AudioServiceReceiver, if necessary.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Unregister the ringtone receiver, if necessary.
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Unregister the PlaylistManager receiver, if necessary.
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Drop cached view references.
		titleView = null;
		seekBar = null;
		// Hide the Refresh action.
		hideRefreshAction();
	}
	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552991.PlaylistManager.action.SAVE", null,
				this, Audio552991_PlaylistManager.class);
		String filePath = "Audio552991_playlist.json";
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", filePath);
		// The intent carries only the file name, so the playlist to save is passed to the manager
		// first.
		Audio552991_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Shows a Toast with the given message.
	 * @param message The String to display.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One toast is reused, so quick mode changes replace its text instead of queueing new
			// toasts.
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
	 * Displays a dialog with a message and positive and negative
	 * button handlers.
	 * @param message The message to display.
	 * @param okayHandler The handler of both buttons.
	 * @param cancelHandler The handler of cancellation.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener okayHandler,
								   DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).
				setPositiveButton(android.R.string.ok, okayHandler).
				setNegativeButton(android.R.string.cancel, okayHandler).setOnCancelListener(cancelHandler).create().show();
	}
	/**
	 * Checks the storage permission, then sets the sound.
	 * @param soundType The request code: 1 ringtone, 2 notification, 3 alarm.
	 * @param id The menu item ID.
	 */
	private void checkPermissionThenSet(final int soundType, final int id) {
		// The request code equals the menu's sound code, 1, 2 or 3. Both fields stay set while a
		// permission request is outstanding, and are reset to -1 once it is handled or declined.
		permRequestCode = soundType;
		permRequestIndex = id;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio552991.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permRequestCode);
									break;
								default:
									// Any button other than the positive one drops the pending
									// request.
									permRequestCode = -1;
									permRequestIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permRequestCode = -1;
								permRequestIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permRequestCode);
			}
		}
		else {
			switch (soundType) {
			case 1:
				setAsSound(id, 1);
				break;
			case 2:
				setAsSound(id, 2);
				break;
			case 3:
				// The alarm request code 3 maps to sound type 4.
				setAsSound(id, 4);
				break;
			default:
				break;
			}
			permRequestCode = -1;
			permRequestIndex = -1;
		}
	}
	/**
	 * Asks the user to grant the permission to write system settings.
	 * @param soundType The request code: 1 ringtone, 2 notification, 3 alarm.
	 * @param id The menu item ID.
	 */
	private void requestSettingsPermissionThenSet(final int soundType, final int id) {
		permRequestCode = soundType;
		permRequestIndex = id;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
										int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The user grants this permission on a system screen. Request code 50
							// brings the result back to onActivityResult.
							Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.brirenex.lagutherain"));
							startActivityForResult(settingsIntent, 50);
							break;
						default:
							permRequestCode = -1;
							permRequestIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permRequestCode = -1;
						permRequestIndex = -1;
					}
				});
	}
	/**
	 * Returns whether the permission to write system settings has been granted.
	 * @return If permission granted returns true otherwise false.
	 */
	private boolean canWriteSettings() {
		// Before Android M there is no runtime check; the permission is granted at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * Handles results from subactivities.
	 * @param requestCode The original request code.
	 * @param resultCode The result code.
	 * @param data The data Intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// After the settings screen, the same sound request is retried, which then checks
				// the storage permission.
				if (permRequestCode != -1 && permRequestIndex != -1) {
					checkPermissionThenSet(permRequestCode, permRequestIndex);
				}
			}
			else {
				permRequestCode = -1;
				permRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Handles results from runtime permission requests.
	 * @param requestCode The original request code.
	 * @param permissions The permissions.
	 * @param grantResults The result code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4. An empty or denied result sets
		// nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permRequestIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permRequestIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permRequestIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, including codes this activity did not
		// issue.
		permRequestCode = -1;
		permRequestIndex = -1;
	}
	/**
	 * Returns whether external storage is available.
	 * @return True if external storage is present and mounted; false, otherwise.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Does nothing when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint() {}
	/**
	 * Sets the content view for the current instance.
	 */
	@Override
	protected void setContentView() {
		int layoutResId = R.layout.audio_main;
		setContentView(layoutResId);
	}
	/**
	 * Applies the toolbar swatch colors to the music controls.
	 * @param primaryColor The background color, or -1.
	 * @param secondaryColor The control color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// A primary color of -1 leaves the control background as it is.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(secondaryColor);
	}
	/**
	 * Indicates whether to handle custom window color.
	 * @return True if the activity handles its own window color, otherwise false.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Indicates whether the toolbar should be enabled.
	 * @return True if toolbar is enabled, false otherwise.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Returns whether the parent view is reachable.
	 * @return True if the parent view is reachable; false, otherwise.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	/**
	 * Ensures the destruction of AsyncTasks.
	 */
	@Override
	public void onDestroy() {
		// Cancel and discard the running track info task, if any.
		if (trackInfoTask != null) {
			// The running track-info task is cancelled and its item dropped, so no callback acts
			// on a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		if (blinkController != null) {
			blinkController.stop();
		}
		// Also, release the service.
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Loads the advertisements once they are due.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Set the advertisements.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}
	/**
	 * The view displayed inside the track information dialog.
	 */
	private View trackInfoView;
	/**
	 * Stored track title for the track information dialog.
	 */
	String trackInfoTitle;
	/**
	 * Stored track album for track information dialog.
	 */
	String trackInfoAlbum;
	/**
	 * Stored track artist for track information dialog.
	 */
	String trackInfoArtist;
	/**
	 * Stored track year for track information dialog.
	 */
	String trackInfoYear;
	/**
	 * Stored shoutcast information for the track information dialog.
	 */
	String trackInfoShoutcast;
	/**
	 * Stored track description for the track information dialog.
	 */
	String trackInfoDescription;
	/**
	 * The stored scroll y value.
	 */
	int trackInfoScrollY;
	/**
	 * Whether to start the refresh progress when the action is ready.
	 */
	boolean progressStartPending = false;
	/**
	 * Whether to enable the refresh item.
	 */
	private boolean refreshNeeded = false;
	/**
	 * The last stream URL whose information could not be read.
	 */
	volatile String lastBadHtml = null;
	/**
	 * Used to store the last screen rotation.
	 */
	int lastRotation = -1;
	/**
	 * Displays the track information dialog.
	 * @param audioItem The audio item to display.
	 * @param metadata The metadata to display.
	 */
	void showTrackInfo(final AudioItem audioItem,
					   final StreamMetadata metadata) {
		// The task and item are cleared at once; the dialog changes are posted to the handler's
		// main thread.
		clearTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the information dialog is shown.
					removeDialog(3);
					// Without metadata only the item title is shown and the stream section stays
					// empty.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else {
						// Build the shoutcast metadata info string.
						String newline = System.getProperty("line.separator");
						trackInfoTitle = audioItem.title;
						// The song title goes below the item title after a blank line, for example
						// "Radio", an empty line, then "Song".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle += newline +
									newline + metadata.getSongTitle();
						}
						// The stream text is the status line, then current and unique listeners,
						// peak listeners, maximum listeners and bitrate, one per line.
						String statusText = getString((metadata.status != 0)?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						trackInfoShoutcast = statusText + newline +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) + newline +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners) + newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					updateTrackInfoViews();
					showingTrackInfo = true;
					prepareTrackInfoDialog();
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}
	/**
	 * Forgets the finished track information request.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingItem = null;
	}
	/**
	 * Readies the track information dialog to open at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
	/**
	 * Returns whether the URL differs from the last one that failed.
	 * @param html The url to be fetched.
	 * @return True if the url is not null and not the last failed one.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;
		// A null URL is never new, so it is never fetched.
		if (html != null && !html.equals(this.lastBadHtml)) {
			isNew = true;
		}
		return isNew;
	}
}
