/*
 * Drives a screen that lists an audio playlist, plays it through a bound AudioService, and lets
 * the user share tracks, read their metadata or set them as ringtone, notification or alarm sound.
 * onCreate builds the controls and then either starts Audio552693_PlaylistManager loading the
 * playlist in the background or builds the playlist at once from resource arrays. onStart binds
 * the audio and cache services and registers the local broadcast receivers; onStop saves, unbinds
 * and unregisters them again. Results come back through those receivers and the two
 * ServiceConnections, which swap in new Playlist objects, merge them into the service, and refresh
 * the list, seek bar and play/pause buttons. Setting a sound runs a chain of write-settings and
 * storage-permission requests whose progress is held in pendingPermissionType and
 * pendingTrackIndex.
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
 * Acts as its own click listener for the transport and mode buttons (onClick), for taps on
 * playlist rows (onItemClick) and for building each row's context menu (onCreateItemContextMenu).
 * The item ids of that menu are read back in onContextItemSelected.
 */
public class Audio552693 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while dialog 2 (track info) is on screen. The dialog's OK and cancel handlers clear it.
	 * It is saved as "ShowingTrackInfo", and on restore onCreate uses it to load the playlist with
	 * a max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;

	// Is this object reused from a previous incarnation?
	private boolean retainingInstance;
	/**
	 * Set from Playlist.isExpandable or restored from saved state. When true, the playlist is
	 * loaded, expanded and saved through Audio552693_PlaylistManager, onStop writes it back, and
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshTrackList and onServiceConnected start track 0 if nothing else is playing.
	 * onCreate clears it on every creation.
	 */
	private boolean autoPlayPending;
	/**
	 * Item whose metadata dialog 3 is fetching. It is saved as "GettingTrackInfo" so a recreated
	 * activity can resume the request, and it is cleared when the task finishes or is cancelled.
	 */
	AudioItem pendingAudioItem;
	/**
	 * -1 means not yet filled. onCreate fills it from AppInfo.getAppNameResId, and the value is
	 * handed to AppInfo.getAppName when sharing has no track text.
	 */
	int accentColor = -1;
	/**
	 * Sound type (one of the PERMISSION_SET_* values) that the current permission chain will set.
	 * -1 means no chain is running. Every end of the chain (grant, denial, cancel, dialog
	 * dismissal) resets it together with pendingTrackIndex.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist position the permission chain applies to. -1 means none. onActivityResult continues
	 * the chain only when both this and pendingPermissionType are set.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Made once and then reused, so each new message replaces the text of the visible toast rather
	 * than queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Raised in onServiceConnected and lowered on disconnect or in onStop. playTrackAt binds again
	 * only while it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Raised as soon as bindService is called, before the connection arrives. Together with
	 * serviceBound it stops onStart from binding twice, and lets onStop unbind a bind that is
	 * still pending.
	 */
	private boolean bindRequested = false;
	private Playlist playlist;
	/**
	 * Cancelled with interruption and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private boolean blinkVisible = false;

	private static boolean isInitialized = true;
	private static ThemeHelper themeHelper = new ThemeHelper();
	private int toolbarColor;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private PlaylistLoader pendingCacheState;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
	 * -1 means none. It is consumed by whichever of refreshTrackList or onServiceConnected first
	 * has both a playlist and a service.
	 */
	private int pendingTrackIndex_ = -1;
	// Sub-title text. Kept so we can update the control UI if necessary.
	private String currentTrackTitle;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Lower-cases "Audio" and appends the suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio552693_activity_title);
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
		// Delegates to the shared static ThemeHelper, passing the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);

	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Context menu options
	private boolean ringtoneAllowed = true;
	/**
	 * These four flags gate both steps for each action: whether onCreateItemContextMenu adds the
	 * entry, and whether onContextItemSelected acts on it.
	 */
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;

	/**
	 * Only the exact MEDIA_MOUNTED state counts. Any other state, read-only mounts included, makes
	 * setSoundFromTrack refuse with a toast.
	 */
	private static boolean isStorageMounted() {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = true;
		}
		return result;
	}

	/**
	 * Builds the two managed dialogs. Id 2 shows the collected track info and id 3 is the
	 * indeterminate progress dialog. The work behind dialog 3 starts in onPrepareDialog, not here,
	 * so it runs on every showDialog(3) and not only the first.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because updateTrackInfoViews and onSaveInstanceState look up the
				// dialog's children through it after creation.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and forgets the item.
				// removeDialog(3) discards the managed instance so a later showDialog(3) builds a
				// fresh one. Nothing happens when no task is pending.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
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
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone menu entry and makes setSoundFromTrack refuse ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * swatchColor -1 means no palette colour is known, so activeColor is taken from the toolbar
	 * theme's primary text colour. If that theme attribute does not resolve (resId 0), activeColor
	 * keeps its previous value. inactiveColor starts equal to activeColor and is then derived from
	 * it through the toolbar theme.
	 */
	private void applyThemeColor(int swatchColor) {
		if (swatchColor == -1) {
			// Swatch color is not known, take it from the toolbar theme
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			activeColor = swatchColor;
		}
		// Play, pause, prev, next and both time labels use the active colour. The shuffle and
		// repeat indicators start inactive; updateShuffleIcon and updateRepeatIcon later recolour
		// them by mode.
		inactiveColor = activeColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}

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

		// Browse controls.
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
	 * Checks run in a fixed order: storage mounted, playlist present, index valid, item present,
	 * not a live stream, and telephony present when the type is a ringtone. The first check that
	 * fails shows a long toast and nothing more. On success the item, the playlist folder and the
	 * RingtoneManager type go to SetRingtoneService, and the outcome comes back through
	 * SetRingtoneReceiver.
	 */
	private void setSoundFromTrack(int position, int type) {
		AudioItem item = null;

		// Check the state of the external storage?
		if (isStorageMounted()) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						// getSoundTypeLabel turns the type into the word placed in the message, so
						// it must be one of the three RingtoneManager types handled there.
						String text = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws, for
	 * example 99 gives "Invalid type: 99".
	 */
	private String getSoundTypeLabel(int type) {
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
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	/**
	 * type is a PERMISSION_SET_* value (1 to 3). It is also used as the permission request code,
	 * so onRequestPermissionsResult can tell which sound to set. If storage writing is already
	 * granted, the sound is set at once and the pending state cleared. Otherwise a rationale
	 * dialog comes first when the platform asks for one, or the request is made directly.
	 */
	private void requestStoragePermissionAndSet(int type, int position) {
		pendingPermissionType = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String text = getString(R.string.file_save_permission_request);
				showConfirmDialog(text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored type, not the method parameter, is used as the
								// request code, because this runs later when the dialog is
								// answered.
								ActivityCompat.requestPermissions(Audio552693.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Example: an alarm request is sent with code 3, comes back to
				// onRequestPermissionsResult as requestCode 3, and leads to setSoundFromTrack with
				// TYPE_ALARM.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps each PERMISSION_SET_* value to its RingtoneManager type. Any other value sets
			// nothing but still clears the pending state below.
			switch (type) {
				case PERMISSION_SET_RINGTONE:
					setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION_SOUND:
					setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM_SOUND:
					setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so the answer is true.
	 * From 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= 23) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * First step of the chain when settings cannot be written. On OK the system write-settings
	 * screen for this package opens with request code 50. The chain continues in onActivityResult,
	 * and the negative button or a cancel clears the pending state.
	 */
	private void requestWriteSettingsAndSet(int type, int position) {

		pendingPermissionType = type;
		pendingTrackIndex = position;

		String text = getString(R.string.write_settings_permission_request);
		showConfirmDialog(text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brirenex.lagutherain"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The same click listener serves both buttons. The callers' listeners tell them apart by the
	 * which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesListener).setNegativeButton(android.R.string.cancel, yesListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet.
	 * resultCode is not consulted; only canWriteSettings decides whether to move on to the
	 * storage-permission step or drop the pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * requestCode carries the sound type (1 ringtone, 2 notification, 3 alarm), and only the first
	 * grant result is checked. An empty result array, as returned when the request is interrupted,
	 * counts as denied. The pending state is cleared on every path, including codes handed to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Builds a Playlist with this screen's id and current modes but no tracks, and publishes it
	 * through the manager's static slot. EXPAND is then sent with the four parallel resource
	 * arrays (files, titles, descriptions, types) and the file name, and the manager is asked to
	 * save afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, and both of those hide the refresh progress that is shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552693_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio552693/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Playlist loadedPlaylist = builder.build();
		Audio552693_PlaylistManager.setCurrentPlaylist(loadedPlaylist);

		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552693_track_files);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552693_track_titles);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552693_track_descriptions);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552693_track_types);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552693_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * maxAge is in milliseconds. onCreate passes 86,400,000 (24 hours), or 0 when track info is
	 * showing or pending. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
	 * receiver fall back to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552693.PlaylistManager.action.LOAD", null, this, Audio552693_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552693_playlist.json");
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist travels through the static setCurrentPlaylist slot, not the intent, so it is
	 * set before the service is started.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.brirenex.lagutherain.Audio552693.PlaylistManager.action.SAVE", null, this, Audio552693_PlaylistManager.class);
		intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio552693_playlist.json");
		Audio552693_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists and is saved as "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the options menu is built, and null again when the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed.
	 * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean progressWhenReady;

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it defers the request
	 * through progressWhenReady.
	 */
	private void showRefreshAction() {
		boolean delay = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			delay = false;   // No delay
		}
		progressWhenReady = delay;
	}

	/**
	 * Collapses the action view and also cancels any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the current playlist, then
	 * scrolls back to the saved row. Pending playback starts only when both playlist and service
	 * exist; otherwise the pending values wait for onServiceConnected.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter gets this activity three times: as context, item-click listener and
		// context-menu listener.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552693);
			recyclerView.setAdapter(adapter);

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the previous position, if any
		restoreScrollPosition();

		// pendingTrackIndex_ indicates that we need to start playing/listening.
		if (playlist != null && audioService != null) {
			// An explicit index from the intent wins over autoPlayPending. Playback starts only
			// when the service is stopped, or paused on a different playlist, so a track already
			// playing from this list is not restarted. Example: AutoPlayTrack 2 with the service
			// stopped calls playTrackAt(2) and resets the index to -1.
			if (pendingTrackIndex_ >= 0) {
				boolean isSavedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSavedPlaylist)) {
					playTrackAt(pendingTrackIndex_);
				}
				pendingTrackIndex_ = -1;
			} else if (autoPlayPending) {
				boolean isSavedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSavedPlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending there is nothing to clear, so the method returns here.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Moves the playlist's current index and then reads the item through the adapter. When the
	 * adapter has no item at that position, or the service is not connected, only the index change
	 * remains.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		// The adapter is read through recyclerView, which onCreate sets before any track can be
		// played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", position);

				// Clearing the cached title view makes the next setTrackTitleText look the view up
				// again.
				titleView = null;
				startService(intent);

				// Was the service bound/connected to this playlist?
				if (!serviceBound) {
					// Binds with the same play intent when no connection exists yet.
					// onServiceConnected then handles any pending track. When already bound, the
					// seek bar is refreshed at once instead.
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	// AUDIO context menu
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the row position;
		// onContextItemSelected reads both back. Group 6 (track info) is added only when the item
		// exists, and group 1 (ringtone) also needs telephony. An invalid position yields an empty
		// menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Stops the blinker and forces the elapsed-time label visible, so the label does not stay
	 * hidden if the blinker was stopped mid-cycle.
	 */
	private void resetStatusBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Taken from the binder in onServiceConnected. It is null before the first connection and
	 * after onDestroy, which is why almost every use is null-checked.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set from the cache service's binder. cachedFileExists and the cache menu actions fall back
	 * to service intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	// react to reported events
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds this activity's playlist.
		 * TRACK_CHANGED is registered in onStart but matches none of the branches below.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.brirenex.lagutherain.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
				intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the name of a PlaybackState constant; valueOf throws
				// for a missing or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetStatusBlink();

						// On stop, the title is blanked unless it already reads no_track.
						if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						resetStatusBlink();
						break;

					// The paused state makes the elapsed-time label blink until resetStatusBlink
					// stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}

						break;
					default:
						break;
				}
				// Rows are repainted after every state change so each row's play indicator matches
				// the new state.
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
				String status = intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked when the service is
				// stopped and the title does not already read no_track.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
						status = "";
					}
				}
				setTrackTitleText(status);
			} else if ("com.brirenex.lagutherain.broadcast.ERROR".equals(action)) {
				// Errors from the service replace the title text; a missing message is ignored.
				String text = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitleText(text);
				}
			}
		}
	}

	/**
	 * Is the service using this activity's playlist?
	 */
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service's playlist matches ours by isSamePlaylist, whatever the
		// playback state, paused and stopped included.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Time 'Elapsed'
	private TextView currentTimeView;
	/**
	 * Each tick flips the elapsed-time label. Since blinkVisible starts false, the first tick
	 * hides the label, the second shows it, and so on.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Does nothing until currentTimeView has been looked up.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Forgets the finished track info request. */
	void clearTrackInfo() {
		pendingTask = null;
		pendingAudioItem = null;
	}

	/** Readies the track info dialog to open at the top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called when a metadata request ends. The pending state is cleared first, and the dialog work
	 * is posted to handler, which was created with the activity, so removeDialog and showDialog
	 * run on that handler's looper. Progress dialog 3 is removed before dialog 2 is shown with its
	 * scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		clearTrackInfo();
		final Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String description = "";
					// Metadata is compared by reference with StreamMetadata.empty(), which
					// onPrepareDialog passes when it skips the fetch.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						// Prefer the Shoutcast description appended to the item title
						String lineSep = System.getProperty("line.separator");
						// Example: title "Morning" with song title "Track A" gives "Morning", a
						// blank line, then "Track A". An empty song title leaves just the item
						// title.
						if (metadata.getSongTitle().length() > 0) {
							description = item.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							description = item.title;
						}
						StringBuilder builder = new StringBuilder();
						// Any non-zero status counts as online.
						int resId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						trackInfoShoutcast = builder.append(getString(resId)).append(lineSep).
								append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSep).
								append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSep).
								append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSep).
								append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
					} else {
						trackInfoShoutcast = "";
						description = item.title;
					}
					// Artist, album and year are blanked on this path, so updateTrackInfoViews
					// hides those sections.
					trackInfoTitle = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					updateTrackInfoViews();
					showingTrackInfo = true;
					prepareTrackInfoDialog();
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Polls the service once a second while it plays, rescheduling itself through the seek bar's
	 * message queue. The loop ends on the first run that finds the service not playing, and
	 * updateSeekBar restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					// Is player playback complete?
					if (position != -1) {
						// A position of -1 shows 0:00.
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Keep updating while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Time 'Duration'
	private TextView totalTimeView;

	/**
	 * The label is looked up once and cached. Unlike titleView and seekBar, it is not cleared in
	 * onStop.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	// SeekBar
	private SeekBar seekBar;
	/**
	 * The seek bar is looked up on every call because onStop clears the cached one. When the
	 * service holds our playlist, the bar is enabled and filled from it; otherwise every control
	 * is reset to its idle state.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// Duration and position are read only once the player is prepared. Before that,
				// the bar sits at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is unset or reads no_track, so text set
					// from broadcasts is not overwritten.
					if (titleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					// Update the progress bar and 'Elapsed' time.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// Update the 'Duration' time
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the one-second progressUpdater loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is installed again on each call. Only drags by the user seek, and
				// only when our playlist is the service's, but the elapsed label follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The idle state: the bar is disabled at 0, both times read 0:00, the title reads
				// no_track, blinking stops, and the rows repaint.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				resetStatusBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Connects us to the Audio Service
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder's serviceRef; get() may yield null, so later steps
		// check it. If the service has no playlist or an empty one, ours is handed over without
		// autoplay. If it holds the same playlist, ours is replaced by the service's copy so index
		// and state agree.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// Are we already playing?
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Pending playback is handled here as well as in refreshTrackList; whichever runs
			// second finds nothing pending. Here the track is played without checking whether the
			// service is already busy.
			if (playlist != null && audioService != null) {
				Playlist result = audioService.getPlaylist();
				if (result == null || result.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					boolean isSavedPlaylist = playlist.isSamePlaylist(result);
					if (isSavedPlaylist) {

						// Use the service's copy of the Playlist
						playlist = result;

						// Refresh the list
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(result);
						}
					}
				}

				// Process the current track
				if (pendingTrackIndex_ >= 0) {
					playTrackAt(pendingTrackIndex_);
					pendingTrackIndex_ = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Mode icons are refreshed after connecting because getShuffleMode and getRepeatMode
			// may fall back to the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is lowered; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	// Indicator - Cache
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects the shared cache "audio_cache.dat", then passes this screen's own
		// "Audio552693_cache.dat" to mergeAndDelete. Every bind in onStart repeats both steps.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio552693_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheState = null;
		}
	};

	// Does the cached file with this name still exist?
	private boolean cachedFileExists(String filename) {
		// False when the cache service is not bound or the name is null or empty. Otherwise it
		// checks whether a file exists at the path the service gives for the name.
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getItemPath(filename)).exists();
	}

	/**
	 * Walks the playlist in the background and brings each item's cache record in line with the
	 * settings and the files on disk. activity must be assigned before execute, since
	 * doInBackground reads its fields directly. The Boolean result says whether any record
	 * changed; onPostExecute repaints the list only for true and only when not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio552693 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;

			boolean itemsChanged = false;
			if (playlist != null && cacheService != null) {
				// Both settings are read once per run, so a change during the loop takes effect on
				// the next run.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();

				// With a service there is a fuller pass that also fixes play markers and queues
				// downloads. Without one, only the pinned and downloaded flags are fixed.
				if (activity.audioService != null) {
					// Is the current track playing?
					boolean isSavedPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for its
					// current item, so sameItem is false for every row.
					AudioItem currentItem = isSavedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Check each item in the Playlist for correct cache status
					int playlistSize = activity.playlist.size();
					AudioItem item;
					for (int index = 0; index < playlistSize; ++index) {
						// Cancellation is checked once per item, so a cancelled run stops within
						// one item.
						if (isCancelled()) {
							break;
						}
						item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean sameItem = item.isSameAs(currentItem);

							// Does the current item have the correct cache status?
							if (cacheService.hasItem(uri)) {
								// Rules per record: a pinned item stays pinned only if caching is
								// on and its file exists. A DOWNLOADED item with its file gets
								// pinned; without the file its state drops to NONE.
								CacheItem info = cacheService.getCacheItem(uri);

								// Cache status marked pinned?
								if (info.cached) {
									// It should, if caching is enabled and the file still exists.
									if (!(cachingEnabled && activity.cachedFileExists(info.fileName))) {
										// Clear the pinned state
										cacheService.setItemFlag(uri, false);
										itemsChanged = true;
									}
								} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cachedFileExists(info.fileName)) {
										cacheService.setItemFlag(uri, true);
									} else {
										// Clear the cache state and reset the flags to default
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}
								CacheItem.CacheState state = info.state;

								// Is cache queuing enabled?
								if (queuingEnabled && state == CacheItem.CacheState.QUEUED) {
									// Add the file to the local download queue
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Queued items are handed to the downloader only when
										// auto-download is on and the item is downloadable and not
										// a live stream.
										cacheService.downloadItem(item.uri);
									}
								} else {
									// Is the item playing or streaming
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										// If we are playing this item then everything is fine, otherwise mark it as stopped.
										if (!isSavedPlaylist || !sameItem) {
											// A record left as PLAYING or STREAMING for any item
											// other than the service's current one is marked
											// STOPPED.
											cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											itemsChanged = true;
										}
									}
								}
							}

							// Mark the current track with the correct value
							if (isSavedPlaylist && sameItem) {
								// Get the current play/pause state for the playing item
								if (activity.audioService.isPlaying()) {
									// The service's current item takes STREAMING, PLAYING or
									// PAUSED from the live player. A stopped player leaves the
									// record unchanged.
									if (activity.audioService.isStreaming()) {
										cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									itemsChanged = true;
								} else if (activity.audioService.isPaused()) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service, no play markers and no download queue are touched.
					int playlistSize = playlist.size();
					AudioItem item;
					for (int index = 0; index < playlistSize; ++index) {
						if (isCancelled()) {
							break;
						}
						item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;

							// Does the current item have the correct cache status?
							if (cacheService.hasItem(uri)) {
								CacheItem info = cacheService.getCacheItem(uri);

								// Cache status marked pinned?
								if (info.cached) {
									// It should, if caching is enabled and the file still exists.
									if (cachingEnabled && activity.cachedFileExists(info.fileName)) {
										// Skips the rest of this item; the record is already
										// correct and itemsChanged stays as it was.
										continue;
									}
									// Clear the pinned state
									cacheService.setItemFlag(uri, false);
									itemsChanged = true;
								} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cachedFileExists(info.fileName)) {
										cacheService.setItemFlag(uri, true);
									} else {
										// Clear the cache state and reset the flags to default
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(itemsChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean itemsChanged = (Boolean) result;
			// A cancelled run never repaints, even if it changed records before stopping.
			if (!isCancelled() && itemsChanged) {
				if (activity.recyclerView != null) {
					// Force the list to repaint itself
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Control colors
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * The shuffle and repeat keys live in getPrefs, which all instances of this class share.
	 */
	private static final String PLAYLIST_MODE_PREFERENCE_NAME = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFERENCE_NAME = "REPEAT_MODE";
	private static final String LIST_INDEX_PREFERENCE_NAME = "listIndex";
	private static final String CURRENT_TRACK_PREFERENCE_NAME = "currentTrack";
	/**
	 * The list index, current track and player state keys live in getPreferences, this activity's
	 * own file.
	 */
	private static final String PLAYER_STATE_PREFERENCE_NAME = "playerState";

	/**
	 * Used both to pick the sound type and as permission request codes; see
	 * onRequestPermissionsResult.
	 */
	protected static final int PERMISSION_SET_RINGTONE = 1;
	protected static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
	protected static final int PERMISSION_SET_ALARM_SOUND = 3;

	/**
	 * The SHUFFLE case only recolours and keeps the current drawable. Every other mode resets the
	 * shuffle drawable and greys it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to our playlist (shuffling it for SHUFFLE) and to the service's playlist,
	 * then updates the icon and stores the mode's name. commit writes synchronously. A null or
	 * empty feedbackText, as sent from the options menu, shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String feedbackText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist may be the same object as ours or a different one; both get the
		// mode.
		Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (aPlaylist != null) {
			aPlaylist.shuffleMode = mode;

			// Shuffle the service's playlist unless it holds the same tracks as ours
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !aPlaylist.hasSameOrder(playlist) : true) {
					aPlaylist.shuffle();
				}
			}
		}

		// Update the UI
		updateShuffleIcon(mode);

		// Save to Preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREFERENCE_NAME, mode.name());
				// The stored name is read back by loadShuffleModePref through valueOf, so it must
				// stay a ShuffleMode constant name.
				editor.commit();
			}
		}

		if (feedbackText != null) {
			if (feedbackText.length() > 0) {
				showToast(feedbackText);
			}
		}
	}

	// Indicator - Repeat
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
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
	 * The service is told first, then our playlist, then the icon and the preferences. A null or
	 * empty feedbackText shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedbackText) {
		// AudioService needs to know the new repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Update our playlist's repeat mode
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the UI
		updateRepeatIcon(mode);

		// Save to Preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREFERENCE_NAME, mode.name());
				editor.commit();
			}
		}

		if (feedbackText != null) {
			if (feedbackText.length() > 0) {
				showToast(feedbackText);
			}
		}
	}

	// ** STANDARD ANDROID ACTIVITY CODE **

	private void saveScrollPosition() {
		// Saves the first completely visible row. NO_POSITION, returned when no row is fully
		// visible or the list is empty, is stored as 0. The player state and current index go into
		// the same commit, and nothing is saved when there is no layout manager.
		if (layoutManager != null) {
			int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemPosition == RecyclerView.NO_POSITION) {
				itemPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_PREFERENCE_NAME, itemPosition);
					if (playlist != null) {
						// Only stored when a playlist exists; the scroll index is saved either
						// way.
						editor.putString(PLAYER_STATE_PREFERENCE_NAME, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_PREFERENCE_NAME, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		// Defaults to row 0. It is called after every adapter update in refreshTrackList.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restore the previous list index
			int itemPosition = prefs.getInt(LIST_INDEX_PREFERENCE_NAME, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemPosition);
			}
		}
	}

	/**
	 * loadShuffleModePref returns SEQUENTIAL by default whenever preferences exist. So the
	 * playlist, service and SEQUENTIAL fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleModePref();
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

	private Playlist.ShuffleMode loadShuffleModePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored value must be a ShuffleMode name; valueOf throws for any other string.
			String name = prefs.getString(PLAYLIST_MODE_PREFERENCE_NAME, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		return mode;
	}

	/**
	 * Same pattern as getShuffleMode: the fallbacks apply only when getPrefs returns null, since
	 * OFF is the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatModePref();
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

	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored value must be a RepeatMode name; valueOf throws for any other string.
			String name = prefs.getString(REPEAT_MODE_PREFERENCE_NAME, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}

	// Return a SharedPreferences instance that applies to all activity instances of this class
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Vertical scroll offset of the info dialog's ScrollView. It is saved only while the dialog
	 * shows; otherwise a restore reads the default 0.
	 */
	int trackInfoScrollY;
	/**
	 * These fields hold dialog 2's contents so they survive recreation through onSaveInstanceState
	 * and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Track info dialog content
	private View trackInfoView;

	private boolean isNewHtml(String uri) {
		// True for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to skip
		// fetching stream info again for that uri.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	// Pending track info task
	TrackInfoTask pendingTask;
	/**
	 * volatile, so a write made on one thread is seen by reads on another. It is saved and
	 * restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Responsible for loading a new Playlist. Expands and saves the current Playlist as needed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Each action is compared with the manager's broadcast names for this screen. Any other
		 * action is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isSavedPlaylist is taken before playlist is replaced. It is true when the service
			// has no playlist or holds one matching the old one.
			if ("com.brirenex.lagutherain.Audio552693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Should the service get our Playlist?
				boolean isSavedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Save the current shuffle/repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read before the swap, so the loaded copy gets the modes in effect
				// now.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the Playlist loaded in the background and try to merge it into the Service
				Playlist result = Audio552693_PlaylistManager.getCurrentPlaylist();
				// A null result leaves the current playlist and UI untouched.
				if (result != null) {
					// Update our Playlist with the one just loaded
					playlist = result;

					// Restore the playback modes for this id
					playlist.repeatMode = repeatMode;
					// The order after the swap is merge into the service, redraw the list and
					// icons, save, then hand over. The save goes through the static slot, so it
					// writes this merged copy.
					playlist.shuffleMode = shuffleMode;

					// Try to merge playlist into the playing AudioService
					mergePlaylistIntoService(playlist);

					// Update the UI
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the updated Playlist
					savePlaylistToFile();
					// Handing over after the merge also covers a service that had no playlist.
					if (isSavedPlaylist) {
						// Give our Playlist copy to the Service as its new Playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update the player
					updateSeekBar();

					// Turn on the 'Paused' indicator, if necessary
					if (audioService != null) {
						if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.brirenex.lagutherain.Audio552693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that fails falls back to rebuilding the playlist through expansion.
				expandPlaylist();
			} else if ("com.brirenex.lagutherain.Audio552693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Really nothing to do
			} else if ("com.brirenex.lagutherain.Audio552693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Should the service get our Playlist?
				boolean isSavedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Save the current shuffle/repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Same sequence as the loaded case, except the result is not saved again, since
				// expandPlaylist already asked the manager to save after expanding.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist result = Audio552693_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;

					// Restore the playback modes for this id
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Try to merge playlist into the playing AudioService
					mergePlaylistIntoService(playlist);

					// Update the UI
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isSavedPlaylist) {
						// Give our Playlist copy to the Service as its new Playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when no playlist came back, so the refresh progress always ends on
				// this broadcast.
				hideRefreshAction();
			} else if ("com.brirenex.lagutherain.Audio552693.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
				// an effect.
				String text = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");
				if (text != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(text);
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

		/**
		 * Hands the freshly loaded Playlist to the service. If the service holds a playlist that
		 * neither is ours nor has the loaded one's id, nothing changes. Otherwise the loaded
		 * copy's current index is first aligned with the track the service is playing.
		 */
		private void mergePlaylistIntoService(Playlist playlist) {
			// A null service or playlist changes nothing.
			if (audioService != null && playlist != null) {
				final Playlist playlist_ = audioService.getPlaylist();
				if (playlist_ != null) {
					// isIdentical with our current object skips index alignment entirely, since
					// the service is already on our playlist object.
					boolean isSavedPlaylist = playlist_.isIdentical((Object) Audio552693.this.playlist);
					if (!isSavedPlaylist) {
						if (!playlist_.isSamePlaylist(playlist)) {
							return;
						}

						// Make sure our index points to the same track in the loaded Playlist
						int index = playlist_.getCurrentIndex();
						// The index is realigned when the service's own index is -1 or points at
						// an item other than the one it is playing. Example: the service plays a
						// track with uri U shown at index 4 in its copy, and U is at index 2 in
						// the loaded copy, so the loaded copy's index becomes 2.
						if (index == -1 || !AudioItem.areSame(playlist_.getItem(index), Audio552693.this.audioService.getCurrentItem())) {
							// Try to match the Service's current track with one in the
							// loaded Playlist
							AudioItem item = Audio552693.this.audioService.getCurrentItem();
							if (item != null) {
								// Equality of items is tried first, then a match by uri.
								index = playlist.indexOf(item);
								if (index == -1) {
									index = playlist.indexOfUri(item.uri);
								}
							} else {
								index = -1;
							}
						}
						// An index that cannot be matched (-1) leaves the loaded copy's index as
						// loaded.
						if (playlist.isValidIndex(index)) {
							playlist.setCurrentIndex(index);
						}
					}
					// The loaded copy records the service's playback state, which
					// saveScrollPosition later stores.
					playlist.playerState = Audio552693.this.audioService.getState();
				}
				// Also reached when the service had no playlist, so it then gets the loaded one
				// with startPosition reset to 0.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Carries every broadcast this screen sends or receives; receivers are registered in onStart
	 * and removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView titleView;
	/**
	 * Display rotation at creation time, or -1 when no display is returned.
	 */
	private int startRotation = -1;

	/**
	 * Inflates the player controls, wires the buttons, sets up the list and restores saved state.
	 * It then either waits for a manager already at work, starts a background load, or builds the
	 * playlist at once from resources, before loading the ad and applying colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio552693_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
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
		// createWorker says whether this creation must start the playlist load itself.
		boolean createWorker = true;
		// This local shadows the field of the same name. It is copied into the field when state is
		// restored, and decides the load's max age below.
		boolean showingTrackInfo = false;
		boolean hasPendingTrackInfo = false;

		// The layout must contain R.id.recycler; setHasFixedSize is called on the result without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Only filled while still -1.
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}

		// Are we restoring from a previous run?
		if (savedInstanceState != null) {
			// Reset show track info
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The restored fields that follow are read by updateTrackInfoViews when dialog 2 is
			// prepared again.
			this.showingTrackInfo = showingTrackInfo;

			// Load the saved data, if any
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means dialog 3's fetch was interrupted by recreation.
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				hasPendingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Subtitle text
			currentTrackTitle = savedInstanceState.getString("StatusText");
			if (currentTrackTitle != null) {
				setTrackTitleText(currentTrackTitle);
			}
			// These three flags keep the refresh item and its progress consistent across
			// recreation.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get track, if any
		Intent intent = getIntent();
		// The launch extras are read only on a fresh start, so a configuration change does not
		// replay the auto-play request.
		if (intent != null && savedInstanceState == null) {
			pendingTrackIndex_ = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 is switched off on every creation; only an explicit AutoPlayTrack
		// index triggers playback.
		autoPlayPending = false;
		// When the manager is already loading or expanding, no second request is made; the
		// playlist arrives through PlaylistManagerReceiver once onStart has registered it.
		createWorker = !Audio552693_PlaylistManager.isLoadingOrExpanding(this);
		if (!createWorker) {
			// Restore the playlist
			if (savedInstanceState == null) {
				// The expandable flag is computed only on a fresh start; after recreation the
				// saved value stands.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio552693_track_types, R.array.Audio552693_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh progress if an expansion is still running.
			if (Audio552693_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// The playlist would be loaded on a background thread that reports status and the result via
			// Broadcast messages.
			// See the implementation of Audio552693_PlaylistManager
			boolean ignoreMaxAge = showingTrackInfo || hasPendingTrackInfo;

			// Expandable playlists are loaded in the background and arrive by broadcast. The
			// others are built right here from the four parallel resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio552693_track_types, R.array.Audio552693_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours. 0 is passed while track info is showing or being
				// fetched.
				startPlaylistLoad(!ignoreMaxAge ? 86400000L : 0L);
			} else {
				// Initialize UI from Playlist resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio552693/playlist_1";
				builder = builder.addTracks(this, R.array.Audio552693_track_files, R.array.Audio552693_track_titles, R.array.Audio552693_track_descriptions, R.array.Audio552693_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();
				refreshTrackList();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attempt to restore/load an ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this call when the ad is ready later.
		AdHelper.loadContentAd(this, adLayout);

		// Get the current device rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is read once, when the activity is created.
		if (display != null) {
			startRotation = display.getRotation();
		}

		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Registered in onStart for both the success and the error broadcast of SetRingtoneService.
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

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int defaultSwatch) {
		// -1 leaves the controls' background alone, but the control colours are still updated from
		// the default swatch.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(defaultSwatch);
	}

	private void setTrackTitleText(String text) {
		// The text is kept even when the view is missing, so it can be saved as "StatusText" and
		// shown again after recreation.
		currentTrackTitle = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands our playlist to the service and starts at its current index, or 0 without
			// a playlist. Pause and stop only send the matching service action.
			if (id == R.id.play) {
				if (audioService != null) {
					// Passing playlist as-is means a null playlist is handed to the service too.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Send the request to the service
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					audioIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					audioIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
					startService(audioIntent);

					// Track play started
					getEventName();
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
				// Already playing from this instance, move to the previous track
				if (isCurrentPlaylistPlaying()) {
					// When the service holds our playlist, the service moves to the previous
					// track. Otherwise only our playlist's current index moves and the rows
					// repaint, without playing anything.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
				// Already playing from this instance, move to the next track
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Mirror of the prev branch; the manual advance reason is passed to the
					// playlist.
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
				// Toggle the shuffle mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
				// each time.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
			}
		}
	}

	/**
	 * The list position is saved on every pause, so refreshTrackList can return to the same row.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Created when the activity is constructed, so posted runnables run on the looper of the
	 * thread that built the activity.
	 */
	private final Handler handler = new Handler();

	private boolean showShareAction = true;

	/**
	 * Refresh is kept only when needRefreshAction is set. A progress request made before the menu
	 * existed is replayed here. The base class receives the inflater together with the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is always a visible action
		MenuItem share = null;
		if (showShareAction) {
			share = menu.findItem(R.id.share);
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

		// Refresh is only offered when it is needed
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// false is passed to the base class's three-argument overload as given.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
	 * current modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle Modes
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Repeat Modes
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Unknown repeat modes check the off entry, as OFF does.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle entries leave result false, so the base class also receives them. The repeat
	 * entries are handled only when a playlist exists; otherwise they also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		// This entry only shows the no_current_track toast.
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		} else if (id == R.id.shuffle_mode_on) {
			// Enable shuffle
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			// Enable normal playback
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				// Disable repeat
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				// Enable repeat for current item
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				// Enable repeat for all items
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			// Stop counts as handled even without a service connection.
			result = true;
		} else if (id == R.id.refresh) {
			// Save the current list position
			saveScrollPosition();

			// Reload the entire Playlist
			expandPlaylist();

			// Track refresh started
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
		} else if (id == R.id.share) {
			String status = "";

			// Is there currently a stream playing?
			if (audioService != null && audioService.isPrepared()) {
				// With a prepared player the share text is built from the service's now-playing
				// text plus the uri of a remote item. Example: title T and remote uri U give
				// listening_to(T) followed by a space and U. Without a prepared player, the
				// playlist's current item is described instead.
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					// A title equal to no_track is treated as no title, leaving only the uri if
					// there is one.
					if (!title.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, title);
					}
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isRemote()) {
					if (status.length() > 0) {
						status = status + " ";
					}
					status = status + item1.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					status = buildNowPlayingText(playlist.getCurrentItem());
				}
			}

			// Make sure we have something to share. If not, share the app
			if (status.length() == 0) {
				// An empty text falls back to sharing the app's name.
				String appName = AppInfo.getAppName(this, accentColor);
				status = getString(R.string.listening_to, appName);
			}

			// Send the 'status' text
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(intent);
			result = true;
		}
		// Anything not handled above goes to the base class.
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Returns a string that, ideally, looks similar to:
	 * <pre>
	 * Listening to [title] ([artist], [album], [year]) [uri]
	 * Listening to [title] ([artist], [year]) [uri]
	 * Listening to [title] ([album], [year]) [uri]
	 * Listening to [title] ([year]) [uri]
	 * Listening to [title] ([artist], [album]) [uri]
	 * Listening to [title] ([album]) [uri]
	 * Listening to [title] ([artist]) [uri]
	 * </pre>
	 * The uri is only appended when the item can be shared.
	 * @param item The AudioItem instance to describe
	 * @return A formatted string
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". A
		// shareable item adds a space and its uri, and without a title only the uri is used. The
		// result is wrapped in listening_to, and is empty when there is nothing to describe.
		String status = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				status = title;
				// The artist leads when present, then the album, then the year. Without an artist
				// the album leads. Example: artist "A", no album, year "2001" gives "Song (A,
				// 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					status = title + " (";
					if (hasArtist) {
						status = status + artist;
						if (hasAlbum) {
							status = status + ", " + album;
						}
						if (hasYear) {
							status = status + ", " + year;
						}
					} else {
						if (hasAlbum) {
							status = status + album;
							if (hasYear) {
								status = status + ", " + year;
							}
						} else {
							if (hasYear) {
								status = status + year;
							}
						}
					}
					status = status + ")";
				}
				// The uri is appended only for items that report isRemote.
				if (item.isRemote()) {
					if (status.length() > 0) {
						status = status + " ";
					}
					status = status + item.uri;
				}
			} else {
				// An item with neither title nor uri describes nothing, so an empty string is
				// returned.
				String source = item.uri;
				if (source != null && source.length() > 0) {
					status = item.uri;
				}
			}
		}
		return status.length() > 0 ? getString(R.string.listening_to, status) : "";
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Binds the audio service once per start, with the START action, and the cache service on
	 * every start. The three receivers are created and registered only when null, which onStop
	 * ensures. updateSeekBar runs before the connection arrives, so the controls first show their
	 * idle state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Refreshed on every start so a preference changed elsewhere is picked up.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService
		if (!serviceBound && !bindRequested) {
			// bindRequested blocks a second bind while one is pending; onStop clears both flags
			// whether or not the bind has completed.
			bindRequested = true;
			// The START action and player type 0 go with the bind intent.
			Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Unbound unconditionally in onStop, which relies on this bind having been made.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register with the AudioService
		if (audioServiceReceiver == null) {
			// TRACK_CHANGED is listened for but has no branch in AudioServiceReceiver.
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

		// Detect when the ringtone is set
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.lagutherain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Detect when the Playlist has been loaded or expanded
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.Audio552693.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio552693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.lagutherain.Audio552693.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.lagutherain.Audio552693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.lagutherain.Audio552693.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Called before any connection exists, so the controls show their idle state until
		// onServiceConnected refreshes them.
		updateSeekBar();
	}

	/**
	 * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
	 * or expanding, cancels the cache task, unbinds both services and unregisters all three
	 * receivers. Cached views are dropped so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio552693_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheTask != null) {
			// Stop the running cache task
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the playback service
		if (serviceBound || bindRequested) {
			// Runs for a bind that is still pending as well as a completed one, and clears both
			// flags.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The cache service is unbound on every stop, matching its unconditional bind in onStart.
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
		// The blinker is stopped so it does not run while the screen is hidden.
		resetStatusBlink();

		// Clear old assumptions before next start
		titleView = null;
		// titleView and seekBar are dropped so the next start looks them up again.
		seekBar = null;
		// Also clears any deferred progress request.
		hideRefreshAction();
	}

	// Called when the Save/Restore instance state has special non-configuration data to retain
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set the retaining instance status
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields; does nothing until the
	 * dialog's view exists.
	 */
	void updateTrackInfoViews() {
		// The title falls back to track_has_no_title. Artist, album, year, Shoutcast and
		// description each show heading, rule and text only when their field is non-empty;
		// otherwise all three are GONE.
		if (trackInfoView != null) {
			// Update 'Name'
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty title shows the placeholder string.
				String value = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
				textView.setText(value);
			}

			// Update 'Artist' details
			View heading_ = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// The same visible-or-gone pattern repeats for album, year, Shoutcast and description
			// below.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading_ != null) {
					heading_.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading_ != null) {
					heading_.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Update 'Album' details
			heading_ = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading_ != null) {
					heading_.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading_ != null) {
					heading_.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Update 'Year' details
			heading_ = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading_ != null) {
					heading_.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading_ != null) {
					heading_.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Update 'Shoutcast' details
			heading_ = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading_ != null) {
					heading_.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading_ != null) {
					heading_.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Update 'Description' details
			heading_ = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading_ != null) {
					heading_.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Restore the ScrollView position after layout has finished
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The saved scroll offset is restored only in the description section, so a
					// dialog without a description opens at the top.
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
				if (heading_ != null) {
					heading_.setVisibility(View.GONE);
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
	 * Runs on every showDialog call. For dialog 3 this is where the metadata fetch starts, chosen
	 * by the kind of item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: // Display track metadata
				// Is there metadata WAITING to be displayed?
				if (showingTrackInfo) {
					// Refreshed only while the dialog is flagged as showing, so stale fields are
					// not shown when it is merely re-prepared.
					updateTrackInfoViews();
				}
				break;

			case 3: // Getting track metadata
				// Do we need to do work?
				final AudioItem pending = pendingAudioItem;
				// Live items use StreamInfoTask, assets AssetInfoTask and the rest FileInfoTask.
				// Each result comes back through the Audio552693_StreamInfoListener or Audio552693_TrackInfoListener.
				if (pending != null) {
					// Live items use StreamInfoTask; assets use AssetInfoTask; anything else uses
					// FileInfoTask.
					if (pending.type.isLiveStream()) {
						// A live uri equal to lastBadHtml skips the fetch and shows the info with
						// empty metadata.
						if (isNewHtml(pending.uri)) {
							// Update so we don't double-launch an async task
							pendingAudioItem = pending;
							Audio552693_StreamInfoListener callback = new Audio552693_StreamInfoListener(this, pending);
							StreamInfoTask task = new StreamInfoTask(callback);
							pendingTask = task;
							// pendingTask is set before execute, so cancelling the progress dialog
							// can always reach the running task.
							task.execute(new String[]{pending.uri});
						} else {
							showTrackInfo(pending, StreamMetadata.empty());
						}
					} else {
						// Assigning pendingAudioItem again keeps it set for onSaveInstanceState
						// while the task runs.
						pendingAudioItem = pending;
						Audio552693_TrackInfoListener callback = new Audio552693_TrackInfoListener(this, pending);

						// Select the appropriate type of task
						if (pending.isAsset()) {
							// Opens the asset, or an asset from a folder, as a descriptor
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;
							try {
								String path = pending.uri;
								// Example: folder "sounds" and uri "a.mp3" open the asset
								// "sounds/a.mp3"; a null or empty folder uses the uri as is.
								String folder = playlist != null ? playlist.folder : null;

								// Prepend the folder, if any
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								// openFd throws IOException for a missing asset or one stored
								// compressed. The pending state is then cleared and the info is
								// shown from the item alone.
								AssetFileDescriptor descriptor = getAssets().openFd(path);
								// The descriptor goes straight to the task, which reads the
								// metadata from it.
								task.execute(new AssetFileDescriptor[]{descriptor});
							} catch (IOException ex) {
								ex.printStackTrace();
								// Pending state is cleared before the fallback runnable is posted,
								// so a second failure cannot reuse the old task.
								pendingTask = null;
								pendingAudioItem = null;
								if (handler != null) {
									handler.post(new Audio552693_ShowTrackInfoRunnable(this, pending));
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(callback);
							pendingTask = task;
							task.execute(new String[]{pending.uri});
						}
					}
				} else {
					// Nothing is pending, so the progress dialog is removed at once and the failure
					// told.
					if (handler != null) {
						// Posted rather than run inline, because this method runs while the dialog
						// is being prepared.
						handler.post(new Audio552693_TrackInfoErrorRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only expandable playlists are refreshed. An EXPANDED status expands again, SAVED reloads
	 * with the 24-hour limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			// readStatus reports the manager's last recorded state for this screen.
			PlaylistStatus status = Audio552693_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Display the current playlist, but verify that its age is sane (24 hours)
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys written here are the ones onCreate reads back on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read once into a local so the check and the put see the same item.
		final AudioItem pending = pendingAudioItem;
		if (pending != null) {
			outState.putParcelable("GettingTrackInfo", pending);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the dialog's scroll position
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The live scroll offset is captured only while the dialog shows; otherwise
					// "TrackInfoScrollY" is not written and restore falls back to 0.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Restored in onCreate through setTrackTitleText.
		outState.putString("StatusText", currentTrackTitle);
	}

	/**
	 * Cancels the outstanding metadata task with interruption and drops the item and service
	 * references before the base class finishes destruction.
	 */
	@Override
	public void onDestroy() {
		// Cancel the metadata fetch task
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The item id is the row position and the group id the action; -1 goes straight to the base
	 * class. Groups 1 to 4 and 6 match the entries built in onCreateItemContextMenu. Groups 11 to
	 * 19 drive downloads and playback, and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int track = item.getItemId();
		if (track == -1) {
			return super.onContextItemSelected(item);
		}
		final int group = item.getGroupId();
		// Group 6 records the item and opens progress dialog 3; onPrepareDialog starts the fetch.
		if (group == 6) {
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(track);
				if (item2 != null) {
					pendingAudioItem = item2;
					showDialog(3);
				}
			}
		} else if (group == 1) {
			if (ringtoneAllowed) {
				// Setting a sound first needs write-settings access, then storage permission. Each
				// allowed group enters the chain at the first missing step.
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(PERMISSION_SET_RINGTONE, track);
				} else {
					requestWriteSettingsAndSet(PERMISSION_SET_RINGTONE, track);
				}
			}
		} else if (group == 2) {
			if (notificationSoundAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(PERMISSION_SET_NOTIFICATION_SOUND, track);
				} else {
					requestWriteSettingsAndSet(PERMISSION_SET_NOTIFICATION_SOUND, track);
				}
			}
		} else if (group == 3) {
			if (alarmSoundAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(PERMISSION_SET_ALARM_SOUND, track);
				} else {
					requestWriteSettingsAndSet(PERMISSION_SET_ALARM_SOUND, track);
				}
			}
		} else if (group == 4) {
			if (shareAllowed) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						// Shares the chosen row's description, or the app name when there is none,
						// without involving the player.
						String status = buildNowPlayingText(audioItem);

						// Make sure we have something to share. If not, share the app
						if (status.length() == 0) {
							String appName = AppInfo.getAppName(this, accentColor);
							status = getString(R.string.listening_to, appName);
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, status);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				// Launch the sharing activity
				if (intent != null) {
					startActivity(intent);
				}
			}
		} else if (group == 11) {
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(track);
				if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
					// Two separate RequestCodes.next() values keep the play and load
					// PendingIntents from matching each other, since PendingIntents with the same
					// intent and request code are treated as one.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = item2.title;

					// Starts playing the track once it has been downloaded
					Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY", null, this, AudioService.class);
					// The play intent carries everything AudioService needs to find the track
					// after the download: index, player type, playlist id, the manager's action
					// prefix and the title.
					playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", track);
					playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX", Audio552693_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", trackTitle);
					}

					// Starts the PlaylistManager to reload our Playlist
					Intent loadIntent = Audio552693_PlaylistManager.createLoadIntent(this, "Audio552693_playlist.json");
					// The service receives a ready-made load request for this screen's playlist
					// file, to run before playing.
					playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					// The whole play request is wrapped for the cache service, which fires it once
					// the download completes.
					final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						// When the cache service is not bound, the same request is sent to it as a
						// DOWNLOAD intent.
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		} else if (group == 12) {
			if (playlist != null) {
				AudioItem item3 = playlist.getItem(track);
				// Download without autoplay. Only downloadable, non-live items qualify, using the
				// bound service or a DOWNLOAD intent.
				if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadItem(item3.uri);
					} else {
						Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", item3.uri);
						intent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
		} else if (group == 13) {
			if (playlist != null) {
				// Cancelling needs a bound cache service; without one the selection is consumed
				// and nothing happens.
				if (audioCacheService != null) {
					AudioItem item4 = playlist.getItem(track);
					if (item4 != null) {
						audioCacheService.cancelDownload(item4.uri);
					}
				}
			}
		} else if (group == 14 || group == 15) {
			// Groups 14 and 15 both play the chosen row.
			playTrackAt(track);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (group == 16) {
			boolean isItemPlayable = false;
			if (audioService != null && playlist != null) {
				// Pause and stop act only when the row is the current track of our playlist in the
				// service; otherwise the selection is consumed silently.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
					isItemPlayable = true;
				}
			}
			if (isItemPlayable) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (group == 17) {
			boolean isItemPlayable = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
					isItemPlayable = true;
				}
			}
			if (isItemPlayable) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (group == 18) {
			if (audioService != null && playlist != null) {

				// Update the UI, as necessary
				boolean changed = false;
				// Rewinding the current track seeks the player to 0 and resets the cache service's
				// stored value for the uri to 0. Any other row only has that value reset, and only
				// when the cache service is bound.
				boolean isItemPlayable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
				if (isItemPlayable) {
					// Rewind the playing track
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						String uri = playlist.getUri(track);
						audioCacheService.setItemInt(uri, 0);
					}
					changed = true;
				} else {
					if (audioCacheService != null) {
						String uri = playlist.getUri(track);
						audioCacheService.setItemInt(uri, 0);
						changed = true;
					}
				}
				// Rows repaint only when something was reset.
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (group == 19) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(track);
				if (audioItem != null) {
					// Remove the cached instance of this item
					if (audioCacheService != null) {
						// Deletion goes through the bound cache service, or a DELETE intent when
						// it is not bound.
						audioCacheService.deleteItem(audioItem.uri);
					} else {
						Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed.
		return true;
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
	 * the service holds our playlist. Both buttons are looked up lazily and kept once found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Only show as playing when the service plays our playlist
		isPlaying = isPlaying && isCurrentPlaylistPlaying();

		// Play
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		// A missing pause button leaves the play button's state as set above.
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

}
