/*
 * Shows one playlist of audio tracks, plays it through a bound audio service and keeps per-track
 * cache records in step through a bound cache service. onStart binds both services and registers
 * local broadcast receivers. The audio service connection and those receivers then reconcile the
 * activity's playlist with the service's, redraw the seek bar, times, title and play/pause
 * buttons, and start any track requested at launch. onStop undoes every binding and registration.
 * The playlist is either built directly from resource arrays or, when expandable, loaded or
 * expanded by a playlist manager service whose answers arrive as broadcasts. Shuffle and repeat
 * modes live in shared preferences, and each track's context menu offers an info dialog, sharing,
 * downloads and setting it as a sound after permission checks.
 */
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
import android.content.res.Resources;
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
 * Acts as the adapter's item click and context menu listener and as the click listener of the
 * playback controls; refreshPlaylistAdapter hands this instance to the adapter, and onCreate
 * registers it on each control button.
 */
public class Audio553017 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	private static boolean enabledByDefault = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ThemeHelper parentReachability = new AndromoActivity.ThemeHelper();
	/**
	 * Background colour of the music controls, set only when onToolbarSwatchReady receives a
	 * swatch other than -1.
	 */
	private int swatchColor;
	/**
	 * Starts at -1; onCreate replaces it with AppInfo.getAppNameResId(this), and both share paths
	 * pass it to AppInfo.getAppName when a track yields no text.
	 */
	int fallbackColor = -1;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;
	/**
	 * The activity's playlist. Playlist manager broadcasts may replace it, and when the service
	 * already holds the same playlist, onServiceConnected points this field at the service's
	 * instance so both work on one object.
	 */
	private Playlist playlist;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can store it; refresh code compares it with the no_track string to
	 * decide whether the title needs rewriting.
	 */
	private String statusText;
	/**
	 * True when the track arrays must be expanded by the playlist manager; it makes onStop save
	 * the playlist, onRestart reload it and the options menu keep the refresh item.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or refreshPlaylistAdapter call with a service present
	 * starts track 0 and clears it; onCreate clears it before choosing how to build the playlist.
	 */
	private boolean pendingPlaylistRefresh;

	/**
	 * Set by onRetainCustomNonConfigurationInstance while the activity is recreated for a
	 * configuration change, and cleared again in the next onPause.
	 */
	private boolean configChanging;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// File Permissions
	private int permissionType = -1;
	/**
	 * Type and track index of a set-as-sound request awaiting a permission answer; -1 in both
	 * means nothing is pending. They are set before any dialog or request starts because the
	 * answer arrives later, in a dialog listener, onActivityResult or onRequestPermissionsResult,
	 * and each final outcome resets them to -1.
	 */
	private int permissionTrackIndex = -1;

	// Refresh Icon in Action Bar
	private boolean needRefreshAction;
	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
	 * startProgressWhenReady records that showRefreshAction ran before that item existed, so the
	 * menu expands it once created. Both survive recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;

	/**
	 * Reused so a new message replaces the text of the toast on screen instead of queueing another
	 * one.
	 */
	private Toast toast = null;
	/**
	 * Inflated by onCreateDialog for the track info dialog; updateTrackInfoViews fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	private PlaylistLoader infoLoader;
	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel; saved and restored so
	 * the dialog content can be rebuilt after recreation, and it makes onCreate load the playlist
	 * with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Background lookup for trackInfoItem; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched; non-null in the saved state means a lookup was under way,
     * which onCreate treats like a shown dialog.
     */
    AudioItem trackInfoItem;
	/**
	 * Texts of the info dialog, filled by showTrackInfo and saved in onSaveInstanceState; an empty
	 * artist, album, year, stream status or description hides that section in
	 * updateTrackInfoViews.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view; captured on save, reapplied after
	 * recreation and reset to 0 before a new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Uri of a stream whose lookup is not repeated: when a live item's uri equals it,
	 * onPrepareDialog shows empty metadata instead of starting StreamInfoTask. volatile makes a
	 * write from another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Inactive tint for the shuffle and repeat indicators; defaultIconColor on the next line is
	 * the active tint for buttons and texts. Both start equal and applyThemeColors recomputes
	 * them.
	 */
	private int themeIconColor = 0xdfffffff;
	private int defaultIconColor = themeIconColor;
	/**
	 * These flags decide which context menu entries are added and whether the share action stays
	 * in the options menu; onContextItemSelected checks the menu flags again so a disabled entry
	 * does nothing.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Toggled on each blinker tick; its value before the toggle picks the time label's visibility.
	 */
	private boolean blinkVisible = false;
	/**
	 * Blinks the current time label while playback is paused; started on the Paused state and
	 * stopped by stopTextBlink.
	 */
	private Blinker textBlinker;
	/**
	 * Created with the activity, so it posts to the thread that constructed it; dialog work in
	 * onPrepareDialog and showTrackInfo goes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and time label and reposts itself every 1000 ms while the service
	 * reports playing.
	 */
	private Runnable progressUpdater;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * cacheBound and serviceBound follow their connections; serviceBinding stays true from
	 * bindService until onStop, so onStart does not bind the audio service twice and onStop
	 * unbinds even when the connection never arrived.
	 */
	private boolean cacheBound;
    private AudioCacheService audioCacheService;
	private ServiceConnection audioConnection;
	private boolean serviceBinding;
	private boolean serviceBound;
	private AudioService audioService;
	private ServiceConnection cacheConnection;
	/**
	 * Track index from the launch intent, -1 for none; consumed once by onServiceConnected or
	 * refreshPlaylistAdapter, whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Control views are looked up lazily and cached; onStop nulls titleView and seekBar so they
	 * are found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private TextView titleView;
	private SeekBar seekBar;

	// Broadcast Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart only while null, and unregistered then
	 * nulled in onStop, so it is registered at most once at a time.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the two service connections, the blinker and the progress updater once per instance,
     * so bindService and unbindService are given the same connection objects.
     */
    public Audio553017() {
		super();
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// The binder carries a reference to the service; if it yields null, audioService
				// stays null and the checks below skip the playlist work.
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceRef.get();
				serviceBound = true;
				// Redraws the controls first so a playlist already playing in the service shows
				// its state, then restarts blinking if that playback is paused.
				refreshPlaybackUi();
				if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (textBlinker != null) {
						textBlinker.start();
					}
				}
				// Three cases: the service has no tracks, so it takes this playlist without
				// autoplay; it holds the same playlist, so this activity adopts the service's
				// instance and points the adapter at it; or it holds another playlist, which is
				// left alone.
				if (playlist != null && audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
					// A track from the launch intent wins over a pending refresh; both are cleared
					// so a later reconnect does not start playback again.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						pendingPlaylistRefresh = false;
					} else if (pendingPlaylistRefresh) {
						playTrackAt(0);
						pendingPlaylistRefresh = false;
					}
				}
				// Indicators follow the stored modes, which getShuffleMode and getRepeatMode read
				// first.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// Only the flag is cleared; audioService keeps its last value until onDestroy.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				audioCacheService = (AudioCacheService) binder.serviceRef.get();
				cacheBound = true;
				// The shared cache file is selected before mergeAndDelete is given this activity's
				// own cache file name.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio553017_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
                // infoLoader is dropped together with the cache binding.
                infoLoader = null;
			}
		};
		textBlinker = new Blinker(new Runnable() {
			@Override
			public final void run() {
				// Nothing happens until the time label has been looked up; INVISIBLE keeps its
				// layout space so the row does not shift while blinking.
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Ends the chain when the service is gone; no repost happens.
				if (audioService == null) {
					return;
				}
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// -1 means the service has no position; the bar then gets -1, which SeekBar
					// clamps to its minimum, and the label shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// Reposting only while playing ends the chain on pause or stop;
					// refreshPlaybackUi posts it again when playback runs.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};
	}

	/**
	 * Example: title "Song", artist "Band", album "Live", year "1999" gives "Song (Band, Live,
	 * 1999)". Album and year only gives "Song (Live, 1999)". A stream URL item appends a space and
	 * its uri. With an empty title only the uri is used. A non-empty result goes through the
	 * listening_to format; with neither title nor uri the text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parentheses hold only the non-empty fields, comma-joined in artist, album,
				// year order; artist "Band" with year "1999" and no album gives "Song (Band,
				// 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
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
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
	
	/**
	 * Runs once write-settings access is known. The permission request code is the menu type
	 * itself, so onRequestPermissionsResult can map 1, 2 or 3 back to ringtone, notification or
	 * alarm. When storage access is already granted the sound is set at once and the pending state
	 * cleared; a type outside those three does nothing but still clears it.
	 */
	private void checkStoragePermissionAndSave(int type, int trackIndex) {
		permissionType = type;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog comes first only when the platform asks for one; OK then
			// requests the permission, while cancel, back or a touch outside drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int selection) {
						switch (selection) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than type because this listener runs
								// later, after the method has returned.
								ActivityCompat.requestPermissions(Audio553017.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionType = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionType = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case MENU_RINGTONE:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_NOTIFICATION_SOUND:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ALARM_SOUND:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionType = -1;
			permissionTrackIndex = -1;
		}
	}

	// Reconciles the cache state of each playlist item with the files on disk and the current playback
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground reads it without a null check and reads
		 * the activity's playlist and services from the worker thread.
		 */
		Audio553017 activity;

		/**
		 * Returns a Boolean telling onPostExecute whether any cache record was rewritten, so the
		 * list is redrawn only then. isCancelled is checked before each item so cancel stops the
		 * loop early.
		 */
		@Override
		protected final Object doInBackground(Object[] voids) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service holds another playlist, each item is compared with
					// AudioItem.empty() instead of a playing item.
					boolean isPlaylistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylistLoaded
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached flag survives only with auto caching on and a non-empty
								// file name whose path exists; otherwise it is cleared.
								if (cacheItem.cached) {
									if (!autoCache || !(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									// A finished download that was never flagged is flagged when
									// its file is present and auto caching is on, and otherwise
									// reset to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (autoCache && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
											activity.audioCacheService.setItemFlag(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are handed to the downloader only with auto
								// download on and only when downloadable and not a live stream; a
								// PLAYING or STREAMING mark left on any track but the service's
								// current one becomes STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadItem(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistLoaded || !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it as
							// the checks above set it.
							if (isPlaylistLoaded && isCurrentTrack) {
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
					// Without an audio service only the file checks run; continue skips items left
					// as they were, so changed is set only for items whose record was rewritten.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (autoCache && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (autoCache && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
											activity.audioCacheService.setItemFlag(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
									} else {
										continue;
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		/**
		 * Runs on the UI thread; doInBackground returns a boolean on every path, so the cast and
		 * unboxing never meet null.
		 */
		@Override
		protected final void onPostExecute(Object syncResult) {
			Boolean changed = (Boolean) syncResult;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and gives it the active tint; SEQUENTIAL and any other
	 * mode reset the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					ib.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * Applies the mode to this playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE and toasts only a non-empty message; the options menu passes null, so no toast
	 * appears there.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = shuffleMode;
			// The service's playlist is reshuffled only when its order differs from this
			// playlist's, or when this activity has no playlist.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true)) {
				p.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning.
                editor.commit();
            }
        }
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS end with their own icons and the active tint; OFF and any other
	 * mode show the plain repeat icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView ib = (ImageView) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ib.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					ib.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * Sets the mode on the service and this playlist, redraws the indicator and stores it under
	 * REPEAT_MODE, which getRepeatMode prefers over both.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the selection value; back or
		// a touch outside goes to cancelListener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Pause is shown only when updateUi is true and the service plays this activity's playlist;
	 * play is shown in every other case.
	 */
	private void updatePlayPauseButtons(boolean updateUi) {
		boolean showPause = updateUi && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null; with lastBadHtml still null, for example, any non-null uri differs and gives
	 * true.
	 */
	private boolean differsFromLastBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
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
	 * Opens the system screen for this package's modify-settings permission; the answer returns to
	 * onActivityResult under WRITE_SETTINGS, which continues with the storage check for the stored
	 * type and index. Declining or cancelling drops the pending request.
	 */
	private void requestWriteSettingsAndSave(int type, final int trackIndex) {
		permissionType = type;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int selection) {
				switch (selection) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
						startActivityForResult(intent, WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionType = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				permissionType = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	private void setTotalTimeText(String timeStamp) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStamp);
		}
	}

	/**
	 * primaryColor -1 means no palette colour: the active tint then comes from the toolbar theme's
	 * primary text colour when that theme attribute resolves. The inactive tint is derived from
	 * the active one in the same theme and equals it when the attribute does not resolve.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				defaultIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			defaultIconColor = primaryColor;
		}
		themeIconColor = defaultIconColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			themeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), defaultIconColor);
		}
		// Buttons, title and time labels take the active tint; the shuffle and repeat indicators
		// take the inactive one here.
		ImageView ImageView = (ImageView) findViewById(R.id.play);
		if (ImageView != null) {
			ImageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView = (ImageView) findViewById(R.id.pause);
		if (ImageView != null) {
			ImageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textview = (TextView) findViewById(R.id.track_title);
		if (textview != null) {
			textview.setTextColor(defaultIconColor);
		}
		textview = (TextView) findViewById(R.id.time_current);
		if (textview != null) {
			textview.setTextColor(defaultIconColor);
		}
		ImageView ib = (ImageView) findViewById(R.id.prev);
		if (ib != null) {
			ib.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView = (ImageView) findViewById(R.id.next);
		if (ImageView != null) {
			ImageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ib = (ImageView) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ib = (ImageView) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
		}
		textview = (TextView) findViewById(R.id.time_total);
		if (textview != null) {
			textview.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index holding an item, not a
	 * live stream, and telephony when the target is the ringtone; each failure shows a long toast
	 * and stops. SetRingtoneService does the work with the item, the playlist's folder and the
	 * type as extras.
	 */
	private void setRingtoneForItem(int currentTrackIndex, final int currentRingtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(currentTrackIndex)) {
					track = playlist.getItem(currentTrackIndex);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(currentRingtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && currentRingtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", currentRingtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(currentRingtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeStamp) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStamp);
		}
	}
	
	/**
	 * The playlist's current index moves before the lookup, so the selection changes even when no
	 * track or service is found. Otherwise the playlist is handed to the service and a play intent
	 * tells it which index to start.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (track == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		// Forces refreshPlaybackUi() to update the track title
		titleView = null;
		// The play intent also serves as the bind intent when not yet bound; once connected,
		// onServiceConnected redraws the controls.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();		
		}
	}

	/**
	 * Returns "audio_event": "Audio" lower-cased plus the suffix.
	 */
	private static String getEventAction() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int typeId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}

	/**
	 * statusText is stored even when the view is missing, so the saved state keeps the latest
	 * title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Negative positions are ignored; any other position starts that track through playTrackAt.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the track position as its item id and the action as its group, which
	 * onContextItemSelected reads back. Track info is offered only for a real item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio553017_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		final Resources r = getResources();
		return r.getStringArray(R.array.activity_000_classes); 
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only WRITE_SETTINGS is handled here: with access granted and a request pending, the storage
	 * permission step runs next; without access the request is dropped. super runs for every
	 * request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (permissionType != -1 && permissionTrackIndex != -1) {
						checkStoragePermissionAndSave(permissionType, permissionTrackIndex);
					}
				} else {
					permissionType = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Prev and next go to the service while it plays this playlist; otherwise they only move this
	 * playlist's cursor and redraw the list. The repeat button cycles OFF to ONE_TRACK to
	 * ALL_TRACKS and back to OFF, and the shuffle button toggles between SEQUENTIAL and SHUFFLE.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 without a playlist.
				intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventAction();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
			}
		}
	}

	/**
	 * getItemId is the track position set in onCreateItemContextMenu, and -1 goes straight to super.
	 * Every known group returns true even when its guards skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// The progress dialog's onPrepareDialog starts the lookup for trackInfoItem, so it
				// must be set before showDialog.
				case MENU_TRACK_INFO:
					if (playlist == null) {
						break;
					}
					final AudioItem track = playlist.getItem(position);
					if (track != null) {
						trackInfoItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					break;
				case MENU_RINGTONE:
					if (!ringtoneMenuEnabled) break;
					// Write-settings access is checked first and storage permission second;
					// without the first, the user is sent to the system settings screen and the
					// flow resumes in onActivityResult.
					if (canWriteSettings()) {
						checkStoragePermissionAndSave(MENU_RINGTONE, position);
					} else {
						requestWriteSettingsAndSave(MENU_RINGTONE, position);
					}
					break;
				case MENU_NOTIFICATION_SOUND:
					if (!notificationMenuEnabled) break;
					if (canWriteSettings()) {
						checkStoragePermissionAndSave(MENU_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsAndSave(MENU_NOTIFICATION_SOUND, position);
					}
					break;
				case MENU_ALARM_SOUND:
					if (!alarmMenuEnabled) break;
					if (canWriteSettings()) {
						checkStoragePermissionAndSave(MENU_ALARM_SOUND, position);
					} else {
						requestWriteSettingsAndSave(MENU_ALARM_SOUND, position);
					}
					break;
				case MENU_SHARE:
					if (!shareMenuEnabled) break;
					intent = null;
					if (playlist != null) {
						final AudioItem item_ = playlist.getItem(position);
						if (item_ != null) {
							String text = buildNowPlayingText(item_);
							// An item that yields no text is shared as the listening_to line with
							// the app name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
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
					break;
				case MENU_PLAY_TRACK:
				case MENU_PLAY_ITEM:
					playTrackAt(position);
					getEventAction();
					getActivityTitleForAnalytics();
					break;
				case MENU_PAUSE_TRACK:
					if (audioService != null && playlist != null && isPlaylistActive() && playlist.isValidIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case MENU_STOP_TRACK:
					if (audioService != null && playlist != null && isPlaylistActive() && playlist.isValidIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case MENU_START_TRACK:
					// Rewinds a track: while this playlist plays, the service seeks to 0 and the
					// cache record's int for the uri is set to 0; otherwise only the cache record
					// is reset, which needs a bound cache service. The list is redrawn only when
					// something was reset.
					boolean refreshUi = false;
					if (audioService != null && playlist != null) {
						if (isPlaylistActive() && playlist.isValidIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemInt(playlist.getUri(position), 0);
							}
							refreshUi = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemInt(playlist.getUri(position), 0);
								refreshUi = true;
							}
						}
						if (refreshUi) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_DOWNLOAD_TO_MP3:
					if (playlist != null) {
						AudioItem track_ = playlist.getItem(position);
						// Only downloadable, non-live items are downloaded: directly when the
						// cache service is bound, otherwise through a DOWNLOAD intent with
						// autoplay off.
						if (track_ != null && track_.isDownloadable() && !track_.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(track_.uri);
							} else {
								intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", track_.uri);
								intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case MENU_DOWNLOAD_AND_PLAY_TO_MP3:
					if (playlist != null) {
						AudioItem track_ = playlist.getItem(position);
						if (track_ != null && track_.isDownloadable() && !track_.type.isLiveStream()) {
							// The play intent is wrapped in a PendingIntent and handed to the
							// download, carrying the track index, playlist id, manager prefix,
							// title and a second PendingIntent that loads the saved playlist file.
							// Each PendingIntent gets its own RequestCodes.next() value.
							final int requestCode = RequestCodes.next();
							Playlist lastPlaylist = playlist;
							String title = track_.title;
							intent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);
							intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
							if (lastPlaylist != null) {
								intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", lastPlaylist.id);
							}
							intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553017_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
							}
							Intent loadIntent = Audio553017_PlaylistManager.createLoadIntent(this, "Audio553017_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
							PendingIntent pendingServiceIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingServiceIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(track_.uri, false, true, pendingServiceIntent);
								} else {
									Intent downloadIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", track_.uri);
									downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingServiceIntent);
									startService(downloadIntent);
								}
								getEventAction();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case MENU_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; unlike download and delete there
					// is no intent route.
					if (playlist != null && audioCacheService != null) {
						AudioItem track_ = playlist.getItem(position);
						if (track_ != null) {
							audioCacheService.cancelDownload(track_.uri);
						}
					}
					break;
				case MENU_DELETE_FROM_MEMORY_CARD:
					if (playlist != null) {
						AudioItem track_ = playlist.getItem(position);
						if (track_ != null) {
							// Delete goes directly to the bound cache service, or as a DELETE
							// intent when unbound.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(track_.uri);
							} else {
								intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", track_.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The controls stub is inflated before the buttons are looked up and wired, and the recycler
	 * exists before the playlist is built because refreshPlaylistAdapter fills it. Saved state is
	 * restored before the playlist choice since a shown or pending info dialog changes the load
	 * age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio553017_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			musicControlsStub.setInflatedId(-1);
			View controlsView = musicControlsStub.inflate();
			if (controlsView == null) {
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
		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (fallbackColor == -1) {
			fallbackColor = AppInfo.getAppNameResId(this);
		}
		boolean wasTrackInfoShown = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				wasTrackInfoShown = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		// Launch extras are read only on first creation, so recreating the activity does not
		// autoplay the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		pendingPlaylistRefresh = false;
		// .Begin playlist
		if (Audio553017_PlaylistManager.isLoadingOrExpanding(this)) {
			// While the manager is already loading or expanding, no new request is sent; a fresh
			// activity still works out whether the playlist is expandable, and an expansion in
			// progress shows the refresh action.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio553017_track_types,
					R.array.Audio553017_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio553017_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio553017_track_types, R.array.Audio553017_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to ONE_DAY old (24 × 60 × 60 × 1000 = 86,400,000 ms) is
				// accepted; with the info dialog shown or pending, 0 is passed instead.
				long maxAge = (!showingTrackInfo
					&& !wasTrackInfoShown)
					? ONE_DAY  
					: 0;      
				loadPlaylistWithin(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id string as expandPlaylist uses, so both build paths name the playlist
				// alike.
				builder.id = "Audio553017/playlist_27";
				builder = builder.addTracks(this,
					R.array.Audio553017_track_files,
					R.array.Audio553017_track_titles,
					R.array.Audio553017_track_descriptions,
					R.array.Audio553017_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors derive the tints from the toolbar theme; onToolbarSwatchReady
		// later reapplies them with the palette colour.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs, built on the first showDialog for an id. The info dialog's OK and cancel
	 * clear showingTrackInfo; cancelling the progress dialog while a lookup runs cancels it,
	 * clears the item and removes the dialog so the next showDialog builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder = builder.setView(trackInfoView);
				builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int selection) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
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
	 * Share is pinned to the toolbar when enabled and removed otherwise; the refresh item is kept
	 * only when needRefreshAction is set, and expanded now if showRefreshAction ran before the
	 * menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Reloads the content ad after the base class's delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the info lookup and drops item and service references before super.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * For the two shuffle items handled stays false, so super also receives them after the mode is
	 * set; the repeat items reach super only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id;
		boolean handled = true;
		id = item.getItemId();
		// Always answers with the no_current_track toast.
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(mode, null);
			handled = false;
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(mode, null);
			handled = false;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.refresh) {
			// Saves the scroll position before expanding; the expansion shows the refresh action
			// until the manager reports back.
			saveListState();
			expandPlaylist();
			getEventAction();
			getActivityTitleForAnalytics();
		} else if (id == R.id.share) {
			// Text comes from a prepared service, skipping its no_track text and appending a
			// remote item's uri: now-playing "A" with remote uri u gives listening_to("A")
			// followed by " u". Without a prepared service the playlist's current item is used,
			// and empty text falls back to the app name.
			String text = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentSelection = playlist.getCurrentItem();
				text = buildNowPlayingText(currentSelection);
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else {
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}
	
	/**
	 * Runs before each showing of a managed dialog. The info dialog has its views refilled; the
	 * progress dialog starts the lookup that fits the item: StreamInfoTask for a live stream,
	 * AssetInfoTask with an opened descriptor for an asset, FileInfoTask with the uri otherwise.
	 * Results reach the activity through the listener or callback objects built with it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				updateTrackInfoViews();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;
					if (item != null) {
						if (item.type.isLiveStream()) {
							// A stream whose uri equals lastBadHtml is not looked up again; the
							// dialog gets empty metadata at once.
							if (differsFromLastBadHtml(item.uri)) {
								trackInfoItem = item;
								AudioItemLoadCallback callback = new AudioItemLoadCallback(this, item);
								StreamInfoTask infoTask_ = new StreamInfoTask(callback);
								infoTask = infoTask_;
								infoTask_.execute(new String[]{item.uri});
							} else {
								showTrackInfo(item, StreamMetadata.empty());
							}
						} else {
							trackInfoItem = item;
							TrackInfoDialogListener listener = new TrackInfoDialogListener(this, item);
							if (item.isAsset()) {
								AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
								infoTask = assetInfoTask;
								try {
									String uri = item.uri;
									final String assetsFolder = playlist != null ? playlist.folder : null;
									if (assetsFolder != null && !"".equals(assetsFolder)) {
										// With folder "music" and uri "a.mp3" the asset path
										// becomes "music/a.mp3".
										uri = assetsFolder + "/" + uri;
									}
									// The path is relative to assets, prefixed by the folder when
									// one is set. openFd throws for assets stored compressed in
									// the package, and the catch below then shows the basic info
									// instead.
									AssetFileDescriptor fd = getAssets().openFd(uri);
									assetInfoTask.execute(new AssetFileDescriptor[]{fd});
								} catch (IOException e) {
									e.printStackTrace();
									infoTask = null;
									trackInfoItem = null;
									if (handler != null) {
										// The lookup state is cleared and TrackInfoRunnable is
										// posted, so it runs after onPrepareDialog returns.
										handler.post(new TrackInfoRunnable(this, item));
									}
								}
							} else {
								FileInfoTask infoTask_ = new FileInfoTask(listener);
								infoTask = infoTask_;
								infoTask_.execute(new String[]{item.uri});
							}
						}
					}
				} else {
					if (handler != null) {
						// With no item there is nothing to look up; the failure runnable is posted
						// to run after this call.
						handler.post(new TrackInfoFailureRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Ticks the submenu entries matching the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int id;
		MenuItem item;
		SubMenu subMenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				id = R.id.repeat_mode_off;
				Playlist.RepeatMode type = getRepeatMode();
				switch (type) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu type set by checkStoragePermissionAndSave, so 1, 2 and 3 select
	 * ringtone, notification or alarm for the stored track index. A denial or empty result sets
	 * nothing, and the pending request is cleared for every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MENU_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionType = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on restart: an EXPANDED status expands again from
	 * resources and a SAVED status loads the file with a maximum age of ONE_DAY.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable){
			AdHelper.refresh();
			PlaylistStatus status = Audio553017_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithin(ONE_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is captured only while the info dialog shows; every other field is written
	 * each time, nulls included, for onCreate to read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
		if (trackInfoItem != null) {
			instanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		instanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		instanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					instanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		instanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		instanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		instanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		instanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		instanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		instanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		instanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		instanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		instanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		instanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service with a START intent unless a bind is live or pending, binds the
	 * cache service on every start, registers the three receivers on the local broadcast manager
	 * and then redraws the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// .Connect to local services
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null,
				Audio553017.this, AudioService.class);
			serviceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start and unbound on every stop, so the two calls stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// .Subscribe to service broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, stops blinking and unregisters the
	 * receivers. The title and seek bar views are dropped so refreshPlaybackUi looks them up
	 * again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio553017_PlaylistManager.isSavingOrExpanding(this)) {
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
		stopTextBlink();
		unbindService(cacheConnection);
		cacheBound = false;
		// .Unsubscribe from service broadcasts
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * swatchColor -1 means no swatch, so the background stays; paletteColor is passed on, and -1
	 * there selects the theme-derived tints.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int paletteColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(paletteColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service plays this activity's playlist. Enum.valueOf
	 * throws for a missing or unknown state name.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and resets position and time; Playing redraws the
				// controls, which restarts the progress updater; Paused switches to the play
				// button and blinks the time; Stopped resets position and blanks the title unless
				// it already reads no_track. The list is redrawn after every state.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTextBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTextBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (textBlinker != null) {
							textBlinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTextBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = Audio553017.this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only once the seek bar has been looked up.
				if (Audio553017.this.seekBar != null) {
					int currentPosition = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				return;
			} else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Audio553017.this.statusText != null && !Audio553017.this.statusText.equals(getString(R.string.no_track))) {
					// While stopped, show a blank title instead of the new text
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED swap in the manager's playlist while keeping the current modes; LOADED
	 * also saves it and redraws the controls, EXPANDED also hides the refresh action. NOT_LOADED
	 * falls back to expanding from resources, and an ERROR whose status is ERROR_EXPANDING hides
	 * the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap: true when the service has no playlist or holds the old
				// one, so the service may then take the new one.
				boolean isPlaylistLoaded = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist selectedPlaylist = Audio553017_PlaylistManager.getCurrentPlaylist();
				if (selectedPlaylist != null) {
					playlist = selectedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isPlaylistLoaded) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (textBlinker != null) {
							textBlinker.start();
						}
					}
				}
			} else if ("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaylistLoaded = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist selectedPlaylist = Audio553017_PlaylistManager.getCurrentPlaylist();
				if (selectedPlaylist != null) {
					playlist = selectedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaylistLoaded) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.brirenex.lagutherain.Audio553017.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status_ = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if (status_ != null) {
					// PlaylistStatus.valueOf throws for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(status_);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Hands the given playlist to the audio service, carrying over the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers set the playlist field to newPlaylist first, so the identity check compares
		// the service's playlist with the new one. When they differ yet are the same playlist, the
		// current track is carried over: the service playlist's index if it still holds the
		// playing item, else the item's position, else its uri's. With a stale index and uri b
		// playing, the order a, c, b makes index 2 current. A different playlist in the service is
		// left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				if (!existingPlaylist.isIdentical(playlist)) {
					if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newIndex = existingPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							newIndex = newPlaylist.indexOf(serviceItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The service's playback state is copied onto the new playlist before it is handed
				// over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * PREFS_NAME is a private file shared by the shuffle and repeat settings.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stored preference first, then this playlist, then the service, then SEQUENTIAL; the
	 * fallbacks apply only when getSharedPreferences gives null, since the stored read defaults to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
	 * Same order as getShuffleMode, ending at OFF; the fallbacks apply only when
	 * getSharedPreferences gives null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
	 * An unknown stored name makes valueOf throw IllegalArgumentException; the same holds for the
	 * repeat mode below.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
	}

	/**
	 * getPreferences is this activity's own preferences file, separate from PREFS_NAME; listIndex
	 * defaults to 0.
	 */
	private void restoreListScroll() {
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null) {
            int listIndex = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible or the list is
	 * empty, stored as 0. Player state and current index are stored too when there is a playlist.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
			if (savedState != null) {
				SharedPreferences.Editor editor = savedState.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist is this activity's playlist per isSamePlaylist; gates
	 * controls, broadcasts and seeking.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A device reporting PHONE_TYPE_NONE counts as having no telephony; a missing TelephonyManager
	 * counts as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only MEDIA_MOUNTED passes; read-only media does not.
	 */
	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh item now if the menu exists, otherwise sets startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up on every call and nothing happens without it. While this playlist
	 * plays, a prepared service sets the bar's maximum to the duration, the position and total
	 * labels, the title when needed, and restarts the progress updater if playing; the seek
	 * listener is replaced each call. Otherwise every control is reset to no track.
	 */
	private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
		if (audioService != null && isPlaylistActive()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is rewritten only when its view was dropped or it shows nothing or
				// no_track, so text set by the receivers stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getCurrentPosition();
				String positionText = "0:00";
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					positionText = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(positionText);
				int totalTime = audioService.getDuration();
				String totalTimeText = "0:00";
				// -1 means an unknown duration and shows 0:00.
				if (totalTime != -1) {
					totalTimeText = TimeFormatter.format(totalTime);
				}
				setTotalTimeText(totalTimeText);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// Only user drags seek, and only while this playlist plays; the label follows the
				// drag either way.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlaylistActive()) {
							audioService.seekTo(progress);
						}
						String seekTimeText = TimeFormatter.format(progress);
						setCurrentTimeText(seekTimeText);
					}
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			};
			seekBar.setOnSeekBarChangeListener(seekBarListener);
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTextBlink();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll. With a playlist and a service, a launch track or pending refresh starts playback
	 * when the service is stopped, or paused on another playlist; while it plays nothing starts,
	 * but the request is still consumed. Without a service the request waits for
	 * onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio553017);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            int trackIndex = -1;
            if (autoPlayTrack >= 0) {
                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = autoPlayTrack;
                if (audioService.isStopped()) {
                    playTrackAt(trackIndex);
                } else if (audioService.isPaused()) {
                    if (!isPlaylistLoaded) {
                        playTrackAt(trackIndex);
                    }
                }
                autoPlayTrack = -1;
            } else if (pendingPlaylistRefresh) {
                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = 0;
                if (audioService.isStopped()) {
                    playTrackAt(trackIndex);
                } else if (audioService.isPaused()) {
                    if (!isPlaylistLoaded) {
                        playTrackAt(trackIndex);
                    }
                }
            } else {
                return;
            }
            pendingPlaylistRefresh = false;
        }
	}

	/**
	 * Puts this playlist into the manager before sending the SAVE intent with the playlist file
	 * name.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553017.PlaylistManager.action.SAVE", null,
            Audio553017.this, Audio553017_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553017_playlist.json");
        Audio553017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Asks the manager to load the playlist file, passing milliseconds as the maximum age extra;
	 * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
	 */
	private void loadPlaylistWithin(long milliseconds) {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553017.PlaylistManager.action.LOAD", null,
            Audio553017.this, Audio553017_PlaylistManager.class);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553017_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS",
            milliseconds);
        startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built without tracks but carrying the id, modes and owner
	 * class, then asks it to fill it from the four resource arrays and save to the playlist file
	 * afterwards. The refresh action shows until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lagutherain.Audio553017.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio553017_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553017/playlist_27";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio553017_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio553017_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio553017_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio553017_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio553017_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
            "Audio553017_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
	}

	void clearTrackInfo() {
		infoTask = null;
		trackInfoItem = null;
	}

	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Runs only while the dialog is showing and its view exists. The title falls back to
	 * track_has_no_title; every other section, with its heading and divider, is hidden when its
	 * text is empty. The scroll restore is posted so it runs after the description text has been
	 * laid out.
	 */
	void updateTrackInfoViews() {
		TextView tv;
		ScrollView scrollView;
		if (showingTrackInfo && trackInfoView != null) {
			int textViewId = R.id.title_text;
			tv = (TextView) trackInfoView.findViewById(textViewId);
			if (tv != null) {
				String text;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					text = trackInfoTitle;
				} else {
					text = getString(R.string.track_has_no_title);
				}
				tv.setText(text);
			}
			// Artist
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			textViewId = R.id.artist_text;
			tv = (TextView) trackInfoView.findViewById(textViewId);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			// Album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			textViewId = R.id.album_text;
			tv = (TextView) trackInfoView.findViewById(textViewId);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			// Year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			textViewId = R.id.year_text;
			tv = (TextView) trackInfoView.findViewById(textViewId);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			// Shoutcast
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textViewId = R.id.shoutcast_text;
			tv = (TextView) trackInfoView.findViewById(textViewId);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			// Description
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			textViewId = R.id.description_text;
			tv = (TextView) trackInfoView.findViewById(textViewId);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						final ScrollView scrollView_final = scrollView;
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView_final.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Clears the lookup state at once, then on the handler removes the progress dialog, fills the
	 * dialog texts and shows it. Metadata other than StreamMetadata.empty() puts the song title
	 * after two line separators, e.g. "Radio", a blank line, "Tune", and builds a five-line status
	 * block of online state, listeners, peak, maximum and bitrate. Artist, album and year are
	 * emptied in both branches.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		clearTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String md = "";
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String cr = System.getProperty("line.separator");
						String title = "";
						if (metadata.getSongTitle().length() > 0) {
							title = item.title + cr + cr + metadata.getSongTitle();
						} else {
							title = item.title;
						}
						// A status of 0 reads as offline, any other value as online.
						md = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ cr + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ cr + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ cr + getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ cr + getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoTitle = title;
						trackInfoShoutcast = md;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
					} else {
						trackInfoTitle = item.title;
						md = "";
						trackInfoShoutcast = md;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
					}
					prepareTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Leaves the label visible, since blinking may have stopped while it was hidden; nothing
	 * happens before the label has been looked up.
	 */
	private void stopTextBlink() {
		if (textBlinker != null && currentTimeView != null) {
			textBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// .REQUEST_CODE constants
	private static final int WRITE_SETTINGS = 50;
	// .MENU constants
	private static final int MENU_RINGTONE = 1;
	/**
	 * Group ids of the context menu entries; the first three also serve as permission request
	 * codes in checkStoragePermissionAndSave and onRequestPermissionsResult.
	 */
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY_TO_MP3 = 11;
	private static final int MENU_DOWNLOAD_TO_MP3 = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_TRACK = 14;
	private static final int MENU_PLAY_ITEM = 15;
	private static final int MENU_PAUSE_TRACK = 16;
	private static final int MENU_STOP_TRACK = 17;
	private static final int MENU_START_TRACK = 18;
	private static final int MENU_DELETE_FROM_MEMORY_CARD = 19;
	// .PREFS constants
	private static final String PREFS_NAME = "com.brirenex.lagutherain.AudioActivity";
	// .Dialog constants
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	// .State constants
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate; renaming one loses that
	 * value across the next restore.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	// .Intent constants
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * Launch intent extra keys; onCreate reads both only on first creation.
	 */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	// .Duration constants
	private static final long ONE_DAY = 86400000L;
}
