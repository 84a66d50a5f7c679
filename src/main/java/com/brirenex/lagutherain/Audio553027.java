/*
 * An activity that lists the audio tracks named in resource arrays, plays them through a bound
 * AudioService, and tracks their download state through a bound AudioCacheService. onCreate either
 * builds the playlist directly or, for an expandable list, has Audio553027_PlaylistManager load or
 * expand it, and PlaylistManagerReceiver installs the result when the manager broadcasts. onStart
 * binds both services and registers three local receivers; onStop undoes each of these and saves
 * an expandable playlist. Playback buttons send the service's own action strings, while
 * AudioServiceReceiver keeps the seek bar, times and title in step and ignores broadcasts while
 * another playlist is enqueued. Shuffle and repeat modes are written to the activity's playlist,
 * the service's playlist and shared preferences together.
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so every row and button callback lands back
 * in this class.
 */
public class Audio553027 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override protected boolean isParentReachable() {
		// Asks the shared static ThemeHelper about reachability under the "material" key, passing
		// this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio553027_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventName() {
		// Lowercasing "Audio" and appending the suffix gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
	private static boolean enabled = true;

	private LocalBroadcastManager localBroadcast;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * These flags gate the ringtone, notification, alarm and share context-menu entries and the
	 * share action-bar placement; this class only reads them, so all of those features stay on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * -1 means the app name resource id is not resolved yet; onCreate fills it from AppInfo, and
	 * it supplies the fallback share text when no track text can be built.
	 */
	int listeningSourceId = -1;

