/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService and per-track download state through a bound
 * AudioCacheService. The list is built directly from resource arrays, or, when it is expandable,
 * it is loaded, expanded and saved by Audio552697_PlaylistManager, which reports back through
 * local broadcasts. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves the list, unbinds and unregisters them, so the screen reacts to service events only
 * while started. The playlist field is reconciled with the service's list on connect, on load or
 * expand broadcasts and before each play request, and shuffle and repeat modes persist in shared
 * preferences. Row context menus set tracks as ringtone, notification or alarm sounds after two
 * permission steps, share them, download them, or show a track info dialog fed by background
 * tasks.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own listener for the control buttons and for PlaylistAdapter, so row taps
 * arrive in onItemClick and row long presses in onCreateItemContextMenu, while the chosen menu
 * entries come back through onContextItemSelected.
 */
public class Audio552697 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debug = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	/**
	 * -1 marks it as unset; onCreate then fills it from AppInfo.getAppNameResId, and the share
	 * actions pass it to AppInfo.getAppName when they have no track text to send.
	 */
	int accentColor = -1;
	/**
	 * Holds the text last passed to setTrackTitleText, even when the title view could not be
	 * found. It is compared with the no_track string to decide whether to overwrite or blank the
	 * title, and it survives recreation through the "StatusText" key.
	 */
	private String statusText;
	private PlaylistLoader cacheSession;
	private boolean cacheBound;
	/**
	 * Bound in onStart and unbound in onStop on every start and stop cycle, with no bound check
	 * before unbinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder; any other binder type makes this cast throw
			// ClassCastException.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// selectCache runs before mergeAndDelete, so the merge is asked for after the shared
			// "audio_cache.dat" name has been selected and is given this activity's own cache file
			// name.
			String folder = "audio_cache.dat";
			audioCacheService.selectCache(folder);
			audioCacheService.mergeAndDelete("Audio552697_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag and cacheSession change here; audioCacheService keeps its reference,
			// and the rest of the class tests audioCacheService for null rather than cacheBound.
			cacheBound = false;
			cacheSession = null;
		}
	};
	
	/**
	 * The running cache check, if any; onStop cancels it and drops the reference so its result is
	 * not applied after the screen stops.
	 */
	private CacheRefreshTask cacheTask;
	/**
	 * Created in onCreateDialog for dialog 2; updateTrackInfoViews does nothing while it is null,
	 * and onSaveInstanceState reads the dialog's scroll offset from it.
	 */
	private View trackInfoView; // view for track info dialog
	int trackInfoScrollY; // scroll position for track info dialog

	String trackTitle; // title of selected track
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Set by the track info context menu entry just before showDialog(3), read by onPrepareDialog
	 * to pick the info task, saved as a parcelable across recreation and cleared by
	 * clearTrackInfo, by cancelling the progress dialog and by onDestroy.
	 */
	AudioItem pendingItem; // when getting track info
	TrackInfoTask infoTask; // for retrieving track info
	/**
	 * Volatile because it can be written outside the main thread while isNewHtml reads it;
	 * isNewHtml skips a new metadata fetch when a live stream's uri equals this value. It is saved
	 * under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml; // most recent stream url with no metadata

	/**
	 * Restored from the saved state, or recomputed from the track type and file arrays in
	 * onCreate; onRestart and onStop act only when it is true.
	 */
	private boolean playlistExpandable; // if playlist can be expanded
	private boolean playFirstPending; // if a track should be started when service is ready
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which the framework calls during a
	 * configuration change, and reset in onPause.
	 */
	private boolean retainingInstance; // set while the activity is being recreated for a configuration change
	protected RecyclerView recyclerView; // fast list view
	protected LinearLayoutManager layoutManager; // linear layout model for list view
	private MenuItem refreshItem; // menu item for refreshing playlist
	/**
	 * Set when showRefreshAction runs before the options menu exists, so that onCreateOptionsMenu
	 * starts the refresh animation once refreshItem is available; hideRefreshAction clears it.
	 */
	private boolean startProgressWhenReady; // if refresh action should start rotating when initialized
	private boolean needRefresh; // if app contains refreshable content
	boolean showingTrackInfo; // if showing track info dialog
	private Playlist playlist; // tracks playlist
	private SeekBar seekBar; // progress bar
	private TextView currentTimeView; // current time
	private TextView totalTimeView; // total time
	private TextView titleView; // track title
	private ImageButton playButton; // play button
	private ImageButton pauseButton; // pause button
	/**
	 * Both colors start at the same fixed value and are replaced by applyThemeColors, first from
	 * onCreate and again when the toolbar swatch is ready.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm, the same numbers used as the context
	 * menu group ids and as permission request codes; -1 means no request is waiting. The track
	 * index beside it is kept for the same span and reset to -1 together with it.
	 */
	private int pendingSoundType = -1; // sound type if an external storage permission request is pending
	private int pendingTrackIndex = -1; // playlist index of track waiting for external storage permission grant
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM; // stream player
	private Toast toast = null; // display messages
	/**
	 * serviceBinding is raised when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still in flight is undone too.
	 */
	private boolean serviceBound = false; // if media service is bound
	private boolean serviceBinding = false; // if media service is binding
	private AudioService audioService; // background service with MediaPlayer
	private AudioCacheService audioCacheService;	// background service with caching

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean blinkVisible = false; // for blinking seek position text
	/**
	 * Created with the activity, so it posts to the looper of the thread that constructs it;
	 * showTrackInfo relies on it to move dialog work onto that thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1; // current display rotation
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start so
	 * recreation does not replay it. It is consumed, and reset to -1, by whichever of
	 * onServiceConnected or refreshRecyclerView first finds both the list and the service ready.
	 */
	private int autoPlayTrack = -1; // which track should be played when playlist finishes loading
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs when the player service binds, which can happen from onStart or from playTrackAt
		// when the service was unbound.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// The controls are synced before the list reconciliation below, so they reflect the
			// service's state as soon as the binding exists.
			refreshPlaybackUi();

			// When the service is paused on this screen's list, the current time starts blinking,
			// the same cue the paused broadcast gives.
			if (audioService != null) {
				if (isCurrentTrackPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// Reconciles the two lists. A missing or empty service list is replaced by ours. A
			// service list with our id replaces our instance, so the activity, the adapter
			// and the service then share one object and its current index. A different list is
			// left with the service.
			if (playlist != null && audioService != null) {
				Playlist service = audioService.getPlaylist(); // might be null

				if (service == null || service.size() == 0) {
					audioService.setPlaylist(playlist);
					// Every hand-over in this class sets startPosition to 0 right after setPlaylist.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(service)) {
					playlist = service;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.setPlaylist(service);
					}
				}

				// A requested start track wins over a pending first-track start, and both flags
				// are cleared so the track is started once; for example autoPlayTrack 3 plays
				// index 3 and playFirstPending is dropped.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrackAt(0);
					playFirstPending = false;
				}
			}

			// The indicators are redrawn after binding because getShuffleMode and getRepeatMode
			// can fall back to service values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService keeps its reference after the disconnect; only the flag tells onStart
			// that a new bind is needed.
			serviceBound = false;
		}
	};
	
	/**
	 * Each tick flips the current time view between visible and invisible, giving the blinking
	 * paused display; resetTimeDisplay stops it and leaves the view visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Reschedules itself every 1000 ms while the service is playing, so the seek bar follows
	 * playback; it stops when the service is not playing, when the service is null or when the
	 * seek bar is gone. refreshPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getCurrentPosition();

				// A position of -1 shows "0:00" instead of a formatted time.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(formatSeekTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// A stopped or paused player ends the loop here; refreshPlaybackUi starts it again
				// when playback resumes.
				if (!audioService.isPlaying()) {
					return;
				}

				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * For example, title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)";
	 * with only an album the result is "Song (Album)". A missing title falls back to the uri
	 * alone, and the other fields are ignored. The result goes through the listening_to format,
	 * and is empty for a null item or one with neither title nor uri.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title == null || title.length() <= 0) {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";

					if (hasArtist) {
						text += artist;

						if (hasAlbum) {
							text += ", " + album;
						}
						
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}

					text += ")";
				} else {
					text = title;
				}

				// A remote item also gets its uri appended after a space, so shared text carries
				// the stream location; a local item gets only the title part.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.uri;
				}
			}
		}

		// The listening_to format is applied only to non-empty text, so callers test for the empty
		// string to choose their fallback text.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Registered in onStart for the ringtone-set and error actions from SetRingtoneService; both
	 * actions are matched but nothing further is done for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results for the LOAD and EXPAND requests started by
	 * loadPlaylist and expandPlaylist; loaded and expanded lists replace the field playlist, keep
	 * the current shuffle and repeat modes and are handed to the player service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// restore previous shuffle/repeat mode
				boolean playWhenReady = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the playlist field is replaced, because the new list
				// arrives with its own modes and getRepeatMode and getShuffleMode may fall back to
				// the field.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				// The manager hands the list over through its static current playlist, not through
				// the intent.
				Playlist loadedList = Audio552697_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;

					// Set repeat and shuffle modes
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					
					// applyLoadedPlaylist keeps the service's current track position in the new
					// list before the adapter is refreshed and the indicators are redrawn.
					applyLoadedPlaylist(playlist);
					refreshRecyclerView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only the loaded case saves here; the expand path asks the manager to save
					// after expanding, through the SAVE_AFTER_EXPANDING extra in expandPlaylist.
					savePlaylist();

					// playWhenReady was computed against the old list, so the service takes the
					// new list only if it held no list or held this same playlist before the swap.
					if (playWhenReady) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					
					if (audioService != null) {
						if (isCurrentTrackPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// start to loading and parsing the playlist
				expandPlaylist();
			} else if ("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// refresh list
				boolean playWhenReady = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist expandedList = Audio552697_PlaylistManager.getCurrentPlaylist();
				
				if (expandedList != null) {
					playlist = expandedList;
					// Set repeat and shuffle modes
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					
					applyLoadedPlaylist(playlist);
					refreshRecyclerView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Same hand-over as for a loaded list, without saving, because the manager
					// saves after it expands.
					if (playWhenReady) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh animation stops even when the manager reported no list.
				hideRefreshAction();
			} else if ("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is converted with PlaylistStatus.valueOf, which throws
				// IllegalArgumentException for a name that is not a constant; only ERROR_EXPANDING
				// stops the refresh animation.
				String statusStr = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");

				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch(status) {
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
	 * Hands a freshly loaded or expanded list to the bound service while keeping the service's
	 * place in it. It does nothing when the service is unbound or list is null. If the service
	 * holds a different list (isSamePlaylist false), it keeps playing that list and nothing is handed
	 * over.
	 */
	private void applyLoadedPlaylist(Playlist list) {
		if (audioService == null || list == null) {
			return;
		}

		// With no list in the service, the code below is skipped and the new list is handed over
		// as it is.
		Playlist currentList = audioService.getPlaylist();

		if (currentList != null) {

			// Callers assign the new list to the playlist field before calling, so this tests
			// whether the service already holds that very list; if it does, no index search is
			// needed.
			boolean sameAsCurrent = currentList.isIdentical(playlist);

			if (!sameAsCurrent) {
				if (!currentList.isSamePlaylist(list)) {
					return;
				}

				// The service list's own index is kept only when it still points at the item the
				// service is playing; otherwise the playing item is looked up in the new list
				// first by item, then by uri.
				int currentIndex = currentList.getCurrentIndex();
				boolean sameItem = currentIndex != -1 && AudioItem.areSame(currentList.getItem(currentIndex),
					audioService.getCurrentItem());

				if (!sameItem) {
					// find matching item
					AudioItem item = audioService.getCurrentItem(); // track (from a different list)
					// For example, if the service plays an item at index 4 of its old list and the
					// new list holds it at index 2, currentIndex becomes 2; if neither lookup
					// finds it, currentIndex stays -1.
					currentIndex = (item == null) ? -1 : list.indexOf(item);
					
					if (currentIndex == -1) {
						currentIndex = (item == null) ? -1 : list.indexOfUri(item.uri);
					}
				}
				
				// An index that is invalid for the new list, such as -1, leaves the new list's
				// current index unchanged.
				if (list.isValidIndex(currentIndex)) {
					list.setCurrentIndex(currentIndex);
				}
			}

			// The player state is copied so the new list reports the same state as the service
			// when saved or displayed.
			list.playerState = audioService.getState();
		}

		// Every hand-over ends by resetting startPosition to 0, as elsewhere in this class.
		audioService.setPlaylist(list);
		audioService.startPosition = 0;
	}

	/**
	 * Second permission step for setting a sound, after canWriteSettings: it needs
	 * WRITE_EXTERNAL_STORAGE. The sound type doubles as the request code, so
	 * onRequestPermissionsResult can map codes 1, 2 and 3 back to a ringtone type, using the
	 * pending track index kept here.
	 */
	private void setSoundWithPermission(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		// Every exit path clears the pending fields except a permission request still in flight,
		// whose result handler clears them.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested again after confirmation.
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingSoundType when the button is pressed, so it uses
								// the value stored on entry unless another request has replaced it
								// meanwhile.
								ActivityCompat.requestPermissions(Audio552697.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingSoundType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			}
		} else {
			// Permission already granted: 1, 2 and 3 map to the RingtoneManager ringtone,
			// notification and alarm types; any other value sets nothing.
			switch(soundType) {
				case 1:
					setSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks every track of the activity's playlist against the cache service on a background
	 * thread, fixing cached flags and download states and marking the current track's play state.
	 * It reads the activity's fields directly, so activity must be assigned before execute, and
	 * onStop cancels it.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio552697 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			AudioCacheService service;
			boolean changed = false;

			// With no playlist or no cache service nothing is checked and the result stays false.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					service = activity.audioCacheService;
				}
			} else {
				// Both settings are read once per run, so a change made during the loop applies to
				// the next run.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another list, an empty item stands in for the playing
					// item, so comparisons against this list's items do not match the other list's
					// track.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);

						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean samePlayingItem = item.isSameAs(playingItem);

						// Only uris the cache service knows are verified; the play-state update
						// further down also runs for uris it does not know.
						if (activity.audioCacheService.hasItem(uri)) {
							// verify local path
							CacheItem stats = activity.audioCacheService.getCacheItem(uri);

							// A cached entry keeps its flag only while caching is enabled and its
							// file exists at the service's path; otherwise the flag is cleared.
							if (stats.cached) {
								boolean validPath = false;

								if (cacheEnabled && activity.audioCacheService != null) {
									if (stats.fileName != null && stats.fileName.length() > 0) {
										String path = activity.audioCacheService.getItemPath(stats.fileName);
										File file = new File(path);

										if (file.exists()) {
											validPath = true;
										}
									}
								}

								if (!validPath) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (stats.state == CacheItem.CacheState.DOWNLOADED) {
								boolean validPath = false;

								if (cacheEnabled && activity.audioCacheService != null) {
									if (stats.fileName != null && stats.fileName.length() > 0) {
										String path = activity.audioCacheService.getItemPath(stats.fileName);
										File file = new File(path);

										if (file.exists()) {
											validPath = true;
										}
									}
								}

								if (validPath) {
									activity.audioCacheService.setItemFlag(uri, true); // update keep flag only
								} else {
									// set to invalid state
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState status = stats.state;

							// Queued entries start downloading only when auto download is on and
							// the track is downloadable and not a live stream. Entries still
							// marked playing or streaming that are not the service's current track
							// in this list are set to STOPPED.
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								// start downloading items marked for automatic download
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadItem(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !samePlayingItem)) {
								// set to stopped state if not the current track
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current track in this list takes its status from the
						// player: STREAMING or PLAYING while playing, PAUSED while paused, with no
						// change when stopped.
						if (playingThisPlaylist) {
							if (samePlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the file checks run; play states are left as
					// they are.
					int count = activity.playlist.size();

					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);

						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem stats = activity.audioCacheService.getCacheItem(uri);

							if (stats.cached) {
								boolean validPath = false;

								if (cacheEnabled && activity.audioCacheService != null) {
									if (stats.fileName != null && stats.fileName.length() > 0) {
										String path = activity.audioCacheService.getItemPath(stats.fileName);
										File file = new File(path);

										if (file.exists()) {
											validPath = true;
										}
									}
								}

								if (!validPath) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (stats.state == CacheItem.CacheState.DOWNLOADED) {
								boolean validPath = false;

								if (cacheEnabled && activity.audioCacheService != null) {
									if (stats.fileName != null && stats.fileName.length() > 0) {
										String path = activity.audioCacheService.getItemPath(stats.fileName);
										File file = new File(path);

										if (file.exists()) {
											validPath = true;
										}
									}
								}

								if (validPath) {
									activity.audioCacheService.setItemFlag(uri, true); // update keep flag only
								} else {
									// set to invalid state
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object changed) {
			// Runs on the main thread; rows are redrawn only when something changed and the task
			// was not cancelled.
			if (!isCancelled() && (Boolean)changed && activity.recyclerView != null) {
				// refresh list
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON list; maxAgeMillis goes along as an extra.
	 * onCreate passes 0 while track info is shown or being fetched and one day otherwise, and
	 * onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// start Audio552697_PlaylistManager and try to load the playlist
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552697.PlaylistManager.action.LOAD", null, this, Audio552697_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552697_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Handles the player service's state, position, now-playing text and error broadcasts while
	 * the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped unless this screen's list is the one the service holds,
			// so events for a list shown elsewhere do not touch these controls.
			if (!isCurrentTrackPlaying()) {
				return;
			}

			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				// A missing state extra makes valueOf throw NullPointerException, and an unknown
				// name throws IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch(state) {
					// Preparing resets the seek bar and time to zero and shows the pause button,
					// since updatePlayPauseButtons(true) counts this list as playing.
					case Preparing:
						// Player has reset and is preparing
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeDisplay();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					// refreshPlaybackUi reads the duration and restarts the once-a-second progress
					// updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeDisplay();
						break;
					// The pause button gives way to play and the current time starts blinking
					// until resetTimeDisplay stops it.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
					// The title is blanked only when it shows something other than the no_track
					// text.
					case Stopped:
						// Player has stopped
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						resetTimeDisplay();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					default:
						break;
				}

				// Redraws every row so the highlighted track and its icons follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					// highlight current track and show correct play/pause/stop icon
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing, which shows "0:00".
				if (seekBar != null) {
					int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatSeekTime(position));
				}
			} else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track text; while the service is stopped, real text is
				// blanked unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitleText(text);
			} else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title as it is.
				String msg = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");

				if (msg != null) {
					setTrackTitleText(msg);
				}
			}
		}
	}

	/**
	 * Ignores every broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Shows exactly one of play and pause, lazily looking up each button. Pause shows only when
	 * the caller reports a prepared player and this list is the service's list.
	 */
	private void updatePlayPauseButtons(boolean playerPrepared) {
		boolean playing = playerPrepared && isCurrentTrackPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the control colors from an accent, or from the toolbar theme's primary text color when
	 * the accent is -1. If that theme attribute does not resolve, the active color keeps its
	 * previous value. The inactive color is derived from the active one through the theme and
	 * tints the shuffle and repeat indicators until updateShuffleIndicator and
	 * updateRepeatIndicator recolor them.
	 */
	private void applyThemeColors(int accent) {
		// set active color while playing/paused
		if (accent == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (theme != 0) {
				this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			this.activeColor = accent;
		}

		// set inactive color while stopped
		this.inactiveColor = this.activeColor;
		// With no toolbar theme the inactive color equals the active one, so the indicators look
		// the same in both modes.
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (theme != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
		}

		// set control button colors
		ImageView play = (ImageView)findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		
		if (pause != null) {
			pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.activeColor);
		}

		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.activeColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		
		if (prev != null) {
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.activeColor);
		}
	}
	
	/**
	 * True when there is no TelephonyManager at all or the device reports a phone type; only false
	 * for a device without a phone radio, which hides and blocks the ringtone action.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Receives the play, pause, stop, previous, next, shuffle and repeat buttons registered in
	 * onCreate; a null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play hands the current list to the service and starts the track at the list's current
		// index, or at 0 when there is no list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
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
			// While the service holds this list, previous goes to the service; otherwise only this
			// list's current index moves and the rows are redrawn to move the highlight, without
			// starting playback.
			if (isCurrentTrackPlaying()) {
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
			if (isCurrentTrackPlaying()) {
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
			// SEQUENTIAL switches to SHUFFLE and any other mode switches back to SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch(repeatMode) {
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
	 * Clears the request state at once, then shows the result dialog through the handler, so
	 * listeners can call this from any thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
		clearTrackInfo();

		if (handler != null) {
			// On the handler thread: drop the progress dialog 3, fill the fields, fill the views
			// if they exist, reset the scroll and show dialog 2, whose onPrepareDialog fills the
			// views again.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, meta);
					updateTrackInfoViews();
					showingTrackInfo = true;
					prepareTrackInfoDialog();
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/** Forgets the finished track info request. */
	void clearTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/** Readies the track info dialog to open at the top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the dialog fields for one track; artist, album and year are always blanked here, so
	 * their sections are hidden by updateTrackInfoViews.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata streamMeta) {
		String newline = System.getProperty("line.separator");
		// Metadata counts as a stream only when it is not null and is not the same object as
		// StreamMetadata.empty(), which is what callers pass when no fetch was made.
		boolean isStream = streamMeta != null && streamMeta != StreamMetadata.empty();

		if (isStream) {
			// A non-empty stream song title is placed two line breaks below the item title; the
			// status, listener, peak, maximum and bitrate lines follow in trackShoutcast.
			trackTitle = streamMeta.getSongTitle().length() > 0 ? item.title + newline + newline + streamMeta.getSongTitle() : item.title;
			trackShoutcast =
				getString(streamMeta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
				getString(R.string.metadata_current_listeners, streamMeta.currentListeners, streamMeta.uniqueListeners) + newline +
				getString(R.string.metadata_peak_listeners, streamMeta.peakListeners) + newline +
				getString(R.string.metadata_max_listeners, streamMeta.maxListeners) + newline +
				getString(R.string.metadata_bitrate, streamMeta.bitrate);
		} else {
			trackTitle = item.title;
			trackShoutcast = "";
		}

		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Applies the mode to both this list and the service's list, redraws the indicator, stores the
	 * mode name under "PLAYLIST_MODE" for loadShuffleMode, and shows msg when it is not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service list may differ from this one, so it gets the mode on its own.
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

		if (serviceList != null) {
			serviceList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// check whether serviceList still matches playlist (in which case, don't reshuffle it)
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// save the new shuffle mode for later
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null) {
				// commit writes synchronously, so the next getShuffleMode call already sees the
				// new mode.
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Redraws the shuffle button: the sequential icon dimmed for SEQUENTIAL, the current icon in
	 * the active color for SHUFFLE.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);

		if (button != null) {
			Drawable drawable;
			int color;

			// Only SEQUENTIAL and the fallback case reset the drawable; SHUFFLE keeps whatever
			// icon is present.
			switch(mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			return;
		}
	}

	/**
	 * Tells the service first, then this list, then redraws the indicator and stores the mode name
	 * under "REPEAT_MODE" for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Redraws the repeat button: the plain icon dimmed for OFF, the plain icon active for
	 * ALL_TRACKS, the repeat-one icon active for ONE_TRACK.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);

		if (view != null) {
			Drawable drawable;
			int color;

			switch(mode) {
				case OFF:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					color = inactiveColor;
					break;
				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					// The colorPrimary filter set here is replaced by the active-color filter
					// applied after the switch.
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					view.setImageDrawable(drawable);
					color = activeColor;
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * For example, with lastBadHtml null any non-null uri counts as new, and a null uri never
	 * does.
	 */
	private boolean isNewHtml(String streamHtml) {
		// don't try to get metadata if the HTML hasn't changed since the last attempt
		return streamHtml != null && !streamHtml.equals(lastBadHtml);
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text is kept for
	 * saving and for later comparisons.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Checks that external storage is mounted, the index is valid, the track is not a live stream
	 * and, for ringtones, that the device has telephony; only then starts SetRingtoneService with
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setSoundForTrack(int index, int type) {
		if (Audio552697.canStoreRingtoneOnExternal()) {
			// Get selected track
			AudioItem item = null;
			
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getSoundTypeName(type);
						String msg = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(Audio552697.this, msg, Toast.LENGTH_LONG).show();
					} else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio552697.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service reports back through the RINGTONE_SET and ERROR broadcasts
						// that SetRingtoneReceiver listens for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio552697.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio552697.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(Audio552697.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Storage counts as usable only in the mounted state; a read-only or removed card blocks
	 * setting sounds.
	 */
	private static boolean canStoreRingtoneOnExternal() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Publishes this list through the manager's static current playlist before starting the SAVE
	 * request, so the service saves this list to the same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552697.PlaylistManager.action.SAVE", null, this, Audio552697_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552697_playlist.json");
		Audio552697_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// try again to show the banner ad
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service. It looks the seek
	 * bar up again on each call and stops early without one.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar == null) {
			return;
		}

		// Only when this list is the service's list do the controls show service data; otherwise
		// the else branch resets them to the no_track state.
		if (audioService != null && isCurrentTrackPlaying()) {
			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				
				// The service's now-playing text replaces the title only when nothing or no_track
				// is shown, so an error message or stream title already there is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getNowPlayingText());
				}

				String currentTime;
				int position = audioService.getCurrentPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					currentTime = formatSeekTime(position);
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				
				setCurrentTimeText(currentTime);

				String totalTime;
				int duration = audioService.getDuration();

				if (duration != -1) {
					totalTime = formatSeekTime(duration);
				} else {
					totalTime = "0:00";
				}
				
				setTotalTimeText(totalTime);

				// The progress loop is started only while playing; a paused player keeps its
				// static position.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A new listener is installed on each call; it forwards user drags to the service.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
					// user has changed position
					if (!fromUser) {
						// don't seek if progressUpdater is changing the progress bar
						return;
					}
					
					if (audioService == null) {
						return;
					}
					
					// Seeking is sent only for this list's own player; the time text still follows
					// the drag.
					if (isCurrentTrackPlaying()) {
						audioService.seekTo(position);
					}
					
					setCurrentTimeText(formatSeekTime(position));
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
					// we don't handle this message
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
					// we don't handle this message
				}
			});
			
			// The button state follows isPlaying, so a prepared but paused player shows the play
			// button.
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// The service is unbound, null or holding another list, so everything reverts to the
			// idle display.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			resetTimeDisplay();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The menu item id carries the track index and the group id picks the action: 1 to 3 set
	 * sounds, 4 shares, 6 shows info, 11 downloads then plays, 12 downloads, 13 cancels a
	 * download, 19 deletes the cached file, 14 and 15 play, 18 resets the saved position, 16
	 * pauses and 17 stops.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		
		switch(item.getItemId()) {
			case -1:
				// cancel
				return super.onContextItemSelected(item);
			default:
				int index = item.getItemId();

				// Groups other than those listed go to the superclass, and everything handled here
				// returns true.
				switch(item.getGroupId()) {
					case 1:
						if (ringtoneMenuEnabled) {
							// Setting a sound needs the system write-settings grant first; without
							// it the choice is held as pending and resumed from onActivityResult.
							if (canWriteSettings()) {
								setSoundWithPermission(1, index);
							} else {
								requestWriteSettingsPermission(1, index);
							}
						}
						break;
					case 2:
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(2, index);
							} else {
								requestWriteSettingsPermission(2, index);
							}
						}
						break;
					case 3:
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(3, index);
							} else {
								requestWriteSettingsPermission(3, index);
							}
						}
						break;
					case 4:
						if (shareMenuEnabled) {
							if (playlist != null) {
								AudioItem share = playlist.getItem(index);

								if (share != null) {
									// With no usable title or uri the share text falls back to the
									// app name.
									String text = buildNowPlayingText(share);

									if (text.length() == 0) {
										text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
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
					case 6:
						if (playlist != null) {
							final AudioItem info = playlist.getItem(index);
							
							if (info != null) {
								// showDialog(3) shows the progress dialog, whose onPrepareDialog
								// starts the info task for this pending item.
								pendingItem = info;
								showDialog(3);
							}
						}
						break;
					case 11:
						if (playlist != null) {
							AudioItem download = playlist.getItem(index);
							
							if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
								// Two separate request codes keep the play PendingIntent and the
								// playlist-load PendingIntent from being taken as one and the
								// same.
								int requestCode = RequestCodes.next();
								Playlist provider = playlist;
								String title = download.title;

								// intent that plays the track once it has been downloaded
								Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

								if (provider != null) {
									playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", provider.id);
								}

								playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio552697_PlaylistManager.getActionPrefix());
								
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
								}

								// A load PendingIntent for the saved playlist travels inside the
								// play intent, together with the track index, playlist id, manager
								// prefix and title.
								Intent load = Audio552697_PlaylistManager.createLoadIntent(this, "Audio552697_playlist.json");
								PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), load, 0);
								playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", loadIntent);

								// The PendingIntent is given to the cache service's download; with
								// no bound cache service, the same download request is sent as a
								// DOWNLOAD intent with AUTOPLAY set.
								PendingIntent intent2 = PendingIntent.getService(this, requestCode, playIntent, 0);

								if (intent2 != null) {
									if (audioCacheService != null) {
										audioCacheService.download(download.uri, false, true, intent2);
									} else {
										intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", download.uri);
										intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
										intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", intent2);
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
							AudioItem download = playlist.getItem(index);

							if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
								// Without a bound cache service the download goes as an intent
								// with AUTOPLAY false; with one, downloadItem is called directly.
								if (audioCacheService == null) {
									intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", download.uri);
									intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									audioCacheService.downloadItem(download.uri);
								}
							}
						}
						break;
					case 13:
						if (playlist != null && audioCacheService != null) {
							AudioItem stop = playlist.getItem(index);

							if (stop != null) {
								// Cancelling needs a bound cache service; otherwise the choice
								// does nothing.
								audioCacheService.cancelDownload(stop.uri);
							}
						}
						break;
					case 19:
						if (playlist != null) {
							AudioItem delete = playlist.getItem(index);

							if (delete != null) {
								String uri = delete.uri;

								// Deleting uses the bound service when present, or a DELETE intent
								// for the uri.
								if (audioCacheService != null) {
									audioCacheService.deleteItem(uri);
								} else {
									intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", uri);
									startService(intent);
								}
							}
						}
						break;
					case 14:
					case 15:
						// Playing from the menu takes the same path as tapping the row.
						playTrackAt(index);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					case 18:
						boolean changed = false;

						if (audioService != null && playlist != null) {
							// For the service's current track, the player also seeks to 0 besides
							// clearing the cached position; for any other track only the cached
							// position is reset, which needs the cache service.
							boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentIndex = isCurrentList && playlist.isCurrentIndex(index);

							if (isCurrentIndex) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								
								if (audioCacheService != null) {
									// update cache
									String resetUri = playlist.getUri(index);
									int resetSeekPos = 0;
									audioCacheService.setItemInt(resetUri, resetSeekPos);
								}

								changed = true;
							} else {
								if (audioCacheService != null) {
									String resetUri = playlist.getUri(index);
									int resetSeekPos = 0;
									audioCacheService.setItemInt(resetUri, resetSeekPos);
									changed = true;
								}
							}

							if (changed) {
								// refresh list
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 16:
						if (audioService != null && playlist != null) {
							// check that the current list is displayed
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								// Pause and stop apply only when the chosen row is the current
								// track of the list the service holds.
								if (playlist.isCurrentIndex(index)) {
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
									intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
						break;
					case 17:
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(index)) {
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
									intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
				break;
		}
		
		return  true;
	}

	@Override
	protected boolean isParentReachable() {
		// Defers to the shared parent checker with the "material" name.
		return parentChecker.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552697_activity_title);
    }
	
	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the activity
	 * preferences used for list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns OFF when no mode is stored, so the playlist and service fallbacks are
	 * reached only if the preferences object is null; the shuffle reader below works the same way.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();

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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();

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

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			// A stored value that is not a RepeatMode name makes valueOf throw
			// IllegalArgumentException.
			String value = prefs.getString("REPEAT_MODE", repeatMode.name());
			return Playlist.RepeatMode.valueOf(value);
		}
		
		return null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", shuffleMode.name()));
		}
		
		return null;
	}

	private void restoreScrollPosition() {
		// Reads the first visible row saved by saveListState, defaulting to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE); // activity preferences

		if (prefs != null) {
			int topPosition = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topPosition);
			}
		}
	}

	private void saveListState() {
		if (layoutManager == null) {
			return;
		}

		// The first fully visible row is saved; when none is fully visible, row 0 is saved. The
		// list's player state and current index are stored alongside it.
		int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (topPosition == RecyclerView.NO_POSITION) {
			topPosition = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE); // activity preferences
		
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor ed = prefs.edit();
		
		if (ed == null) {
			return;
		}

		ed.putInt("listIndex", topPosition);
		
		if (playlist != null) {
			ed.putString("playerState", playlist.playerState.name());
			ed.putInt("currentTrack", playlist.getCurrentIndex());
		}

		ed.commit();
	}

	private boolean canWriteSettings() {
		boolean result = true;

		// Before Android 6.0 the settings grant is not needed and this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Explains why the write-settings grant is needed; OK opens the system settings screen for
	 * this package with request code 50, and onActivityResult resumes the pending sound request
	 * from there.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		// showConfirmDialog displays an "OK" button that links to the permission activity for WRITE_SETTINGS
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				Uri uri;

				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri limits the settings screen to this app.
						uri = Uri.parse("package:com.brirenex.lagutherain");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, okListener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both OK and Cancel; it tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * One Toast is created and reused, so a new message replaces the shown text instead of
	 * queueing another toast.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Negative adapter positions are ignored; any other row starts playback through playTrackAt.
	 */
	@Override
	public void onItemClick(int position) {
		// play track
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds entries only for a valid row; each entry's item id is the row index, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			// no track selected
			return;
		}

		final int index = position;
		
		if (playlist != null) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				// there is a selected item
				String titleText = item.title;
				menu.setHeaderTitle(titleText);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with telephony; notification, alarm and
			// share depend only on their menu flags.
			if (ringtoneMenuEnabled && isTelephonyAvailable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request 50 comes back from the write-settings screen; if the grant now holds, the pending
	 * sound request continues into the storage permission step, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		switch (request) {
			case 50:
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingSoundType, pendingTrackIndex);
					}
				} else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(request, result, data);
	}

	/**
	 * Codes 1 to 3 come from setSoundWithPermission; a grant sets the pending track as that sound
	 * type, while a denial or an empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
		switch (requestCode) {
			case 1:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, perms, results);
				break;
		}

		// The pending request is cleared after any result, granted or not.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * True when the service is bound and holds this same playlist, whether or not it is actually
	 * playing.
	 */
	private boolean isCurrentTrackPlaying() {
		if (audioService == null) {
			return false;
		}

		if (playlist == null) {
			return false;
		}

		Playlist service = audioService.getPlaylist(); // might be null
		return playlist.isSamePlaylist(service);
	}

	private void resetProgressDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Formats a millisecond position through TimeFormatter for the time labels.
	 */
	private static String formatSeekTime(int milliSecs) {
		return TimeFormatter.format(milliSecs);
	}

	/**
	 * The flag marks a configuration-change recreation; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled so it does not report to a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Wires the controls and list, restores saved fields, then either builds the playlist from
	 * resources, asks the manager to load it, or waits for a load already in progress.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio552697_activity_title);

		// The music controls are inflated into the stub; with -1 as the inflated id, the inflated
		// root keeps the id from its own layout.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(-1);
			View inflated = controls.inflate();
			
			if (inflated == null) {
				// if no inflation has occurred, hide the viewstub
				controls.setVisibility(View.GONE);
			}
		}
		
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

		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = (ImageButton)findViewById(R.id.indicator_repeat);
		
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain the recycler; there is no null check here.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// An unset accent is replaced by AppInfo.getAppNameResId, which the share fallback later
		// passes back to AppInfo.getAppName.
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}

		// restore saved state
		boolean restoredInfo = false;

		// The saved state restores the track info dialog fields, the pending info item, the title
		// text and the refresh flags.
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString("LastBad7Html");
			pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				restoredInfo = true;
			}

			// track info
			trackTitle = state.getString("TrackInfoTitle");
			trackAlbum = state.getString("TrackInfoAlbum");
			trackArtist = state.getString("TrackInfoArtist");
			trackYear = state.getString("TrackInfoYear");
			trackShoutcast = state.getString("TrackInfoShoutcast");
			trackDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			// restore previous status text
			statusText = state.getString("StatusText");
			
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefresh = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent(); // get Intent which started this activity

		// The auto-play extra is read only on a fresh launch, so rotating the screen does not
		// start the track again.
		if (intent != null && state == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFirstPending = false;
		// When the manager is already loading or expanding, no new request is made; its broadcast
		// delivers the list.
		boolean isLoading = Audio552697_PlaylistManager.isLoadingOrExpanding(this);

		// set up playlist and related values
		if (!isLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio552697_track_types, R.array.Audio552697_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// 0 is passed while track info is shown or being fetched, otherwise 86400000.
				long diff = showingTrackInfo || restoredInfo ? 0 : 86400000; // 1 day in milliseconds
				loadPlaylist(diff);
			} else {
				// no expansion is necessary: display the full list immediately
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Uses the same id as expandPlaylist, so a list built here and one expanded by the
				// manager count as the same playlist.
				builder.id = "Audio552697/playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio552697_track_files,
					R.array.Audio552697_track_titles, R.array.Audio552697_track_descriptions,
					R.array.Audio552697_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshRecyclerView();
			}
		} else {
			// After recreation these flags came from the bundle; on a fresh start they are
			// recomputed from the resource arrays.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio552697_track_types, R.array.Audio552697_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio552697_PlaylistManager.isExpanding(this)) {
				// show a rotating refresh icon while the playlist is being expanded
				showRefreshAction();
			}
		}

		// handle volume up/volume down events
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// may need to handle screen rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			// The display rotation is kept in rotation.
			rotation = display.getRotation();
		}
		
		// Theme colors are applied now and again when onToolbarSwatchReady supplies the toolbar
		// accent.
		applyThemeColors(-1);
	}

	/**
	 * Moves the list to index, then, if the adapter has an item there and the service exists,
	 * hands the list over and sends a play intent for that index. Without a service only the
	 * current index changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// see if there is a selected item
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem provider = (adapter == null) ? null : (AudioItem)adapter.getItem(index);

		if (provider != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Clearing titleView makes the next title update look the view up again.
			titleView = null;

			// An unbound service is bound again with the same play intent; otherwise the controls
			// are refreshed at once.
			if (!serviceBound) {
				// bind to the service
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Stops blinking and leaves the time visible; it does nothing before the time view has been
	 * looked up.
	 */
	private void resetTimeDisplay() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check or uncheck shuffle and repeat modes
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu sub = shuffleItem.getSubMenu();

			if (sub != null) {
				// Any mode other than SEQUENTIAL checks the "on" entry.
				boolean shuffle = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem item = sub.findItem(shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatItem != null) {
			SubMenu sub = repeatItem.getSubMenu();

			if (sub != null) {
				// OFF, and any mode not listed, checks the "off" entry.
				int id = R.id.repeat_mode_off;

				switch(getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				MenuItem item = sub.findItem(id);
				
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Fills the track info dialog's views from the track fields; does nothing until the dialog's
	 * view exists.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView == null) {
			return;
		}
		// restore track info
		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

		if (titleText != null) {
			String title;
			
			// An empty or missing title shows the track_has_no_title text.
			if (trackTitle == null || trackTitle.length() <= 0) {
				title = getString(R.string.track_has_no_title);
			} else {
				title = trackTitle;
			}

			titleText.setText(title);
		}
		View headerView = trackInfoView.findViewById(R.id.artist_heading);
		View lineView = trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

		// Each optional section shows its heading, divider and text together, or hides all three
		// when its field is empty.
		if (trackArtist != null && trackArtist.length() > 0) {
			if (headerView != null) {
				headerView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(trackArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (headerView != null) {
				headerView.setVisibility(View.GONE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		headerView = trackInfoView.findViewById(R.id.album_heading);
		lineView = trackInfoView.findViewById(R.id.album_line);
		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

		if (trackAlbum != null && trackAlbum.length() > 0) {
			if (headerView != null) {
				headerView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (albumText != null) {
				albumText.setText(trackAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		} else {
			if (headerView != null) {
				headerView.setVisibility(View.GONE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if (albumText != null) {
				albumText.setVisibility(View.GONE);
			}
		}

		headerView = trackInfoView.findViewById(R.id.year_heading);
		lineView = trackInfoView.findViewById(R.id.year_line);
		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

		if (trackYear != null && trackYear.length() > 0) {
			if (headerView != null) {
				headerView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (yearText != null) {
				yearText.setText(trackYear);
				yearText.setVisibility(View.VISIBLE);
			}
		} else {
			if (headerView != null) {
				headerView.setVisibility(View.GONE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if (yearText != null) {
				yearText.setVisibility(View.GONE);
			}
		}

		headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

		if (trackShoutcast == null || trackShoutcast.length() <= 0) {
			if (headerView != null) {
				headerView.setVisibility(View.GONE);
			}
			
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			
			if (shoutcastText != null) {
				shoutcastText.setVisibility(View.GONE);
			}
		} else {
			if (headerView != null) {
				headerView.setVisibility(View.VISIBLE);
			}
			
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			
			if (shoutcastText != null) {
				shoutcastText.setText(trackShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		}

		headerView = trackInfoView.findViewById(R.id.description_heading);
		lineView = trackInfoView.findViewById(R.id.description_line);
		TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);

		// An empty description returns early, so the saved scroll offset is only applied when a
		// description is shown.
		if (trackDescription == null || trackDescription.length() <= 0) {
			if (headerView != null) {
				headerView.setVisibility(View.GONE);
			}
			
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			
			if (descText != null) {
				descText.setVisibility(View.GONE);
			}
			
			return;
		}

		if (headerView != null) {
			headerView.setVisibility(View.VISIBLE);
		}

		if (lineView != null) {
			lineView.setVisibility(View.VISIBLE);
		}

		if (descText != null) {
			descText.setText(trackDescription);
			descText.setVisibility(View.VISIBLE);
			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				// Posted so the scroll happens after the dialog's layout, when the text height is
				// known.
				scrollView.post(new Runnable() {
					@Override
					public final void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
	}

	/**
	 * Runs each time a managed dialog is shown: dialog 2 refreshes the info views, and dialog 3
	 * starts the info lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
			case 2:
				if (!showingTrackInfo) {
					break;
				}
				
				updateTrackInfoViews();
				break;
			case 3:
				// A null pending item posts the error runnable instead of starting a task.
				final AudioItem pending = pendingItem;

				if (pending == null) {
					if (handler != null) {
						handler.post(new Audio552697_TrackInfoErrorRunnable(this));
					}

					break;
				}

				// For a live stream, a uri equal to the last one without metadata skips the fetch
				// and shows info built from empty metadata.
				if (pending.type.isLiveStream()) {
					// live stream: attempt to retrieve stream details
					if (isNewHtml(pending.uri)) {
						pendingItem = pending;
						// The listener and task are built here; the results reach showTrackInfo
						// through the listener.
						StreamInfoTask task = new StreamInfoTask(new Audio552697_StreamInfoListener(this, pending));
						infoTask = task;
						task.execute(new String[]{pending.uri});
					} else {
						showTrackInfo(pending, StreamMetadata.empty());
					}
				} else {
					// audio track or podcast episode
					pendingItem = pending;
					Audio552697_TrackInfoListener listener = new Audio552697_TrackInfoListener(this, pending);

					// Assets open from the playlist folder; for example folder "audio" and uri
					// "a.mp3" give "audio/a.mp3", and an empty or null folder uses the uri alone.
					if (pending.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;

						try {
							String uri = pending.uri;
							String folder = playlist == null ? null : playlist.folder;
							String assetPath = (folder == null || "".equals(folder)) ? uri : folder + "/" + uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio552697_ShowTrackInfoRunnable(this, pending));
							}
						}
					} else {
						// Non-asset tracks are read through FileInfoTask by their uri.
						FileInfoTask fileTask = new FileInfoTask(listener);
						infoTask = fileTask;
						fileTask.execute(new String[]{pending.uri});
					}
				}
			// Case 3 has no break and runs into this default, which does nothing.
			default:
				break;
		}
	}

	/**
	 * Managed dialogs are created once by id and then reused until removeDialog, so the info view
	 * is inflated once per dialog instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 3:
				ProgressDialog gettingInfoDialog = new ProgressDialog(this);
				gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the task, drops the pending item and
				// removes dialog 3, so the next request builds it again.
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// allow user to press Cancel to stop getting info
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return gettingInfoDialog;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Both OK and cancel clear showingTrackInfo, which onSaveInstanceState saves and
				// onPrepareDialog checks.
				return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						// dismiss dialog
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						// also dismiss dialog
						showingTrackInfo = false;
					}
				}).create();
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// With the share flag set, share always sits on the toolbar with its icon; otherwise it is
		// removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for refreshable content, and an animation requested before
		// the menu existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Calls the superclass's three-argument menu hook with this inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stop, go-to-track, refresh, the repeat entries and share are handled here; the shuffle
	 * entries change the mode and still pass on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();

		if (id == R.id.stop) {
			handled = true;

			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.goto_current_track) {
			handled = true;
			
			// Only a toast is shown for going to the current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			handled = true;
			// The list position is saved before the expansion replaces the list.
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.repeat_mode_off) {
			// Repeat entries count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			handled = true;
			String text = "";
			
			// A prepared player supplies the now-playing text and, for a remote item, its uri;
			// otherwise the text comes from this list's current item.
			if (audioService != null && audioService.isPrepared()) {
				// use ICY stream metadata or track title
				String title = audioService.getNowPlayingText();
				
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}

				// Uri could be null
				AudioItem current = audioService.getCurrentItem();
				
				if (current != null && current.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += current.uri;
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
			}

			// With nothing to share, the text falls back to the app name.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list position and player state each time the screen pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveListState();
		this.retainingInstance = false;
	}

	/**
	 * For expandable content, coming back re-expands the list if the manager last expanded it, or
	 * reloads the saved list if it last saved it.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio552697_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000); // allow 1 day between loading and parsing
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}

		// The scroll offset is read from the dialog only while it is shown; otherwise no offset is
		// saved and a restore reads 0.
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		state.putString("TrackInfoTitle", trackTitle);
		state.putString("TrackInfoAlbum", trackAlbum);
		state.putString("TrackInfoArtist", trackArtist);
		state.putString("TrackInfoYear", trackYear);
		state.putString("TrackInfoShoutcast", trackShoutcast);
		state.putString("TrackInfoDescription", trackDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText); // current track title
	}

	/**
	 * Binds the player service with a START intent unless bound or binding, binds the cache
	 * service, registers each receiver once, then refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter;
		
		// Each receiver is created only when its field is null; onStop unregisters it and nulls
		// the field, so the next start registers it again.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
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
			filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.lagutherain.Audio552697.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// If the service has not connected yet this shows the idle state, and onServiceConnected
		// refreshes it again once bound.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// save the playlist unless the playlist manager is still saving or expanding it
		if (playlistExpandable) {
			// The list is saved only when the manager is not already saving or expanding it.
			if (!Audio552697_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The player is unbound when bound or still binding, and both flags are reset.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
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
		resetTimeDisplay();
		
		// Views are dropped so the next refresh looks them up again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A toolbar color of -1 leaves the control bar background as it is; the accent is always
	 * passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarAccent) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(toolbarAccent);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Hands the manager an empty playlist with this list's id and modes through its static current
	 * playlist, then asks it to fill it from the four resource arrays, save it to the JSON file
	 * and answer with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		// start Audio552697_PlaylistManager for expansion and to save the new playlist
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552697.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552697_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio552697/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio552697_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552697_track_files);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552697_track_titles);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552697_track_descriptions);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552697_track_types);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552697_playlist.json");
		// Saving after expansion is why the expanded broadcast does not save the list again.
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh animation runs until the expanded or error broadcast, or onStop, hides it.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current list, then
	 * restores the scroll position and runs any pending auto-play.
	 */
	private void refreshRecyclerView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552697));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		// A pending start plays only when the service is stopped, or paused on another list;
		// autoPlayTrack is cleared either way.
		if (autoPlayTrack >= 0) {
			boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
				playTrackAt(autoPlayTrack);
			}

			autoPlayTrack = -1;
		} else if (playFirstPending) {
			boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
				playTrackAt(0);
			}
		} else {
			return;
		}

		// Reached only after one of the two pending paths, so a pending first-track start is
		// dropped once it has been considered.
		playFirstPending = false;
	}

	/**
	 * When the menu item exists the animation starts now; otherwise the request is remembered for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean startProgressWhenReady = true;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}

		this.startProgressWhenReady = startProgressWhenReady;
	}

	/**
	 * Collapses the refresh item if present and drops any remembered request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The total time view is looked up on first use and reused after that.
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

}
