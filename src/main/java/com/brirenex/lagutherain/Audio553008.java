/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous and next buttons, shuffle
 * and repeat indicators, a seek bar and a track title, and drives playback by sending intents to a
 * bound AudioService. The playlist is either built in place from resource arrays or loaded and
 * expanded by the Audio553008_PlaylistManager service, whose results arrive as local broadcasts
 * handled by PlaylistManagerReceiver. The activity's playlist field and the service's playlist are
 * reconciled on every connection and load, and isPlayingCurrentPlaylist decides whether service
 * events and controls apply to this screen. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so the receivers are live only while
 * the activity is started. Row context menus set ringtone, notification or alarm sounds through
 * write-settings and storage permission steps, share a track, fetch track info into a dialog, or
 * manage cached downloads.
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
 * Serves as the list adapter's click and context-menu listener, so a tapped row goes to
 * onItemClick and a long press to onCreateItemContextMenu, while the transport buttons all share
 * onClick.
 */
public class Audio553008 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabledFlag = true;

	/**
	 * The value -1 marks it unset. onCreate then fills it from AppInfo.getAppNameResId, and both
	 * share paths pass it to AppInfo.getAppName when no track text is available.
	 */
	private int accentColor = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

	private Toast toast = null;

	/**
	 * Both start at the same fixed value until applyColorTheme, which runs at the end of onCreate
	 * and again from onToolbarSwatchReady, replaces them. Transport controls use activeColor;
	 * indicators that are off use inactiveColor.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
	 * onStop. serviceBindRequested stops onStart and playTrack from binding twice, and onStop
	 * unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * Tracks the cache service binding: set on connect, cleared on disconnect and in onStop.
	 */
	private boolean cacheBound = false;
	private AudioCacheService audioCacheService;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; shareMenuEnabled keeps or removes the share action in
	 * the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on every blinker tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean timeCurrentVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted through
	 * it, such as the track-info results, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Taken from the launching intent's "AutoPlayTrack" extra on a fresh launch only; -1 means
	 * none. It is used once, by whichever of onServiceConnected or refreshList first has both a
	 * playlist and a service, and is then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean configChanging;
	private int lastRotation = -1;

	/**
	 * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which row a permission
	 * flow is for. The dialogs, onActivityResult and onRequestPermissionsResult all read these,
	 * and -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * This screen's own playlist. onServiceConnected may replace it with the service's instance
	 * when both are the same playlist, and PlaylistManagerReceiver replaces it with each newly
	 * loaded or expanded one.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;

	/**
	 * The views are looked up lazily on first use; onStop nulls trackTitleView and seekBar so they
	 * are found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;

	/**
	 * Records a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
	 */
	private boolean progressPending;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private int toolbarColor;

	/**
	 * Non-null only while needRefresh kept the refresh item in the menu. Progress is shown by
	 * expanding its action view and hidden by collapsing it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist is expandable; decides whether the refresh menu item is kept at all.
	 */
	private boolean needRefresh;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The inflated track-info dialog content, kept so updateTrackInfoViews can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo text fields are filled by setTrackInfo, shown by updateTrackInfoViews and
	 * written to the saved state, so the dialog reappears with the same text and scroll position
	 * after recreation.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. When it is non-null in the saved state, onCreate
	 * treats a fetch as in progress and asks for the stored playlist with a maximum age of 0.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so a write from another thread is seen here. isNewUri compares against it, and it
	 * is saved and restored across recreation.
	 */
	volatile String lastFailedUri;

	/**
	 * The last text written to the title view, kept even when the view is missing. updateControls
	 * checks it against no_track, and it is saved under STATUS_TEXT_KEY.
	 */
	private String statusText;

	/**
	 * While set, the next service connection or list refresh starts track 0; each of those paths
	 * clears it once it has acted.
	 */
	private boolean playlistRefreshPending;
	/**
	 * True when the track resource arrays must be expanded by the playlist manager instead of
	 * being built in place. It drives loading in onCreate, saving in onStop and the status checks
	 * in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Dialog ids passed through showDialog to onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_SHOWING_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It stays
	 * apart from codes 1 to 3, which are used for the storage permission request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private final static String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Keys under which onSaveInstanceState stores the dialog, refresh and status state that
	 * onCreate reads back.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_LAST_BAD_URI = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Receives the AudioService binding requested in onStart or playTrack.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is taken from the binder's serviceRef; the checks below allow for it
			// being null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Runs first, so the seek bar, times and play/pause buttons reflect the service's
			// current state before the playlists are reconciled.
			updateControls();

			// Paused on this screen's playlist, so the current time starts blinking.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service holds a non-empty copy of the same playlist, that instance is adopted
			// here and in the adapter, so both sides share one current index and state. If the
			// service holds nothing or an empty list, it is given ours. A different non-empty
			// playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Resetting the start position and clearing autoplay leaves playback to
						// the explicit playTrack calls below.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A pending autoplay index from the launching intent takes priority over a pending
				// refresh, and both paths clear playlistRefreshPending so playback starts only
				// once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playlistRefreshPending = false;
				} else if (playlistRefreshPending) {
					playTrack(0);
					playlistRefreshPending = false;
				}
			}
			// Tints the shuffle and repeat indicators from the stored modes.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Picks "audio_cache.dat" as the cache file, then passes this screen's own cache file
			// name to mergeAndDelete.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio553008_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropped along with the cache binding.
			playlistLoader = null;
		}
	};

	// Toggles the current time display while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				int visibility = View.VISIBLE;
				if (timeCurrentVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				// The flag decides visibility (visible when true, invisible when false) and is
				// then flipped, so each tick shows the opposite state. startBlinking and
				// stopBlinking start and stop the ticks, and stopBlinking also forces the view
				// visible.
				timeCurrentView.setVisibility(visibility);
				timeCurrentVisible = !timeCurrentVisible;
			}
		}
	});

	/**
	 * Polls the service once a second to move the seek bar and current time. It posts itself again
	 * only while isPlaying is true, so polling ends by itself after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					// A position of -1 means the service has none yet, so the text falls back to
					// "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for a row. A title gets a bracketed suffix of album, artist and year, each
	 * included only if non-empty. For example, title "Intro" with artist "Band" and year "1999"
	 * but no album gives "Intro (Band, 1999)". Remote items also get their uri appended after a
	 * space.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String albumArtistAndYear = "";
					String albumOrArtist = "";
					if (hasAlbum) {
						albumOrArtist += trackAlbum;
						if (hasArtist) {
							albumOrArtist += ", " + trackArtist;
						}
						if (hasYear) {
							albumArtistAndYear = albumOrArtist + ", " + trackYear;
						} else {
							albumArtistAndYear = albumOrArtist;
						}
					} else if (hasArtist) {
						albumOrArtist += trackArtist;
						if (hasYear) {
							albumArtistAndYear = albumOrArtist + ", " + trackYear;
						} else {
							albumArtistAndYear = albumOrArtist;
						}
					} else if (hasYear) {
						albumArtistAndYear = trackYear;
					}
					trackTitle = trackTitle + " (" + albumArtistAndYear + ")";
				}
				nowPlayingText = trackTitle;
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				// Without a title, the uri alone is used, if there is one.
				String locationUrl = audioItem.uri;
				if (locationUrl != null && locationUrl.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to format. With no title and no location,
		// or for a null item, it stays "".
		nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
		return nowPlayingText;
	}

	/**
	 * Request codes 1, 2 and 3 select ringtone, notification and alarm. Without the storage
	 * permission it either shows a rationale dialog first or asks directly; the grant then arrives
	 * in onRequestPermissionsResult, which uses pendingItemIndex. With the permission already
	 * held, it sets the sound at once and clears the pending values.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex) {
		// Stored before anything else so the dialog listeners and the permission callback can find
		// the request later.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		boolean reallySetRingtone = false;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			String message = getString(R.string.file_save_permission_request);
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored request code, so onRequestPermissionsResult
									// can map the grant back to the sound type.
									ActivityCompat.requestPermissions(Audio553008.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			reallySetRingtone = true;
		}
		// A request code outside 1 to 3 sets nothing but still clears the pending values.
		if (reallySetRingtone) {
			switch (requestCode) {
			case 1:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMillisecs. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillisecs) {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553008.PlaylistManager.action.LOAD", null, this,
				Audio553008_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553008_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. Artist, album and year are cleared so their
	 * sections hide. With metadata, a non-empty song title is added two line breaks under the item
	 * title, and the status block lists online or offline, listeners, peak, maximum and bitrate.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamMetadata result) {
		String shoutcast;
		// When the result is null or is the object returned by StreamMetadata.empty(), only the
		// item title is kept and the stream section is left empty, which hides it.
		if (result != null && result != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			shoutcast = getString(result.status != 0 ?
						R.string.metadata_status_online :
						R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners,
							result.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners,
							result.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate,
							result.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Does nothing unless the info dialog is marked as showing and its view exists. The title
	 * falls back to track_has_no_title. For artist, album, year, stream and description, the
	 * heading, divider and text are shown together when the value is non-empty and set to GONE
	 * otherwise.
	 */
	void updateTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
			TextView textView = null;

			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle);
				}
			} else {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			View labelTextView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (labelTextView != null) {
					labelTextView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelTextView != null) {
					labelTextView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			labelTextView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (labelTextView != null) {
					labelTextView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelTextView != null) {
					labelTextView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			labelTextView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (labelTextView != null) {
					labelTextView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelTextView != null) {
					labelTextView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			labelTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (labelTextView != null) {
					labelTextView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelTextView != null) {
					labelTextView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			labelTextView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (labelTextView != null) {
					labelTextView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new text has been laid out. It
					// uses whatever trackInfoScrollY holds when the runnable runs: 0 for a freshly
					// prepared dialog, or the offset restored after recreation.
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
			} else {
				if (labelTextView != null) {
					labelTextView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Dropping the item also stops onSaveInstanceState from recording a fetch as still in
	 * progress.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called with the result of a track-info fetch. The work is posted to the UI-thread handler
	 * and runs in order: remove the progress dialog, fill the fields, update the views, reset the
	 * scroll, mark the dialog as showing, then show it.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata result) {
		clearTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(audioItem, result);
					updateTrackInfoViews();
					prepareTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(DIALOG_SHOWING_TRACK_INFO);
					isNewUri(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
	 * other mode reset the drawable and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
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
	 * Applies the mode to both this screen's playlist and the service's. The service's list is
	 * reshuffled only when its order differs from the one just shuffled here, so when both are the
	 * same object it is not shuffled twice. The mode is stored under PLAYLIST_MODE, which
	 * getShuffleMode reads first, and commit writes it synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			SharedPreferences.Editor editor = audioPreferences.edit();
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
	 * OFF shows the plain repeat icon in the inactive color; ONE_TRACK switches to the repeat-one
	 * icon and ALL_TRACKS to the plain icon, both in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sends the mode to the service and this screen's playlist, refreshes the indicator, and
	 * stores it under REPEAT_MODE for getRepeatMode to read back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			SharedPreferences.Editor editor = audioPreferences.edit();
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
	 * OK and Cancel both report through okListener, which tells them apart by BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE; back or outside taps go to onCancelListener.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(onCancelListener).create();
		dialog.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when something is playing and it
	 * is this screen's playlist, so playback of another playlist leaves the play button showing
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the path is null or empty; otherwise the cache
	 * file name is turned into a path by getItemPath and checked on disk. CacheSyncTask calls this
	 * from its background thread.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastFailedUri; null gives false. onPrepareDialog
	 * uses it to choose between fetching stream info and showing empty metadata.
	 */
	private boolean isNewUri(String uri) {
		if (uri != null && !uri.equals(lastFailedUri)) {
			return true;
		}
		return false;
	}

	/**
	 * Used on Android M and later when Settings.System.canWrite is false. OK opens the system
	 * screen that lets this package write settings; onActivityResult then resumes with the stored
	 * request code and row, while Cancel or dismissal clears them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	// Keeps the service's playlist position in step with a newly loaded playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different playlist, it returns without touching the service.
		// Otherwise it carries the service's current track over to the new list, hands that list
		// to the service and resets the start position.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Index matching is skipped when the service already holds this screen's exact
				// playlist.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item being played;
					// otherwise the item is looked up in the new list, first as an item and then
					// by uri. For example, a track that moved from position 4 to 2 in the reloaded
					// list gets index 2.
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
					// An index that is -1 or out of range for the new list leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state onto the new list.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist; the new list is then simply handed
			// over.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages are ignored. A single Toast is reused, so a new message replaces the
	 * one on screen.
	 */
	private void showToast(String msg) {
		if (msg == null || msg.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	void applyColorTheme(int color) {
		// With -1 and no toolbar_theme attribute (resource id 0), activeColor keeps its previous
		// value.
		if (color == -1) {
			// Use the theme default
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			activeColor = color;
		}

		// Indicators that are off use a color derived from the toolbar theme
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}
		// Transport buttons and time texts take the active color, and both mode indicators the
		// inactive one; updateModeIndicators later retints the indicators according to their
		// modes.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order, each with a toast and early return: storage mounted, playlist present,
	 * valid row, not a live stream, and telephony present for ringtones. The item, the playlist
	 * folder and the type then go to SetRingtoneService, which reports back through broadcasts.
	 */
	private void setRingtone(final int position, final int ringtoneType) {
		if (!isExternalStorageMounted()) {
			// getSoundTypeName accepts only the three RingtoneManager types and throws
			// IllegalArgumentException for any other.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, then plays only if the adapter has a row at that position and the
	 * service is known. The playlist goes to the service with autoplay off, and a play intent
	 * carries TRACK_INDEX.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		Object obj = null;
		if (playlistAdapter != null) {
			obj = playlistAdapter.getItem(position);
		}
		if (obj != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next updateControls call reload the title
			// from the service.
			trackTitleView = null;
			// Binding with the same play intent when not bound lets onServiceConnected refresh the
			// controls; serviceBindRequested stops onStart from binding again.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type) {
		int resId = 0;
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
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * Stores the text before touching the view, so the status survives a missing view and is saved
	 * with the instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Registers a playlist built without tracks, with this screen's id, stored modes and owner
	 * class, as the manager's current playlist. It then asks the manager to fill it from the four
	 * resource arrays and save it as JSON. Refresh progress shows until a PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553008.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio553008_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio553008/playlist_20";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio553008_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio553008_track_files);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio553008_track_titles);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio553008_track_descriptions);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio553008_track_types);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553008_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. Once a service and playlist exist, a pending autoplay index or
	 * pending refresh starts playback.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553008));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused on another playlist. A service playing another
				// playlist is not interrupted, but the autoplay index is still consumed.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!playlistRefreshPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			playlistRefreshPending = false;
		}
	}

	/**
	 * The mode preferences live in their own named file, separate from getPreferences, which holds
	 * the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode gives OFF when nothing is stored, so the playlist, service and OFF fallbacks
	 * apply only if the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			return Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			// Like loadRepeatMode, a stored name that matches no constant makes valueOf throw.
			return Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * Scrolls to the row stored under "listIndex" in the activity's private preferences, or to the
	 * top when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, along with the
	 * playlist's player state and current index. Runs in onPause and before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = 0;
			int firstCompleteVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompleteVisiblePosition != -1) {
				index = firstCompleteVisiblePosition;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						index = playlist.getCurrentIndex();
						editor.putInt("currentTrack", index);
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The gate for nearly every service event and control: false when the service or the playlist
	 * is missing, or when they are different playlists.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
	 * one.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only and other states give false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Without the menu item, the request is deferred through progressPending until
	 * onCreateOptionsMenu creates it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Looks up the seek bar on each call. When the service plays this playlist, the bar is
	 * enabled, synced and made seekable; otherwise every control is reset to the idle state with
	 * the no_track title.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// Duration, position and polling apply only after the service has prepared the
				// track; before that the bar stays at 0.
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is loaded from the service only when it has not been shown yet or
					// still reads no_track, so an error message or newer text is not overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only user drags seek, and only while this
				// playlist is playing; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Redraws the rows so none is marked as playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands this screen's playlist object to the manager through its static setter, then asks it
	 * to write the list to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553008.PlaylistManager.action.SAVE", null, this,
				Audio553008_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553008_playlist.json");
		Audio553008_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Does nothing until the current-time view is known; forcing it visible keeps it from staying
	 * hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (timeCurrentView != null) {
				blinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu item id holds the row position and the group id the action (6 track info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. The
	 * ringtone entry also requires telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio553008_activity_title);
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

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen the permission is checked again: if granted and a
	 * request is pending, the flow continues to the storage permission step, otherwise the pending
	 * values are cleared. super is called in every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			// Starts the playlist's current index, or 0 when there is no playlist, through the
			// service.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Previous and next go to the service when it plays this playlist; otherwise only the
			// local cursor moves and the list is redrawn, without starting playback.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(mode, message);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(mode, message);
				}
				break;
			}
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
			case R.id.indicator_repeat: {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(mode, message);
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, message);
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(mode, message);
					break;
				}
				break;
			}
			}
		}
	}

	/**
	 * Decodes the row position from the item id and the action from the group id. Groups 1 to 3 go
	 * through the write-settings check before the storage permission step; each handled group
	 * returns true, and other groups or an id of -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = getNowPlayingText(audioItem);
							// getNowPlayingText is empty only for an item with neither title nor
							// uri, so the app name is shared instead.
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
				return true;
			}
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// Showing the progress dialog runs onPrepareDialog, which starts the fetch
						// for trackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					boolean cacheUpdated = false;
					// For the row playing now, the service also seeks to 0; for any other row only
					// the cache entry's stored number is set to 0. The list is redrawn only if
					// something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemInt(playlist.getUri(position), 0);
						}
						cacheUpdated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemInt(playlist.getUri(position), 0);
						cacheUpdated = true;
					}
					if (cacheUpdated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// With the cache service unbound, the deletion is sent as a start-service
						// intent carrying the uri; otherwise it is called directly. The download
						// groups follow the same pattern.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent(
									"com.brirenex.lagutherain.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.brirenex.lagutherain.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				return true;
			}
			case 17:
				// Stop and pause apply only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 14:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 13: {
				// Needs a bound cache service; otherwise nothing is cancelled.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable items that are not live streams are queued.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent(
									"com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.brirenex.lagutherain.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.brirenex.lagutherain.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadItem(audioItem.uri);
						}
					}
				}
				return true;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Builds a PLAY intent for AudioService with the row index, playlist id,
						// manager prefix, title and a nested PendingIntent that reloads the
						// playlist from JSON, so the download can start playback once it finishes.
						// Each PendingIntent gets a fresh request code from RequestCodes.next(),
						// so separate downloads do not reuse one PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist queuePlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent autoPlayIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null,
								this, AudioService.class);
						autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
						if (queuePlaylist != null) {
							autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", queuePlaylist.id);
						}
						autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
								Audio553008_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", trackTitle);
						}
						Intent loadPlaylistIntent = Audio553008_PlaylistManager.createLoadIntent(this, "Audio553008_playlist.json");
						autoPlayIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

						// A null PendingIntent ends in an error toast, and no download starts.
						if (autoPlayPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true,
										autoPlayPendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.brirenex.lagutherain.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra(
										"com.brirenex.lagutherain.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
										"com.brirenex.lagutherain.extra.AUTOPLAY_INTENT",
										autoPlayPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}
			default:
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Wires the controls and the list, restores saved dialog and refresh state, reads autoplay on
	 * a fresh launch, and then obtains the playlist, either by asking the manager or by building
	 * it in place.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio553008_activity_title);
		// Swaps the stub for the music controls layout; if inflation returns nothing, the stub is
		// hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View v = musicControlsStub.inflate();
			if (v == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Runs only while accentColor still holds the unset value.
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}

		boolean startPlayTrack = false;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastFailedUri = savedState.getString(STATE_LAST_BAD_URI);
			trackInfoItem = (AudioItem) savedState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A saved item means a fetch was in progress, which later forces a load with a maximum
			// age of 0.
			if (trackInfoItem != null) {
				startPlayTrack = true;
			}
			trackInfoTitle = savedState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		// Only a fresh launch reads autoplay, so a recreated activity does not start the same
		// track again.
		if (intent != null && savedState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack",
					-1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playlistRefreshPending = false;
		// When the manager is idle, an expandable playlist is loaded from storage and anything
		// else is built now from the resource arrays. When it is busy, the result arrives later as
		// a broadcast to the receiver registered in onStart.
		if (!Audio553008_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio553008_track_types, R.array.Audio553008_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int. It drops to
				// 0 when the dialog was showing or a fetch was pending.
				long maxAgeMillisecs = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || startPlayTrack) {
					maxAgeMillisecs = 0;
				}
				loadPlaylistIfStale(maxAgeMillisecs);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio553008/playlist_20";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio553008_track_files, R.array.Audio553008_track_titles, R.array.Audio553008_track_descriptions, R.array.Audio553008_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// A recreated activity keeps its restored flags; a fresh one recomputes them.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio553008_track_types, R.array.Audio553008_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio553008_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 selects the theme's default colors until onToolbarSwatchReady supplies real ones.
		applyColorTheme(-1);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView, and closing it with OK or cancel
	 * clears showingTrackInfo. Cancelling the progress dialog aborts a running fetch and removes
	 * the dialog, so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SHOWING_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Share is pinned to the action bar or removed. Refresh is kept only when needRefresh is set,
	 * and any deferred progress request is replayed once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem actionMenuItem;
		if (shareMenuEnabled) {
			actionMenuItem = menu.findItem(R.id.share);
			if (actionMenuItem != null) {
				actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (actionMenuItem != null) {
					actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels a running info fetch and drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * listUpdated marks the item as handled here. The shuffle cases leave it false, so super also
	 * sees those items; the repeat cases act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean listUpdated = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			listUpdated = true;
			break;
		// Saves the scroll position first, because expansion replaces the list.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			listUpdated = true;
			break;
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				listUpdated = true;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				listUpdated = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				listUpdated = true;
			}
			break;
		}
		case R.id.share: {
			String text = "";
			// A prepared service supplies its now-playing text, unless that is no_track, plus the
			// uri for remote items. Otherwise the playlist's current item is described, and if
			// both give nothing the app name is shared.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			listUpdated = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			listUpdated = true;
			break;
		}
		return (listUpdated || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		// Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
		// change recreates the activity.
		configChanging = false;
	}

	/**
	 * Runs each time a dialog is shown. The info dialog gets its views refreshed, and the progress
	 * dialog starts the fetch for trackInfoItem, whose result later reaches showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_SHOWING_TRACK_INFO:
			updateTrackInfoViews();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem finalTrackInfoItem = trackInfoItem;
			if (finalTrackInfoItem != null) {
				// For a live stream whose uri equals lastFailedUri, no new fetch is made and empty
				// metadata is shown straight away.
				if (finalTrackInfoItem.type.isLiveStream()) {
					if (isNewUri(finalTrackInfoItem.uri)) {
						trackInfoItem = finalTrackInfoItem;
						StreamInfoTask task = new StreamInfoTask(new Audio553008_StreamInfoListener(this, finalTrackInfoItem));
						trackInfoTask = task;
						task.execute(new String[]{finalTrackInfoItem.uri});
					} else {
						showTrackInfo(finalTrackInfoItem, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = finalTrackInfoItem;
					Audio553008_TrackInfoListener listener = new Audio553008_TrackInfoListener(this, finalTrackInfoItem);
					// Asset paths are joined to the playlist folder; for example, folder "sounds"
					// and uri "a.mp3" give "sounds/a.mp3", and an empty or null folder leaves
					// "a.mp3".
					if (finalTrackInfoItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String assetName = finalTrackInfoItem.uri;
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								assetName = folderName + "/" + assetName;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio553008_ShowTrackInfoRunnable(this, finalTrackInfoItem));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{finalTrackInfoItem.uri});
					}
				}
			} else {
				// With no item to describe, an error runnable is posted instead.
				if (handler != null) {
					handler.post(new Audio553008_TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries for the current shuffle and repeat modes each time the menu is
	 * prepared; any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ones setRingtoneWithPermission passes; a grant sets that sound type for
	 * pendingItemIndex, and a denial does nothing. Any other code goes to super, and the pending
	 * values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only for expandable playlists: EXPANDED status re-runs the expansion, and SAVED reloads the
	 * stored list if it is more than a day old. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio553008_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// The item is saved only while a fetch is in progress, which is how onCreate detects one.
		if (trackInfoItem != null) {
			savedState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		savedState.putString(STATE_LAST_BAD_URI, lastFailedUri);
		savedState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		savedState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
		savedState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds AudioService with the START action unless a binding exists or is requested, binds the
	 * cache service on each start (onStop unbinds it), and registers each of the three receivers
	 * once. They go through LocalBroadcastManager, so only broadcasts sent within this process
	 * reach them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.brirenex.lagutherain.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
	 * both services, unregisters the receivers and nulls them so onStart registers them again, and
	 * clears the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio553008_PlaylistManager.isLoadingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Also unbinds when a binding was requested but has not connected yet, since bindService
		// was already called.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		stopBlinking();
		unbindService(cacheServiceConnection);
		cacheBound = false;
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantDarkColor, int colorPrimary) {
		// -1 means no swatch color, so the controls keep their background; colorPrimary is passed
		// on, where -1 selects the theme defaults.
		if (vibrantDarkColor != -1) {
			toolbarColor = vibrantDarkColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(colorPrimary);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Handles the playlist manager's results; PLAYLIST_SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playNewPlaylist = true;
				// playNewPlaylist is false when there is no service, or when the service holds a
				// playlist that is not this one. For example, while the service plays another
				// playlist, a newly loaded list is not pushed over it.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playNewPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio553008_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list takes the stored repeat and shuffle modes, is synced with
					// the service and saved back, then the controls are refreshed.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (playNewPlaylist) {
						// Safe to dereference: playNewPlaylist is true only when audioService is
						// non-null.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so it is built again by expansion.
				expandPlaylist();
			} else if ("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playNewPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playNewPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio553008_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (playNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Expansion is finished, so the refresh progress shown by expandPlaylist is
				// hidden.
				hideRefreshAction();
			} else if ("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brirenex.lagutherain.Audio553008.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent
						.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that matches no
					// constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every event while the service is not playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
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
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Leaves no_track in place, but clears any other title once playback stops.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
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
				// Redraws the rows after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent
							.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. After a stop, non-empty text is blanked unless the
				// title already reads no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because every step reads the activity through it.
		 */
		Audio553008 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs on a background thread, reading the activity's fields and calling both services
			// from that thread.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// With the service known, each row's cached flag is checked against the file
					// on disk, queued items are downloaded when auto-download allows, stale
					// PLAYING or STREAMING marks become STOPPED, and the current row gets
					// STREAMING, PLAYING or PAUSED from the service.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The placeholder matters only through isCurrentItem, and every use of that
					// also checks playingThisPlaylist.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks for cancellation before each row, so onStop ends it early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String location = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(location)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
								if (cacheItem.cached) {
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(location, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(location, true);
									} else {
										activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadItem(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped service leaves the current row's state unchanged.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(location, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the service, only the flag and file reconciliation runs; rows that
					// already agree with the disk are skipped.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String location = audioItem.uri;
							if (activity.audioCacheService.hasItem(location)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
								if (cacheItem.cached) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(location, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(location, true);
									} else {
										activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the task was not cancelled and at least one entry changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