	/**
	 * Builds the share text for a track. With a title it gives "title (album, artist, year)",
	 * leaving out empty parts and their commas, and drops the brackets when all three are empty.
	 * For example, title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)".
	 * Without a title the URI is used instead. A non-empty result goes into the listening_to text;
	 * otherwise the empty string is returned.
	 */
	private String formatNowPlaying(AudioItem track) {
		String s = "";

		if (track != null) {
			String title = track.title;

			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					s = title + " (";

					if (hasAlbum) {
						s += album;

						if (hasArtist) {
							s += ", " + artist;
						}

						if (hasYear) {
							s += ", " + year;
						}
					} else {
						if (hasArtist) {
							s += artist;

							if (hasYear) {
								s += ", " + year;
							}
						} else {
							if (hasYear) {
								s += year;
							}
						}
					}

					s += ")";
				} else {
					s = title;
				}

				// A remote track also gets its URI appended after a space, so title "Song" with
				// artist "Band" becomes "Song (Band) " followed by the URI.
				if (track.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}

					s += track.uri;
				}
			} else {
				// With no title, the URI alone becomes the text; a null or empty URI leaves the
				// string empty, and the method then returns "".
				String filename = track.uri;

				if (filename != null && filename.length() > 0) {
					s = track.uri;
				}
			}
		}

		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions and unregistered in
	 * onStop; neither branch acts on the result.
	 */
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
	 * Reached only after the permission steps succeed. The checks run in order: external storage
	 * mounted, playlist present, valid index, not a live stream, and for TYPE_RINGTONE a cellular
	 * radio. The first check that fails shows a long toast, and nothing is started.
	 */
	private void setRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			Playlist playlist = this.playlist;

			if (playlist != null) {
				// Guarding with isValidIndex keeps getItem from seeing an out-of-range index; for
				// example index 5 in a three-track list yields null and the could-not-get-item
				// toast.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds are still allowed on devices without one.
						if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService receives the item, the playlist folder and the
							// ringtone type, and does the work outside this activity; its outcome
							// comes back as a local broadcast.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A single Toast is reused by showToast, so rapid mode changes replace the shown text instead
	 * of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Both colors start at the same preset value and are replaced by applyToolbarTheme, which
	 * onCreate calls and onToolbarSwatchReady calls again.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private int swatchColor;
	private android.widget.SeekBar seekBar;
	/**
	 * serviceBound turns true only in onServiceConnected; bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is pending. onStop
	 * unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Toggled on each blinker tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; track-info results
	 * are routed through it before they touch dialogs.
	 */
	private final Handler mainHandler = new Handler();
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the service's now-playing text may overwrite the title.
	 */
	private String statusText;
	private LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * Set by cacheConnection when AudioCacheService binds; the download and cache context actions
	 * fall back to service intents while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaylistLoader metadataLoader;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The fields down to trackInfoScrollY hold the track details dialog state; onSaveInstanceState
	 * writes them and onCreate reads them back, so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The track whose info is being fetched. A non-null value after recreation counts as showing
	 * track info, which makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingTrack;
	int trackInfoScrollY;
	TrackInfoTask infoTask;
	/**
	 * Compared with a live stream URI by isNewBadHtml; when the two are equal, onPrepareDialog
	 * skips the stream info fetch and shows empty metadata instead.
	 */
	volatile String lastBadHtml;

	private Playlist.RepeatMode getRepeatMode() {
		// loadSavedRepeatMode returns OFF by default whenever the preferences exist, so the
		// playlist and service fallbacks below run only when getPrefs returns null. For example, a
		// fresh install yields OFF even if the playlist holds ALL_TRACKS.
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

	private Playlist.ShuffleMode getShuffleMode() {
		// As with repeat mode, the saved preference defaults to SEQUENTIAL, so the playlist and
		// service are consulted only without a preferences object.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();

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

	/**
	 * A swatch of -1 means "none", so the accent is taken as the primary text color of the toolbar
	 * theme. If no toolbar theme is found, the previous accent stays.
	 */
	private void applyToolbarTheme(int swatchColor) {
		int accentColor = swatchColor;

		if (accentColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				Context themed = ThemeUtils.getThemedContext(this, themeId);
				accentColor = ThemeUtils.getPrimaryTextColor(themed);
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = swatchColor;
		}

		// The secondary color is the theme's inactive color, or the accent itself when there is no
		// theme. The shuffle and repeat indicators use it.
		secondaryColor = this.accentColor;
		// The toolbar theme is resolved a second time because the accent may have come from the
		// swatch branch, which never looked the theme up.
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			Context themed = ThemeUtils.getThemedContext(this, themeId);
			secondaryColor = ThemeUtils.getInactiveColor(themed, this.accentColor);
		}

		// Each lookup is null-checked because the music_controls stub may not have inflated. Play,
		// pause, previous, next and both time labels get the accent color; only the shuffle and
		// repeat indicators get the secondary color.
		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	private SharedPreferences getPrefs() {
		// A named, private preferences file for REPEAT_MODE and PLAYLIST_MODE, separate from the
		// activity's own getPreferences file, which holds the list position.
		return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			// The stored name must match a RepeatMode constant, because valueOf throws
			// IllegalArgumentException otherwise; in this class only setRepeatMode writes this
			// key, using mode.name().
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;

		if (prefs != null) {
			// As with repeat mode, only setPlaylistMode writes this key here, always with a
			// ShuffleMode constant name.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return mode;
	}

	private void restoreListPosition() {
		// Reads the position written by saveListPosition, which defaults to the top (0), and
		// scrolls there without animation.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
			// for instance with an empty list, so that case is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						// The player state and current track index are stored only when a playlist
						// exists; commit writes synchronously.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * -1 means no pending autoplay. It is taken from the launching intent only on a fresh start,
	 * and it is consumed by refreshList or by onServiceConnected, whichever first has both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, the first track is played once both the playlist and the service are ready;
	 * onCreate clears it.
	 */
	private boolean startFromBeginning;
	private boolean playlistExpandable;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start the spinner once the item appears.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio553027_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub, and onToolbarSwatchReady later finds it as R.id.music_controls.
			stub.setInflatedId(android.view.View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(android.view.View.GONE);
			}
		}

		// Both buttons are cached in fields, and updatePlayPauseButtons also looks them up lazily
		// if they are still null.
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

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The recycler view is used without a null check here and in several later methods, so the
		// layout must provide R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listeningSourceId == -1) {
			listeningSourceId = AppInfo.getAppNameResId(this);
		}

		// This local is true when the details dialog was open or a fetch was pending; it only
		// chooses the load age below, while the field holds the dialog flag itself.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Extras are read only on a fresh creation, so a recreated activity does not replay the
		// autoplay request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startFromBeginning = false;

		// Don't try to load and expand the list at the same time!
		if (!Audio553027_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable list is loaded or expanded through the manager service; any other list
			// is built synchronously from the four resource arrays and shown at once.
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio553027_track_types,
							R.array.Audio553027_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A showing or pending details dialog forces max age 0; otherwise a stored
				// playlist younger than one day is acceptable.
				loadPlaylist(showingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This id string matches the one expandPlaylist uses, so either path builds the
				// playlist under the same id.
				builder.id = "Audio553027/playlist_33";
				Playlist.PlaylistBuilder tracks = builder.addTracks(this,
						R.array.Audio553027_track_files, R.array.Audio553027_track_titles,
						R.array.Audio553027_track_descriptions, R.array.Audio553027_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// While the manager is busy, a recreated activity keeps the flags it restored from the
			// bundle; only a fresh start recomputes whether the list is expandable.
			if (null == savedInstanceState) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio553027_track_types,
								R.array.Audio553027_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner shows only during expansion, not during a plain load or save.
			if (Audio553027_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display =	((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			// The display rotation at creation is remembered in lastRotation.
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the accent from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyToolbarTheme(-1);
	}

	private void loadPlaylist(long expirationMillisecs) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the
		// receiver turns into an expansion. The same JSON file name is used by save and expand.
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553027.PlaylistManager.action.LOAD", null,
				this, Audio553027_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553027_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillisecs);
		startService(intent);
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	private void updatePlayPauseButtons(boolean serviceIsRunning) {
		// Exactly one of the two buttons is visible. Pause shows only when the caller reports
		// playing and the service holds this activity's playlist.
		boolean playing = serviceIsRunning && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(android.view.View.GONE);
			} else {
				playButton.setVisibility(android.view.View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(android.view.View.VISIBLE);
			} else {
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is read on every start; the bind intent below still passes 0
		// as the player type.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
		// sets audioService and serviceBound.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, and onStop unbinds it on every stop, keeping
		// the two calls paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// and nulls all three, so every start registers fresh instances.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}
		// Until the service connects, audioService may be null, which shows the no-track state;
		// onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	private int lastRotation = -1;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only for expandable lists, and not while the manager is saving or
		// expanding, so the two operations do not overlap.
		if (playlistExpandable && !Audio553027_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind still in progress, and both flags are cleared so the next
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		stopBlink();
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next lookups find them again; a null trackTitleView also
		// lets refreshPlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	public void onDestroy() {
		// Cancelling the info task and dropping pendingTrack keeps a finished fetch from reaching
		// this destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here must match the ones onCreate reads, including the "LastBad7Html"
		// spelling.
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is captured only while the details dialog is showing and
		// its view exists; otherwise the previous trackInfoScrollY is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				int scrollY = sv.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareInActionBar, the share item always shows in the action bar with the share
		// icon; otherwise it is removed from the menu.
		if (shareInActionBar) {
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

		// The refresh item is kept only when needRefreshAction is set; a progress request recorded
		// earlier is honoured now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio item that matches the current mode. For example, SHUFFLE checks
		// shuffle_mode_on, ONE_TRACK checks repeat_mode_single, and every other repeat mode checks
		// repeat_mode_off.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);

		if (mi != null) {
			SubMenu sm = mi.getSubMenu();

			if (sm != null) {
				int id = R.id.shuffle_mode_on;
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}

				mi = sm.findItem(id);

				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);

		if (mi != null) {
			SubMenu sm = mi.getSubMenu();

			if (sm != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				mi = sm.findItem(id);

				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;

		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The list position is saved before expansion replaces the list, so refreshList can
			// scroll back to it.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			// Share text is built in order of preference: the service's now-playing text when it
			// is prepared, then the formatted current playlist item, then the app name. For a
			// prepared service playing remote track "X", the result is the listening_to text for
			// "X", a space, then the URI.
			String s = "";

			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();

				// The no_track placeholder is excluded, so it is never shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					s = getString(R.string.listening_to, title);
				}

				AudioItem track = audioService.getCurrentItem();

				if (track != null && track.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}

					s += track.uri;
				}
			} else {
				// -1 means no current track, so s stays empty and the app-name fallback applies.
				int playlistIndex = playlist != null ? playlist.getCurrentIndex() : -1;

				if (playlistIndex != -1) {
					AudioItem track = playlist.getCurrentItem();
					s = formatNowPlaying(track);
				}
			}

			if (s.length() == 0) {
				s = getString(R.string.listening_to,
						AppInfo.getAppName(this, listeningSourceId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, s);
			startActivity(intent);
			break;
		case R.id.repeat_mode_all:
			// Repeat items are consumed only when a playlist exists; otherwise they fall through
			// to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			// handled stays false, so after switching the mode the item is also passed to the base
			// class.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			// The stop intent is sent to the service's own class using the action string the
			// service supplies.
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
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
		// The list position is saved on every pause; commit in saveListPosition writes it before
		// the activity can be stopped.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists the manager's stored status decides the next step: EXPANDED expands
		// again, SAVED reloads with the one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio553027_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This result arrives when the user returns from the system write-settings screen. If
		// permission is now granted and a request is pending, the storage-permission step
		// continues; otherwise the pending request is discarded.
		if (requestCode == WRITE_SETTINGS_PERMISSIONS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != PERMISSIONS_REQUEST_NONE && pendingTrackIndex != INVALID_INDEX) {
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = PERMISSIONS_REQUEST_NONE;
				pendingTrackIndex = INVALID_INDEX;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A -1 swatch leaves the controls background as it was; only a real swatch recolors it.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		// The toolbar text color is passed on as the accent, so -1 there falls back to the theme's
		// primary text color.
		applyToolbarTheme(textColor);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553027.PlaylistManager.action.SAVE", null,
				this, Audio553027_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553027_playlist.json");
		// The playlist is handed over through the manager's static slot before the service starts,
		// so the manager has the list to save.
		Audio553027_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty list that carries the playlist id, modes and owner, then has
	 * it fill the list from the resource arrays. Expansion replies with PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio553027.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio553027_PlaylistManager.class);
		// The seeded list has no tracks; the manager fills it from the resource ids passed below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio553027/playlist_33";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio553027_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio553027_track_files);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio553027_track_titles);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio553027_track_descriptions);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio553027_track_types);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553027_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgress();
	}

	private void startProgress() {
		// Without a refresh item yet, progressWhenReady is set so onCreateOptionsMenu starts the
		// spinner once the item exists.
		boolean noIcon = true;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			noIcon = false;
		}

		progressWhenReady = noIcon;
	}

	private void stopProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		// Clearing the flag also cancels a request still waiting for the menu.
		progressWhenReady = false;
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and then only given the new playlist, so the recycler view
		// keeps its adapter across reloads.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio553027));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Autoplay waits until both the playlist and the service exist; whichever arrives later
		// retries through this method or onServiceConnected.
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());

			// Playback starts only when the service is stopped, or is paused on a different
			// playlist, so a paused track from this list is not replaced. autoPlayTrack is cleared
			// even when nothing was started.
			if (audioService.isStopped() || (audioService.isPaused() && !thisList)) {
				playTrackAt(autoPlayTrack);
			}

			autoPlayTrack = -1;
		} else if (startFromBeginning) {
			boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !thisList)) {
				playTrackAt(0);
			}
		} else {
			// With no autoplay or restart pending, nothing else is done.
			return;
		}

		startFromBeginning = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Maps each storage request code back to its ringtone type and continues with setRingtone
		// when the first result is granted; pendingTrackIndex is read before it is cleared below.
		switch (requestCode) {
		case FILE_SAVE_RINGTONE_PERMISSIONS_REQUEST_CODE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		case FILE_SAVE_NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		case FILE_SAVE_ALARM_SOUND_PERMISSIONS_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending state is cleared on every path, including denial and unrelated codes.
		permissionRequestCode = PERMISSIONS_REQUEST_NONE;
		pendingTrackIndex = INVALID_INDEX;
	}

	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		// The code and index are stored first so the asynchronous dialog and permission callbacks
		// can resume the same request.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (PackageManager.PERMISSION_GRANTED !=
				ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The stored code is used because the dialog callback runs
									// later, after the method has returned.
									ActivityCompat.requestPermissions(Audio553027.this,
											new String[]{
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = PERMISSIONS_REQUEST_NONE;
									pendingTrackIndex = INVALID_INDEX;
									break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = PERMISSIONS_REQUEST_NONE;
								pendingTrackIndex = INVALID_INDEX;
							}
						};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With the permission already granted, the request goes straight to setRingtone and
			// the pending state is cleared at once.
			switch (requestCode) {
			case FILE_SAVE_RINGTONE_PERMISSIONS_REQUEST_CODE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case FILE_SAVE_NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case FILE_SAVE_ALARM_SOUND_PERMISSIONS_REQUEST_CODE:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			permissionRequestCode = PERMISSIONS_REQUEST_NONE;
			pendingTrackIndex = INVALID_INDEX;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// As in setRingtoneWithPermission, the request is remembered so onActivityResult can
		// continue it after the settings screen closes.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
							// The result returns to onActivityResult with
							// WRITE_SETTINGS_PERMISSIONS_REQUEST_CODE.
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSIONS_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = PERMISSIONS_REQUEST_NONE;
							pendingTrackIndex = INVALID_INDEX;
							break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = PERMISSIONS_REQUEST_NONE;
						pendingTrackIndex = INVALID_INDEX;
					}
				};
		showConfirmDialog(message, listener, cancelListener);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before API 23 there is no separate write-settings grant, so writing is taken as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback state off the main thread. doInBackground returns whether any entry changed, and
	 * onPostExecute then refreshes the list. The activity field must be set before execute, since
	 * doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio553027 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;

			if (playlist != null && activity.cacheService != null) {
				// A cached or downloaded entry is kept only when caching is enabled and the
				// entry's file exists at the path given by getItemPath; auto download decides
				// whether queued items are resumed.
				boolean autoPurge = CacheSettings.isCacheEnabled();
				boolean autoResume = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlaylistEnqueued = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is enqueued, AudioItem.empty stands in for the current
					// item so that no item here counts as the playing one.
					AudioItem queuedItem = isPlaylistEnqueued ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int size = activity.playlist.size();

					for(int i = 0; i < size; ++i) {
						// Cancellation is checked once per item, so onStop's cancel ends the loop
						// between items.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String key = item.uri;
							boolean equals = item.isSameAs(queuedItem);

							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								// A cached flag whose file is gone, or whose caching is off, is
								// cleared.
								if (cacheItem.cached) {
									boolean keep = false;

									if (autoPurge && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										String filename = activity.cacheService.getItemPath(cacheItem.fileName);
										if (new File(filename).exists())
											keep = true;
									}

									if (!keep) {
										activity.cacheService.setItemFlag(key, false);
										changed = true;
									}
								} else {
									CacheItem.CacheState cacheState = cacheItem.state;

									// A downloaded entry without the flag is flagged when its file
									// is present, or reset to NONE otherwise; either way it counts
									// as a change.
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean keep = false;

										if (autoPurge && activity.cacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											String filename = activity.cacheService.getItemPath(cacheItem.fileName);
											if (new File(filename).exists())
												keep = true;
										}

										if (keep) {
											activity.cacheService.setItemFlag(key, true);
										} else {
											activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items are restarted only with auto download on, and only
								// when downloadable and not a live stream.
								if (autoResume && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadItem(item.uri);
									}
								} else 	if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!isPlaylistEnqueued || !equals)) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item gets STREAMING or PLAYING while it plays
							// and PAUSED while paused; other service states leave it unchanged.
							if (isPlaylistEnqueued && equals) {
								if (activity.audioService.isPlaying()) {
									boolean isLive = activity.audioService.isStreaming();

									activity.cacheService.setItemStatus(key,
											isLive ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; playback states are
					// left as they are.
					int size = activity.playlist.size();

					for(int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String key = item.uri;

							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								if (cacheItem.cached) {
									boolean keep = false;

									if (autoPurge && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										String filename = activity.cacheService.getItemPath(cacheItem.fileName);
										if (new File(filename).exists())
											keep = true;
									}

									if (!keep) {
										activity.cacheService.setItemFlag(key, false);
										changed = true;
									}
								} else {
									CacheItem.CacheState cacheState = cacheItem.state;

									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean keep = false;

										if (autoPurge && activity.cacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											String filename = activity.cacheService.getItemPath(cacheItem.fileName);
											if (new File(filename).exists())
												keep = true;
										}

										if (keep) {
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
				}
			} else {
				if (activity.playlist != null) {
					if (activity.cacheService != null) {
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object arg) {
			Boolean changed = (Boolean)arg;
			// The adapter is refreshed only for a finished run that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry carries the track index as its item id and the action as its group id;
		// onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);

			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with a phone radio, matching the check
			// in setRingtone.
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		// MENU_ID_NONE_SELECTED (-1) carries no track, so it goes straight to the base class.
		if (index == MENU_ID_NONE_SELECTED) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		boolean handled = true;

		switch (group) {
		case CONTEXT_MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);

				if (track != null) {
					// Only the track is recorded here; onPrepareDialog starts the fetch when the
					// wait dialog appears.
					pendingTrack = track;
					showDialog(DIALOG_ID_TRACK_INFO);
				}
			}

			break;
		case CONTEXT_MENU_GROUP_RINGTONE:
			if (ringtoneEnabled) {
				// Write-settings access is checked first; when it is missing, the system screen
				// opens and onActivityResult resumes with the storage-permission step.
				if (canWriteSettings()) {
					setRingtoneWithPermission(FILE_SAVE_RINGTONE_PERMISSIONS_REQUEST_CODE, index);
				} else {
					requestWriteSettingsPermission(FILE_SAVE_RINGTONE_PERMISSIONS_REQUEST_CODE, index);
				}
			}

			break;
		case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(FILE_SAVE_NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE, index);
				} else {
					requestWriteSettingsPermission(
							FILE_SAVE_NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE, index);
				}
			}

			break;
		case CONTEXT_MENU_GROUP_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(FILE_SAVE_ALARM_SOUND_PERMISSIONS_REQUEST_CODE, index);
				} else {
					requestWriteSettingsPermission(FILE_SAVE_ALARM_SOUND_PERMISSIONS_REQUEST_CODE, index);
				}
			}

			break;
		case CONTEXT_MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
						// Uses the same formatting as the share action, with the app name as the
						// fallback when formatNowPlaying returns "".
						String s = formatNowPlaying(track);

						if (s.length() == 0) {
							s = getString(R.string.listening_to,
									AppInfo.getAppName(this, listeningSourceId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, s);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}

			break;
		case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);

				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// The play and load PendingIntents get separate codes from RequestCodes.next,
					// so they stay distinct PendingIntents and neither overwrites the other's
					// extras.
					int requestCode = RequestCodes.next();
					Playlist p = playlist;
					String title = track.title;
					Intent intent =
							new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this,
									AudioService.class);
					intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", index);
					intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

					if (p != null) {
						intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", p.id);
					}

					intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
							Audio553027_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
					}

					// The play intent also carries a PendingIntent that loads the saved playlist
					// file through the manager.
					Intent loadIntent = Audio553027_PlaylistManager.createLoadIntent(this, "Audio553027_playlist.json");
					intent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

					if (playIntent != null) {
						// A bound cache service downloads directly with the play intent; otherwise
						// a DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
						if (cacheService != null) {
							cacheService.download(track.uri, false, true, playIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", playIntent);
							startService(cacheIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			break;
		case CONTEXT_MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);

				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Plain downloads use the bound cache service when present, or else a DOWNLOAD
					// intent with AUTOPLAY false.
					if (cacheService != null) {
						cacheService.downloadItem(track.uri);
					} else {
						Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", track.uri);
						intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}

			break;
		case CONTEXT_MENU_GROUP_CANCEL:
			if (playlist != null) {
				if (cacheService != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
			}

			break;
		case CONTEXT_MENU_GROUP_REMOVE:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);

				if (track != null) {
					if (cacheService != null) {
						cacheService.deleteItem(track.uri);
					} else {
						Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", track.uri);
						startService(intent);
					}
				}
			}

			break;
		case CONTEXT_MENU_GROUP_PLAY:
		case CONTEXT_MENU_GROUP_PLAY_NOW:
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case CONTEXT_MENU_GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track; otherwise the item is consumed with no effect.
				boolean pause = playlist.isSamePlaylist(audioService.getPlaylist());
				pause = pause && playlist.isCurrentIndex(index);

				if (pause) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_STOP:
			if (audioService != null && playlist != null) {
				boolean stop = playlist.isSamePlaylist(audioService.getPlaylist());
				stop = stop && playlist.isCurrentIndex(index);

				if (stop) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_RESTART:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
				current = current && playlist.isCurrentIndex(index);

				// For the current track the service seeks to 0 as well as resetting the value
				// stored for the URI; for any other track only the stored value is reset, and that
				// requires a bound cache service.
				if (current) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setItemInt(playlist.getUri(index), 0);
					}

					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemInt(playlist.getUri(index), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		default:
			handled = false;
			break;
		}

		if (!handled) {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The current index is set before the adapter lookup, so the list shows the selection
			// even when the service is missing.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropping the cached title view lets refreshPlaybackUi replace the title with the
				// new now-playing text.
				trackTitleView = null;
				// If the service is not bound yet, the play intent is also used to bind it;
				// onServiceConnected refreshes the UI later, so this call returns here.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
					return;
				}

				refreshPlaybackUi();
			}
		}
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrackAt(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private void refreshPlaybackUi() {
		seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		// Without a service, or with another playlist enqueued, the controls reset to zero times,
		// the no_track title and the play button.
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view is not cached or still shows no_track,
				// so an error message or other status text set earlier stays in place.
				if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				String text = null;

				// A position of -1 means none is known, shown as progress 0 and "0:00".
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					text = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(0);
					text = "0:00";
				}

				setCurrentTimeText(text);
				int duration = audioService.getDuration();
				text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
				setTotalTimeText(text);

				if (audioService.isPlaying()) {
					// progressUpdater then posts itself again every 1000 ms while the service
					// keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// User drags seek the service only while this playlist is enqueued, but the
			// current-time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
				@Override
				public void	onProgressChanged(android.widget.SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void	onStartTrackingTouch(android.widget.SeekBar seekBar) {
				}

				@Override
				public void	onStopTrackingTouch(android.widget.SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private TextView currentTimeView;
	private TextView totalTimeView;

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Alternates the current-time text between visible and invisible while playback is paused; it
	 * does nothing until that view has been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ?
						android.view.View.VISIBLE : android.view.View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlink() {
		if (blinker != null) {
			// Stopping needs the time view, and it always leaves the text visible; with the view
			// not yet looked up, the blinker is not stopped.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(android.view.View.VISIBLE);
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					// A position of -1 shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The chain of posts ends as soon as the service is no longer playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 without a playlist,
					// after handing the playlist to the service.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it holds this playlist;
				// otherwise they just move the local selection and redraw the list.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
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
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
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
			} else if (id == R.id.indicator_shuffle) {
				String msg;
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}

				setPlaylistMode(mode, msg);
			} else if (id == R.id.indicator_repeat) {
				String msg;
				Playlist.RepeatMode mode = getRepeatMode();

				// Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
				// to OFF, with a matching toast.
				switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					msg = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					msg = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					msg = getString(R.string.repeat_is_off);
					break;
				default:
					return;
				}

				setRepeatMode(mode, msg);
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, persists it
	 * under REPEAT_MODE, then shows the message unless it is null or empty.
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
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		// The local list is reshuffled each time shuffle is chosen; switching back to SEQUENTIAL
		// only changes the mode field.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = audioService != null ? audioService.getPlaylist() : null;

		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when its order differs from the local
				// list's, so a playlist object shared by both is not shuffled twice.
				if (playlist == null || !p.hasSameOrder(playlist)) {
					p.shuffle();
				}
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

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			int color;

			// SHUFFLE keeps the current drawable in the accent color; SEQUENTIAL restores the
			// shuffle drawable in the secondary color.
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}

			imageButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void showToast(String msg) {
		// Null or empty messages are ignored, and the shared toast gets the new text each time.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			int color = secondaryColor;

			// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK end in the
			// accent color, and OFF in the secondary color.
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}

			imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * When the service holds the same playlist as a different object, the playing track's position
	 * is carried into the new list before the new list is handed to the service. A different
	 * playlist in the service is left untouched.
	 */
	private void syncWithEnqueuedPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist enqueued = audioService.getPlaylist();

			if (enqueued != null) {
				if (!enqueued.isIdentical(this.playlist)) {
					if (!enqueued.isSamePlaylist(playlist)) {
						return;
					}

					int index = enqueued.getCurrentIndex();

					// Look the playing track up in the new list when the enqueued index doesn't match it
					if (index == -1 || !AudioItem.areSame(enqueued.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioTrack = audioService.getCurrentItem();

						if (audioTrack != null) {
							index = playlist.indexOf(audioTrack);

							if (index == -1) {
								index = playlist.indexOfUri(audioTrack.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that is not found stays -1 and fails isValidIndex, so the new list
					// keeps its own current index.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied even when the enqueued list is identical.
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service follows this list is computed before the playlist field is
				// replaced, comparing with the old list; a service with no playlist counts as
				// following.
				boolean playing = false;

				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					playing = p != null ? p.isSamePlaylist(playlist) : true;
				}

				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode playMode = getShuffleMode();
				Playlist playlist =
						Audio553027_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					// Modes from preferences override whatever the loaded file held, so the user's
					// last choice wins.
					Audio553027.this.playlist = playlist;
					Audio553027.this.playlist.repeatMode = mode;
					Audio553027.this.playlist.shuffleMode = playMode;
					syncWithEnqueuedPlaylist(Audio553027.this.playlist);
					refreshList();
					updateModeIndicators();
					// After a load the list is saved again; the expanded branch skips this because
					// expandPlaylist already passes SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(Audio553027.this.playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A playlist that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playing = false;

				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					playing = p != null ? p.isSamePlaylist(playlist) : true;
				}

				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode playMode = getShuffleMode();
				Playlist playlist =
						Audio553027_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Audio553027.this.playlist = playlist;
					Audio553027.this.playlist.repeatMode = mode;
					Audio553027.this.playlist.shuffleMode = playMode;
					syncWithEnqueuedPlaylist(Audio553027.this.playlist);
					refreshList();
					updateModeIndicators();
					if (playing) {
						audioService.setPlaylist(Audio553027.this.playlist);
						audioService.startPosition = 0;
					}
				}

				stopProgress();
			} else if ("com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.brirenex.lagutherain.Audio553027.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The status string must name a PlaylistStatus constant for valueOf; only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// All service broadcasts are ignored while another playlist is enqueued.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws
				// IllegalArgumentException otherwise.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				String title;
				switch (playbackState) {
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
					// On stop, a real title is blanked, while the no_track placeholder is left as
					// it is.
					if (statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
					} else {
						title = "";
						setTrackTitle(title);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				// Preparing shows the pause button before playback starts and resets the seek bar
				// and time text.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}

				// The list is redrawn after every state change so the rows can reflect the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A real text is blanked while the service is
				// stopped, unless the title already shows no_track, in which case it is kept.
				if (title == null ||
						title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null ||
								statusText.equals(getString(R.string.no_track))) {
						} else {
							title = "";
						}
					}
				}

				setTrackTitle(title);
			} else if ("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so the text still survives
		// onSaveInstanceState.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The one click listener serves both buttons and branches on which button was pressed.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// The wait dialog is indeterminate. Cancelling it stops the fetch and removes the dialog,
		// so the next showDialog builds a fresh one; without a running task, the cancel leaves
		// pendingTrack as it is.
		case DIALOG_ID_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_ID_TRACK_INFO);
					}
				}
			});
			break;
		case DIALOG_ID_TRACK_DETAILS:
			// trackInfoView is inflated once per created dialog; updateTrackInfoViews and
			// onSaveInstanceState read it later.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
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
			break;
		}

		return dialog;
	}

	private boolean isNewBadHtml(String url) {
		// True only for a non-null URL different from lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_ID_TRACK_INFO:
			// Runs each time the wait dialog is shown, and starts the fetch that fits the track
			// type. The listeners passed to the tasks report back, and the details dialog is
			// opened through showTrackInfo.
			final AudioItem track = pendingTrack;

			if (track != null) {
				if (track.type.isLiveStream()) {
					// Live streams fetch stream metadata unless this URI equals lastBadHtml, in
					// which case empty metadata is shown at once.
					if (isNewBadHtml(track.uri)) {
						pendingTrack = track;
						StreamInfoTask streamTask = new StreamInfoTask(new Audio553027_StreamInfoListener(this, track));
						infoTask = streamTask;
						streamTask.execute(new String[]{track.uri});
						return;
					}

					showTrackInfo(track, StreamMetadata.empty());
					return;
				}

				pendingTrack = track;
				Audio553027_TrackInfoListener callback = new Audio553027_TrackInfoListener(this, track);

				if (track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					infoTask = assetTask;

					try {
						String uri = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are joined with the playlist folder when it is non-empty;
						// for example folder "music" and uri "a.mp3" give "music/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingTrack = null;
						if (mainHandler != null) {
							mainHandler.post(new Audio553027_ShowTrackInfoRunnable(this, track));
						}
						return;
					}
				}

				// Tracks that are neither live streams nor assets are read through FileInfoTask
				// using their URI.
				FileInfoTask fileTask = new FileInfoTask(callback);
				infoTask = fileTask;
				fileTask.execute(new String[]{track.uri});
				return;
			}

			// With no pending track, the wait dialog is removed and the failure reported instead of
			// waiting forever.
			if (mainHandler != null) {
				mainHandler.post(new Audio553027_TrackInfoErrorRunnable(this));
			}

			break;
		case DIALOG_ID_TRACK_DETAILS:
			if (showingTrackInfo) {
				updateTrackInfoViews();
			}

			break;
		}
	}

	private AudioServiceReceiver audioReceiver;

	private void fillTrackInfo(AudioItem track, StreamMetadata metadata) {
		String s;

		// StreamMetadata.empty is compared by reference, so only that exact instance counts as
		// having no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String nl = System.getProperty("line.separator");
			// A non-empty song title follows the track title after two line breaks; the stats
			// block lists status, listeners, peak, max and bitrate on separate lines.
			trackTitle = metadata.getSongTitle().length() > 0 ?
					track.title + nl + nl + metadata.getSongTitle() : track.title;
			s = getString(metadata.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) +
					nl +
					getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) + nl +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackTitle = track.title;
			s = "";
		}

		trackShoutcast = s;
		// Artist, album and year are always cleared, so their sections are hidden in the details
		// dialog.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = track.description;
	}

	void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
		// The request is cleared right away; the UI steps are posted to the main thread, because
		// this method may be called from a task callback.
		clearTrackInfo();
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_TRACK_INFO);
					// Fields are filled before the dialog is shown, so onPrepareDialog for the
					// details dialog finds them ready.
					fillTrackInfo(track, metadata);
					updateTrackInfoViews();
					showingTrackInfo = true;
					// The scroll runnable posted by updateTrackInfoViews reads trackInfoScrollY
					// when it runs, so resetting it here still opens the dialog at the top.
					prepareTrackInfoDialog();
					showDialog(DIALOG_ID_TRACK_DETAILS);
					isNewBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Forgets the finished track info request.
	 */
	void clearTrackInfo() {
		infoTask = null;
		pendingTrack = null;
	}

	/**
	 * Fills the details dialog views from the stored fields; does nothing until the view exists.
	 * Each section with its heading and rule is hidden when its value is empty.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

			if (textView != null) {
				textView.setText(trackTitle != null && trackTitle.length() > 0 ?
						trackTitle : getString(R.string.track_has_no_title));
			}

			android.view.View divider = trackInfoView.findViewById(R.id.artist_heading);
			android.view.View rule = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

			if (trackArtist != null && trackArtist.length() > 0) {
				if (divider != null) {
					divider.setVisibility(android.view.View.VISIBLE);
				}

				if (rule != null) {
					rule.setVisibility(android.view.View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackArtist);
					textView.setVisibility(android.view.View.VISIBLE);
				}
			} else {
				if (divider != null) {
					divider.setVisibility(android.view.View.GONE);
				}

				if (rule != null) {
					rule.setVisibility(android.view.View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(android.view.View.GONE);
				}
			}

			divider = trackInfoView.findViewById(R.id.album_heading);
			rule = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);

			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (divider != null) {
					divider.setVisibility(android.view.View.VISIBLE);
				}

				if (rule != null) {
					rule.setVisibility(android.view.View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackAlbum);
					textView.setVisibility(android.view.View.VISIBLE);
				}
			} else {
				if (divider != null) {
					divider.setVisibility(android.view.View.GONE);
				}

				if (rule != null) {
					rule.setVisibility(android.view.View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(android.view.View.GONE);
				}
			}

			divider = trackInfoView.findViewById(R.id.year_heading);
			rule = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);

			if (trackYear != null && trackYear.length() > 0) {
				if (divider != null) {
					divider.setVisibility(android.view.View.VISIBLE);
				}

				if (rule != null) {
					rule.setVisibility(android.view.View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackYear);
					textView.setVisibility(android.view.View.VISIBLE);
				}
			} else {
				if (divider != null) {
					divider.setVisibility(android.view.View.GONE);
				}

				if (rule != null) {
					rule.setVisibility(android.view.View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(android.view.View.GONE);
				}
			}

			divider = trackInfoView.findViewById(R.id.shoutcast_heading);
			rule = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (divider != null) {
					divider.setVisibility(android.view.View.VISIBLE);
				}

				if (rule != null) {
					rule.setVisibility(android.view.View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackShoutcast);
					textView.setVisibility(android.view.View.VISIBLE);
				}
			} else {
				if (divider != null) {
					divider.setVisibility(android.view.View.GONE);
				}

				if (rule != null) {
					rule.setVisibility(android.view.View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(android.view.View.GONE);
				}
			}

			divider = trackInfoView.findViewById(R.id.description_heading);
			rule = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);

			if (trackDescription != null && trackDescription.length() > 0) {
				if (divider != null) {
					divider.setVisibility(android.view.View.VISIBLE);
				}

				if (rule != null) {
					rule.setVisibility(android.view.View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackDescription);
					textView.setVisibility(android.view.View.VISIBLE);
					// The saved scroll position is restored after layout by posting, because
					// scrolling before the text is laid out would have no effect.
					final android.widget.ScrollView scrollView =
							(android.widget.ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
				if (divider != null) {
					divider.setVisibility(android.view.View.GONE);
				}

				if (rule != null) {
					rule.setVisibility(android.view.View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(android.view.View.GONE);
				}
			}
		}
	}

	/**
	 * Readies the details dialog to open at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	private String getRingtoneTypeName(int type) {
		int id;

		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			// Only the alarm, notification and ringtone types are accepted; any other value throws
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	private boolean hasCellularRadio() {
		boolean full;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			// PHONE_TYPE_NONE means no phone radio; when there is no telephony manager at all, the
			// device is assumed to have one.
			full = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			full = true;
		}

		return full;
	}

	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;

		if (audioService != null && playlist != null) {
			// True only when both the service and the playlist exist and the service's playlist is
			// the same playlist as this one.
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return isPlaying;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A pending ringtone request waiting on a permission or settings screen; -1 in both fields
	 * means none is pending.
	 */
	private int permissionRequestCode = PERMISSIONS_REQUEST_NONE;
	private int pendingTrackIndex = INVALID_INDEX;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The bound service is reached through the binder's serviceRef; serviceBound is set
			// before the UI refresh that relies on it.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist enqueued = audioService.getPlaylist();

				// An empty service adopts this activity's playlist. When the service already holds
				// the same playlist, the activity adopts the service's instance instead, so both
				// share one list and its current index.
				if (enqueued == null || enqueued.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(enqueued)) {
						playlist = enqueued;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// Reset the adapter
						PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

						if (adapter != null) {
							adapter.setPlaylist(enqueued);
						}
					}
				}

				// Pending autoplay runs here when the service connects after the playlist is
				// ready; the mode indicators are redrawn afterwards in every case.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startFromBeginning = false;
				} else if (startFromBeginning) {
					playTrackAt(0);
					startFromBeginning = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService is not cleared, so later code can still reach the old service object.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// Selects the shared audio_cache.dat, then merges the entries from this activity's own
			// cache file into it.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio553027_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Losing the cache service also drops the metadata loader.
			metadataLoader = null;
		}
	};

	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;

	private static final int MENU_ID_NONE_SELECTED = -1;

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ID_TRACK_DETAILS = 2;
	private static final int DIALOG_ID_TRACK_INFO = 3;

	/**
	 * These codes serve both as pending ringtone request kinds and as permission request codes; 50
	 * marks the return from the write-settings screen.
	 */
	private static final int FILE_SAVE_RINGTONE_PERMISSIONS_REQUEST_CODE = 1;
	private static final int FILE_SAVE_NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE = 2;
	private static final int FILE_SAVE_ALARM_SOUND_PERMISSIONS_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST_CODE = 50;
	private static final int PERMISSIONS_REQUEST_NONE = -1;

	private static final int INVALID_INDEX = -1;

	// One day
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Context menu group ids, each naming the action applied to the track index carried in the
	 * item id.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESTART = 18;
	private static final int CONTEXT_MENU_GROUP_REMOVE = 19;
}
