/*
 * Runs a screen that plays a list of audio tracks. It shows a RecyclerView of tracks, play, pause,
 * previous and next buttons, a seek bar, shuffle and repeat toggles, a per-track context menu and
 * a track info dialog. onStart binds AudioService and AudioCacheService and registers local
 * broadcast receivers, and onStop undoes all of it, so the service fields are only live between
 * those two calls. The playlist is either built straight from resource arrays or obtained from
 * Audio553059_PlaylistManager, which loads, expands or saves it and returns the result through a
 * static shared playlist plus a broadcast. Shuffle and repeat modes are kept in shared preferences
 * and pushed to both this activity's playlist and the service's, and playback state flows back
 * through AudioServiceReceiver to repaint the controls.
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

public class Audio553059 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	/**
	 * Starts at -1, and onCreate replaces it once with AppInfo.getAppNameResId; it is then passed
	 * to AppInfo.getAppName for the fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * Pending ringtone request: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none. The same
	 * value doubles as the runtime permission request code.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index of the track waiting on a permission, or -1 when nothing waits. Both pending
	 * fields survive the permission dialog and the settings screen, and each completion or refusal
	 * path resets both.
	 */
	private int permissionTrackIndex = -1;

	// These need to be members so they aren't lost after a rotation.
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState captures it and
	 * updateTrackInfoViews applies it after the description is set; prepareTrackInfoDialog resets
	 * it to 0 for a fresh dialog.
	 */
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	/**
	 * Lookup task behind the progress dialog; cancelling that dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * isNewBadHtml compares it against an item's uri, and it is carried across recreation in the
	 * bundle. volatile makes a write from another thread visible to readers here.
	 */
	volatile String lastBadHtml;

	/**
	 * Set true when a configuration change retains state, and false again in onPause.
	 */
	private boolean lastRotation;
	private int displayRotation = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	/**
	 * Tint for play, pause, previous, next, the title and time texts, and an enabled shuffle or
	 * repeat icon. applyToolbarColors recomputes it, so the initial literal only lasts until then.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for a disabled shuffle or repeat icon, derived from activeColor by applyToolbarColors.
	 */
	private int inactiveColor = 0xdfffffff;
	/**
	 * True from onServiceConnected until a disconnect or onStop. While it is true, playTrack
	 * refreshes the UI instead of binding again.
	 */
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop. Together with serviceBound it keeps onStart from
	 * binding twice and tells onStop whether there is a binding to undo.
	 */
	private boolean serviceBinding = false;
	private View trackInfoView;
	/**
	 * These flags gate both the creation of context menu entries and their handling in
	 * onContextItemSelected.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Whether the track resources describe a list that Audio553059_PlaylistManager must expand. It
	 * chooses between loading through the manager and building the list in place, and it decides
	 * whether onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when showRefreshMenu runs before the refresh menu item exists; onCreateOptionsMenu
	 * replays the request once the item is there.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean progressBlinkOn = false;
	/**
	 * Main-thread handler. showTrackInfo and onPrepareDialog post dialog work through it, so that
	 * work runs after the current callback returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * While playback on this list is paused, each tick flips the current-time text between visible
	 * and invisible. stopBlinking halts it and leaves the text visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
				progressBlinkOn = !progressBlinkOn;
			}
		}
	});

	/**
	 * Pulls the position from the service into the seek bar and the time text. It then reschedules
	 * itself one second later only while the service reports playing, so the loop ends by itself
	 * on pause or stop, and refreshPlaybackUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;

			if(seekBar != null) {
				int pos = audioService.getCurrentPosition();

				// A position of -1 means the service has none yet; the time text then falls back
				// to "0:00".
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(formatTime(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * These three receivers are created and registered in onStart, and unregistered and nulled in
	 * onStop; the null checks in onStart prevent a second registration.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * refreshPlaylistAdapter or onServiceConnected first has both a playlist and the service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending = false;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader cacheServiceInfo;

	/**
	 * Tracks the cache binding; onStop unbinds cacheConnection whatever this flag says.
	 */
	private boolean audioCacheBound;

	/**
	 * Background cache reconciliation task; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Last text handed to setTrackTitle, recorded even when the title view is missing. It is saved
	 * in the bundle and compared against the no_track string to decide whether the title may be
	 * replaced or cleared.
	 */
	private String statusText;
	/**
	 * Background colour taken from the toolbar swatch and applied to the music controls.
	 */
	private int toolbarColor;

	/**
	 * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". With no title the uri is used, and with neither an empty string is returned. A
	 * non-empty result is passed to listening_to.
	 */
	private String describeItem(AudioItem item) {
		String result = "";

		if (item != null) {
			boolean arPresent, alPresent, yPresent;

			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				arPresent = ((artist != null) && (artist.length() > 0));
				alPresent = ((album != null) && (album.length() > 0));
				yPresent = ((year != null) && (year.length() > 0));

				// With only album and year present, "Song" becomes "Song (B, 1999)"; with only a
				// year, it becomes "Song (1999)".
				if (arPresent || alPresent || yPresent) {
					title += " (";
					if (arPresent) {
						title += artist;
						if (alPresent) {
							title += ", " + album;
						}
						if (yPresent) {
							title += ", " + year;
						}
					} else if (alPresent) {
						title += album;
						if (yPresent) {
							title += ", " + year;
						}
					} else {
						if (yPresent) {
							title += year;
						}
					}
					title += ")";
				}
				// Remote items also get their uri appended after a space.
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				result = title;
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				result = item.uri;
			}
		}

		return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Entry point for setting a sound once system settings can be written. Storage write
	 * permission is checked here. If it is granted, setRingtone runs at once with type 1, 2 or 3
	 * mapped to the matching RingtoneManager type; otherwise the request is parked in
	 * permissionRequestCode and permissionTrackIndex and finished by onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		// If we don't have permission, explain why we need it and ask.
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, this activity's own dialog goes first. Only
			// its OK button leads on to the system request with the parked code, and Cancel or
			// back drops the parked request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only ask for permission if they hit OK
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio553059.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
				return;
			} else {
				// No rationale is needed, so the type itself is sent as the request code, which
				// cases 1 to 3 in onRequestPermissionsResult match.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
				return;
			}
		}

		// Permission is already held, so the parked request completes now and is cleared below; an
		// unknown type does nothing.
		switch (type) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Starts Audio553059_PlaylistManager with a LOAD action for the playlist JSON file and the
	 * given maximum age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, handled by PlaylistManagerReceiver. onCreate passes 86400000 ms (24 hours) on a
	 * fresh start and 0 when restoring the track info dialog, and onRestart passes 86400000.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553059.PlaylistManager.action.LOAD", null, this,
				Audio553059_PlaylistManager.class);

		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553059_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	// if metadata is null or empty, only the item's own details are used
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastInfo;
		String lineSep = System.getProperty("line.separator");

		// Without live metadata only the title and description are set, and the empty shoutcast
		// text hides that section.
		if ((metadata == null) || (metadata == StreamMetadata.empty())) {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		} else {
			// A current song is placed below the item title after a blank line, for example "Radio
			// One", two line breaks, then "Some Song".
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title  + lineSep + lineSep + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;

			// Builds five lines: online or offline depending on whether the status is non-zero,
			// current and unique listeners, peak listeners, maximum listeners, and bitrate.
			shoutcastInfo = getString(metadata.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSep
					+ getString(R.string.metadata_current_listeners,
					metadata.currentListeners,
					metadata.uniqueListeners)
					+ lineSep
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ lineSep
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ lineSep
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are blanked so that updateTrackInfoViews hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a lookup finishes. The task reference is dropped at once. Then, on the main
	 * thread, the progress dialog (id 3) is removed and the fields are filled before
	 * showingTrackInfo is set and dialog 2 is shown. onPrepareDialog fills the rows only while
	 * showingTrackInfo is true, so this order is what makes the rows appear.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		clearTrackInfo();

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					updateTrackInfoViews();

					showingTrackInfo = true;
					prepareTrackInfoDialog();
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}

	}

	/**
	 * Forgets the finished lookup.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Readies the info dialog to open at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL gets the shuffle drawable with the inactive tint, SHUFFLE keeps the current
	 * drawable with the active tint, and any other value falls back to the inactive look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's, reshuffling each one when
	 * shuffle is turned on. It then repaints the icon, stores the mode name under PLAYLIST_MODE,
	 * and shows the message if it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
			servicePlaylist.shuffleMode = mode;
			// The service list is reshuffled only when its order differs from ours. If it shares
			// our order, it was already shuffled above and would otherwise be shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// Storing the mode makes it win on later reads, because getShuffleMode consults the
		// preferences before any playlist; commit writes synchronously.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the repeat drawable and ONE_TRACK uses the repeat-one drawable; only
	 * OFF gets the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first, then this activity's playlist, so both agree. The icon and the
	 * REPEAT_MODE preference follow, and a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one click listener, which switches on the button pressed. The cancel
	 * listener covers back or tapping outside, so callers can clear parked state on every refusal
	 * path.
	 */
	private void showPermissionDialog(String message,
																		DialogInterface.OnClickListener listener,
																		DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	private void updatePlaybackButtons(boolean playing) {
		// The pause button only shows while our own playlist is playing
		boolean showPause = playing && isPlayingCurrentPlaylist();

		// The buttons are looked up lazily and cached; exactly one of play and pause ends up
		// visible.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false when the cache service is not bound or the name is null or empty; otherwise it
	 * checks for the file at the path the service reports.
	 */
	private boolean cachedFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private boolean isNewBadHtml(String fileName) {
		// True if we had no bad html yet, or a different bad file.
		boolean newBadHtml = (fileName != null) && !fileName.equals(lastBadHtml);
		// With lastBadHtml null, "a.mp3" gives true; once lastBadHtml is "a.mp3", the same uri
		// gives false.
		return newBadHtml;
	}

	private static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Parks the request, then asks through this activity's dialog to open the system
	 * write-settings screen for this package. The result comes back to onActivityResult with
	 * request code 50, which resumes setRingtoneWithPermission if writing is now allowed.
	 */
	private void requestWriteSettingsPermission(final int type, final int showingTrackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = showingTrackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only ask for permission if they hit OK
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
		);
	}

	// Keeps the service's playlist in step with a freshly loaded one
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// If the service holds a different list object, it is left alone unless that list
				// is the same playlist as the fresh one, so a foreign list keeps playing
				// untouched.
				if (!serviceList.isIdentical(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					// We've reloaded the same list the service is playing.  Make sure
					//   the "current" track is still valid.
					int indexToSet = serviceList.getCurrentIndex();
					// The service's index is kept only if it still points at the item the service
					// is playing. Otherwise the item is searched for in the new list, first as an
					// item and then by uri; the index is -1 if the service has no current item.
					if ((indexToSet == -1) ||
							!AudioItem.areSame(
									serviceList.getItem(indexToSet),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							indexToSet = newList.indexOf(item);
							if (indexToSet == -1)
								indexToSet = newList.indexOfUri(item.uri);
						} else {
							indexToSet = -1;
						}
					}
					// If the item is not found in the new list, the new list keeps its current
					// index as it was.
					if (newList.isValidIndex(indexToSet)) {
						newList.setCurrentIndex(indexToSet);
					}
				}
				// The new list inherits the service's playback state before it replaces the
				// service's list.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			// startPosition is reset to 0 whenever a list is installed, as every other setPlaylist
			// call here also does.
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is created and reused, so a new message replaces the shown text instead of
	 * queueing another toast; null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * With -1, the active colour becomes the primary text colour of the toolbar theme; if that
	 * theme does not resolve, the previous activeColor stays. Any other value is used as it is.
	 * The inactive colour is then derived from the active one through the same theme, and both are
	 * applied to the controls.
	 */
	private void applyToolbarColors(int statusBarColor) {
		int themeId;

		if (statusBarColor == -1) {
			// We'll base the active color on the toolbar theme
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				statusBarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = statusBarColor;
			}
		} else {
			// If they supplied a color, just use it as the active color
			activeColor = statusBarColor;
		}

		// Base inactive off active
		inactiveColor = activeColor;
		themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}


		// The transport buttons and texts take the active colour. The shuffle and repeat
		// indicators take the inactive one until updateShuffleIcon or updateRepeatIcon repaints
		// them.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

	/**
	 * The checks run in order, and each failure shows a long toast and stops: external storage
	 * mounted, a playlist present, a valid index, not a live stream, and, for the ringtone type, a
	 * phone device. Success hands the item, the playlist folder and the type to
	 * SetRingtoneService.
	 */
	private void setRingtone(int selectedItemIndex, int ringtoneType) {

		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			AudioItem selectedItem = null;

			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (playlist.isValidIndex(selectedItemIndex)) {
				selectedItem = playlist.getItem(selectedItemIndex);
			}

			if (selectedItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			// Throw a Toast if the selected item is streaming
			if (selectedItem.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}

			// Notification and alarm sounds are allowed on any device; only the ringtone type
			// needs telephony.
			if (isPhoneDevice() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Marks the index as current in this activity's playlist. Then, if both the adapter row and
	 * the service exist, it installs the playlist in the service and sends the play action with
	 * TRACK_INDEX. recyclerView must already be set, as onCreate does.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
			item = (AudioItem)adapter.getItem(trackIndex);

		if ((item != null) && (audioService != null)) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// titleView is dropped so the next setTrackTitle looks the view up again.
			titleView = null;
			// When not yet bound, binding with the play intent lets onServiceConnected refresh the
			// UI; when already bound, the UI is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio".toLowerCase() + "_event";

		return eventName;
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeNameId);
	}

	/**
	 * statusText is recorded before the view lookup, so the text is saved and restored even if the
	 * view is absent.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Puts an empty automatic playlist with the current modes into the manager's shared slot, then
	 * sends EXPAND with the resource array ids and asks for a save afterwards. The answer is
	 * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING; both hide the refresh progress started
	 * here.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.brirenex.lagutherain.Audio553059.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio553059_PlaylistManager.class);

		// Create a new shared playlist, passing it to the PlaylistManager
		//   with the current shuffle and repeat modes.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio553059/playlist_57";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio553059_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio553059_track_files);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio553059_track_titles);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio553059_track_descriptions);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio553059_track_types);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553059_playlist.json");


		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshMenu();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. Queued auto play then runs only when the service reports stopped,
	 * or reports paused on a different playlist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio553059));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if ((playlist != null) && (audioService != null)) {
			boolean playingList = false;

			playingList = playlist.isSamePlaylist(audioService.getPlaylist());

			if (autoPlayTrack >= 0) {
				if (audioService.isStopped() || ((audioService.isPaused() && !playingList)))
					playTrack(autoPlayTrack);
				// autoPlayTrack is consumed even when the condition kept it from playing.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				if (audioService.isStopped() || ((audioService.isPaused() && !playingList)))
					playTrack(0);
			} else {
				// With nothing queued, the method ends here and autoPlayPending is left as it is.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE; the scroll state lives separately, in getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Preferences come first. loadRepeatMode returns null only when getPrefs gives null, and only
	 * then do the playlist, the service and finally OFF serve as fallbacks.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Uses the same order as getRepeatMode, with SEQUENTIAL as the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String str = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored name that matches no constant.
			// setRepeatMode writes name(), so the values it stores round-trip.
			repeatMode = Playlist.RepeatMode.valueOf(str);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String str = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(str);
		}

		return shuffleMode;
	}

	/**
	 * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls there.
	 */
	private void restoreScrollPosition() {
		int index = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", index);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index. Nothing is written before the layout manager exists.
	 */
	private void saveScrollPosition() {
		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Gate used across the class: true only when the service exists, this activity has a playlist,
	 * and the service's list is the same playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result;

		result = (audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());

		return result;
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is taken from the binder's serviceRef, then the controls are repainted
			// from its state.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// A service paused on this activity's list resumes the blinking time display.
			if ((audioService != null) &&
					isPlayingCurrentPlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if ((playlist != null) && (audioService != null)) {
				// Synchronize our playlist with the one the service is using.
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this activity's list. A service already on the same
				// playlist is adopted instead, so the activity and the service share that one
				// object and index changes show in both.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// Queued auto play runs here when the service arrives after the playlist.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps the last reference.
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for AudioCacheService. On connect it selects the shared cache file, then
	 * merges this screen's own cache file into it and deletes that file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio553059_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			cacheServiceInfo = null;
		}
	};

	private boolean isPhoneDevice() {
		// A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
		// counts.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view at once if the menu exists; otherwise it leaves
	 * startProgressPending set for onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		startProgressPending = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		}
	}

	/**
	 * Collapses the action view and clears the pending flag, so a later menu rebuild does not
	 * restart the progress.
	 */
	private void hideRefreshMenu() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * Looks the seek bar up again each time, because onStop drops it. With no service, or with
	 * another playlist playing, it resets the controls to their idle look and redraws the list.
	 * Otherwise it loads duration, position and title from the service, restarts the progress loop
	 * while playing, reattaches the seek listener and shows the matching play or pause button.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if ((audioService == null) || !isPlayingCurrentPlaylist()) {

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlaybackButtons(false); // show the "Play" arrow
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();

			return;
		}
		int pos;

		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());

			// The service's title is applied when the title view has not been looked up yet, or
			// when no title or "no track" is showing; otherwise a newer text from a NOW_PLAYING
			// broadcast stays.
			if ((titleView == null) || (statusText == null) ||
					statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());

			pos = audioService.getCurrentPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(formatTime(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			// A duration of -1 shows "0:00".
			pos = audioService.getDuration();
			setTotalTime(pos != -1 ? formatTime(pos) : "0:00");

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek, and only on this activity's own playlist; the time
				// text follows the thumb either way.
				if (fromUser && (audioService != null)) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(formatTime(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		updatePlaybackButtons(audioService.isPlaying()); // show the "Pause" icon
	}

	/**
	 * The manager reads the list to save from its shared slot, so the list is stored there before
	 * the SAVE action is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553059.PlaylistManager.action.SAVE", null,
				this, Audio553059_PlaylistManager.class);

		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553059_playlist.json");

		Audio553059_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Leaves the time text visible, so it is not stuck hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts. Loaded and expanded lists are adopted, a
	 * missing list is expanded from resources, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brirenex.lagutherain.Audio553059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Remember whether we were playing the last playlist
				boolean wasPlayingLast = false;

				// wasPlayingLast is set when the service has no list or is on the same playlist as
				// the one being replaced. It can only be true when audioService is non-null, which
				// the later setPlaylist call relies on.
				if (audioService != null)
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))
						wasPlayingLast = true;

				// The modes are read before the playlist is replaced, so a fallback can still come
				// from the old list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist sharedPlaylist = Audio553059_PlaylistManager.getCurrentPlaylist();
				if (sharedPlaylist != null) {
					// The shared list is adopted and given the current modes before it is pushed
					// to the service.
					playlist = sharedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded list is saved back at once. The expand path has no such call,
					// because its EXPAND request already set SAVE_AFTER_EXPANDING.
					savePlaylist();

					// If the service was on the old list, it is moved onto the new one.
					if (wasPlayingLast) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					// Paused playback on the adopted list restarts the blinking time display.
					if ((audioService != null) &&
							isPlayingCurrentPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null)
							blinkTimer.start();
					}

				}

			} else if ("com.brirenex.lagutherain.Audio553059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is nothing to load, so the list is built from resources instead.
				expandPlaylist();
			} else if ("com.brirenex.lagutherain.Audio553059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingLast = false;
				if (audioService != null)
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))
						wasPlayingLast = true;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist sharedPlaylist = Audio553059_PlaylistManager.getCurrentPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (wasPlayingLast) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The progress is hidden even if the shared playlist was missing.
				hideRefreshMenu();

			} else if (!"com.brirenex.lagutherain.Audio553059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.brirenex.lagutherain.Audio553059.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR broadcast gets here. Its STATUS extra names a PlaylistStatus
				// constant, and valueOf throws if it names none. ERROR_EXPANDING ends the refresh
				// progress; other statuses are ignored.
				String statusStr = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!"com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls, but only while the service is playing this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react if our playlist is the one loaded in the service.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}


			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
				// STATE names an AudioService.PlaybackState constant; valueOf throws for a name
				// that matches none.
				String state = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						// Stopped resets progress and time, shows play, stops blinking, and blanks
						// the title unless it already reads "no track".
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlaybackButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing reloads everything from the service, which also restarts the
						// progress loop.
						refreshPlaybackUi();
						updatePlaybackButtons(true);
						stopBlinking();
						break;
					case Preparing:
						// Preparing shows the new title and the pause button, and resets progress
						// before the track starts.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlaybackButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Paused:
						// Paused shows play and starts the blinking time display.
						updatePlaybackButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
				}

				// Make sure the current song is marked as playing in the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
			} else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				// An empty text shows "no track". A text that arrives after the service has
				// stopped clears the title, unless the title already shows "no track".
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped)) {
					// tracks stopped playing, clear the status text.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)
					&& "com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
				// Only an ERROR broadcast gets here; its message, when present, replaces the
				// title.
				String message = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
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
	 * Reconciles the cache service's entries with the playlist off the main thread and reports
	 * whether any entry changed. activity must be set before execute. isCancelled is checked for
	 * each track, so a cancel from onStop ends the loop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio553059 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean flagChanged = false;

			// Both the playlist and the cache service must be present for any reconciliation.
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service is on another list, AudioItem.empty() is compared against
					// each track instead of the service's current item.
					boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isPlayingThisList)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
							continue;

						String fileName = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						// Pinned entries whose file is gone, or whose cache is disabled, are
						// unpinned. Finished downloads become pinned if their file exists and
						// otherwise drop to NONE.
						if (activity.audioCacheService.hasItem(fileName)) {
							CacheItem audioCacheItem = activity.audioCacheService.getCacheItem(fileName);
							if (audioCacheItem.cached) {
								// Pinned, but the cache is disabled or the file is gone
								if (!(cacheEnabled && activity.cachedFileExists(audioCacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(fileName, false);
									flagChanged = true;
								}
							} else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(audioCacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(fileName, true);
								} else {
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
								}
								flagChanged = true;
							}

							CacheItem.CacheState state = audioCacheItem.state;
							// With auto download on, queued tracks that are downloadable and not
							// live start downloading. A PLAYING or STREAMING mark on any track
							// other than the one in play is set to STOPPED.
							if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadItem(item.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(!isPlayingThisList || !isCurrent)) {
								activity.audioCacheService.setItemStatus(fileName,
										CacheItem.CacheState.STOPPED);
								flagChanged = true;
							}
						}

						// Sync the state of the current item.
						if (isPlayingThisList && isCurrent) {
							// The track in play gets STREAMING or PLAYING while playing, and
							// PAUSED while paused.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(fileName,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(fileName,
											CacheItem.CacheState.PLAYING);
								}
								flagChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(fileName,
										CacheItem.CacheState.PAUSED);
								flagChanged = true;
							}
						}
					}
				} else {
					// Without the audio service only the pin and download flags are reconciled;
					// playback states are left alone.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
							continue;

						String fileName = item.uri;

						if (activity.audioCacheService.hasItem(fileName)) {
							CacheItem audioCacheItem = activity.audioCacheService.getCacheItem(fileName);
							if (audioCacheItem.cached) {
								if (cacheEnabled && activity.cachedFileExists(audioCacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(fileName, false);
							} else {
								if (audioCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cachedFileExists(audioCacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(fileName, true);
								} else {
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
								}
							}
							flagChanged = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return flagChanged;
		}


		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			// doInBackground returns a Boolean on every path, so the cast holds. The list is
			// redrawn only when something changed and the task was not cancelled.
			Boolean flagChanged = (Boolean) result;

			if (!isCancelled() && flagChanged && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio553059_activity_title);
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
		// The parent screens come from a string resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared ThemeHelper with "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the parked request moves on to
	 * the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
						setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			default:
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles taps on the control buttons. Shuffle toggles between its two modes, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {

		if (v == null)
			return;
		int id = v.getId();

		// Pause and stop are sent only when the service is bound.
		if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.play) {
			if (audioService != null) {
				// Always set the playlist here, the service may not be on the
				//   latest playlist version.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The current index, or 0 when there is no playlist, tells the service which track
				// to start.
				intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.prev) {
			// When the service is on this activity's list, it moves to the previous track;
			// otherwise only the local list's selection moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();

			switch (mode) {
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
	 * Before Android 6.0 (API 23), no permission is needed to write system settings.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	@Override
	public void onItemClick(int position) {

		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * Each entry encodes the action in its group id (1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share, 6 track info) and the track in its item id; onContextItemSelected reads both
	 * back. The ringtone entry appears only on phone devices, and track info only when the row has
	 * an item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

		if ((playlist == null) || !playlist.isValidIndex(trackIndex))
			return;

		AudioItem item = playlist.getItem(trackIndex);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (allowRingtone && isPhoneDevice())
			menu.add(1, trackIndex, 0,
					R.string.audio_context_menu_ringtone);
		if (allowNotificationSound)
			menu.add(2, trackIndex, 0,
					R.string.audio_context_menu_notification_sound);
		if (allowAlarmSound)
			menu.add(3, trackIndex, 0,
					R.string.audio_context_menu_alarm_sound);
		if (allowShare)
			menu.add(4, trackIndex, 0,
					R.string.audio_context_menu_share);
	}

	/**
	 * Decodes the group id as the action and the item id as the track index; an item id of -1, or
	 * an unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		int audioIndex = item.getItemId();

		if (audioIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Setting a sound first needs permission to write system settings, then storage write
			// permission; both steps are chained through the parked state.
			case 1: // ringtone
				if (allowRingtone) {
					if (canWriteSettings())
						setRingtoneWithPermission(1, audioIndex);
					else
						requestWriteSettingsPermission(1, audioIndex);
				}
				break;

			case 2: // notification sound
				if (allowNotificationSound) {
					if (canWriteSettings())
						setRingtoneWithPermission(2, audioIndex);
					else
						requestWriteSettingsPermission(2, audioIndex);
				}
				break;

			case 3: // alarm sound
				if (allowAlarmSound) {
					if (canWriteSettings())
						setRingtoneWithPermission(3, audioIndex);
					else
						requestWriteSettingsPermission(3, audioIndex);
				}
				break;

			case 4: // share
				if (allowShare) {
					// Share falls back to "listening to" the app name when the track yields no
					// description.
					String message = "";
					int errorMessageId = 0;

					if (playlist == null) {
						errorMessageId = R.string.error_no_playlist;
					} else {
						AudioItem selectedItem = playlist.getItem(audioIndex);

						if (selectedItem == null) {
							errorMessageId = R.string.error_could_not_get_selected_item;
						} else {
							message = describeItem(selectedItem);

							if (message.length() == 0)
								message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
					}

					if (errorMessageId != 0) {
						Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			// The track is parked and the progress dialog is shown; onPrepareDialog starts the
			// lookup for it.
			case 6: { // track info
				AudioItem currentItem = null;

				if (playlist != null) {
					currentItem = playlist.getItem(audioIndex);
				}
				if (currentItem != null) {
					trackInfoItem = currentItem;

					showDialog(3);
				}
				break;
			}
			// Applies only to downloadable tracks that are not live. A play intent naming the
			// track, the playlist id and the manager prefix, plus a pending reload of the playlist
			// file, is wrapped in a PendingIntent that runs after the download. Each PendingIntent
			// takes its own RequestCodes.next() request code, since PendingIntents that differ
			// only in their extras would otherwise match.
			case 11: { // download to the cache, then play
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(audioIndex);
					if ((currentItem != null) && currentItem.isDownloadable() &&
							!currentItem.type.isLiveStream()) {
						int next = RequestCodes.next();
						Playlist currentList = playlist;
						String currentTitle = currentItem.title;

						intent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null,
								this, AudioService.class);

						intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", audioIndex);
						intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

						if (currentList != null) {
							intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentList.id);
						}
						intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
								Audio553059_PlaylistManager.getActionPrefix());

						if ((currentTitle != null) && !currentTitle.isEmpty()) {
							intent.putExtra("com.brirenex.lagutherain.extra.TITLE", currentTitle);
						}

						Intent loadIntent = Audio553059_PlaylistManager.createLoadIntent(this,
								"Audio553059_playlist.json");

						intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(),
										loadIntent, 0));

						PendingIntent afterDownload = PendingIntent.getService(this, next,
								intent, 0);
						if (afterDownload != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes through a DOWNLOAD intent with autoplay on.
							if (audioCacheService != null) {
								audioCacheService.download(
										currentItem.uri,
										false,
										true,
										afterDownload);
							} else {
								Intent downloadIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", currentItem.uri);
								downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", afterDownload);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Pinning a download works the same way, with autoplay off.
			case 12: { // download permanently
				if (playlist != null) {
					AudioItem itemToPin = playlist.getItem(audioIndex);
					if ((itemToPin != null) && itemToPin.isDownloadable() &&
							!itemToPin.type.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", itemToPin.uri);
							intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadItem(itemToPin.uri);
						}
					}
				}
				break;
			}
			case 13: { // cancel download
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem itemToCancel = playlist.getItem(audioIndex);
					if (itemToCancel != null) {
						audioCacheService.cancelDownload(itemToCancel.uri);
					}
				}
				break;
			}
			case 14:
			case 15: // play
				playTrack(audioIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // reset position
				// A reset on the playing track seeks to 0 and clears the stored value in the
				// cache. On any other track only the cache value is cleared, which needs the cache
				// service.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemInt(playlist.getUri(audioIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemInt(playlist.getUri(audioIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: { // delete from the cache
				if (playlist != null) {
					AudioItem itemToClear = playlist.getItem(audioIndex);
					if (itemToClear != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", itemToClear.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(itemToClear.uri);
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

	/**
	 * Inflates the controls, wires up the buttons and the list, and restores saved state, then
	 * obtains the playlist. When the manager is idle, an expandable list is loaded through it and
	 * a fixed list is built from resources at once. When the manager is busy, its pending
	 * broadcast will deliver the list, and only the refresh state is set up here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio553059_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);

			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
			controls.setInflatedId(-1);
			View playerView = controls.inflate();
			if (playerView == null) {
				controls.setVisibility(View.GONE);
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip re-measuring itself when its rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean skipInitialLoad = false;

		if (defaultColor == -1)
			defaultColor = AppInfo.getAppNameResId(this);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored track info dialog, or a lookup in progress, means that the playlist load
			// below, if one runs, uses a maximum age of 0.
			skipInitialLoad = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				skipInitialLoad = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The title is restored before any service connects.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Auto play is read only on a fresh start, not after recreation.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Audio553059_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio553059_track_types,
					R.array.Audio553059_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Force a reload unless we are restoring the track info dialog.
				loadPlaylist(!showingTrackInfo && !skipInitialLoad ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio553059/playlist_57";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio553059_track_files,
						R.array.Audio553059_track_titles,
						R.array.Audio553059_track_descriptions,
						R.array.Audio553059_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio553059_track_types,
						R.array.Audio553059_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio553059_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}


		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();


		// -1 makes applyToolbarColors derive the colours from the toolbar theme until the swatch
		// arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 3 is the indeterminate "getting track info" progress and dialog 2 is the track info
	 * view; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 3:
				// The only cancel is from hitting the back button, or calling dismiss() or
				//   cancel(), so make sure to do any cleanup needed.
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling also removes the dialog, so the next showDialog(3) builds a fresh one
				// and onPrepareDialog starts a new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

			case 2:

				// The inflated view is kept so that updateTrackInfoViews and onSaveInstanceState
				// can reach its rows and scroll view.
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				dialog = builder.
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and back both clear showingTrackInfo, so the saved state no
								// longer marks the dialog as showing.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}



	/**
	 * The share action is pinned to the bar with its icon, or removed. The refresh item is kept
	 * only when needRefreshAction is set. Holding it in refreshItem lets showRefreshMenu expand
	 * it, and a request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem mi = menu.findItem(R.id.share);

			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
				showRefreshMenu();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {

		// A running lookup is cancelled and the service reference dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position before expanding. Share prefers the service's now-playing
	 * text, adding the uri of a remote item; without a prepared service, it describes this
	 * activity's current track. Repeat entries need a playlist, and the shuffle entries leave
	 * handled false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.share:
				// Share the now playing track.
				String message = "";

				if ((audioService != null) && audioService.isPrepared()) {

					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// A remote item appends its uri after a space, so a title and uri give the
					// listening_to text followed by " " and the uri.
					if ((currentItem != null) && currentItem.isRemote()) {
						if (message.length() > 0)
							message += " ";
						message += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = describeItem(currentItem);
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
				}
				handled = true;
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			default:
		}

		return handled || super.onOptionsItemSelected(item);

	}

	@Override
	public void onPause() {

		super.onPause();
		// The scroll position is saved whenever the activity leaves the foreground.
		saveScrollPosition();
		lastRotation = false;
	}

	/**
	 * Dialog 2 takes its rows from the stored fields, and dialog 3 starts the lookup for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Rows are filled only while showingTrackInfo is set.
				if (showingTrackInfo)
					updateTrackInfoViews();
			}
			break;

			case 3: {
				// Live streams use StreamInfoTask on the uri, assets use AssetInfoTask on a
				// descriptor opened from the app's assets, and other tracks use FileInfoTask on
				// the uri; each task's listener receives the item.
				final AudioItem item = trackInfoItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// isNewBadHtml is true when the uri is non-null and differs from
						// lastBadHtml. Otherwise no request is made and only the item's own
						// details are shown.
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;

							StreamInfoTask streamTask = new StreamInfoTask(new Audio553059_StreamInfoListener(this, item));
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						trackInfoItem = item;

						Audio553059_TrackInfoListener listener = new Audio553059_TrackInfoListener(this, item);
						if (item.isAsset()) {

							AssetInfoTask assetTask;

							assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String fileName = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// With folder "music" and uri "a.mp3", the asset opened is
								// "music/a.mp3"; a null or empty folder leaves the uri as it is.
								if ((folder != null) && !"".equals(folder))
									fileName = folder + "/" + fileName;
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException ioe) {
								ioe.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio553059_ShowTrackInfoRunnable(this, item));
								}
							}

						} else {
							FileInfoTask fileTask;
							fileTask = new FileInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without an item there is nothing to look up, so the progress dialog is
					// dismissed with an error toast.
					if (handler != null) {
						handler.post(new Audio553059_TrackInfoErrorRunnable(this));
					}
				}
			}
			break;
		}
	}

	/**
	 * Each optional section's heading, line and text are hidden when its value is null or empty.
	 * Nothing happens until the dialog's view exists.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView == null)
			return;

		TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
		// An empty or null title shows track_has_no_title.
		if (tv != null)
			tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
					trackInfoTitle : getString(R.string.track_has_no_title));

		boolean showing = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
		View vw = trackInfoView.findViewById(R.id.artist_heading);
		if (vw != null)
			vw.setVisibility(showing ? View.VISIBLE : View.GONE);
		vw = trackInfoView.findViewById(R.id.artist_line);
		if (vw != null)
			vw.setVisibility(showing ? View.VISIBLE : View.GONE);
		tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
		if (tv != null) {
			tv.setVisibility(showing ? View.VISIBLE : View.GONE);
			if (showing) {
				tv.setText(trackInfoArtist);
			}
		}

		showing = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
		vw = trackInfoView.findViewById(R.id.album_heading);
		if (vw != null)
			vw.setVisibility(showing ? View.VISIBLE : View.GONE);
		vw = trackInfoView.findViewById(R.id.album_line);
		if (vw != null)
			vw.setVisibility(showing ? View.VISIBLE : View.GONE);
		tv = (TextView) trackInfoView.findViewById(R.id.album_text);
		if (tv != null) {
			tv.setVisibility(showing ? View.VISIBLE : View.GONE);
			if (showing) {
				tv.setText(trackInfoAlbum);
			}
		}

		showing = (trackInfoYear != null) && (trackInfoYear.length() > 0);
		vw = trackInfoView.findViewById(R.id.year_heading);
		if (vw != null)
			vw.setVisibility(showing ? View.VISIBLE : View.GONE);
		vw = trackInfoView.findViewById(R.id.year_line);
		if (vw != null)
			vw.setVisibility(showing ? View.VISIBLE : View.GONE);
		tv = (TextView) trackInfoView.findViewById(R.id.year_text);
		if (tv != null) {
			tv.setVisibility(showing ? View.VISIBLE : View.GONE);
			if (showing) {
				tv.setText(trackInfoYear);
			}
		}

		showing = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
		vw = trackInfoView.findViewById(R.id.shoutcast_heading);
		if (vw != null)
			vw.setVisibility(showing ? View.VISIBLE : View.GONE);
		vw = trackInfoView.findViewById(R.id.shoutcast_line);
		if (vw != null)
			vw.setVisibility(showing ? View.VISIBLE : View.GONE);
		tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		if (tv != null) {
			tv.setVisibility(showing ? View.VISIBLE : View.GONE);
			if (showing) {
				tv.setText(trackInfoShoutcast);
			}
		}

		showing = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
		vw = trackInfoView.findViewById(R.id.description_heading);
		if (vw != null)
			vw.setVisibility(showing ? View.VISIBLE : View.GONE);
		vw = trackInfoView.findViewById(R.id.description_line);
		if (vw != null)
			vw.setVisibility(showing ? View.VISIBLE : View.GONE);
		tv = (TextView) trackInfoView.findViewById(R.id.description_text);
		if (tv != null) {
			tv.setVisibility(showing ? View.VISIBLE : View.GONE);
			if (showing) {
				tv.setText(trackInfoDescription);
				// The saved offset is applied through a post, after the new description text is
				// set.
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
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem smi = menu.findItem(R.id.shuffle_mode);
		if (smi != null) {
			SubMenu sub = smi.getSubMenu();
			if (sub != null) {
				int modeId;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					modeId = R.id.shuffle_mode_off;
				else
					modeId = R.id.shuffle_mode_on;


				MenuItem item = sub.findItem(modeId);
				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem rmi = menu.findItem(R.id.repeat_mode);
		if (rmi != null) {
			SubMenu sub = rmi.getSubMenu();
			if (sub != null) {
				int modeId;

				switch (getRepeatMode()) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						modeId = R.id.repeat_mode_off;
				}

				MenuItem item = sub.findItem(modeId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types parked by setRingtoneWithPermission. A grant
	 * completes the parked track, and every outcome, other codes included, clears the parked
	 * state.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
																				 String permissions[], int[] grantResults) {

		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * For an expandable list, returning to the screen re-runs the step the manager last finished:
	 * EXPANDED expands again, and SAVED reloads with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio553059_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks the recreation as a configuration change; onPause clears the mark.
		lastRotation = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate. The dialog's scroll offset is read
	 * from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outBundle) {

		super.onSaveInstanceState(outBundle);

		if (trackInfoItem != null)
			outBundle.putParcelable("GettingTrackInfo", trackInfoItem);
		outBundle.putString("LastBad7Html", lastBadHtml);

		outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View vw = trackInfoView.findViewById(R.id.scrollview);
			if (vw != null) {
				trackInfoScrollY = vw.getScrollY();
				outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outBundle.putString("TrackInfoTitle", trackInfoTitle);
		outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		outBundle.putString("TrackInfoArtist", trackInfoArtist);
		outBundle.putString("TrackInfoYear", trackInfoYear);
		outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outBundle.putString("TrackInfoDescription", trackInfoDescription);

		outBundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outBundle.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START action unless a binding exists or is under way, and always
	 * binds AudioCacheService. It then registers the three local receivers once and repaints the
	 * controls from whatever state is known.
	 */
	@Override
	public void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio553059.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio553059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio553059.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.lagutherain.Audio553059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.lagutherain.Audio553059.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable list unless the manager is busy, cancels cache work,
	 * unbinds both services and unregisters the receivers. It also drops cached views so the next
	 * start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Don't save while the manager is already saving or expanding.
		if (playlistExpandable && !Audio553059_PlaylistManager.isSavingOrExpanding(this)) {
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
		audioCacheBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshMenu();

		// onServiceConnected starts the blinker again after the next onStart binds.
		stopBlinking();
	}

	/**
	 * A vibrant of -1 leaves the controls' background as it is. darkVibrant becomes the active
	 * colour, and -1 makes applyToolbarColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int darkVibrant) {
		if (vibrant != -1) {
			toolbarColor = vibrant;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(darkVibrant);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies audio_main as the layout; onCreate expects it to contain the recycler, the controls
	 * stub and the ad container.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
