/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a list, and sends
 * play, pause, seek, shuffle and repeat requests to a bound playback service by starting it with
 * action intents. Playlist loading and expansion run in a separate manager service. Its results
 * come back as local broadcasts, and the receivers here swap in the new list, pass it to the
 * playback service and redraw the rows. Playback state flows back the same way, through broadcasts
 * that update the seek bar, time labels and play/pause buttons. The activity also binds a cache
 * service, opens track-info dialogs, and asks for storage or system-settings permission before
 * passing a track to a service that sets it as a ringtone, notification or alarm sound.
 */
package com.brirenex.lagutherain;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Handles clicks on its own control buttons and the playlist adapter's row clicks and context-menu
 * requests. refreshPlaylistView creates the adapter with this activity passed for its listener
 * arguments.
 */
public class Audio553004 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	// Protected fields

	protected RecyclerView recyclerView;
	/**
	 * Lays out the list, and is also read by saveListPosition and restoreListPosition for the
	 * first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	// Private fields

	int defaultTitleRes = -1;
	/**
	 * Sound code of a set-as-sound request waiting on a permission prompt: 1 ringtone, 2
	 * notification, 3 alarm. It goes back to -1 when the request finishes or is refused.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Row index that goes with pendingRequestCode. It is set and cleared together with it.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Playlist playlist;
	private PlaylistLoader pendingDownload;
	/**
	 * Set true when a non-configuration instance is handed over, and set false again in onPause.
	 */
	private boolean retaining;
	/**
	 * True when the track resource arrays must be expanded by the manager service. The playlist is
	 * then loaded from and saved to a JSON file, and the refresh action is kept, instead of the
	 * list being built in place from the arrays.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager broadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refresh menu item. It is kept only while needRefreshAction holds, and its action view is
	 * expanded while an expansion runs.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	/**
	 * Tint for the play, pause, skip and time views and for active mode icons. applyColorTheme
	 * replaces it.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat icons when their mode is off.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Switches for the ringtone, notification, alarm and share entries of the row context menu,
	 * and for the share toolbar action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Set when a refresh spinner was requested before the menu item existed. onCreateOptionsMenu
	 * starts the spinner once the item is found, and the flag survives recreation through the
	 * saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Flipped by the blinker on each run to toggle the current-time label while paused.
	 */
	private boolean blinkVisible = false;


	// Private static fields

	private static boolean enabledByDefault = true;

	// Protected methods

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio553004_activity_title);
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
		//noinspection ConstantConditions
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared theme helper for the "material" theme.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Formats a track for sharing: the title, then album, artist and year in parentheses. For
	 * example, title "Song", album "A" and artist "B" give "Song (A, B)". Without a title only the
	 * URL is used. With no URL either, or for a null item, the text is empty.
	 */
	private String describeTrack(AudioItem itemParam) {
		String trackInfo = "";
		AudioItem item = itemParam;

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				String description = title;
				// Builds the parenthesised part only from the fields present. For example, title
				// "Song" with only year "1999" gives "Song (1999)", and album "A" with year "1999"
				// gives "Song (A, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";

					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}

				// For remote items a space and the URI are added after the description, so the
				// shared text carries the stream address.
				if (item.isRemote()) {
					if (description.length() > 0) description += " ";
					description += item.uri;
				}

				trackInfo = description;
			} else {
				// No title
				if (item.uri != null && item.uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to format string. An empty result stays empty
		// so callers can substitute the app name.
		return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If the grant
		// is now present and a request is still pending, it resumes through requestSetSound.
		// Otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// A null view gives id 0 and returns before any branch runs.
		int id = view != null ? view.getId() : 0;
		if (view == null) return;

		if (id == R.id.play) {
			// Play hands the activity playlist to the service. It starts at the playlist's current
			// index, or 0 when there is no playlist, with start position 0 and player type 0.
			if (audioService != null) {
				// Start playing immediately.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				startService(intent);
				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				String action = audioService.getPauseAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only when it is playing this same playlist.
			// Otherwise they just move the activity playlist's cursor and redraw the rows, without
			// starting playback.
			if (isPlayingPlaylist()) {
				String action = audioService.getPreviousAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				String action = audioService.getNextAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Cycle through shuffle modes

			Playlist.ShuffleMode currentShuffle = getShuffleMode();
			// Shuffle toggles. SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
			// each with a toast.
			switch (currentShuffle) {
				case SEQUENTIAL:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					break;
				default:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycle through repeat modes

			Playlist.RepeatMode currentMode = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers on this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio553004_activity_title);

		// Inflates the music control bar into the stub. setInflatedId(NO_ID) lets the inflated
		// root keep the id from its own layout. If inflation yields no view, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View mcView = stub.inflate();
			if (mcView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up after the stub is inflated, so that any coming from the inflated
		// control layout are found.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null) ib.setOnClickListener(this);

		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null) ib.setOnClickListener(this);

		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) ib.setOnClickListener(this);

		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null) ib.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The fixed-size flag lets the RecyclerView skip re-measuring itself when adapter contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Fallback title used in share text when there is no track to describe.
		if (defaultTitleRes == -1) defaultTitleRes = AppInfo.getAppNameResId(this);

		// Restore saved state

		boolean trackInfoPending = false;

		// Restores the track-info dialog state. An open dialog or an unfinished lookup sets
		// trackInfoPending, which makes the playlist load below pass a max age of 0 instead of 24
		// hours.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Going through setTrackTitle writes the text back into statusText and into the title
			// view.
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read current intent settings

		Intent intent = getIntent();
		// The auto-play index is read only on a fresh start. It is not saved, so after recreation
		// it keeps its default of -1.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// When the manager service is already loading or expanding, no new request is sent. The
		// result arrives later through PlaylistManagerReceiver, and only the refresh spinner is
		// restarted here.
		if (!Audio553004_PlaylistManager.isLoadingOrExpanding(this)) {
			// No playlist operation in progress; load or build the playlist.

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio553004_track_types, R.array.Audio553004_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. For example, with no dialog open and no lookup pending,
				// a load asks for a saved playlist at most a day old. Otherwise it passes 0.
				long maxAgeMillisecs = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(maxAgeMillisecs);
			} else {
				// Build a static playlist instead
				String path = "Audio553004/playlist_17";

				// A non-expandable playlist is built directly from the resource arrays with this
				// screen's id, the stored shuffle and repeat modes, and this class as owner.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = path;
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio553004_track_files,
						R.array.Audio553004_track_titles, R.array.Audio553004_track_descriptions, R.array.Audio553004_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// Installs the adapter for the new list and scrolls to the saved row.
				refreshPlaylistView();
			}
		} else {
			// After recreation the saved flags are kept. On a fresh start they are recomputed from
			// the track arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio553004_track_types, R.array.Audio553004_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio553004_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up banner ad

		LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentView);

		// Read display rotation

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply custom color theme to widgets

		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Dialog 2 shows the track details held in trackInfoView. Dialog 3 is the indeterminate
		// progress shown while a track-info lookup runs.
		switch (id) {
			case 2:
				// The inflated view is kept so updateTrackInfoViews and onSaveInstanceState can
				// reach its fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Closing by OK or by cancelling clears showingTrackInfo, so the
								// state saved in onSaveInstanceState records the dialog as closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress stops the running lookup and forgets the pending
						// track. removeDialog discards the dialog so the next showDialog(3) builds
						// a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share action is forced into the toolbar with its icon. Otherwise it is
		// removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Set up banner ad

		LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentView);
	}

	@Override
	public void onDestroy() {
		// Cancels any running track-info lookup and drops the service reference, so later checks
		// on audioService see null.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// This entry only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Saves the scroll position before asking the manager to rebuild the list.
				// refreshPlaylistView then returns to it when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share: {
				String trackInfo = "";
				// With a prepared track in the service, the share text comes from its now-playing
				// text, skipped if it equals the no_track string, plus the URI for remote items.
				// Otherwise the activity playlist's current item is described.
				if (audioService != null && audioService.isPrepared()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, track);
					}

					// Append track URL to track info if shareable

					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null) {
						if (trackItem.isRemote()) {
							if (trackInfo.length() > 0) trackInfo += " ";
							trackInfo += trackItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Nothing is playing.
					AudioItem currentItem = playlist.getCurrentItem();
					trackInfo = describeTrack(currentItem);
				}

				// Falls back to "listening to" the app name, so the share text is never empty.
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
				}

				@SuppressWarnings("UnnecessaryLocalVariable") String shareBody = trackInfo;

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(share);
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Repeat choices apply without a toast (null message). They count as handled only when
			// a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Shuffle choices never set handled, so super.onOptionsItemSelected also receives
			// them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Save scroll position
		saveListPosition();

		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		boolean found = false;

		switch (id) {
			// Refills the details view each time dialog 2 is shown, so it reflects the latest
			// trackInfo fields.
			case 2:
				updateTrackInfoViews();
				break;
			case 3: {
				// Dialog 3 starts the lookup for pendingTrack as it is shown. Live streams query
				// stream metadata, assets are opened from the app's assets, and other items are
				// read as files by URI.
				AudioItem item = pendingTrack;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose URI matches lastBadUrl is not queried again. Its dialog
						// then shows only the item's own title and description.
						if (isNewUrl(item.uri)) {
							pendingTrack = item;
							TrackRequestCallback callback = new TrackRequestCallback(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
						found = true;
					} else {
						pendingTrack = item;
						TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;

							try {
								String assetPath = item.uri;
								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "music" and uri "a.mp3" open "music/a.mp3",
								// while a null or empty folder opens "a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}

								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new TrackFallbackRunnable(this, item));
								}
							}
							found = true;
						} else {
							// File
							FileInfoTask task = new FileInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
							found = true;
						}
					}
				}

				// With no pending track nothing was started, so the progress dialog is removed and a
				// toast tells why. The removal is posted so it runs after this prepare call returns.
				if (!found && handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Checks the submenu entry matching the current mode. Any mode other than
				// SEQUENTIAL checks the "on" entry.
				MenuItem shuffleMenuItemToCheck = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? shuffleMenu.findItem(R.id.shuffle_mode_off) : shuffleMenu.findItem(R.id.shuffle_mode_on);
				if (shuffleMenuItemToCheck != null) shuffleMenuItemToCheck.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				MenuItem repeatOffItem;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The default branch covers OFF, checking the off entry.
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatOffItem = repeatMenu.findItem(R.id.repeat_mode_all);
						break;
					case ONE_TRACK:
						repeatOffItem = repeatMenu.findItem(R.id.repeat_mode_single);
						break;
					default:
						repeatOffItem = repeatMenu.findItem(R.id.repeat_mode_off);
						break;
				}

				if (repeatOffItem != null) {
					repeatOffItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read, because each request here asks for the single
		// storage-write permission.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

		// Codes 1 to 3 are the set-as-sound requests from requestSetSound. A grant resumes with
		// the saved row index.
		switch (requestCode) {
			case 1:
				if (granted) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (granted) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (granted) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the outcome, including for codes handed to
		// super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background an expandable playlist is refreshed. EXPANDED status
		// starts a new expansion, and SAVED reloads the saved file with a 24-hour max age.
		if (playlistExpandable) {
			// See if we need to load the playlist
			AdHelper.refresh();

			PlaylistStatus status = Audio553004_PlaylistManager.readStatus(this);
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
		// Marks that a configuration-change instance is being handed over.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the track whose lookup is unfinished, so onCreate can treat the lookup as pending.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound once per start. serviceBindRequested stops a second bind
		// before onServiceConnected sets serviceBound. The START intent carries player type 0.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startServiceIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Initialize Audio broadcast receiver
		if (audioServiceReceiver == null) {
			// Playback broadcasts: state, now-playing text, seek position, track change and
			// errors.
			IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Receivers sit on the local broadcast manager, so they receive only broadcasts sent
			// through it within this process.
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Initialize SetRingtone broadcast receiver
		if (setRingtoneReceiver == null) {
			// Results from the service that sets ringtones, notification sounds and alarms.
			IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Initialize PlaylistManager broadcast receiver
		if (playlistManagerReceiver == null) {
			// Results from the playlist manager service: loaded, not loaded, saved, expanded and
			// error.
			IntentFilter intentFilter = new IntentFilter("com.brirenex.lagutherain.Audio553004.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553004.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brirenex.lagutherain.Audio553004.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Draws the playback bar from what is known now. onServiceConnected redraws it once the
		// service binds.
		refreshPlaybackUi();

	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio553004_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected yet. Both flags
		// are reset so the next onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		stopBlinking();
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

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

		// Drops cached views. setTrackTitle and refreshPlaybackUi look them up again.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears the start-when-ready flag.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int widgetColor) {
		// A toolbarColor of -1 means none is given, and only the widget color is applied.
		// applyColorTheme treats a widget color of -1 as a request to use the toolbar theme's text
		// color.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(this.toolbarColor);
		}

		applyColorTheme(widgetColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;

		playTrack(position);

		String eventName = getAnalyticsEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id selects the action in onContextItemSelected, and the item id carries the
		// row position. Group 6 is track info; 1 is ringtone, offered only when hasPhoneService is
		// true; 2 is notification; 3 is alarm; 4 is share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The item id is the row position. An id of -1 goes to super.
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Set as ringtone
					if (ringtoneEnabled) {
						// From Android 6.0 (M), changing system sounds needs the user's
						// write-settings grant. Without it the user is first asked and sent to the
						// settings screen, and cases 2 and 3 follow the same flow.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (canWriteSettings()) {
								requestSetSound(1, itemId);
							} else {
								requestWriteSettingsAndSet(1, itemId);
							}
						} else {
							requestSetSound(1, itemId);
						}
					}

					break;

				case 2:
					// Set as notification sound
					if (notificationEnabled) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (canWriteSettings()) {
								requestSetSound(2, itemId);
							} else {
								requestWriteSettingsAndSet(2, itemId);
							}
						} else {
							requestSetSound(2, itemId);
						}
					}

					break;

				case 3:
					// Set as alarm sound
					if (alarmEnabled) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (canWriteSettings()) {
								requestSetSound(3, itemId);
							} else {
								requestWriteSettingsAndSet(3, itemId);
							}
						} else {
							requestSetSound(3, itemId);
						}
					}

					break;

				case 4:
					// Share
					if (shareEnabled) {
						String trackInfo = null;
						Intent share = null;

						// A row that can't be fetched leaves trackInfo null and shows an error
						// toast. A row with neither title nor URI gets the app-name fallback text.
						if (playlist != null) {
							AudioItem track = playlist.getItem(itemId);
							if (track != null) trackInfo = describeTrack(track);

							if (trackInfo != null) {
								if (trackInfo.length() == 0) {
									trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
								}

								@SuppressWarnings("UnnecessaryLocalVariable") String shareBody = trackInfo;

								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, shareBody);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (share != null) startActivity(share);
					}

					break;

				case 6:
					// Get track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							// The track must be stored before showDialog(3), because
							// onPrepareDialog reads pendingTrack to decide which lookup to start.
							pendingTrack = trackItem;
							showDialog(3);
						}
					}

					break;

				case 11:
					// Download now
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						// Only downloadable, non-live items are downloaded. A PLAY intent for this
						// row is wrapped in a PendingIntent, together with a second PendingIntent
						// that loads the playlist file, and handed to the cache service with the
						// download.
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							@SuppressWarnings("UnnecessaryLocalVariable") int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String trackTitle = trackItem.title;

							Intent startIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
							startIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", itemId);
							startIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								startIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							startIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553004_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								startIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", trackTitle);
							}
							Intent playlistLoadIntent = Audio553004_PlaylistManager.createLoadIntent(this, "Audio553004_playlist.json");
							startIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);

							if (pendingIntent != null) {
								// When the cache service is bound, the download goes through it
								// directly. Otherwise a DOWNLOAD intent with autoplay on and the
								// PendingIntent starts the service instead.
								if (cacheService != null) {
									cacheService.download(trackItem.uri, false, true, pendingIntent);
								} else {
									// Ask the audio cache service to download

									Intent cacheIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", trackItem.uri);
									cacheIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", pendingIntent);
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

				case 12:
					// Download in background
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							Intent cacheIntent;

							// Background downloads go through the bound cache service, or through
							// a DOWNLOAD intent with autoplay off when it is not bound.
							if (cacheService == null) {
								// Start the cache service to handle download
								cacheIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", trackItem.uri);
								cacheIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								cacheService.downloadItem(trackItem.uri);
							}
						}
					}

					break;

				case 13:
					// Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.uri);
						}
					}

					break;

				case 14:
				case 15:
					// Play
					playTrack(itemId);
					String eventName = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the row is the current track of the
						// playlist the service is playing. Other rows are ignored.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;

				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;

				case 18:
					// Reset playback position
					if (audioService != null && playlist != null) {
						boolean doUpdate = false;
						// For the playing row the service seeks to 0 and the cache value for its
						// URI is set to 0. For any other row only the cache value is reset, which
						// needs the bound cache service. Rows are redrawn only when something was
						// reset.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) cacheService.setItemInt(playlist.getUri(itemId), 0);
							doUpdate = true;
						} else if (cacheService != null) {
							cacheService.setItemInt(playlist.getUri(itemId), 0);
							doUpdate = true;
						}

						if (doUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}

					break;

				case 19:
					// Delete download
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							Intent cacheIntent;

							// Deleting goes through the bound cache service, or through a DELETE
							// intent that starts it.
							if (cacheService == null) {
								// Start the cache service to handle delete
								cacheIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", trackItem.uri);
								startService(cacheIntent);
							} else {
								cacheService.deleteItem(trackItem.uri);
							}
						}
					}

					break;

				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		// Every handled group id reports the item as consumed, even when its checks skipped the
		// action.
		return true;
	}

	/**
	 * Tints the playback controls. A colorParam of -1 takes the primary text color of the toolbar
	 * theme, and keeps the previous activeColor when no toolbar theme resolves. inactiveColor
	 * equals activeColor unless a toolbar theme exists, in which case it is derived from that
	 * theme and activeColor.
	 */
	private void applyColorTheme(int colorParam) {
		int color = colorParam;
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// Inactive color is derived from the toolbar theme and the active color
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive tint. updateShuffleIcon and updateRepeatIcon
		// switch them to the active tint for the on modes.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	// Private fields

	private boolean serviceBindRequested = false;
	private boolean autoPlayPending;
	/**
	 * On connect, reconciles the activity playlist with the service's. An empty service list takes
	 * the activity's, a matching one replaces the activity's so both share one object, and a
	 * different one is left alone. A pending auto-play request then starts playback.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// A paused service on this playlist restarts the blinking time label.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}

			if (playlist != null && audioService != null) {
				// See if current playlist in activity matches service playlist. If so, update the activity playlist;
				// otherwise, update the service playlist.

				Playlist servicePlaylist = audioService.getPlaylist();
				// A null or empty service list is replaced by the activity list, with start
				// position 0 and autoplay off, so nothing plays yet.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service playlist is empty. This is ok, we'll update it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// Adopting the service's playlist object keeps the list rows in step with the
					// player's current index and order.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}

				// A track index from the launching intent is played once, then reset to -1 so the
				// next connect does not replay it.
				if (autoPlayIndex >= 0) {
					// Start playing requested track
					playTrack(autoPlayIndex);
					autoPlayPending = false;
					autoPlayIndex = -1;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons are refreshed after the reconciliation, since the modes may now come from a
			// different list.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Set in onServiceConnected and cleared only in onDestroy. Callers null-check it.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	/**
	 * Set when the cache service connects. Callers fall back to intents that start the service
	 * when it is null.
	 */
	private AudioCacheService cacheService;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// On connect, selects the shared cache file and calls mergeAndDelete with this screen's
		// cache file name.
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio553004_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Clears the pending download along with the bound flag.
			pendingDownload = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each run flips the current-time label between visible and invisible. The blinker is started
	 * when playback pauses, and stopBlinking leaves the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});
	private int displayRotation = -1;
	/**
	 * Moves the seek bar and current-time label to the service position. It reposts itself one
	 * second later only while the service reports playing, so the loop ends by itself when
	 * playback stops. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Private methods

	private static String getAnalyticsEventName() {
		// Always yields "audio_event".
		@SuppressWarnings("ConstantConditions") String typeForAnalytics = "Audio".toLowerCase();
		return typeForAnalytics + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
	 */
	private String getSoundTypeName(int type) {
		String typeName;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return typeName;
	}

	// Fields

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track text to decide whether a title may be replaced or blanked.
	 */
	private String statusText;
	/**
	 * A value of -1 means no auto-play. It is set from the AutoPlayTrack extra on a fresh start
	 * and reset after use.
	 */
	private int autoPlayIndex = -1;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoTitle;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running lookup behind dialog 3. It is cancelled when that dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose details are being fetched. It is set before showDialog(3) and cleared when
	 * the lookup ends or is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * A stream URI that isNewUrl refuses to query again. It is declared volatile, so a write from
	 * another thread becomes visible to readers here.
	 */
	volatile String lastBadUrl;

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android 6.0 there is no runtime write-settings grant, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhoneService() {
		boolean result = true;
		// A missing TelephonyManager counts as having phone service. Otherwise a phone type of
		// NONE means no telephony.
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneManager != null) {
			result = phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts; read-only or absent storage returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = true;
		}
		return result;
	}

	private boolean isNewUrl(String url) {
		// A null URL is never new. Any other URL is new unless it equals lastBadUrl.
		return url != null && !url.equals(lastBadUrl);
	}

	private void loadPlaylist(long maxAgeMillisecs) {
		// Asks the manager service to load the saved JSON playlist with the given max age.
		// PlaylistManagerReceiver handles the outcome.
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553004.PlaylistManager.action.LOAD", null, this, Audio553004_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553004_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Records the request, then either sets the sound at once when storage-write permission is
	 * held, or asks for it, with a rationale dialog first when the system says one should be
	 * shown. The sound code 1 to 3 doubles as the permission request code, so
	 * onRequestPermissionsResult can resume the same action.
	 */
	private void requestSetSound(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemId;

		int checkResult = PackageManager.PERMISSION_GRANTED;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != checkResult) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// Runs later from the dialog, so it reads pendingRequestCode. That
								// field still holds this request's code unless a newer request
								// replaced it.
								ActivityCompat.requestPermissions(Audio553004.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, okListener, cancelListener);
			} else {
				// The system prompt answers through onRequestPermissionsResult with this request
				// code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Permission was already held, so the request completes here and nothing stays
			// pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains the need, then opens the system screen where the user grants this package
	 * permission to modify system settings. The result returns through onActivityResult with code
	 * 50, which retries requestSetSound.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemId;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, okListener, cancelListener);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid row, not a live
	 * stream, and for ringtones a phone service. Any failure shows a toast and starts nothing. On
	 * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int itemId, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					boolean hasPhoneService = hasPhoneService();
					if (!hasPhoneService && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * OK and Cancel share okListener, which tells them apart by the button code. Dismissing with
	 * back or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Runs only while the details dialog is shown. The title always appears, with a no-title
	 * string when empty. Artist, album, year, stream info and description each show their heading,
	 * divider and text only when non-empty, and hide all three otherwise.
	 */
	void updateTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
			TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (v != null) {
				String miscValue = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
				v.setText(miscValue);
			}

			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}

			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}

			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}

			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}

			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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

					// The scroll restore is posted so it runs after the new text has been laid
					// out. Scrolling at once could be clamped to the old content height.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null ) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Forgets the lookup and its track without cancelling anything.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	/**
	 * A newly filled dialog starts scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending lookup at once, then posts the dialog swap to handler in this order:
	 * remove the progress dialog, fill the fields, refresh the views, reset the scroll, mark the
	 * dialog as showing, then show dialog 2. Nothing happens if handler is null.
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
					prepareTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * With stream metadata, the title becomes the item title, a blank line, and the current song.
	 * For example, "Radio" and "Song" give "Radio", an empty line, then "Song". The stream info
	 * lists status, current and unique, peak and max listeners, and bitrate, one per line. Without
	 * metadata, or with the shared empty instance compared by reference, only the item title is
	 * used.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// A status of 0 reads as offline; any other value reads as online.
			shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Stream lookups carry no artist, album or year, so stale values from an earlier file
		// lookup are cleared.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track position.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When isIdentical reports the service playlist and the activity playlist as the same,
				// the index remapping below is skipped. The player state is still copied and the
				// new list still replaces the service's.
				if (!servicePlaylist.isIdentical(playlist)) {
					// When the lists differ by the identity test, the new list must still be the
					// same playlist as the service's. Otherwise the service keeps its own list
					// untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is reused when it still points at the item being
					// played. Otherwise the playing item is searched for in the new list, first as
					// an item and then by URI, giving -1 when nothing is playing.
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
					// An index that was not found (-1) leaves the new list's own current index in
					// place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// The service's start position is reset to 0 whenever it receives the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Playback broadcasts are ignored unless the service is playing this screen's
			// playlist.
			if (!isPlayingPlaylist()) return;

			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				// The STATE extra must be a PlaybackState name. valueOf throws for null or any
				// other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopBlinking();
						// On stop the title is blanked, unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) blinker.start();
						break;
				}

				// Rows are redrawn after every state change so their play indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track string. A non-empty one is blanked while the
				// service is stopped and the title is not the no_track text, matching the Stopped
				// case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;

			if ("com.brirenex.lagutherain.Audio553004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is false when no service is bound, or when the service holds a
				// playlist that differs from the activity's current one. The check is made before
				// that playlist is replaced, and then only syncServicePlaylist may pass the new
				// list on.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio553004_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The user's repeat and shuffle choice carries over to the loaded list.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is handed back to the manager to be saved.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.brirenex.lagutherain.Audio553004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the track arrays.
				expandPlaylist();
			} else if ("com.brirenex.lagutherain.Audio553004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio553004_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops whether or not an expanded list arrived.
				stopRefreshAnimation();
			} else if ("com.brirenex.lagutherain.Audio553004.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// Only an ERROR_EXPANDING status stops the spinner. valueOf requires the extra
					// to be a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshAnimation();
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

	// Private methods

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call, since onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With the service playing this playlist, the bar is enabled. Once the track is
			// prepared, the bar's max becomes the service duration and the title, times and
			// progress are filled. The title is replaced only when no title view is cached yet, no
			// title is known, or it shows the no_track text.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					String currentText;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentText = "0:00";
					}
					setCurrentTimeText(currentText);

					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					if (audioService.isPlaying()) {
						// The once-per-second updater starts only while playing and stops itself
						// when playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// User drags seek the service only when it plays this playlist. The time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Moves the playlist cursor, then plays the row through the service at start position 0.
	 * Nothing plays when the adapter has no item for the index or the service is not connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing trackTitleView makes refreshPlaybackUi replace the title with the new
				// now-playing text.
				trackTitleView = null;

				// If the service is not bound yet, the same PLAY intent is used to bind it.
				// Otherwise the playback bar is redrawn at once.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String time) {
		// The view is found once and reused until onStop or the next lookup.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// Stored first, so the saved state and later no_track comparisons see the text even when
		// the view is missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553004.PlaylistManager.action.SAVE", null, this, Audio553004_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553004_playlist.json");
		// The list reaches the manager through setCurrentPlaylist rather than the intent, and is
		// set before the SAVE intent is sent.
		Audio553004_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking() {
		// Does nothing until timeCurrentView has been looked up. When it acts, it leaves the label
		// visible, since the blinker may have stopped in its hidden phase.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Seeds the manager's current playlist with a list built without tracks but with this screen's
	 * id, modes and owner class. It then asks the manager to expand the track resource arrays into
	 * it and save the result to the JSON file, and starts the refresh spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553004.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553004_PlaylistManager.class);
		String path = "Audio553004/playlist_17";

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = path;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist expandPlaylist = builder.build();
		Audio553004_PlaylistManager.setCurrentPlaylist(expandPlaylist);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553004_track_files);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553004_track_titles);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553004_track_descriptions);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553004_track_types);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553004_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new list, then scrolls to the
	 * saved row. With a service bound, a pending auto-play index, or autoPlayPending, plays once,
	 * but only if the service is stopped or paused on a different playlist. The request is cleared
	 * either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553004));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}

			this.restoreListPosition();

			if (playlist != null && audioService != null) {
				if (autoPlayIndex >= 0) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !sameList) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;

					autoPlayPending = false;
				} else {
					if (!autoPlayPending) return;

					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !sameList) {
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the activity list, updates the icon, and stores it under
	 * REPEAT_MODE. commit writes at once, so getRepeatMode reads the new value straight away. The
	 * toast appears only for a non-empty message.
	 */
	@SuppressLint("ApplySharedPref")
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ only
	 * by tint: inactive for OFF, active for ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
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
	 * Reuses one Toast, so quick mode changes replace its text rather than queuing several toasts.
	 */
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
	 * Shows pause while playing and play otherwise. Playing counts only when the service is on
	 * this screen's playlist.
	 */
	private void updatePlayButtons(boolean isPlayingParam) {
		boolean isPlaying = isPlayingParam;
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Expands the refresh item's action view if the menu exists. Otherwise it records
	 * startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean startWhenReady = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		this.startProgressWhenReady = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// SHUFFLE only changes the tint to active and keeps the current drawable.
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
	 * Turning shuffle on reshuffles the activity list, and also the service list unless it already
	 * has the same order. A list object shared with the service is therefore shuffled only once.
	 * The mode is stored under PLAYLIST_MODE with an immediate commit.
	 */
	@SuppressLint("ApplySharedPref")
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	private SharedPreferences getPlayerPreferences() {
		// A fixed file name rather than per-activity preferences, so the modes live in one shared
		// place.
		return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * The stored preference comes first. Playlist, service and OFF are fallbacks used only when
	 * loadRepeatMode returns null, which happens only when no preferences object is available.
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

	/**
	 * Same lookup order as getRepeatMode, ending at SEQUENTIAL.
	 */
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
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			// A missing key yields OFF. A stored string that is not a RepeatMode name makes
			// valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			// A missing key yields SEQUENTIAL. A stored string that is not a ShuffleMode name
			// makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}


	// Private fields

	private int toolbarColor;

	// Private static fields

	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();


	/**
	 * Created with the activity, so posted work runs on the looper of the thread that built it.
	 */
	private final Handler handler = new Handler();

	// Private methods

	private void restoreListPosition() {
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Reads the row saved by saveListPosition from this activity's own preferences. It
			// defaults to 0, the top.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	@SuppressLint("ApplySharedPref")
	private void saveListPosition() {
		if (layoutManager != null) {
			// A result of -1, meaning no fully visible row, as with an empty list, is stored as 0.
			int newListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (newListIndex == -1) newListIndex = 0;

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", newListIndex);
					// The player state and current index are stored next to the list position
					// whenever a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		boolean result = false;

		// True only when both exist and isSamePlaylist matches the service's playlist to the
		// activity's.
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return result;
	}

	/**
	 * Receives a file or asset lookup result. It clears the pending state, closes the progress
	 * dialog, fills the detail fields using the item's own title when the info has none, then
	 * opens dialog 2. A null info gives empty artist, album and year.
	 */
	private static final class TrackInfoLoadedCallback implements TrackInfoListener {
		private final Audio553004 activity;
		private final AudioItem item;

		TrackInfoLoadedCallback(Audio553004 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			activity.trackInfoTask = null;
			activity.pendingTrack = null;
			activity.removeDialog(3);
			activity.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
			activity.trackInfoAlbum = info != null ? info.album : "";
			activity.trackInfoArtist = info != null ? info.artist : "";
			activity.trackInfoYear = info != null ? info.year : "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Walks the playlist in the background to bring cache records in line with files on disk and
	 * with playback state. It returns whether anything changed, so onPostExecute redraws the list
	 * only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio553004 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			AudioItem currentItem;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepInCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount; i++) {
						// isCancelled is checked per item, so the cancel(true) in onStop ends the
						// loop early.
						if (isCancelled()) break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);

								if (cacheItem.cached) {
									// A cached item loses its cached flag when its file is gone,
									// or whenever caching is turned off, since keepInCache false
									// makes fileExists false.
									boolean fileExists = keepInCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.setItemFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepInCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (fileExists) {
										activity.cacheService.setItemFlag(key, true);
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, queued items that are downloadable and
								// not live streams are started.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Download queued items when we're allowed
									if (audioItem.isDownloadable()) {
										if (!audioItem.type.isLiveStream()) activity.cacheService.downloadItem(audioItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Mark items that are no longer playing/streaming as stopped.
									if (!isPlayingPlaylist || !isCurrentItem) {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item of the playing list gets STREAMING, PLAYING or
							// PAUSED to match the service.
							if (isPlayingPlaylist && isCurrentItem) {
								// Set now-playing value in cache.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the file checks run, and playback states are
					// left alone.
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;

							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);

								if (cacheItem.cached) {
									boolean fileExists = keepInCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.setItemFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepInCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (fileExists) {
										activity.cacheService.setItemFlag(key, true);
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// The list is redrawn only when the task was not cancelled and reported a change.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
