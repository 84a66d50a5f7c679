/*
 * Drives an audio playlist screen: a RecyclerView of tracks, an inflated bar of play, pause,
 * previous, next, shuffle and repeat controls with a seek bar, and per-track context actions. In
 * onStart the activity binds to AudioService for playback and AudioCacheService for downloads and
 * registers local broadcast receivers; onStop unbinds and unregisters them. Fixed playlists are
 * built from array resources, while expandable ones are loaded, expanded and saved through
 * Audio553058_PlaylistManager, whose broadcasts hand back the resulting playlist. Shuffle and
 * repeat modes are stored in shared preferences and copied to both the activity's and the
 * service's playlist. Track details are fetched by background tasks while a progress dialog shows.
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

public class Audio553058 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	// theme/layout stuff
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	/**
	 * Palette colour received in onToolbarSwatchReady and painted behind the music controls; a
	 * callback value of -1 leaves both this field and the background unchanged.
	 */
	private int toolbarColor;
	/**
	 * Content view inflated for the track info dialog in onCreateDialog; updateTrackInfoViews and
	 * onSaveInstanceState skip their view work while it is still null.
	 */
	private View trackInfoView;
	// ..for track info dialog
	int trackInfoScrollY;
	/**
	 * Texts for the dialog's sections; a null or empty one hides its section with heading and
	 * separator. All are saved in onSaveInstanceState and restored in onCreate, and showTrackInfo
	 * sets artist, album and year to empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. The track info context action sets it before opening
	 * the progress dialog, onPrepareDialog starts the fetch for it, and it is saved across
	 * recreation so onCreate can tell a fetch was interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri compared in isNewUrl when deciding whether a live stream's metadata must be fetched;
	 * volatile so a write on one thread is visible on others. It is saved and restored through the
	 * instance state bundle.
	 */
	volatile String lastUrl;
	// for setting ringtones, etc.
	private int pendingRequestCode = -1;
	/**
	 * With pendingRequestCode, the sound action waiting on a permission: code 1 ringtone, 2
	 * notification sound, 3 alarm, and this track index. Both are -1 when nothing waits, and
	 * onActivityResult resumes only when both are set.
	 */
	private int pendingTrackIndex = -1;
	// local broadcast manager
	private LocalBroadcastManager localBroadcastManager;
	// the player type: STREAM
	private PlayerType playerType = PlayerType.STREAM;
	// playlists
	private Playlist playlist;
	/**
	 * True when the track resources need expanding by the playlist manager; decides whether
	 * onCreate loads or builds the playlist, whether the refresh action is kept, and whether
	 * onRestart and onStop reload or save.
	 */
	private boolean playlistExpandable;
	/**
	 * Checked by refreshPlaylistAdapter and the player connection to start track 0 when nothing
	 * else is playing; onCreate clears it.
	 */
	private boolean refreshPending;
	/**
	 * Receivers are created and registered in onStart only while null, and unregistered and nulled
	 * in onStop, so each is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set when the activity returns a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Rotation of the default display read at the end of onCreate; stays -1 when the window
	 * manager gives no display.
	 */
	private int displayRotation = -1;
	// toast stuff
	private Toast toast = null;
	// control tinting
	private int controlColor = 0xDFFFFFFF;
	/**
	 * With controlColor, the tints for the control bar: controlColor for buttons, texts and active
	 * indicators, indicatorColor for inactive shuffle and repeat indicators. applyToolbarColors
	 * replaces both during onCreate.
	 */
	private int indicatorColor = 0xDFFFFFFF;
	// state of the binding to the audio service
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called for the player, before onServiceConnected sets
	 * serviceBound. onStart checks both flags to avoid binding twice, and onStop unbinds when
	 * either is set.
	 */
	private boolean bindRequested = false;
	/**
	 * Assigned in onCreate; several handlers call getAdapter on it without a null check, so they
	 * rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action found in onCreateOptionsMenu when the refresh action is needed, otherwise
	 * null; startRefreshProgress and stopRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays; onCreate sets it from
	 * playlistExpandable, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Bound player service, set in onServiceConnected and nulled in onDestroy. Binding completes
	 * asynchronously, so most handlers test it for null before use.
	 */
	private AudioService audioService;
	/**
	 * These flags gate both the context menu entries and the matching branches in
	 * onContextItemSelected, so an action can be switched off in one place.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuEnabled = true;
	/**
	 * Views looked up lazily on first use; onStop nulls the title view and seek bar so the next
	 * lookup finds the views of the current layout.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
    /**
     * Visibility the blinker applies on its next tick; flipped after each toggle so the elapsed
     * time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
	/**
	 * Created when the activity object is built, so it posts to that thread's looper;
	 * showTrackInfo and onPrepareDialog use it to run UI work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Started by startBlinking when playback pauses on this playlist and stopped by stopBlinking,
	 * which also makes the elapsed time visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
            // toggle the elapsed time view to show that playback is paused;
            // invisible rather than gone keeps the layout space
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = (!blinkVisible);
            }
		}
	});
	/**
	 * Repaints the seek bar and elapsed time from the service position, then reposts itself after
	 * 1000 ms while the service is playing, so the loop ends by itself once playback stops.
	 * refreshPlaybackUi and itself are the only posters.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) 
            {
				if(seekBar != null) 
                {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the elapsed time then reads
					// 0:00 instead of a formatted value.
					if(position != -1) 
                    {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} 
                    
                    else 
                    {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// if we're playing, schedule the next update in 1 second
					if(audioService.isPlaying()) 
                    {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Tracks the cache service connection: set in cacheConnection's onServiceConnected, cleared on
	 * disconnect and in onStop.
	 */
	private boolean cacheBound;
	/**
	 * Filled once in onCreate from AppInfo.getAppNameResId while still -1, then passed to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int defaultColor = -1;

	/**
	 * Hands a newly loaded or expanded playlist to the bound service. When the service holds a
	 * playlist that fails both isIdentical and isSamePlaylist, nothing changes; otherwise the
	 * playing track is kept selected in the new list and the service's state is copied before
	 * setPlaylist. Callers assign the new list to this.playlist first, so the isIdentical test
	 * compares the service's list with the new one.
	 */
	private void adoptPlaylist(Playlist playlist) 
    {
		if(this.audioService != null && playlist != null) 
        {
			Playlist currentPlaylist = this.audioService.getPlaylist();
			if(currentPlaylist != null) 
            {
				if(!currentPlaylist.isIdentical((Object) this.playlist)) 
                {
					if(!currentPlaylist.isSamePlaylist(playlist)) 
                    {
						return;
					}
					// keep the track that the service is playing selected in the new playlist
					int index = currentPlaylist.getCurrentIndex();
					// The service's own index is reused only if it still points at the item being
					// played; otherwise the playing item is searched for in the new list. Example:
					// service index 2 holds and plays X, so the new list's index becomes 2; if it
					// plays X while index 2 holds Y, X's index in the new list is used.
					if(index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) 
                    {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) 
                        {
							index = playlist.indexOf(currentItem);
							if(index == -1) 
                            {
								// An item that is not found as such is matched by uri, so an equal
								// track rebuilt in the new list is still found.
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else 
                        {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves its current index
					// untouched.
					if(playlist.isValidIndex(index)) 
                    {
						playlist.setCurrentIndex(index);
					}
				}
				// The state is copied whether or not the index moved, so saveListState later
				// records the service's state.
				playlist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			// Playback of the adopted list begins at position 0.
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Builds the share text. Title "T", artist "A", year "Y" give "T (A, Y)". Album only gives "T
	 * (Al)". No artist, album or year gives just "T". Radio items then get " " plus the stream
	 * uri. A non-empty result is formatted through R.string.listening_to; otherwise "" is
	 * returned.
	 */
	private String buildNowPlayingText(AudioItem audioItem) 
    {
		// Stays "" when there is neither title nor uri, which makes the method return "" and lets
		// callers use their own fallback.
		String titleText = "";
		// title plus possible artist(s), album, year, stream url
		if(audioItem != null) 
        {
			String type = audioItem.title;
			if(type != null && type.length() > 0) 
            {
				titleText = type;
				String artistText = audioItem.artist;
				String albumText = audioItem.album;
				String yearText = audioItem.year;
				boolean hasArtist = (artistText != null && artistText.length() > 0);
				boolean hasAlbum = (albumText != null && albumText.length() > 0);
				boolean hasYear = (yearText != null && yearText.length() > 0);
				if(hasArtist || hasAlbum || hasYear) 
                {
                    titleText += " (";
                    // With artist, album and year all present the order is artist, album, year,
                    // giving "T (A, Al, Y)"; album plus year gives "T (Al, Y)".
                    if(hasArtist) 
                    {
                        titleText += artistText;
                        if(hasAlbum) 
                        {
                            titleText = (titleText + ", ");
                            titleText += albumText;
                        }
                        if(hasYear) 
                        {
                            titleText = (titleText + ", ");
                            titleText += yearText;
                        }
                    } else if(hasAlbum) 
                    {
                        titleText += albumText;
                        if(hasYear) 
                        {
                            titleText = (titleText + ", ");
                            titleText += yearText;
                        }
                    } else if(hasYear) 
                    {
                        titleText += yearText;
                    }
                    titleText += ")";
				}
				// Remote items get a space and the uri appended after the title part, e.g. "T (A)"
				// becomes "T (A) " followed by the stream uri.
				if(audioItem.isRemote()) 
                {
					String stationUrl = audioItem.uri;
					if(titleText.length() > 0) 
                    {
						titleText = (titleText + " ");
					}
					titleText = (titleText + stationUrl);
				}
			} else 
            {
				// Without a title, the uri alone becomes the text; the remote check above is
				// skipped here, so the uri is not added twice.
				String stationUrl = audioItem.uri;
				if(stationUrl != null && stationUrl.length() > 0) 
                {
					titleText = audioItem.uri;
				}
			}
		}
		return titleText.length() > 0 ? this.getString(R.string.listening_to, new Object[] {
			titleText
		}) : "";
	}

	/**
	 * Records the pending action and track, then requests WRITE_EXTERNAL_STORAGE if missing,
	 * showing a rationale dialog first when the system asks for one. With the permission already
	 * held, it starts the change at once and clears the pending pair. The action code doubles as
	 * the permission request code, so onRequestPermissionsResult knows which sound to set.
	 */
	private void requestStorageThenSetSound(int retainingConfig, int trackTitle) 
    {
		this.pendingRequestCode = retainingConfig;
		this.pendingTrackIndex = trackTitle;
		// 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission has not
		// been granted.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) 
        {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) 
            {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) 
                    {
						switch(which) 
                        {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code comes from the field rather than the parameter, so
							// it reflects the action stored when the dialog was opened.
							ActivityCompat.requestPermissions(Audio553058.this, new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}, Audio553058.this.pendingRequestCode);
							break;
						// The Cancel button also arrives here, since showConfirmDialog gives both
						// buttons this listener; declining clears the pending action.
						default:
							Audio553058.this.pendingRequestCode = -1;
							Audio553058.this.pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio553058.this.pendingRequestCode = -1;
						Audio553058.this.pendingTrackIndex = -1;
					}
				};
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
			} else 
            {
				ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, retainingConfig);
			}
		} else 
        {
			// Action codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
			// TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4). Example: code 3 for track 5 calls
			// startSetRingtone(5, 4).
			switch(retainingConfig) 
            {
			case 1:
				this.startSetRingtone(trackTitle, 1);
				break;
			case 2:
				this.startSetRingtone(trackTitle, 2);
				break;
			case 3:
				this.startSetRingtone(trackTitle, 4);
				break;
			default:
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxStale in the
	 * MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistIfStale(long maxStale) 
    {
		Intent svc = new Intent("com.brirenex.lagutherain.Audio553058.PlaylistManager.action.LOAD", null, this, Audio553058_PlaylistManager.class);
		svc.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553058_playlist.json");
		svc.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStale);
		this.startService(svc);
	}

	/**
	 * Fills the dialog fields from the item and any stream metadata and shows the track info
	 * dialog. clearTrackInfo runs first so the finished fetch is forgotten; everything else,
	 * including removing the progress dialog, is posted to handler. The texts are kept in fields
	 * so updateTrackInfoViews and onSaveInstanceState can reuse them.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) 
    {
		this.clearTrackInfo();
		final Audio553058 activity = this;
		if(this.handler != null) 
        {
			// must post track info dialog display (can be called from a background thread)
			Runnable displayInfo = new Runnable() {
				@Override
				public final void run() {
					// dismiss the progress dialog
					activity.removeDialog(DIALOG_PROGRESS);
					// build title string
					String result;
					// The check against StreamMetadata.empty() is by reference, so only that
					// returned object skips the metadata branch.
					if(streamMetadata != null && streamMetadata != StreamMetadata.empty()) 
                    {
						String newLine = System.getProperty("line.separator");
						result = "";
						// With a song title, the dialog title is the track title, two line
						// separators, then the song title; without one it is the track title
						// alone.
						if(streamMetadata.getSongTitle().length() > 0) 
                        {
							result = result + audioItem.title;
							result += (newLine + newLine);
							result = result + streamMetadata.getSongTitle();
						} else 
                        {
							result += audioItem.title;
						}
						activity.trackInfoTitle = result;
						// A status of 0 reads as offline and anything else as online; current and
						// unique listeners, peak, maximum and bitrate follow on separate lines.
						result = "";
						// build shoutcast metadata string
						result += activity.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						result += newLine;
						result += activity.getString(R.string.metadata_current_listeners, new Object[] {
							Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)
						});
						result += newLine;
						result += activity.getString(R.string.metadata_peak_listeners, new Object[] {
							Integer.valueOf(streamMetadata.peakListeners)
						});
						result += newLine;
						result += activity.getString(R.string.metadata_max_listeners, new Object[] {
							Integer.valueOf(streamMetadata.maxListeners)
						});
						result += newLine;
						result += activity.getString(R.string.metadata_bitrate, new Object[] {
							Integer.valueOf(streamMetadata.bitrate)
						});
						activity.trackInfoShoutcast = result;
					}

					else 
                    {
						activity.trackInfoTitle = audioItem.title;
						result = "";
						activity.trackInfoShoutcast = result;
					}
					// Artist, album and year are not known on this path, so those sections are
					// hidden by the empty values.
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
					activity.trackInfoDescription = audioItem.description;
					// Fills the views now if the dialog already exists; showingTrackInfo is set
					// next so onPrepareDialog fills them again when showDialog runs.
					activity.updateTrackInfoViews();
					// show the dialog
					activity.showingTrackInfo = true;
					activity.prepareTrackInfoDialog();
					activity.showDialog(DIALOG_TRACK_INFO);
					activity.isNewUrl(audioItem.uri);
				}
			};
			this.handler.post(displayInfo);
		}
	}

	/**
	 * Forgets the finished fetch.
	 */
	void clearTrackInfo() 
    {
		this.infoTask = null;
		this.pendingItem = null;
	}

	/**
	 * Readies the track info dialog to open at the top.
	 */
	void prepareTrackInfoDialog() 
    {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Tints the shuffle button with controlColor for SHUFFLE and indicatorColor otherwise. Only
	 * the non-shuffle cases set the drawable, so in SHUFFLE the button keeps the image it holds.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) 
    {
		ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if(indicator != null) 
        {
			switch(shuffleMode) 
            {
			case SEQUENTIAL:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, shuffling when turning
	 * shuffle on, then updates the indicator, stores the mode name under PLAYLIST_MODE and toasts
	 * a non-empty message. The service copy is reshuffled only if its order differs from the
	 * activity list just shuffled, so a list already in that order is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) 
    {
		// update the activity's copy of the playlist, if any
		if(this.playlist != null) 
        {
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) 
            {
				this.playlist.shuffle();
			}
		}
		// update the service's copy of the playlist, if any
		Playlist svcPlaylist = null;
		if(this.audioService != null) 
        {
			svcPlaylist = this.audioService.getPlaylist();
		}
		if(svcPlaylist != null) 
        {
			svcPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) 
            {
				if(this.playlist != null) 
                {
					if(!svcPlaylist.hasSameOrder(this.playlist)) 
                    {
						svcPlaylist.shuffle();
					}
				} else 
                {
					svcPlaylist.shuffle();
				}
			}
		}
		// update the UI
		this.updateShuffleIndicator(shuffleMode);
		// save it as the default value for next time
		SharedPreferences prefs = this.getPlayerPrefs();
		if(prefs != null) 
        {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) 
            {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before the toast shows and
				// before any later read by loadSavedShuffleMode.
				prefsEditor.commit();
			}
		}
		// show "shuffle is on" or "shuffle is off"
		if(toastMsg != null) 
        {
			if(toastMsg.length() > 0) 
            {
				this.showToast(toastMsg);
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
	 * drawable. Active modes are tinted with controlColor, OFF and unknown values with
	 * indicatorColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) 
    {
		ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if(indicator != null) 
        {
			switch(repeatMode) 
            {
			case OFF:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service through setRepeatMode and on the activity's playlist field,
	 * refreshes the indicator, stores the name under REPEAT_MODE for loadSavedRepeatMode and
	 * toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) 
    {
		// update the service's copy of the playlist, if any
		if(this.audioService != null) 
        {
			this.audioService.setRepeatMode(repeatMode);
		}
		// update the activity's copy of the playlist, if any
		if(this.playlist != null) 
        {
			this.playlist.repeatMode = repeatMode;
		}
		// update the UI
		this.updateRepeatIndicator(repeatMode);
		// save it as the default value for next time
		SharedPreferences prefs = this.getPlayerPrefs();
		if(prefs != null) 
        {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) 
            {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		// show "Repeating all songs" or "Repeat is off"
		if(toastMsg != null) 
        {
			if(toastMsg.length() > 0) 
            {
				this.showToast(toastMsg);
			}
		}
	}

	/**
	 * OK and Cancel share the confirm listener, which tells them apart by the button id; the
	 * cancel listener runs when the dialog is dismissed without a button, such as by the back key.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener confirm, DialogInterface.OnCancelListener cancel) 
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.setMessage(msg).setPositiveButton(android.R.string.ok, confirm).setNegativeButton(android.R.string.cancel, confirm).setOnCancelListener(cancel).create();
		alert.show();
	}

	/**
	 * Pause is shown and play hidden only when isPlaying is true and the service plays this
	 * activity's playlist; in every other case play is shown and pause hidden. Missing buttons are
	 * looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) 
    {
		boolean valid = (isPlaying && this.isPlayingCurrentPlaylist());
		if(this.playButton == null) 
        {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if(this.playButton != null) 
        {
			if(valid) 
            {
				this.playButton.setVisibility(View.GONE);
			} else 
            {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if(this.pauseButton == null) 
        {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if(this.pauseButton != null) 
        {
			if(valid) 
            {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else 
            {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with the cache service bound, a non-empty name, and an existing file at the path
	 * the service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) 
    {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastUrl; a null uri never counts as new, and with
	 * lastUrl null any non-null uri does.
	 */
	private boolean isNewUrl(String uri) 
    {
		boolean ret = false;
		if(uri != null) 
        {
			if(!uri.equals(this.lastUrl)) 
            {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Stores the pending action and, after confirmation, opens the system screen that grants this
	 * package WRITE_SETTINGS. Request code 50 lets onActivityResult resume the action once the
	 * grant is given; declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int retainingConfig, final int trackTitle) 
    {
		this.pendingRequestCode = retainingConfig;
		this.pendingTrackIndex = trackTitle;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
					Audio553058.this.startActivityForResult(intent, 50);
					break;
				default:
					Audio553058.this.pendingRequestCode = -1;
					Audio553058.this.pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio553058.this.pendingRequestCode = -1;
				Audio553058.this.pendingTrackIndex = -1;
			}
		};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Reuses a single Toast and changes its text rather than creating one per message; null or
	 * empty messages show nothing.
	 */
	private void showToast(String toastMsg) {
		if(toastMsg != null) 
        {
			if(toastMsg.length() > 0) 
            {
				if(this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if(this.toast != null) 
                {
					this.toast.setText(toastMsg);
					this.toast.show();
				}
			}
		}
	}

	/**
	 * A value of -1 means no colour was given: controlColor then comes from the primary text
	 * colour of the toolbar theme, or stays as it was if the theme attribute is missing.
	 * indicatorColor becomes the theme's inactive variant of controlColor. Buttons and time and
	 * title texts take controlColor, the shuffle and repeat indicators indicatorColor.
	 */
	private void applyToolbarColors(int toolbarControlColor) 
    {
		if(toolbarControlColor == -1) 
        {
			int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeAttr != 0) 
            {
				Context themeId = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
				this.controlColor = ThemeUtils.getPrimaryTextColor(themeId);
			}
		} else 
        {
			this.controlColor = toolbarControlColor;
		}
		this.indicatorColor = this.controlColor;
		int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeAttr != 0) 
        {
			Context themeId = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
			this.indicatorColor = ThemeUtils.getInactiveColor(themeId, this.controlColor);
		}
		ImageView playbut = (ImageView) this.findViewById(R.id.play);
		if(playbut != null) 
        {
			playbut.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pausebut = (ImageView) this.findViewById(R.id.pause);
		if(pausebut != null) 
        {
			pausebut.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if(titleView != null) 
        {
			titleView.setTextColor(this.controlColor);
		}
		TextView currentView = (TextView) this.findViewById(R.id.time_current);
		if(currentView != null) 
        {
			currentView.setTextColor(this.controlColor);
		}
		ImageView prevbut = (ImageView) this.findViewById(R.id.prev);
		if(prevbut != null) 
        {
			prevbut.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextbut = (ImageView) this.findViewById(R.id.next);
		if(nextbut != null) 
        {
			nextbut.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) 
        {
			shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) 
        {
			repeatIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) this.findViewById(R.id.time_total);
		if(totalView != null) 
        {
			totalView.setTextColor(this.controlColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and the device can set the type; each failure ends in a long
	 * toast. Without telephony, type 1 (TYPE_RINGTONE) is refused while notification and alarm
	 * sounds still go ahead. The item, playlist folder and type go to SetRingtoneService as
	 * extras.
	 */
	private void startSetRingtone(int contextMenuItemId, int ringtoneType) 
    {
		if(isExternalStorageMounted()) 
        {
			AudioItem item = null;
			if(this.playlist != null) 
            {
				// find selected item
				if(this.playlist.isValidIndex(contextMenuItemId)) 
                {
					item = playlist.getItem(contextMenuItemId);
				}
				if(item != null) 
                {
					if(!item.type.isLiveStream()) 
                    {
						if(this.hasPhoneService()) 
                        {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(intent);
						} else if(ringtoneType != 1) 
                        {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(intent);
						} else 
                        {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else 
                    {
						// getSoundTypeName throws for any type other than 1, 2 and 4, so callers
						// must pass RingtoneManager types, not action codes.
						String msg = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				} else 
                {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else 
            {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else 
        {
			String msg = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up on first use; without such a view in the layout the call does nothing.
	 */
	private void setTotalTimeText(String totalDuration) 
    {
		if(this.totalTimeView == null) 
        {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if(this.totalTimeView != null) 
        {
			this.totalTimeView.setText(totalDuration);
		}
	}

	/**
	 * Makes the index current in the activity's playlist, gives the playlist to the service and
	 * sends it the play action with TRACK_INDEX. Nothing is sent if the adapter has no item at
	 * that index or the service is not bound. When the connection is not yet marked bound, a bind
	 * is requested so onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
	 */
	private void playTrack(int contextMenuItemId) 
    {
		if(this.playlist != null) 
        {
			this.playlist.setCurrentIndex(contextMenuItemId);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) 
        {
			item = (AudioItem) adapter.getItem(contextMenuItemId);
		}
		if(item != null && this.audioService != null) 
        {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent svc = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			svc.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", contextMenuItemId);
			this.startService(svc);
			// ... let refreshPlaybackUi() reset it
			this.trackTitleView = null;
			// wait for service binding, if necessary
			if(!this.serviceBound) 
            {
				this.bindRequested = true;
				this.bindService(svc, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else 
            {
				this.refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String timeElapsed) 
    {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if(this.currentTimeView != null) {
			this.currentTimeView.setText(timeElapsed);
		}
	}

	/**
	 * Lowercasing "Audio" and adding "_event" gives "audio_event".
	 */
	private static String getAnalyticsEventName() 
    {
		return ("Audio").toLowerCase() + "_" + "event";
	}

	// gets the name of the activity used for analytics
	@Override
	protected String getActivityTitleForAnalytics() 
    {
		return this.getString(R.string.Audio553058_activity_title);
	}

	// gets the type of the activity used for analytics
	@Override
	protected String getActivityTypeForAnalytics() 
    {
		return "Audio";
	}

	// return a String describing the type of ringtone, notification sound or alarm sound depending on the provided type
	private String getSoundTypeName(int audioItemIndex) 
    {
		int type;
		switch(audioItemIndex) {
		case RingtoneManager.TYPE_RINGTONE:
			type = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			type = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			type = R.string.alarm_sound;
			break;
		default:
			// Any other value, such as action code 3 instead of TYPE_ALARM (4), throws
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + audioItemIndex);
		}
		return this.getString(type);
	}

	/**
	 * Last text given to setTrackTitle. Stop and now-playing broadcasts compare it with no_track
	 * to decide whether to blank the title, and it is saved across recreation.
	 */
	private String statusText;
	private void setTrackTitle(String title) 
    {
		this.statusText = title;
		if(this.trackTitleView == null) 
        {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if(this.trackTitleView != null) 
        {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Registers a playlist built without tracks, carrying the id, current modes and owner class,
	 * as the manager's current playlist. Then the manager service is asked to expand it from the
	 * file, title, description and type arrays and save it to the JSON file. The refresh animation
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() 
    {
		Intent svc = new Intent("com.brirenex.lagutherain.Audio553058.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio553058_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio553058/playlist_56";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = Audio553058.this.getClass().getName();
		Audio553058_PlaylistManager.setCurrentPlaylist(builder.build());
		svc.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553058_track_files);
		svc.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553058_track_titles);
		svc.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553058_track_descriptions);
		svc.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553058_track_types);
		svc.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553058_playlist.json");
		svc.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(svc);
		this.startRefreshProgress();
	}

	/**
	 * Creates the adapter on first call and otherwise swaps in the current playlist, then restores
	 * the saved scroll. A requested autoPlayTrack plays when the service is stopped, or paused on
	 * a different playlist, and is consumed either way; refreshPending starts track 0 under the
	 * same test. Both need the service bound; without it they wait for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() 
    {
		if(this.recyclerView == null) 
        {
			return;
		}
		if(this.recyclerView.getAdapter() == null) 
        {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.brirenex.lagutherain.R.layout.audio_list_row_audio553058));
		} else 
        {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if(adapter != null) 
            {
				adapter.setPlaylist(playlist);
			}
		}
		this.restoreListScroll();
		if(this.playlist != null && this.audioService != null) 
        {
			if(this.autoPlayTrack >= 0) 
            {
				boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) 
                {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} 
            
            else if(this.refreshPending) 
            {
				boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) 
                {
					this.playTrack(0);
				}
			}
			// Cleared only when the service is bound, so a pending start survives until
			// onServiceConnected can serve it.
			this.refreshPending = false;
		}
	}

	/**
	 * A named preference file rather than getPreferences, which holds the scroll and track state;
	 * the shuffle and repeat modes live here under PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPlayerPrefs() 
    {
		return this.getSharedPreferences("com.brirenex.lagutherain.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadSavedShuffleMode falls back to SEQUENTIAL when nothing is stored and returns null only
	 * without a preferences object, so the playlist and service fallbacks below apply only then.
	 */
	private Playlist.ShuffleMode getShuffleMode() 
    {
		Playlist.ShuffleMode shuffleMode = null;
		// looks in these places:
		//  1. shared preferences value for the current activity
		shuffleMode = this.loadSavedShuffleMode();
		//  2. if none, then shuffle mode of the current playlist
		if(shuffleMode == null) 
        {
			if(this.playlist != null) 
            {
				shuffleMode = this.playlist.shuffleMode;
			} else if(this.audioService != null) 
            {
				shuffleMode = this.audioService.getShuffleMode();
			} else 
            {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the stored default and last resort.
	 */
	private Playlist.RepeatMode getRepeatMode() 
    {
		Playlist.RepeatMode repeatMode = null;
		// looks in these places:
		//  1. shared preferences value for the current activity
		repeatMode = this.loadSavedRepeatMode();
		//  2. if none, then repeat mode of the current playlist
		if(repeatMode == null) 
        {
			if(this.playlist != null) 
            {
				repeatMode = this.playlist.repeatMode;
			} else if(this.audioService != null) 
            {
				repeatMode = this.audioService.getRepeatMode();
			} else 
            {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() 
    {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getPlayerPrefs();
		if(prefs != null) 
        {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() 
    {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getPlayerPrefs();
		if(prefs != null) 
        {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	/**
	 * Scrolls to the row saved under listIndex by saveListState, or to row 0 when nothing was
	 * saved.
	 */
	private void restoreListScroll() 
    {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int lastTopVisibleItem = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(lastTopVisibleItem);
			}
		}
	}

	/**
	 * Saves the first fully visible row, storing 0 when none is fully visible (-1), plus the
	 * playlist's player state name and current index. Runs from onPause and before a refresh.
	 */
	private void saveListState() 
    {
		if(this.layoutManager != null) 
        {
			int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisiblePosition == -1) 
            {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) 
            {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null) 
                {
					prefsEditor.putInt("listIndex", firstVisiblePosition);
					if(this.playlist != null) 
                    {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True when the bound service's playlist is the same playlist as the activity's; receivers and
	 * buttons use it to ignore playback of other lists.
	 */
	private boolean isPlayingCurrentPlaylist() 
    {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * The menu item id is the track index and the group id picks the action. Groups 1–4 and 6 come
	 * from onCreateItemContextMenu; unknown groups go to super. Every known group returns true, even
	 * when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
    {
		final int contextItemIndex = item.getItemId();
		// An id of -1 carries no track, so the item goes to super.
		if(contextItemIndex != -1) 
        {
			final int contextItemGroup = item.getGroupId();
			// Group 6 is the track info action, handled after the switch.
			if(contextItemGroup != 6) 
            {
				Intent intent = null;
				switch(contextItemGroup) 
                {
				case 1:
					if(this.ringtoneEnabled) 
                    {
						// On API 23 and later writing system settings needs its own grant; once
						// held, the storage permission is checked next.
						if(this.canWriteSettings()) 
                        {
							this.requestStorageThenSetSound(1, contextItemIndex);
						} else 
                        {
							this.requestWriteSettingsPermission(1, contextItemIndex);
						}
					}
					break;
				case 2:
					if(this.notificationEnabled) 
                    {
						if(this.canWriteSettings()) 
                        {
							this.requestStorageThenSetSound(2, contextItemIndex);
						} else 
                        {
							this.requestWriteSettingsPermission(2, contextItemIndex);
						}
					}
					break;
				case 3:
					if(this.alarmEnabled) 
                    {
						if(this.canWriteSettings()) 
                        {
							this.requestStorageThenSetSound(3, contextItemIndex);
						} else 
                        {
							this.requestWriteSettingsPermission(3, contextItemIndex);
						}
					}
					break;
				case 4:
					if(this.shareEnabled) 
                    {
						AudioItem audioItem = null;
						if(this.playlist != null) 
                        {
							audioItem = playlist.getItem(contextItemIndex);
							if(audioItem != null) 
                            {
								String shareMsg = this.buildNowPlayingText(audioItem);
								// An item with neither title nor uri yields an empty message,
								// replaced by listening_to with the app name.
								if(shareMsg.length() == 0) {
									// use fallback if title not available
									shareMsg = this.getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
							} else 
                            {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else 
                        {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null) 
                        {
							this.startActivity(intent);
						}
					}
					break;
				// Caches the item and plays it from this playlist once downloaded, using a
				// PendingIntent for the play action. The play intent carries the playlist id, the
				// manager's action prefix, the title and a PendingIntent for the manager's load
				// intent. Live streams and items that are not downloadable are skipped.
				case 11:
					{
						// cache item and play it when downloaded
						if(this.playlist != null) 
                        {
							AudioItem audioItem = playlist.getItem(contextItemIndex);
							if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) 
                            {
								int requestCode = RequestCodes.next();
								Playlist playlist_ = this.playlist;
								String title = audioItem.title;
								// generate the intent to play the cached item after it gets cached
								Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", contextItemIndex);
								playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
								if(playlist_ != null) 
                                {
									playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", playlist_.id);
								}
								playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio553058_PlaylistManager.getActionPrefix());
								if(title != null && !title.isEmpty()) 
                                {
									playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
								}
								// create a playlist load intent
								Intent loadIntent = Audio553058_PlaylistManager.createLoadIntent(this, "Audio553058_playlist.json");
								// Each PendingIntent gets a fresh code from RequestCodes.next(),
								// so separate requests are not merged into one by the system.
								playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								// convert the playback intent into a pending intent
								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if(autoplayIntent != null) 
                                {
									// A bound cache service downloads directly; otherwise a
									// DOWNLOAD intent with AUTOPLAY true and the PendingIntent
									// starts the service.
									if(this.cacheService != null) 
                                    {
										cacheService.download(audioItem.uri, false, true, autoplayIntent);
									} else 
                                    {
										// create the intent to download and cache the item
										Intent svc = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										svc.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
										svc.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
										svc.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", autoplayIntent);
										this.startService(svc);
									}
									Audio553058.getAnalyticsEventName();
									this.getActivityTitleForAnalytics();
                                }
                                else 
                                {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Same as group 11 without playback afterwards; invalid, live or non-downloadable
				// items are skipped without a message.
				case 12:
					{
						// cache item
						if(this.playlist != null) 
                        {
							AudioItem audioItem = playlist.getItem(contextItemIndex);
							if(audioItem != null) 
                            {
								if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) 
                                {
									if(this.cacheService == null) 
                                    {
										// create the intent to download and cache the item
										Intent svc = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										svc.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
										svc.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
										this.startService(svc);
									} else 
                                    {
										this.cacheService.downloadItem(audioItem.uri);
									}
								}
							}
						}
					}
					break;
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					{
						if(this.playlist != null) 
                        {
							if(this.cacheService != null) 
                            {
								AudioItem item_ = playlist.getItem(contextItemIndex);
								if(item_ != null) 
                                {
									this.cacheService.cancelDownload(item_.uri);
								}
							}
						}
					}
					break;
				// Groups 14 and 15 both play the selected track.
				case 14:
				case 15:
					{
						// play item
						this.playTrack(contextItemIndex);
						Audio553058.getAnalyticsEventName();
						Audio553058.this.getActivityTitleForAnalytics();
					}
					break;
				// Pause, like stop below, acts only when the selected row is the current item of
				// the playlist the service is playing.
				case 16:
					{
						// pause item
						if(this.audioService != null && this.playlist != null) 
                        {
							if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(contextItemIndex)) 
                            {
								this.audioService.startPosition = 0;
								this.audioService.setAutoPlay(false);
								intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
								this.startService(intent);
							}
						}
					}
					break;
				case 17:
					{
						// stop item
						if(this.audioService != null && this.playlist != null) 
                        {
							if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(contextItemIndex)) 
                            {
								this.audioService.startPosition = 0;
								this.audioService.setAutoPlay(false);
								intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
								this.startService(intent);
							}
						}
					}
					break;
				// For the playing row, rewind seeks to 0 and zeroes its stored cache value; for
				// any other row only the stored value is reset, which needs the cache service. The
				// list is redrawn when anything changed.
				case 18:
					{
						// rewind item
						boolean refresh = false;
						if(this.audioService != null && this.playlist != null) 
                        {
							if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(contextItemIndex)) 
                            {
								this.audioService.startPosition = 0;
								this.audioService.setAutoPlay(false);
								this.audioService.seekTo(0);
								if(this.cacheService != null) 
                                {
									String fromUri = this.playlist.getUri(contextItemIndex);
									this.cacheService.setItemInt(fromUri, 0);
								}
								refresh = true;
							} 
                            
                            else if(this.cacheService != null) 
                            {
								String fromUri = this.playlist.getUri(contextItemIndex);
								this.cacheService.setItemInt(fromUri, 0);
								refresh = true;
							}
							if(refresh) 
                            {
								// reload the list UI
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if(adapter != null) 
                                {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the cached copy directly through a bound cache service, or by starting
				// it with a DELETE intent.
				case 19:
					// delete item
					if(this.playlist != null) 
                    {
						AudioItem item_ = playlist.getItem(contextItemIndex);
						if(item_ != null) 
                        {
							if(this.cacheService == null) 
                            {
								// create the intent to delete the cached item
								Intent svc = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								svc.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item_.uri);
								this.startService(svc);
							} else 
                            {
								this.cacheService.deleteItem(item_.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			} 
            
            else 
            {
				// Remembers the item and opens the progress dialog; onPrepareDialog then starts
				// the matching fetch.
				if(this.playlist != null) 
                {
					AudioItem audioItem = playlist.getItem(contextItemIndex);
					if(audioItem != null) 
                    {
						this.pendingItem = audioItem;
						this.showDialog(DIALOG_PROGRESS);
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Item ids carry the track index and groups the action: 6 track info, 1 ringtone only on
	 * devices with telephony, 2 notification sound, 3 alarm, 4 share. An invalid index adds
	 * nothing; a null item gets the generic title and no info entry but still the sound and share
	 * entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) 
    {
		if(this.playlist != null) 
        {
			if(playlist.isValidIndex(trackIndex)) 
            {
				AudioItem item = playlist.getItem(trackIndex);
				if(item != null) 
                {
					menu.setHeaderTitle(item.title);
					menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else 
                {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if(this.ringtoneEnabled) 
                {
					if(this.hasPhoneService()) 
                    {
						menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if(this.notificationEnabled) 
                {
					menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if(this.alarmEnabled) 
                {
					menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if(this.shareEnabled) 
                {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * True unless the telephony manager reports PHONE_TYPE_NONE (0); without a manager the device
	 * is treated as having phone service.
	 */
	private boolean hasPhoneService() 
    {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		int PHONE_TYPE_NONE = 0;
		return tm == null || tm.getPhoneType() != PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only media are treated as not mounted.
	 */
	private static boolean isExternalStorageMounted() 
    {
		boolean mounted = false;
		String externalStorage = Environment.MEDIA_MOUNTED;
		String state = Environment.getExternalStorageState();
		if(externalStorage.equals(state)) 
        {
			mounted = true;
		}
		return mounted;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // returning from the system's write settings screen
		if(requestCode == 50) 
        {
			// The grant is re-checked instead of trusting resultCode. If held, a complete pending
			// pair resumes at the storage step; otherwise the pending action is dropped.
			if(this.canWriteSettings()) 
            {
				boolean matches = (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1);
				if(matches) 
                {
					this.requestStorageThenSetSound(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else 
            {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Settings.System.canWrite exists from API 23; on earlier versions the permission is granted
	 * at install, so true is returned.
	 */
	private boolean canWriteSettings() 
    {
		boolean writeable = true;
		if(Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) 
        {
			writeable = false;
		}
		return writeable;
	}

	@Override
	public void onBackPressed() 
    {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons by view id; play, pause and stop do nothing until the
	 * service is bound.
	 */
	@Override
	public void onClick(View v) 
    {
		if(v != null) 
        {
			int viewId = v.getId();
			if(viewId == R.id.play) 
            {
				// play button handler
				if(this.audioService != null) 
                {
					// Play gives the activity's playlist to the service and sends the play action
					// with its current index, or index 0 without a playlist; a current index of -1
					// is sent as is.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent activityIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int lastTrack = 0;
					if(playlist != null) 
                    {
						lastTrack = this.playlist.getCurrentIndex();
					}
					activityIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", lastTrack);
					activityIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
					this.startService(activityIntent);
					// raise an analytics event
					Audio553058.getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} 
            
            else if(viewId == R.id.pause) 
            {
				// pause button handler
				if(this.audioService != null) 
                {
					Intent activityIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(activityIntent);
				}
			} 
            
            else if(viewId == R.id.stop) 
            {
				// stop button handler
				if(this.audioService != null) 
                {
					Intent activityIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(activityIntent);
				}
			} 
            
            else if(viewId == R.id.prev) 
            {
				// previous track button handler
				if(this.isPlayingCurrentPlaylist()) 
                {
					// While the service plays this playlist, previous and next go to the service;
					// otherwise only the playlist's current index moves and the rows are redrawn
					// to show it.
					Intent activityIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(activityIntent);
				} 
                
                else if(this.playlist != null) 
                {
					this.playlist.previous();
					// call the adapter's notifyDataSetChanged() from here to trigger a
					// RecyclerView redraw
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} 
                
                else 
                {
					// show error message instead
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} 
            
            else if(viewId == R.id.next) 
            {
				// next track button handler
				if(this.isPlayingCurrentPlaylist()) 
                {
					Intent activityIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(activityIntent);
				} 
                
                else if(this.playlist != null) 
                {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					// call the adapter's notifyDataSetChanged() from here to trigger a
					// RecyclerView redraw
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} 
                
                else 
                {
					// show error message instead
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} 
            
            else if(viewId == R.id.indicator_shuffle) 
            {
				// toggle shuffle
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				// Toggles from the effective mode, which prefers the saved preference over the
				// playlist's own field.
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) 
                {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else 
                {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} 
            
            else if(viewId == R.id.indicator_repeat) 
            {
				// cycle off -> one track -> all tracks -> off
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch(repeatMode) 
                {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Builds the controls and list, restores dialog, title and refresh state, then obtains the
	 * playlist. A fixed playlist is built from the array resources; an expandable one is loaded by
	 * the manager, or waited for if the manager is already loading or expanding. Service binding
	 * and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

		// get a local broadcast manager instance
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio553058_activity_title);

		// Inflate the music controls view stub
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if(stub != null) 
        {
			stub.setLayoutResource(R.layout.music_controls);
			int viewId = -1;
			// -1 is View.NO_ID, which makes the inflated view keep the id from its own layout.
			stub.setInflatedId(viewId);
			View inflatedView = stub.inflate();
			if(inflatedView == null) 
            {
				stub.setVisibility(View.GONE);
			}
		}

		// attach a listener to the play button
		if(this.playButton == null) 
        {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if(this.playButton != null) 
        {
			this.playButton.setOnClickListener(this);
		}

		// attach a listener to the pause button
		if(this.pauseButton == null) 
        {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if(this.pauseButton != null) 
        {
			this.pauseButton.setOnClickListener(this);
		}

		// attach a listener to the previous track button
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if(prevButton != null) 
        {
			prevButton.setOnClickListener(this);
		}

		// attach a listener to the next track button
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if(nextButton != null) 
        {
			nextButton.setOnClickListener(this);
		}

		// attach a listener to the shuffle button
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) 
        {
			shuffleIndicator.setOnClickListener(this);
		}

		// attach a listener to the repeat button
		ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) 
        {
			repeatIndicator.setOnClickListener(this);
		}

		// Get a reference to the RecyclerView
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not alter its own size, so it can skip
		// relayout.
		this.recyclerView.setHasFixedSize(true);
		// The RecyclerView requires a layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if(this.defaultColor == -1) 
        {
			this.defaultColor = AppInfo.getAppNameResId(this);
		}
		boolean progressActive = false;
		if(savedInstanceState != null) 
        {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastUrl = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means an info fetch was cut off by recreation; progressActive
			// then makes the load use a maximum age of 0.
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingItem != null) 
            {
				progressActive = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// restore the label text
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) 
            {
				this.setTrackTitle(this.statusText);
			}
			// restore the need refresh action button flag
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// get intent values
		Intent intent = this.getIntent();
		// AutoPlayTrack is read only on a fresh start, so recreation does not start it again.
		if(intent != null && savedInstanceState == null) 
        {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// initialize state variables
		this.refreshPending = false;

		// do we have a playlist?
		if(!Audio553058_PlaylistManager.isLoadingOrExpanding(this)) 
        {
			// This branch runs when the manager is idle; otherwise a load or expansion is under
			// way and only the refresh state is restored below, the result arriving by broadcast.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio553058_track_types, R.array.Audio553058_track_files);
			if(this.playlistExpandable) 
            {
				this.needRefreshAction = true;
				// 86400000 ms is one day; a 0 age is passed when a dialog was open before
				// recreation.
				long maxAgeMillis = this.showingTrackInfo || progressActive ? 0L : 86400000L;
				this.loadPlaylistIfStale(maxAgeMillis);
			} else 
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553058/playlist_56";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(
                                this, 
                                R.array.Audio553058_track_files,
                                R.array.Audio553058_track_titles,
                                R.array.Audio553058_track_descriptions,
                                R.array.Audio553058_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
			}
		} else 
        {
			// Expandability is recomputed only on a fresh start; after recreation the saved flags
			// are kept.
			if(savedInstanceState == null) 
            {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio553058_track_types, R.array.Audio553058_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if(Audio553058_PlaylistManager.isExpanding(this)) 
            {
				this.startRefreshProgress();
			}
		}
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// show the content ad, if necessary
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		
		// Cast to WindowManager without a null check on the system service.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) 
        {
            this.displayRotation = display.getRotation();
        }
		
		// -1 makes applyToolbarColors take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch colour.
		this.applyToolbarColors(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor() 
    {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() 
    {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() 
    {
		return false;
	}

	@Override
	protected boolean isParentReachable() 
    {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() 
    {
		return true;
	}

	/**
	 * Managed dialog ids; showDialog builds through onCreateDialog on first use and calls
	 * onPrepareDialog before each show, while removeDialog discards the instance so the next
	 * request rebuilds it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * True while the track info dialog should be visible; cleared by its OK button or cancel and
	 * saved across recreation.
	 */
	boolean showingTrackInfo;

	@Override
	protected Dialog onCreateDialog(int id) 
    {
		Dialog dialog = null;
		switch(id) 
        {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Audio553058.this.showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio553058.this.showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		// Cancelling the progress dialog while a fetch runs cancels the task, forgets the item and
		// removes the dialog so the next request builds a fresh one.
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if(Audio553058.this.infoTask != null) {
						Audio553058.this.infoTask.cancel(true);
						Audio553058.this.infoTask = null;
						Audio553058.this.pendingItem = null;
						Audio553058.this.removeDialog(DIALOG_PROGRESS);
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
	 * Keeps the share and refresh items only when enabled; a refresh animation requested before
	 * the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(this.shareMenuEnabled) 
        {
            MenuItem item = menu.findItem(com.brirenex.lagutherain.R.id.share);
            if(item != null) 
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) 
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		} 
        
        else 
        {
			menu.removeItem(R.id.share);
		}
		// the refresh action is only needed for expandable playlists
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshProgress();
            }
        } 
        
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() 
    {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels any running info fetch and drops the service reference; unbinding already happened
	 * in onStop.
	 */
	@Override
	public void onDestroy() 
    {
		if(this.infoTask != null) 
        {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items leave processed false, so super still sees them after the mode is set; repeat
	 * items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
		boolean processed = false;
		int itemId = item.getItemId();
		if(itemId == R.id.refresh) 
        {
			// The scroll position is saved first so the rebuilt list can restore it in
			// refreshPlaylistAdapter.
			this.saveListState();
			this.expandPlaylist();
			processed = true;
			Audio553058.getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		} else if(itemId == R.id.stop) 
        {
			if(this.audioService != null) 
            {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			processed = true;
		} else if(itemId == R.id.goto_current_track) 
        {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
		} else if(itemId == R.id.shuffle_mode_on) 
        {
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if(itemId == R.id.shuffle_mode_off) 
        {
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if(itemId == R.id.repeat_mode_off) 
        {
			if(this.playlist != null) 
            {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
		} else if(itemId == R.id.repeat_mode_single) 
        {
			if(this.playlist != null) 
            {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
		} else if(itemId == R.id.repeat_mode_all) 
        {
			if(this.playlist != null) 
            {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
		} else if(itemId == R.id.share) 
        {
			String shareMsg = "";
			// A prepared service supplies its now-playing text, ignored when it equals no_track,
			// plus a space and the stream uri for remote items. Without a prepared service, the
			// playlist's current item is described instead.
			if(this.audioService != null && this.audioService.isPrepared()) 
            {
				String title = this.audioService.getNowPlayingText();
				if(title != null) 
                {
					if(title.length() > 0) 
                    {
						if(!title.equals(this.getString(R.string.no_track))) 
                        {
							shareMsg = this.getString(R.string.listening_to, title);
						}
					}
				}
				AudioItem audioItem = this.audioService.getCurrentItem();
				if(audioItem != null) 
                {
					if(audioItem.isRemote()) 
                    {
						String streamUrl = audioItem.uri;
						if(shareMsg.length() > 0) 
                        {
							shareMsg += " ";
						}
						shareMsg += streamUrl;
					}
				}
			}

			else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) 
            {
				shareMsg = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}
			// An empty result falls back to listening_to with the app name, so the share text is
			// never empty.
			if(shareMsg.length() == 0) {
				// use fallback if title not available
				shareMsg = this.getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
			this.startActivity(intent);
			processed = true;
		}
		if(processed) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves scroll and playback position whenever the activity leaves the foreground.
	 */
	@Override
	public void onPause() 
    {
		super.onPause();
		this.saveListState();
		this.retainingConfig = false;
	}

	/**
	 * The track info dialog is refreshed while showingTrackInfo is set. The progress dialog
	 * chooses the fetch: live streams read stream metadata when their uri differs from lastUrl,
	 * otherwise show empty metadata at once; bundled assets are opened from the playlist folder;
	 * anything else is read by uri. Each task gets a listener built from this activity and the
	 * item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
    {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO) 
        {
			if(this.showingTrackInfo) 
            {
				this.updateTrackInfoViews();
			}
		} 
        
        else if(id == DIALOG_PROGRESS) 
        {
			final AudioItem audioItem = this.pendingItem;
			if(audioItem != null) 
            {
				if(audioItem.type.isLiveStream()) 
                {
					// live streams: read the stream metadata
					if(this.isNewUrl(audioItem.uri)) 
                    {
						this.pendingItem = audioItem;
						StreamInfoTask metadataTask = new StreamInfoTask(new Audio553058_StreamInfoListener(this, audioItem));
						this.infoTask = metadataTask;
						metadataTask.execute(new String[] { audioItem.uri });
						return;
					}
					this.showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}
				this.pendingItem = audioItem;
				Audio553058_TrackInfoListener infoListener = new Audio553058_TrackInfoListener(this, audioItem);
				if(audioItem.isAsset()) 
                {
					// bundled tracks are read from the assets
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					this.infoTask = assetTask;
					try 
                    {
						String fileName = audioItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens the uri as is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					} catch(IOException e) 
                    {
						e.printStackTrace();
						// The task and item are forgotten before posting, so a later cancel of the
						// progress dialog finds no task to stop.
						this.infoTask = null;
						this.pendingItem = null;
						if(this.handler != null) 
                        {
							this.handler.post(new Audio553058_ShowTrackInfoRunnable(this, audioItem));
						}
						return;
					}
				}
				FileInfoTask urlTask = new FileInfoTask(infoListener);
				this.infoTask = urlTask;
				urlTask.execute(new String[] { audioItem.uri });
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// with an error toast. The removal is posted rather than done inside the prepare
			// callback.
			if(this.handler != null) 
            {
				this.handler.post(new Audio553058_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Sections with empty text are hidden together with their heading and separator line.
	 * Nothing happens until the dialog's view exists.
	 */
	void updateTrackInfoViews() 
    {
		if(this.trackInfoView != null) 
        {
			TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if(titleView != null) 
            {
				// An empty title shows track_has_no_title rather than hiding the title section.
				titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
			}
			// artist section
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) 
            {
				if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if(artistView != null) 
                {
					artistView.setText(this.trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else 
            {
				if(artistHeading != null) artistHeading.setVisibility(View.GONE);
				if(artistLine != null) artistLine.setVisibility(View.GONE);
				if(artistView != null) artistView.setVisibility(View.GONE);
			}
			// album section
			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) 
            {
				if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if(albumView != null) 
                {
					albumView.setText(this.trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else 
            {
				if(albumHeading != null) albumHeading.setVisibility(View.GONE);
				if(albumLine != null) albumLine.setVisibility(View.GONE);
				if(albumView != null) albumView.setVisibility(View.GONE);
			}
			// year section
			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) 
            {
				if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if(yearView != null) 
                {
					yearView.setText(this.trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else 
            {
				if(yearHeading != null) yearHeading.setVisibility(View.GONE);
				if(yearLine != null) yearLine.setVisibility(View.GONE);
				if(yearView != null) yearView.setVisibility(View.GONE);
			}
			// shoutcast section
			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) 
            {
				if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if(shoutcastView != null) 
                {
					shoutcastView.setText(this.trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else 
            {
				if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if(shoutcastView != null) shoutcastView.setVisibility(View.GONE);
			}
			// description section
			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) 
            {
				if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if(descriptionView != null) 
                {
					descriptionView.setText(this.trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					// restore the previous scroll position
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null) 
                    {
						// Posted so the scroll runs after the new description has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio553058.this.trackInfoScrollY);
							}
						});
					}
				}
			} else 
            {
				if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if(descriptionView != null) descriptionView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks the submenu entries that match the effective shuffle and repeat modes each time the
	 * menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
    {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) 
        {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) 
            {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null) 
                {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) 
        {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) 
            {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch(repeatMode) 
                {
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
				if(checkedItem != null) 
                {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On connect it stores the service, refreshes the controls and restarts blinking if paused on
	 * this playlist, then reconciles playlists: a non-empty service playlist that is the same
	 * playlist replaces the activity's, while an empty or missing one receives the activity's.
	 * Pending autoplay or refresh starts are served last, then the indicators are updated.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() 
    {
        // called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) 
        {
            // Because we have bound to an explicit service that is running in our own process,
            // we can cast its IBinder to a concrete class and directly access it
            ServiceBinder binder_ = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder_.serviceRef.get();

            // set the service bound flag
            serviceBound = true;

            // get the UI ready, if possible
            refreshPlaybackUi();

            // show the "Paused" status, if any
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service playlist with no items counts as none, so the activity's list is
                // handed over instead.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            Audio553058.this.updateShuffleIndicator(Audio553058.this.getShuffleMode());
            Audio553058.this.updateRepeatIndicator(Audio553058.this.getRepeatMode());
        }

        // called when the connection with the service is disconnected unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Bound AudioCacheService, null until cacheConnection connects; context actions fall back to
     * starting the service with intents while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Negative positions are dropped before playTrack, which would otherwise make them the
     * playlist's current index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        Audio553058.getAnalyticsEventName();
        Audio553058.this.getActivityTitleForAnalytics();
    }

    /**
     * A palette colour of -1 leaves the controls background unchanged, but the control colours are
     * reapplied in every case, with a swatchTitleColor of -1 falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int swatchTitleColor) {
        if (paletteColor != -1) {
            this.toolbarColor = paletteColor;
            LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that brings each playlist row's cache record in line with the files on disk
     * and the player's state, returning whether anything changed so onPostExecute redraws the
     * list. The loops stop early when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio553058 activity;

        @Override
        protected final void onCancelled() {
        }

        // synchronizes the cache status of the playlist items with the downloaded files
        @Override
        protected final Object doInBackground(Object[] params) 
        {
            boolean changes = false;
            if (activity.playlist != null && activity.cacheService != null) 
            {
                // autoCache holds whether caching is enabled and normal whether automatic download
                // is enabled; both are read once per pass.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean normal = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) 
                {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is the comparison item,
                    // so no row counts as current.
                    AudioItem currentItem = (isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) 
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) 
                        {
                            String url = audioItem.uri;
                            boolean current = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) 
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached flag survives only while caching is enabled and its
                                // file exists; a DOWNLOADED record becomes cached under the same
                                // test and is otherwise reset to NONE.
                                if (cacheItem.cached) 
                                {
                                    if (!(autoCache && activity.cachedFileExists(cacheItem.fileName))) 
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        changes = true;
                                    }
                                } 
                                
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) 
                                {
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) 
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else 
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued rows start downloading when automatic download is on;
                                // rows left PLAYING or STREAMING that are not the current item
                                // become STOPPED.
                                if (normal && status == CacheItem.CacheState.QUEUED) 
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) 
                                    {
                                        activity.cacheService.downloadItem(audioItem.uri);
                                    }
                                } 
                                
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaylist || !current)) 
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                            // The current row then takes STREAMING, PLAYING or PAUSED from the
                            // service, whatever the steps above set.
                            if (isPlaylist && current) 
                            {
                                if (activity.audioService.isPlaying()) 
                                {
                                    if (activity.audioService.isStreaming()) 
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } 
                                    
                                    else 
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changes = true;
                                } 
                                
                                else if (activity.audioService.isPaused()) 
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else 
                {
                    // Without the player service only the cached-file checks run; playback states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changes = true;
                            }
                        }
                    }
                }
            }
            return changes;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list as it is.
            Boolean changes = (Boolean)result;
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Connection for AudioCacheService; after connecting it selects the shared audio_cache.dat and
     * calls mergeAndDelete with this screen's Audio553058_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder serviceBinder) {
            // Because we have bound to an explicit service that is running in our own process,
            // we can cast its IBinder to a concrete class and directly access it
            ServiceBinder binder_ = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder_.serviceRef.get();
            // set the service bound flag
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio553058_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }

    };

	/**
	 * Updates the control bar from the player's broadcasts: state changes drive the buttons,
	 * blinking and title; position broadcasts move the seek bar; text and error broadcasts replace
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
    {
		@Override
		public void onReceive(Context context, Intent intent) 
        {
			String action = intent.getAction();

			// ignore broadcasts while another playlist is playing
			if(!isPlayingCurrentPlaylist()) {
				return;
			}

			if("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) 
            {
				String state = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState) 
                {
				case Preparing:
					if(audioService != null) 
                    {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if(seekBar != null) 
                    {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop a real title is blanked, but a no_track title is kept.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) 
                    {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// blink the elapsed time view
					startBlinking();
					break;
				default:
					break;
				}

				// update the current track's status in the list view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) 
                {
					adapter.notifyDataSetChanged();
				}
			} 
            
            else if("com.brirenex.lagutherain.broadcast.POSITION_CHANGED".equals(action)) 
            {
				if(seekBar != null) 
                {
					int position = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} 
            
            else if("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
            {
				// get the text message to be displayed
				String statusMsg = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, other text is blanked unless the title
				// currently shows no_track or nothing has been shown yet.
				if(statusMsg == null || statusMsg.length() == 0) statusMsg = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) 
                {
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) 
                    {
						statusMsg = "";
					}
				}
				// update the track title
				setTrackTitle(statusMsg);
			} 
            
            else if("com.brirenex.lagutherain.broadcast.TRACK_CHANGED".equals(action)) 
            {
				// nothing to do here
			} 
            
            else if("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) 
            {
				String message = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
				if(message != null) 
                {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver 
    {
		@Override
		public void onReceive(Context context, Intent intent) 
        {
			String action = intent.getAction();
			if(!"com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET".equals(action)) 
            {
				"com.brirenex.lagutherain.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results. Loaded and expanded playlists replace the
	 * activity's, keep its current modes, go to the adapter and, when the service held the same
	 * playlist or none, to the service. A missing saved playlist triggers expansion, and an
	 * expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
    {
		@Override
		public void onReceive(Context context, Intent intent) 
        {
			boolean matches = true;
			String action = intent.getAction();
			if("com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
            {
				// matches stays true only with a bound service whose playlist is null or the same
				// playlist as the activity's; the setPlaylist call below relies on that.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) 
                {
					matches = false;
				}
				// we need to save modes from existing playlist
				// because new builder will have defaults
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// get the new current playlist
				Playlist currentPlaylist = Audio553058_PlaylistManager.getCurrentPlaylist();
				if(currentPlaylist != null) 
                {
					// get a reference to the receiving activity's playlist
					playlist = currentPlaylist;
					// update the playlist's modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// adopt the new playlist
					adoptPlaylist(playlist);

					// repaint the adapter
					refreshPlaylistAdapter();

					// update the indicators and save the playlist
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded branch saves the playlist back; the expanded branch does
					// not.
					savePlaylist();
					if(matches) 
                    {
						// update the service playlist
						// and set the playlist position to the beginning
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) 
                    {
						startBlinking();
					}
				}
			} 
            
            else if("com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
            {
				// With no saved playlist, the playlist is built again from the resources.
				expandPlaylist();
				return;
			} 
            
            else if("com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
            {
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) 
                {
					matches = false;
				}
				// we need to save modes from existing playlist
				// because new builder will have defaults
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// get the new current playlist
				Playlist currentPlaylist = Audio553058_PlaylistManager.getCurrentPlaylist();
				if(currentPlaylist != null) 
                {
					// get a reference to the receiving activity's playlist
					playlist = currentPlaylist;
					// update the playlist's modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// adopt the new playlist
					adoptPlaylist(playlist);
					// repaint the adapter
					refreshPlaylistAdapter();
					// update the indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(matches) 
                    {
						// update the service playlist
						// and set the playlist position to the beginning
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// stop the refresh menu item animation
				stopRefreshProgress();
			} 
            
            else if("com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
            {
				// nothing to do here
			} 
            
            else if("com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.ERROR".equals(action)) 
            {
				String result = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if(result != null) 
                {
					// valueOf throws on an unknown status name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(result);
					switch(playlistStatus) 
                    {
					case ERROR_EXPANDING:
						// stop the refresh menu item animation
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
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


    /**
     * Track to start once playlist and service are ready, from the AutoPlayTrack extra, or -1.
     * refreshPlaylistAdapter and onServiceConnected each reset it to -1 when they act on it.
     */
    private int autoPlayTrack = -1;

	private void startBlinking() 
    {
		if(this.blinker != null) 
        {
			this.blinker.start();
		}
	}

	/**
	 * Stopping also makes the elapsed time visible, since the blinker may have left it hidden;
	 * both steps happen only once the time view has been looked up.
	 */
	private void stopBlinking() 
    {
		if(this.blinker != null) 
        {
			if(this.currentTimeView != null) 
            {
				this.blinker.stop();
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the action codes from requestStorageThenSetSound; a grant starts
	 * the matching sound type for pendingTrackIndex. A denial or an empty result, as when the
	 * request is interrupted, sets nothing, and the pending pair is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int retainingConfig, String[] permissions, int[] grantResults) 
    {
		switch(retainingConfig) 
        {
		case 1:
			if(grantResults.length > 0) 
            {
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		case 2:
			if(grantResults.length > 0) 
            {
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case 3:
			if(grantResults.length > 0) 
            {
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(retainingConfig, permissions, grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist, an EXPANDED status from the manager starts a new
	 * expansion, and SAVED reloads with a one-day (86400000 ms) maximum age; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() 
    {
		super.onRestart();
		if(this.playlistExpandable) 
        {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio553058_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) 
            {
				this.expandPlaylist();
				return;
			}
			if(playlistStatus == PlaylistStatus.SAVED) 
            {
				this.loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() 
    {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() 
    {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores what onCreate restores: the pending info item, dialog texts, title and refresh flags.
	 * The scroll is read from the live dialog only while it is showing; otherwise no scroll is
	 * written and onCreate uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
    {
		super.onSaveInstanceState(outState);
		if(this.pendingItem != null) 
        {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo) 
        {
			if(this.trackInfoView != null) 
            {
				View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null) 
                {
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the player type, binds to the player service unless already bound or requested, binds
	 * the cache service, and registers the three receivers that are not yet registered. The final
	 * refreshPlaybackUi shows the idle state (no_track, 0:00) when no service reference exists
	 * yet.
	 */
	@Override
	public void onStart() 
    {
		super.onStart();

		// looks up the player type from the preferences
		this.playerType = PodcastPreferences.getPlayerType(this);

		// bind to the service, if necessary
		if(!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent serviceIntent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound in every onStop, keeping the pair
		// balanced.
		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		// register to receive broadcasts from the audio service
		if(this.audioServiceReceiver == null) 
        {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if(this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// start listening for playlist load broadcast events
		if(this.playlistReceiver == null) 
        {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.lagutherain.Audio553058.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// update the playback UI controls
		this.refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
	 * pass, unbinds both services, unregisters the receivers and drops cached view references.
	 */
	@Override
	public void onStop() 
    {
		super.onStop();
		// if necessary, save the playlist to storage device
		if(this.playlistExpandable) 
        {
			if(!Audio553058_PlaylistManager.isSavingOrExpanding(this)) 
            {
				this.savePlaylist();
			}
		}
		if(this.cacheTask != null) 
        {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// bindRequested covers a bind still in progress, so that connection is unbound too.
		if(this.serviceBound || this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		this.unbindService(this.cacheConnection);
		this.cacheBound = false;
		if(this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if(this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if(this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// set these UI controls to null to make sure we refresh the control refs
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
		// onServiceConnected starts the blinker again after the next onStart binds.
		this.stopBlinking();
	}

	// used to inflate the activity's layout
	@Override
	protected void setContentView() 
    {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Looks the seek bar up again each time and fills the controls from the service when it plays
	 * this playlist, or resets them to the idle state otherwise. The bar's maximum is the
	 * service's duration, so service positions map directly onto it.
	 */
	private void refreshPlaybackUi() 
    {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if(this.seekBar != null) 
        {
			if(this.audioService != null && this.isPlayingCurrentPlaylist()) 
            {
				this.seekBar.setEnabled(true);
				if(this.audioService.isPrepared()) 
                {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when no title view is held or the text is unset
					// or no_track, so titles from broadcasts are kept.
					if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) 
                    {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int currentPosition = this.audioService.getCurrentPosition();
					if(currentPosition != -1) 
                    {
						this.seekBar.setProgress(currentPosition);
						this.setCurrentTimeText(TimeFormatter.format(currentPosition));
					} 
                    
                    else 
                    {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int totalDuration = this.audioService.getDuration();
					this.setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

					// trigger a progress handler to repaint progress bar in 1 second
					if(this.audioService.isPlaying()) 
                    {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} 
                
                else 
                {
					this.seekBar.setProgress(0);
				}

				// attach a change handler to the progress bar
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// A new listener replaces the previous one on each refresh. Only user
						// drags react; they seek only while the service plays this playlist, but
						// the elapsed time follows the thumb either way.
						if(fromUser) {
							if(audioService != null) {
								// seek to the new position, then show it in the elapsed time field
								if(isPlayingCurrentPlaylist()) audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} 
            
            else 
            {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				// reset the time fields
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				// Setting no_track also lets the next refresh with a prepared service replace the
				// title.
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				// update the list view
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Used when playback stops; the bar's maximum and enabled state are left unchanged.
	 */
	private void resetSeekBar() 
    {
		if(this.seekBar == null) 
        {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if(this.seekBar != null) 
        {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * The playlist goes to the manager through setCurrentPlaylist before the SAVE intent is sent;
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist() 
    {
		Intent svc = new Intent("com.brirenex.lagutherain.Audio553058.PlaylistManager.action.SAVE", null, this, Audio553058_PlaylistManager.class);
		svc.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553058_playlist.json");
		Audio553058_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(svc);
	}

	/**
	 * Progress shows by expanding the refresh item's action view; the pending flag survives
	 * recreation through onSaveInstanceState.
	 */
	private void startRefreshProgress() 
    {
		if(this.refreshItem != null) 
        {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		} 
        
        else 
        {
			// start once the refresh menu item exists
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a pending start, so a stop arriving before the menu exists cancels it.
	 */
	private void stopRefreshProgress() 
    {
		if(this.refreshItem != null) 
        {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.startProgressWhenReady = false;
	}
}
