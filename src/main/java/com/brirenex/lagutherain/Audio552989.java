/*
 * Runs one audio playlist screen: it lists the tracks in a RecyclerView, drives playback through a
 * bound AudioService and keeps per-track download state through a bound AudioCacheService. The
 * playlist is built either straight from resource arrays or by Audio552989_PlaylistManager, a
 * service that loads, expands and saves it and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver and the progressUpdater runnable keep the seek
 * bar, time texts, title and play/pause buttons in step with the player, but only while the
 * service holds this same playlist. Both services are bound in onStart and released in onStop, so
 * audioService and audioCacheService can be null, or stale, at any other time. Context menu
 * actions chain permission prompts, remembering the request in pendingRequestCode and
 * pendingSoundType until a callback resumes it.
 */
package com.brirenex.lagutherain;

import android.Manifest.permission;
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
 * Class definition for Activity 552989.
 */
public class Audio552989 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/** The AudioActivity preferences filename. */
	private static final String PREFS_FILENAME = "com.brirenex.lagutherain.AudioActivity";

	/** The file the playlist manager reads and writes the playlist to. */
	private static final String PLAYLIST_FILENAME = "Audio552989_playlist.json";

	/** The ringtone was set. */
	private static final String ACTION_RINGTONE_SET = "com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET";
	/** The Constant ACTION_RINGTONE_ERROR. */
	private static final String ACTION_RINGTONE_ERROR = "com.brirenex.lagutherain.SetRingtoneService.ERROR";

	/** The playlist manager action that expands the playlist. */
	private static final String ACTION_EXPAND = "com.brirenex.lagutherain.Audio552989.PlaylistManager.action.EXPAND";

	/* Extras for intents */
	private static final String EXTRA_CLIP_INDEX = "com.brirenex.lagutherain.extra.TRACK_INDEX";
	/**
	 * Every intent built in this class puts 0 under this key, and AudioServiceReceiver reads it
	 * back from STATE_CHANGED broadcasts.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.brirenex.lagutherain.extra.PLAYER_TYPE";

	/** The Constant DIALOG_TRACK_INFO. */
	private static final int DIALOG_TRACK_INFO = 2;
	/** The Constant DIALOG_GETTING_TRACK_INFO. */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/** The Constant CONTEXT_MENU_GROUP_ID_RINGTONE. */
	private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	/** The Constant CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND. */
	private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
	/** The Constant CONTEXT_MENU_GROUP_ID_ALARM_SOUND. */
	private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
	/** The Constant CONTEXT_MENU_GROUP_ID_SHARE. */
	private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	/** The Constant CONTEXT_MENU_GROUP_ID_TRACK_INFO. */
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
	/** The Constant CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY. */
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	/** The Constant CONTEXT_MENU_GROUP_ID_DOWNLOAD. */
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
	/** The Constant CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD. */
	private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	/** The Constant CONTEXT_MENU_GROUP_ID_PLAY. */
	private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
	/** The Constant CONTEXT_MENU_GROUP_ID_PLAY_FROM_CACHE. */
	private static final int CONTEXT_MENU_GROUP_ID_PLAY_FROM_CACHE = 15;
	/** The Constant CONTEXT_MENU_GROUP_ID_PAUSE. */
	private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	/** The Constant CONTEXT_MENU_GROUP_ID_STOP. */
	private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
	/** The Constant CONTEXT_MENU_GROUP_ID_REWIND. */
	private static final int CONTEXT_MENU_GROUP_ID_REWIND = 18;
	/** The Constant CONTEXT_MENU_GROUP_ID_DELETE_FROM_CACHE. */
	private static final int CONTEXT_MENU_GROUP_ID_DELETE_FROM_CACHE = 19;

	/** The default flag. */
	private static boolean defaultFlag = true;

	/** The parent checker. */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/** The swatch color. */
	private int swatchColor;

	/** The status text. */
	private String statusText;

	/** The audio service. */
	private AudioService audioService;
	/** The audio service receiver. */
	private AudioServiceReceiver audioServiceReceiver;
	/** Whether the cache service is bound. */
	private boolean cacheServiceBound;
	/** The audio cache service. */
	private AudioCacheService audioCacheService;
	/** The set ringtone receiver. */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Registered with the local broadcast manager in onStart and unregistered and nulled in
	 * onStop; the null check in onStart keeps a second start from registering it twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** The local broadcast manager. */
	private LocalBroadcastManager localBroadcastManager;

	/** The task that handles cache synchronization. */
	private CacheSyncTask cacheTask;

	/**
	 * The view inflated for DIALOG_TRACK_INFO in onCreateDialog; updateTrackInfoViews fills it,
	 * and onSaveInstanceState reads its scroll position, so both do nothing until the dialog has
	 * been created once.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; saved under "TrackInfoScrollY", restored in
	 * onCreate, reset to 0 by prepareTrackInfoDialog and applied by a post in
	 * updateTrackInfoViews.
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings are written by setTrackInfo or by the listener classes, survive
	 * recreation through the bundle keys of the same names, and each one left empty or null hides
	 * its own section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; set from the context menu, consumed by
	 * onPrepareDialog and saved as the "GettingTrackInfo" parcelable so a recreated activity
	 * treats the dialog as still wanted.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task; the progress dialog's cancel listener and onDestroy cancel it, and
	 * clearTrackInfo drops it once a result is shown.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a stream url in shouldFetchStreamInfo: when they are equal no StreamInfoTask
	 * is started and the dialog opens with StreamMetadata.empty(). It is saved under
	 * "LastBad7Html" and is volatile, so a write from any thread is seen by the next read.
	 */
	volatile String lastHtml;

	/** Whether the playlist can be expanded. */
	private boolean playlistExpandable;
	/** Whether the activity needs to auto play a track. */
	private boolean autoPlayPending;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;

	/** The recycler. */
	protected RecyclerView recycler;
	/** The layout manager. */
	protected LinearLayoutManager layoutManager;

	/** The refresh action menu item. */
	private MenuItem refreshItem;

	/** Whether the activity needs to start the progress animation when the action bar is ready. */
	private boolean startProgressWhenReady;
	/** Whether the activity needs to show the refresh action as soon as it can. */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is up; its OK button and cancel clear it. In onCreate a
	 * true value makes the playlist load use a maximum age of 0 instead of one day.
	 */
	boolean showingTrackInfo;

	/** The list of clips to play. */
	private Playlist playlist;
	/** A cache item that is pending for play or download. */
	private PlaylistLoader pendingCacheItem;

	/** The seek bar ui element. */
	private SeekBar seekBar;
	/** The text view that shows the time elapsed. */
	private TextView currentTimeView;
	/** The text view that shows the total time. */
	private TextView totalTimeView;
	/** The ui element for the track title. */
	private TextView trackTitleView;
	/** The ui element for the 'play' button. */
	private ImageButton playButton;
	/** The ui element for the 'pause' button. */
	private ImageButton pauseButton;

	/**
	 * Starts at -1; onCreate replaces it with AppInfo.getAppNameResId(this), and it is passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int fallbackColor = -1;

	/** The request code that is pending a permission result. */
	private int pendingRequestCode = -1;
	/** The clip index that is pending a permission result. */
	private int pendingSoundType = -1;
	/** The player type to use for playback. */
	private PlayerType playerMode = PlayerType.STREAM;
	/** The toast to show updates in. Will be an existing toast. */
	private Toast toast = null;
	/** The primary color. */
	private int primaryColor = 0xdfffffff;
	/** The secondary color. */
	private int secondaryColor = 0xdfffffff;

	/** Whether the service is bound. */
	private boolean serviceBound = false;
	/** Whether the service is in the process of binding. */
	private boolean serviceBinding = false;
	/** Whether the ringtone menu item should be shown. */
	private boolean ringtoneEnabled = true;
	/** Whether the notification sound menu item should be shown. */
	private boolean notificationEnabled = true;
	/** Whether the alarm sound menu item should be shown. */
	private boolean alarmEnabled = true;
	/** Whether the share menu item should be shown. */
	private boolean shareEnabled = true;
	/** Whether the share action should be shown. */
	private boolean shareActionEnabled = true;
	/** True if the time text for the player is currently visible; false if it is invisible (to give a blinking effect). */
	private boolean textBlinkVisible = false;
	/** The handler. */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, read once in onCreate; stays -1 when no display is
	 * returned.
	 */
	private int displayRotation = -1;

	/** The list item index that needs to be played. */
	private int autoPlayTrack = -1;

	/** The serviceConnection. */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// The binder is unwrapped first and serviceBound set before anything else, because
		// updateSeekBar and isPlayingThisPlaylist read audioService. The connection may arrive
		// after the service's own pause broadcast, which is why the paused state is checked here.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			/* We've bound to the service, cast the IBinder and get the service instance. */
			ServiceBinder binder = (ServiceBinder) service;
			// The reference can come back null, which is why the steps below test audioService
			// before using it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Runs before the playlists are reconciled, so the seek bar first reflects whatever
			// playlist the service already holds.
			updateSeekBar();

			/*
			 * We need to check if playback is paused - the initial state is never set because we get the event that it
			 * was paused before we get bound.
			 */
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTextBlink();
			}

			// Three cases: the service holds a non-empty playlist that is the same as ours, so
			// ours is replaced by the service's instance, keeping its current track, and the
			// adapter is pointed at it; it holds a different non-empty playlist, so neither side
			// changes; or it holds none or an empty one, so ours is handed over.
			// setAutoPlay(false) in the first and last case resets the player state.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;

						// This will clobber any existing player state!!!
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// This will clobber any existing player state!!!
					audioService.setAutoPlay(false);
				}

				// An explicit track from the "AutoPlayTrack" intent extra wins over plain
				// autoplay; both flags are cleared so the start happens once. Example: extra 3
				// plays index 3, then autoPlayTrack returns to -1.
				if (autoPlayTrack >= 0) {
					// The activity is expecting the player to start at a
					// particular track.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// The activity is expecting autoplay to start as soon as
					// the player is ready.
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Runs even when the playlist is still null, so the shuffle and repeat icons always
			// show the stored preference.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference, so code that checks
			// just for null may still call into it.
			serviceBound = false;
		}
	};

	/** The serviceConnection for the cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The shared cache file is selected before mergeAndDelete is given the per-activity file
		// name, so the merge has a selected cache to work against.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the
			// service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Tell the cache service the filename to read from and write to for
			// its cache.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio552989_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Any pending cache item referred to the lost service, so it is dropped with it.
			cacheServiceBound = false;
			pendingCacheItem = null;
		}
	};

	/** The text blinker. */
	private Blinker textBlinker = new Blinker(new Runnable() {
		// Each tick shows the text if the flag is true and hides it if false, then flips the flag.
		// The flag starts false, so the first tick hides the time; stopTextBlink forces it visible
		// again without resetting the flag.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	/** The runnable that updates the progress bar. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Re-posts itself every 1000 ms for as long as the service reports playing, so it must
			// be restarted (updateSeekBar does this) after a pause. A position of -1 means none is
			// known and shows "0:00".
			if (audioService == null || seekBar == null)
				return;

			int seekPos = audioService.getCurrentPosition();
			if (seekPos != -1) {
				seekBar.setProgress(seekPos);
				setCurrentTimeText(TimeFormatter.format(seekPos));
			} else {
				seekBar.setProgress(seekPos);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Example: title "Intro", album "Live" and artist "Band" give "Intro (Live, Band)". A
	 * shareable item adds a space and its uri. With no title only the uri is used. The text is
	 * wrapped in listening_to, and is empty when there is nothing to describe.
	 */
	private String describeNowPlaying(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// Check if there's an album, artist or year
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only the parts present go inside the brackets, comma-separated, in album,
				// artist, year order. Example: no album, artist "Band", year "1999" gives "Intro
				// (Band, 1999)"; with none of the three it is just "Intro".
				if (hasAlbum || hasArtist || hasYear) {
					shareText += title + " (";
					if (hasAlbum) {
						shareText += album;
						if (hasArtist) {
							shareText += ", " + artist;
						}
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasArtist) {
						shareText += artist;
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasYear) {
						shareText += year;
					}
					shareText += ")";
				} else {
					shareText += title;
				}

				// Append a link.
				if (item.isRemote()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += item.uri;
				}
			} else {
				// No title
				String url = item.uri;
				if (url != null && url.length() > 0) {
					shareText = item.uri;
				}
			}
		}

		// An empty result stays "" rather than being wrapped, so callers can test its length and
		// substitute the app name.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
	}

	/**
	 * Attempts to request the permission to set the file as a particular sound
	 * type. If the permission is already granted, it subsequently runs
	 * setAsSound.
	 *
	 * @param requestCode
	 *            the context menu group that was selected
	 * @param clipIndex
	 *            the clip index selected from the context menu
	 */
	private void requestSoundPermissionAndSet(int requestCode, int clipIndex) {
		// Stored before any prompt because the dialog buttons and onRequestPermissionsResult run
		// later and need to know which sound type and clip to set.
		pendingRequestCode = requestCode;
		pendingSoundType = clipIndex;

		// When storage permission is missing, either a rationale dialog asks first or the system
		// prompt is shown directly; in both cases the request code is the context menu group id,
		// which is what onRequestPermissionsResult switches on.
		if (ContextCompat.checkSelfPermission(this,
				permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio552989.this,
													new String[] { permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingSoundType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingSoundType = -1;
							}
						});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[] { permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		// With permission already granted the group id maps straight to a RingtoneManager type;
		// any other id sets nothing but still clears the pending state below.
		switch (requestCode) {
		case CONTEXT_MENU_GROUP_ID_RINGTONE:
			setAsSound(clipIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
			setAsSound(clipIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
			setAsSound(clipIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		// Clearing only on this synchronous path; the prompt paths return early and leave the
		// pending values for the callbacks.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * Loads the playlist if the last save is older than the given age.
	 *
	 * @param maxAge
	 *            the maximum age in milliseconds
	 */
	private void loadPlaylistIfStale(long maxAge) {
		// The manager service is told which file to read and how old a saved copy may be; it
		// answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
		// the playlist instead.
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552989.PlaylistManager.action.LOAD", null,
				this, Audio552989_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Stores the track info shown in the track info dialog for a stream.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata info) {
		// info is compared by reference with the object StreamMetadata.empty() returns. Example:
		// item title "Radio One" and song "Intro" give "Radio One", two line separators, then
		// "Intro".
		String shoutcastText;
		// A null info or the empty sentinel gives the plain item title and an empty stream text,
		// which hides the stream section of the dialog.
		if (info != null && info != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// An empty song title leaves only the item title; otherwise the song goes two line
			// separators below it.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator
					+ info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared for streams, so updateTrackInfoViews hides
		// those three sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Forgets the finished track info request.
	 */
	void clearTrackInfo() {
		// Called first in showTrackInfo so that cancelling the progress dialog afterwards finds no
		// task to cancel.
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Readies the track info dialog to open at the top.
	 */
	void prepareTrackInfoDialog() {
		// Called before each showDialog so a newly opened dialog starts at the top rather than at
		// a saved offset.
		trackInfoScrollY = 0;
	}

	/**
	 * Shows the track info dialog for a stream.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		// The work is posted to the handler, which was created with the activity, so the dialog
		// changes run on the activity's thread even if the caller is not. Order matters: the
		// progress dialog is removed, the fields filled, showingTrackInfo set and the scroll reset
		// before showDialog, whose onPrepareDialog fills the views again.
		clearTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					updateTrackInfoViews();
					showingTrackInfo = true;
					prepareTrackInfoDialog();
					showDialog(DIALOG_TRACK_INFO);
					shouldFetchStreamInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Update shuffle indicator.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImageButton != null) {
			int color;
			// SEQUENTIAL restores the icon and uses the secondary color; SHUFFLE keeps the current
			// icon and uses the primary color; any other value is shown like SEQUENTIAL.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleImageButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				shuffleImageButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleImageButton.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the shuffle mode.
	 *
	 * @param shuffleMode
	 *            the new shuffle mode
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// The local playlist is reordered whenever shuffle is turned on. The service copy is
		// reordered only when its order differs from the local one (or there is no local one), so
		// when both fields hold the same instance it is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode as the "default" shuffle mode for next time
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Update repeat indicator.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageButton != null) {
			// Change the icon
			switch (repeatMode) {
			// The default label sits above OFF, so any unlisted value shows the plain repeat icon
			// in the secondary color.
			default:
			case OFF:
				repeatImageButton.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatImageButton.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImageButton.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				repeatImageButton.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatImageButton.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatImageButton.setColorFilter(ThemeUtils.resolveColor(
						Audio552989.this, R.attr.colorPrimary));
				repeatImageButton.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode.
	 *
	 * @param repeatMode
	 *            the new repeat mode
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The service, the local playlist and the icon are each updated, then the mode is stored
		// under "REPEAT_MODE", which getRepeatMode reads before any playlist value.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode as the "default" repeat mode for next time
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Show confirm dialog.
	 *
	 * @param text
	 *            the text
	 * @param onClickListener
	 *            the on click listener
	 * @param onCancelListener
	 *            the on cancel listener
	 */
	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument;
		// the cancel listener covers the dialog being dismissed without a button.
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Update play pause buttons.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the player is playing and holds this playlist; in every
		// other case the play button shows, so exactly one of the two is visible when both exist.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether a cached file exists.
	 */
	private boolean cacheFileExists(String filename) {
		// False for a missing cache service or a null or empty name; otherwise the cache service
		// turns the name into a path that is checked on disk.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getItemPath(filename)).exists();
	}

	/**
	 * Checks whether the stream info should be fetched for the given url,
	 * i.e. it is not the last url whose page could not be read.
	 */
	private boolean shouldFetchStreamInfo(String url) {
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * Request write settings permission.
	 *
	 * @param requestCode
	 *            the request code
	 * @param clipIndex
	 *            the clip index
	 */
	private void requestWriteSettingsPermission(int requestCode, int clipIndex) {
		// Opens the system screen for this package's write-settings access and waits on request
		// code 50; onActivityResult checks canWriteSettings and resumes with the stored pending
		// values.
		pendingRequestCode = requestCode;
		pendingSoundType = clipIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
							startActivityForResult(intent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingSoundType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track
	 * of the service's playlist where possible.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Hands over newPlaylist while keeping the track the service is on. Both callers assign
		// the playlist field before calling, so the identity check compares the service's copy
		// with newPlaylist itself. A different playlist id leaves the service untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isIdentical((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only if it still points at the item
					// actually playing; otherwise the playing item is looked up in the new list,
					// first as an item and then by uri. Example: playing track at index 2 moved to
					// index 4 after expanding gives index 4.
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// A lookup that fails (-1) leaves newPlaylist's own current index in place;
					// the player state is copied across either way.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is created and then reused, so repeated messages replace its text instead of
	 * queueing new toasts; empty text shows nothing.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no accent was supplied: the primary color is then taken from the toolbar theme's
	 * primary text color, and if no theme resolves it keeps its previous value, initially
	 * 0xdfffffff. The secondary color is the theme's inactive form of the primary, or the primary
	 * itself without a theme.
	 */
	private void applyThemeColors(int themeAccentColor) {
		if (themeAccentColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeAccentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				this.primaryColor = themeAccentColor;
			}
		} else {
			this.primaryColor = themeAccentColor;
		}

		// Calculate a complementary color
		secondaryColor = this.primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),
					this.primaryColor);
		}

		// Recolor the buttons
		ImageView playImageButton = (ImageView) findViewById(R.id.play);
		if (playImageButton != null) {
			playImageButton.setColorFilter(this.primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageButton = (ImageView) findViewById(R.id.pause);
		if (pauseImageButton != null) {
			pauseImageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(this.primaryColor);
		}

		TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(this.primaryColor);
		}

		ImageView prevImageButton = (ImageView) findViewById(R.id.prev);
		if (prevImageButton != null) {
			prevImageButton
					.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageButton = (ImageView) findViewById(R.id.next);
		if (nextImageButton != null) {
			nextImageButton
					.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Sets as sound.
	 *
	 * @param clipIndex
	 *            the clip index
	 * @param which
	 *            the ringtone type
	 */
	private void setAsSound(int clipIndex, int which) {
		// Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
		// a telephony device for ringtones; each failure shows its own toast. The actual change is
		// done by SetRingtoneService from the item, the playlist folder and the RingtoneManager
		// type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(clipIndex) ? playlist
						.getItem(clipIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Streams cannot be set as ringtone.
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeLabel(which)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhone() && which == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent launchIntent = new Intent(this,
								SetRingtoneService.class);
						launchIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM",
								item);
						launchIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						launchIntent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE",
								which);

						startService(launchIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(which)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the total time text.
	 *
	 * @param totalTimeText
	 *            the new total time text
	 */
	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Play clip at.
	 *
	 * @param itemIndex
	 *            the clip index
	 */
	private void playTrackAt(int itemIndex) {
		// The playlist's current index is set first, so it changes even when nothing is played;
		// the item is then taken from the adapter, which must already hold the playlist, and
		// recycler must be non-null.
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(itemIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// This will clobber any existing player state!!!
			audioService.setAutoPlay(false);

			// The play intent goes through startService so playback continues independently of the
			// binding; EXTRA_CLIP_INDEX tells the service which track to start.
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra(EXTRA_CLIP_INDEX, itemIndex);
			startService(intent);

			// Dropped so that the next setTrackTitle looks the view up again.
			trackTitleView = null;

			// If the service is not bound yet the same intent is used to bind; onServiceConnected
			// then refreshes the seek bar, so the update below is skipped.
			if (!serviceBound) {
				// We might have to bind to the service
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			// We've clobbered the player, so refresh the seekbar.
			updateSeekBar();
		}
	}

	/**
	 * Sets the current time text.
	 *
	 * @param currentTimeText
	 *            the new current time text
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Gets the event name.
	 *
	 * @return the event name
	 */
	private static String getEventName() {
		// Lower-cases "Audio" and appends "_event", giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gets the sound type label.
	 *
	 * @param which
	 *            the ringtone type
	 * @return the sound type label
	 */
	private String getSoundTypeLabel(int which) {
		// Accepts only the three RingtoneManager types used by setAsSound; anything else throws
		// IllegalArgumentException.
		int resourceId;
		switch (which) {
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + which);
		}
		return getString(resourceId);
	}

	/**
	 * Sets the track title.
	 *
	 * @param trackTitle
	 *            the new track title
	 */
	private void setTrackTitle(String trackTitle) {
		// Save a reference to the string
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Expand playlist.
	 */
	private void expandPlaylist() {
		// An empty playlist carrying the id, current modes and owner class is registered with the
		// manager through a static setter before the service starts; the intent carries only
		// resource array ids and the file name. SAVE_AFTER_EXPANDING makes the manager save the
		// result, and PLAYLIST_EXPANDED later stops the refresh animation started here.
		Intent intent = new Intent(ACTION_EXPAND, null,
				getApplicationContext(), Audio552989_PlaylistManager.class);
		Playlist.PlaylistBuilder builder2 = new Playlist.PlaylistBuilder(
				this);
		builder2.id = "Audio552989/playlist_8";
		builder2.source = Playlist.PlaylistSource.AUTOMATIC;
		builder2.shuffleMode = getShuffleMode();
		builder2.repeatMode = getRepeatMode();
		builder2.ownerClassName = getClass().getName();
		Audio552989_PlaylistManager.setCurrentPlaylist(builder2.build());
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio552989_track_files);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio552989_track_titles);
		intent.putExtra(
				"com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio552989_track_descriptions);
		intent.putExtra(
				"com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio552989_track_types);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAction();
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist, so its listeners
	 * stay the same.
	 */
	private void refreshList() {
		if (recycler == null)
			return;
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio552989));
		} else {
			PlaylistAdapter audioPlaylist = (PlaylistAdapter) recycler
					.getAdapter();
			if (audioPlaylist != null) {
				audioPlaylist.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Check if we are already playing this list
		if (playlist != null && audioService != null) {

			// Autoplay only starts when the player is stopped, or paused on a different playlist;
			// a track paused in this same playlist is left alone. autoPlayTrack is cleared in both
			// cases; with no service nothing is cleared and onServiceConnected handles it.
			if (autoPlayTrack >= 0) {
				// The activity is expecting the player to start at a particular
				// track.
				boolean likelyMerged = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !likelyMerged)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (autoPlayPending) {
				// The activity is expecting autoplay to start as soon as the
				// player is ready.
				boolean likelyMerged = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !likelyMerged)) {
					playTrackAt(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Gets the prefs.
	 *
	 * @return the prefs
	 */
	private SharedPreferences getPrefs() {
		// Mode 0 is MODE_PRIVATE; this is the named file shared by shuffle and repeat, separate
		// from the per-activity file used for the list position.
		return getSharedPreferences(Audio552989.PREFS_FILENAME, 0);
	}

	/**
	 * Gets the repeat mode.
	 *
	 * @return the repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Stored preferences win; because loadRepeatMode defaults to OFF, the playlist, service
		// and OFF fallbacks are reached only when no preferences object is returned.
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

	/**
	 * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = loadShuffleMode();
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Restore list position.
	 */
	private void restoreListPosition() {
		// Reads the activity's own preferences file (getPreferences), not PREFS_FILENAME; a
		// missing "listIndex" scrolls to 0.
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Save list position.
	 */
	private void saveListPosition() {
		// Saves the first fully visible row; NO_POSITION, for example with an empty list, is
		// stored as 0. The player state name and current index go into the same file when a
		// playlist exists.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					// Store the list position and the current track
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState
								.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Resets the seek bar and the current time text.
	 */
	private void resetSeekBar() {
		// Looks the seek bar up again because onStop clears the field.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Checks if is playing this playlist.
	 *
	 * @return true, if is playing this playlist
	 */
	private boolean isPlayingThisPlaylist() {
		// False whenever either side is missing, so callers may use audioService after a true
		// result without another null check.
		return audioService != null
				&& playlist != null
				&& playlist
						.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Can write settings.
	 *
	 * @return true, if successful
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions grant write-settings
		// access at install, so true is returned there.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Checks if is phone.
	 *
	 * @return true, if is phone
	 */
	private boolean isPhone() {
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes this false.
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Start text blink.
	 */
	private void startTextBlink() {
		if (textBlinker != null) {
			textBlinker.start();
		}
	}

	/**
	 * Checks if is external storage mounted.
	 *
	 * @return true, if is external storage mounted
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Start refresh action.
	 */
	private void startRefreshAction() {
		// If the menu item is not created yet, startProgressWhenReady is set so
		// onCreateOptionsMenu starts the animation later.
		boolean startProgress;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
		startProgressWhenReady = startProgress;
	}

	/**
	 * Stop refresh action.
	 */
	private void stopRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Update seek bar.
	 */
	private void updateSeekBar() {
		// The seek bar is always looked up again because onStop nulls the field. When this
		// playlist is playing and prepared, the maximum is the duration in the units
		// getCurrentPosition uses, and the title is filled only if it is missing or still the
		// no_track text.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos1 = audioService.getCurrentPosition();
					String pos2;
					if (pos1 != -1) {
						seekBar.setProgress(pos1);
						pos2 = TimeFormatter.format(pos1);
					} else {
						seekBar.setProgress(0);
						pos2 = "0:00";
					}
					setCurrentTimeText(pos2);
					int trackDuration = audioService.getDuration();
					setTotalTimeText(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");

					// progressUpdater is only posted while playing; a paused player shows a fixed
					// position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only if the service still holds this playlist at that
				// moment; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
			/* The player is not playing this playlist */
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTextBlink();

			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Save playlist.
	 */
	private void savePlaylist() {
		// The playlist travels to the manager through a static setter, not the intent. The
		// PLAYLIST_SAVED reply leads to no action in PlaylistManagerReceiver.
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552989.PlaylistManager.action.SAVE", null,
				this, Audio552989_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio552989_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Updates the shuffle and repeat indicators.
	 */
	private void updateIndicators() {
		// Both getters read stored preferences first, so the icons show the saved modes even
		// before a playlist loads.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Stop text blink.
	 */
	private void stopTextBlink() {
		// The view is set back to VISIBLE because the blinker may stop in its hidden phase; with
		// no view found yet, the blinker is left running.
		if (textBlinker != null && currentTimeView != null) {
			textBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int clipIndex) {
		// Each entry's item id is the clip index and its group id the action, which
		// onContextItemSelected reads back. Track info appears only for a non-null item and the
		// ringtone entry only on telephony devices.
		if (playlist != null && playlist.isValidIndex(clipIndex)) {
			AudioItem item = playlist.getItem(clipIndex);

			// Set up the Context Menu title
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, clipIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhone()) {
				menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, clipIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND,
						clipIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, clipIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_SHARE, clipIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Gets the activity title for analytics.
	 *
	 * @return the activity title for analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio552989_activity_title);
	}

	/**
	 * Gets the activity type for analytics.
	 *
	 * @return the activity type for analytics
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the one requestWriteSettingsPermission started; if access was granted, the
		// stored request goes on to the storage permission step, otherwise it is dropped.
		if (requestCode == 50) {// The intent to change the system settings has returned
			// Check if the user did give the necessary permissions.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					requestSoundPermissionAndSet(pendingRequestCode,
							pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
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
		if (view == null)
			return;

		int id = view.getId();
		// Play hands the whole playlist to the service and starts at the playlist's current index,
		// or 0 without a playlist; with no service yet nothing happens.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra(EXTRA_CLIP_INDEX,
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the player holds another playlist, previous and next only move this playlist's
			// current index and redraw the rows; otherwise the service is told to skip.
			if (!isPlayingThisPlaylist()) {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.next) {
			if (!isPlayingThisPlaylist()) {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF, each with a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Item id -1 cannot be a clip index from this menu, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info only records the item and shows the progress dialog; onPrepareDialog for that
		// dialog starts the actual lookup.
		if (groupId == CONTEXT_MENU_GROUP_ID_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		// Each sound type needs write-settings access before storage permission; both checks feed
		// the same pending request fields.
		case CONTEXT_MENU_GROUP_ID_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSoundPermissionAndSet(
							CONTEXT_MENU_GROUP_ID_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(
							CONTEXT_MENU_GROUP_ID_RINGTONE, itemId);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSoundPermissionAndSet(
							CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, itemId);
				} else {
					requestWriteSettingsPermission(
							CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, itemId);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSoundPermissionAndSet(
							CONTEXT_MENU_GROUP_ID_ALARM_SOUND, itemId);
				} else {
					requestWriteSettingsPermission(
							CONTEXT_MENU_GROUP_ID_ALARM_SOUND, itemId);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null) {
						String shareText = describeNowPlaying(item1);

						// Share falls back to the listening_to text with the app name when the
						// item describes to nothing.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppInfo.getAppName(this, fallbackColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;
		case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
			// Download the item to the cache and play it when it is ready
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own RequestCodes.next() value, so the play
					// intent and the playlist load intent do not match and replace each other. The
					// play intent carries the playlist id, the manager's action prefix, the title
					// when present and a PendingIntent that reloads the playlist from
					// PLAYLIST_FILENAME.
					int pendingIntentRequestCode = RequestCodes.next();
					Playlist playlist = this.playlist;
					String title = audioItem.title;

					Intent playIntent = new Intent(
							"com.brirenex.lagutherain.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra(EXTRA_CLIP_INDEX, itemId);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					if (playlist != null)
						playIntent.putExtra(
								"com.brirenex.lagutherain.extra.PLAYLIST_ID",
								playlist.id);
					playIntent.putExtra(
							"com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
							Audio552989_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE",
								title);
					}

					Intent managerIntent = Audio552989_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILENAME);
					playIntent.putExtra(
							"com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
									managerIntent, 0));
					PendingIntent playPendingIntent = PendingIntent
							.getService(this, pendingIntentRequestCode,
									playIntent, 0);
					if (playPendingIntent != null) {
						// With the cache service bound the download is queued directly; otherwise
						// a DOWNLOAD intent starts the service with the uri, autoplay true and the
						// play PendingIntent.
						if (audioCacheService != null) {
							// Queue the item for download to cache
							audioCacheService.download(audioItem.uri,
									false, true, playPendingIntent);
						} else {
							Intent intent2 = new Intent(
									"com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent2.putExtra(
									"com.brirenex.lagutherain.extra.FROM_URI",
									audioItem.uri);
							intent2.putExtra(
									"com.brirenex.lagutherain.extra.AUTOPLAY", true);
							intent2.putExtra(
									"com.brirenex.lagutherain.extra.AUTOPLAY_INTENT",
									playPendingIntent);

							startService(intent2);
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
			break;
		case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// Download only, with autoplay false; a bound cache service is called
					// directly, otherwise it is started with an intent.
					if (audioCacheService == null) {
						Intent intent = new Intent(
								"com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra(
								"com.brirenex.lagutherain.extra.AUTOPLAY", false);

						startService(intent);
					} else {
						audioCacheService.downloadItem(audioItem.uri);
					}
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_PLAY:
		case CONTEXT_MENU_GROUP_ID_PLAY_FROM_CACHE:
			playTrackAt(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case CONTEXT_MENU_GROUP_ID_PAUSE:
			// Pause and stop act only on the row the service is currently on in this playlist;
			// other rows are ignored.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent startIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(startIntent);
			}
			break;
		case CONTEXT_MENU_GROUP_ID_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent startIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(startIntent);
			}
			break;
		case CONTEXT_MENU_GROUP_ID_REWIND:
			// On the current row the player seeks to 0; on any row the cache entry's integer value
			// for the uri is set to 0 when the cache service is bound, and the rows redraw if
			// either happened.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemInt(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemInt(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_DELETE_FROM_CACHE: {
			// Delete the item from disk cache if it exists
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(itemId);
				if (item1 != null) {
					if (audioCacheService == null) {
						Intent intent = new Intent(
								"com.brirenex.lagutherain.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI",
								item1.uri);
						startService(intent);
					} else {
						audioCacheService.deleteItem(item1.uri);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set by the superclass before the views are looked up here; recycler must
		// exist in that layout because it is used without a null check.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio552989_activity_title);

		// An inflated id of -1 makes the inflated view keep its own id, which onToolbarSwatchReady
		// relies on when it finds R.id.music_controls.
		ViewStub compat = (ViewStub) findViewById(R.id.music_controls);

		if (compat != null) {
			compat.setLayoutResource(R.layout.music_controls);
			compat.setInflatedId(-1);
			View view = compat.inflate();
			if (view == null) {
				compat.setVisibility(View.GONE);
			}
		}

		/* Buttons */
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		// The list that shows the playlist.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (fallbackColor == -1) {
			fallbackColor = AppInfo.getAppNameResId(this);
		}

		boolean defaultShowingTrackInfo;
		// Restores what onSaveInstanceState wrote. A saved pending item counts as showing track
		// info, so the playlist load below is not limited by age.
		if (savedInstanceState != null) {
			showingTrackInfo = defaultShowingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				defaultShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			defaultShowingTrackInfo = false;
		}

		// The autoplay extra is read only on a fresh start so a recreated activity does not replay
		// the track.
		if (savedInstanceState == null) {
			checkIntentForAutoPlay();
		}

		// Suppress the autoplay of the first clip by default
		autoPlayPending = false;

		// If the manager is idle, an expandable playlist is loaded from file, accepting a saved
		// copy up to 86400000 ms (24 h) old, or 0 while track info is open; a fixed playlist is
		// built from the resource arrays at once. If the manager is busy, only the refresh flags
		// and animation are set and its broadcast delivers the playlist.
		if (!Audio552989_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio552989_track_types, R.array.Audio552989_track_files);

			// Load or expand the playlist.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistIfStale(!showingTrackInfo && !defaultShowingTrackInfo ? 86400000L
						: 0L);
			} else {
				// Just load the hard-coded items.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio552989/playlist_8";
				builder = builder.addTracks(this,
						R.array.Audio552989_track_files,
						R.array.Audio552989_track_titles,
						R.array.Audio552989_track_descriptions,
						R.array.Audio552989_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// This is a new instance of the activity.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio552989_track_types, R.array.Audio552989_track_files);
			}
			if (Audio552989_PlaylistManager.isExpanding(this)) {
				// The progress animation will start when the action bar is
				// ready.
				startRefreshAction();
			}
		}

		/* Allow user to change the music volume by pressing the physical buttons */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies an accent.
		applyThemeColors(-1);
	}

	/**
	 * Check intent for auto play.
	 */
	private void checkIntentForAutoPlay() {
		// A missing "AutoPlayTrack" extra gives -1, which means no track is autoplayed.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// The track info dialog keeps its view in trackInfoView; OK and cancel both clear
		// showingTrackInfo. Cancelling the progress dialog cancels the task and removes the
		// dialog, so the next showDialog builds and prepares it anew.
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share entry is pinned to the action bar with its icon, or removed entirely when the
		// action is off.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the Share menu item if we don't have an action
			menu.removeItem(R.id.share);
		}

		// The refresh entry is kept only for expandable playlists; a deferred progress animation
		// is started now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancelling the task stops a lookup that could otherwise post results to the finished
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// Repeat entries are handled only with a playlist loaded; shuffle entries change the mode
		// but report unhandled, so the superclass also receives them.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			String shareText = "";
			// Share prefers the player's now-playing text, with the remote uri added. Example:
			// text "Intro" and remote uri u give listening_to("Intro") then " u". Without a
			// prepared player it describes the playlist's current item instead.
			if (audioService != null && audioService.isPrepared()) {
				// Get the current audio
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem item1 = audioService.getCurrentItem();

				if (item1 != null && item1.isRemote()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeNowPlaying(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppInfo.getAppName(this, fallbackColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent startIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(startIntent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved here so the list position survives any way the activity is left.
		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields; does nothing until the
	 * dialog's view exists.
	 */
	void updateTrackInfoViews() {
		// Each of the artist, album, year, stream and description sections shows its heading,
		// divider and text only when its string is non-empty; the title falls back to
		// track_has_no_title.
		if (trackInfoView != null) {
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
			} else {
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
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
			} else {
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
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
			} else {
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
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
			} else {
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
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
					// The scroll offset is applied in a post so it runs after the dialog is laid
					// out; it is only restored when a description is present.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Restore the scroll position once the dialog has been laid out
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
					return;
				}
			} else {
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
			return;
		}
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog, so each opening of the progress dialog starts
		// a new lookup for pendingItem.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				updateTrackInfoViews();
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams use StreamInfoTask unless the url equals lastHtml, in which case the
			// info dialog opens with empty stream data. Other items are read from an asset file
			// descriptor or from their url.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (shouldFetchStreamInfo(audioItem.uri)) {
						pendingItem = audioItem;
						StreamInfoTask streamTask = new StreamInfoTask(new Audio552989_StreamInfoListener(this, audioItem));
						pendingTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}
				pendingItem = audioItem;
				Audio552989_TrackInfoListener listener = new Audio552989_TrackInfoListener(this, audioItem);
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						String uri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// This reads playlist.folder when a playlist has loaded. Example:
						// folder "audio" and uri "intro.mp3" give "audio/intro.mp3"; a null or
						// empty folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							// If the asset cannot be opened, the task and item are dropped and a
							// runnable for the item is posted instead.
							handler.post(new Audio552989_ShowTrackInfoRunnable(this, audioItem));
						}
						return;
					}
				}
				FileInfoTask urlTask = new FileInfoTask(listener);
				pendingTask = urlTask;
				urlTask.execute(new String[] { audioItem.uri });
				return;
			}
			// With no pending item, the progress dialog is removed again through a post, and the
			// failure is told.
			if (handler != null) {
				handler.post(new Audio552989_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem sub;
		SubMenu subMenu;

		// The checked radio entry in each submenu is set from the stored modes every time the menu
		// is shown.
		sub = menu.findItem(R.id.shuffle_mode);
		if (sub != null) {
			subMenu = sub.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					resId = R.id.shuffle_mode_off;
				sub = subMenu.findItem(resId);
				if (sub != null)
					sub.setChecked(true);
			}
		}

		sub = menu.findItem(R.id.repeat_mode);
		if (sub != null) {
			subMenu = sub.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				sub = subMenu.findItem(resId);
				if (sub != null)
					sub.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request codes are the context menu group ids passed to requestPermissions; an empty
		// result array, as on a cancelled prompt, sets nothing. The pending values are cleared
		// whatever the outcome.
		switch (requestCode) {
		case CONTEXT_MENU_GROUP_ID_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingSoundType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh here: an EXPANDED status expands again, a SAVED status
		// reloads if the saved copy is older than one day.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio552989_PlaylistManager.readStatus(this);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Every key here is read back in onCreate; the scroll offset is stored only when the
		// dialog is showing and its scroll view exists.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The audio service is bound only if neither bound nor binding, while the cache service is
		// bound on every start and released in onStop. Receivers are registered on the local
		// broadcast manager, so only broadcasts sent through it inside the app arrive.
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			/* Bind to the AudioService */
			serviceBinding = true;
			Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter(
					"com.brirenex.lagutherain.broadcast.STATE_CHANGED");
			audioServiceIntentFilter
					.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter
					.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter
					.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter(
					ACTION_RINGTONE_SET);
			ringtoneIntentFilter.addAction(ACTION_RINGTONE_ERROR);

			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						ringtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter(
					"com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter
					.addAction("com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter
					.addAction("com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter
					.addAction("com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter
					.addAction("com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.ERROR");

			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerIntentFilter);
			}
		}

		// Sync the progress that the user sees with the progress of the
		// AudioService.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding. View
		// references are nulled so the next start looks them up again.
		if (playlistExpandable
				&& !Audio552989_PlaylistManager.isSavingOrExpanding(this)) {
			// The save operation is not in progress or pending.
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
		unbindService(cacheConnection);
		cacheServiceBound = false;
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
		stopTextBlink();

		// Remove UI element pointers
		trackTitleView = null;
		seekBar = null;

		// Stop the progress animation if it's running
		stopRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		// -1 means no swatch color, leaving the controls' background alone; the accent color is
		// applied in either case.
		if (color != -1) {
			swatchColor = color;

			// Reset the color of the music controls.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!ACTION_RINGTONE_SET.equals(action)) {
				ACTION_RINGTONE_ERROR.equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// playService compares the service's playlist with the old one, before the field is
			// replaced. The loaded playlist takes the stored modes, is merged into the service,
			// shown, saved, and paused playback restarts the blinking time.
			if ("com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean playService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio552989_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					mergeServicePlaylist(playlist);
					refreshList(); // Make sure the items and current state
					// make it to the UI
					updateIndicators();

					// Save the playlist locally
					savePlaylist();
					if (playService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// Turn on text blinker for paused state
						startTextBlink();
					}
				}
				return;
			}
			// A failed load falls back to expanding the playlist from the resource arrays.
			if ("com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			// Handled like a load but not saved here, since expandPlaylist asked the manager to
			// save after expanding; the refresh animation stops in every case.
			if ("com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// A new playlist was expanded. Attach this playlist to the
				// current player.
				boolean playService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				Playlist loadedPlaylist = Audio552989_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					mergeServicePlaylist(playlist);
					refreshList(); // Make sure the items and current state
					// make it to the UI
					updateIndicators();

					if (playService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAction();
				return;
			}
			if (!"com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.brirenex.lagutherain.Audio552989.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// Only the ERROR broadcast reaches here; its STATUS extra is parsed with valueOf
				// and ERROR_EXPANDING stops the refresh animation.
				String status = intent
						.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus parsedStatus = PlaylistStatus
							.valueOf(status);
					switch (parsedStatus) {
					case ERROR_EXPANDING:
						stopRefreshAction();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Events are dropped when the service holds another playlist, so another screen's
			// playback never changes this one's controls.
			if (!isPlayingThisPlaylist()) {
				// The audio we're playing is not the same as this playlist.
				// Just ignore the event.
				return;
			}

			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
				// Get the state
				String stateName = intent
						.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Preparing shows the title and the pause button and zeroes the time; Stopped
				// resets the seek bar and blanks a real title; Playing resyncs the seek bar;
				// Paused starts the blinking time.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTextBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTextBlink();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopTextBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// The text view is blinking because the player is paused
					startTextBlink();
					break;
				default:
					break;
				}

				// Rows redraw after any state change so the playing row's indicator follows.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra moves the seek bar to 0.
					int position = intent.getIntExtra(
							"com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; when the player is stopped and a real title is
				// showing, the title is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
				return;
			}
			// ERROR broadcasts put their message in the title; TRACK_CHANGED broadcasts change
			// nothing here.
			if (!"com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)
					&& "com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
				// Get the error message
				String errorText = intent
						.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");

				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Cache sync task.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Reconciles cache entries with the files on disk and the player state in the background;
		 * a change count is not kept, only whether anything changed.
		 */
		Audio552989 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (owner.playlist == null || owner.audioCacheService == null) {
				if (owner.playlist != null) {
					// The cache service hasn't started yet.
				}
				return changed;
			}

			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

			if (owner.audioService != null) {
				boolean playlistActive = owner.playlist
						.isSamePlaylist(owner.audioService.getPlaylist());
				// When the player holds another playlist, each item is compared with
				// AudioItem.empty() instead of a playing item.
				AudioItem currentItem = playlistActive ? owner.audioService.getCurrentItem()
						: AudioItem.empty();

				// For each item in the playlist
				int length = owner.playlist.size();
				// Cancellation is checked before each item, so a cancelled task stops part way and
				// onPostExecute returns without redrawing.
				for (int i = 0; i < length && !isCancelled(); i++) {
					AudioItem thisItem = owner.playlist.getItem(i);
					if (thisItem != null) {
						String uri = thisItem.uri;
						boolean thisIsCurrentItem = thisItem
								.isSameAs(currentItem);

						if (owner.audioCacheService.hasItem(uri)) {
							// Item is in cache
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							// A flagged item loses its flag if caching is off or its file is gone;
							// a DOWNLOADED item gains the flag if the file exists, otherwise its
							// state returns to NONE.
							if (cacheItem.cached) {
								if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName))) {
									// The cached file is gone.
									owner.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
									// Set to Persistent
									owner.audioCacheService.setItemFlag(uri, true);
								} else {
									// Reset the state
									owner.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued items are downloaded only when auto download is on and the
							// item is downloadable and not a live stream; PLAYING or STREAMING
							// entries that are not the current item go back to STOPPED.
							if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
								if (thisItem.isDownloadable()
										&& !thisItem.type.isLiveStream()) {
									owner.audioCacheService
											.downloadItem(thisItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!playlistActive || !thisIsCurrentItem)) {
								// Reset this item to stopped:
								owner.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current item's entry mirrors the player: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (playlistActive && thisIsCurrentItem) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming())
									owner.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STREAMING);
								else
									owner.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// The player hasn't started yet, so we will only synchronize
				// persistent items.
				int length = owner.playlist.size();
				// Without a player only the cached flag and DOWNLOADED state are reconciled; play
				// states are left as they are.
				for (int i = 0; i < length && !isCancelled(); i++) {
					AudioItem thisItem = owner.playlist.getItem(i);
					if (thisItem != null) {
						String uri = thisItem.uri;

						if (owner.audioCacheService.hasItem(uri)) {
							// Item is in cache
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName))) {
									owner.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
									// Set to Persistent
									owner.audioCacheService.setItemFlag(uri, true);
								} else {
									// Reset the state
									owner.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.NONE);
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
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			if (isCancelled())
				return;

			// Rows redraw only when an entry changed, for example after cached files were removed.
			if (changed && owner.recycler != null) {
				// Something changed. Perhaps the user deleted cached files.
				RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
