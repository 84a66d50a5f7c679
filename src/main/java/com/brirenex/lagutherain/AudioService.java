/*
 * Plays one playlist track at a time with a MediaPlayer. It is driven by PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS start intents and by bound callers through the public setters. prepareCurrentItem
 * is the hub: it releases the old player and announces the new track, then prepares asynchronously
 * from an asset, a cached file or the network. The prepared listener then seeks and starts;
 * completion advances the playlist and prepares again, and errors stop and broadcast ERROR. Every
 * state change goes through setState, which broadcasts it and enters or leaves the foreground. A
 * PLAY naming a playlist id not yet in the static map waits for that manager's PLAYLIST_LOADED
 * broadcast.
 */
package com.brirenex.lagutherain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the current track of its current playlist. The screens bind it and send it PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS intents; it keeps playing after they unbind and reports through local
 * broadcasts.
 */
public class AudioService extends Service {

	/**
	 * Preparing is set just before prepareAsync, Playing only by start(), Paused only by a PAUSE
	 * intent while Playing, and Stopped by stop(); the constant's name() is what the STATE extra
	 * carries.
	 */
	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PLAY = "com.brirenex.lagutherain.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.brirenex.lagutherain.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.brirenex.lagutherain.audio.action.STOP";
	private static final String ACTION_NEXT = "com.brirenex.lagutherain.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.brirenex.lagutherain.audio.action.PREVIOUS";
	/**
	 * Prefix of every broadcast action, so STATE_CHANGED goes out as
	 * com.brirenex.lagutherain.broadcast.STATE_CHANGED.
	 */
	private static final String BROADCAST = "com.brirenex.lagutherain.broadcast.";
	/**
	 * Prefix of extra keys in both directions, e.g. EXTRA + "PLAYLIST_ID" on incoming PLAY intents
	 * and EXTRA + "STATE" on outgoing broadcasts.
	 */
	private static final String EXTRA = "com.brirenex.lagutherain.extra.";
	/**
	 * Id of the notification channel created in onCreate on API 26 and later and used by
	 * buildNotification.
	 */
	private static final String CHANNEL_ID = "audio_player";

	// Playlists the managers have loaded, by id, for PLAY intents that come without a screen
	private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

	// Position in ms the next prepared track starts at; reset after use
	public int startPosition;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Playlist whose current item is played; replaced by setPlaylist or by a PLAY naming a
	 * different id.
	 */
	private Playlist playlist;
	private boolean autoPlay;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True from onPrepared until the next releasePlayer; position, duration and seek read the
	 * player only while it is set.
	 */
	private boolean prepared;
	/**
	 * True when the current item plays from its uri rather than from an asset or a cached file;
	 * releasePlayer clears it.
	 */
	private boolean streaming;
	/**
	 * Set when preparation of an item begins and cleared by stop(); play() compares it to decide
	 * between resuming and re-preparing.
	 */
	private AudioItem currentItem;
	private String nowPlayingText = "";

	// A PLAY whose playlist its manager is loading, and the receiver waiting for it
	private Intent pendingPlayIntent;
	/**
	 * Non-null only while a PLAY waits for a playlist load; unregisterLoadedReceiver clears it
	 * together with pendingPlayIntent.
	 */
	private BroadcastReceiver loadedReceiver;

	/**
	 * Seeks before starting so a restored position plays from there, then clears startPosition;
	 * e.g. 30000 starts the next prepared track at 30 s, and every later track starts at 0.
	 */
	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			prepared = true;
			if (startPosition > 0) {
				mediaPlayer.seekTo(startPosition);
			}
			startPosition = 0;
			start();
		}
	};

	/**
	 * The AUTOMATIC advance keeps the index under ONE_TRACK, so the same item is prepared again;
	 * past the end without ALL_TRACKS the index becomes -1 and prepareCurrentItem stops.
	 */
	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.AUTOMATIC);
			}
			prepareCurrentItem();
		}
	};

	/**
	 * Returning true tells MediaPlayer the error was handled, so the completion listener is not
	 * called afterwards and does not advance the playlist.
	 */
	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			fail();
			return true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from API 26; the channel must exist before startForeground
		// posts a notification on CHANNEL_ID, and IMPORTANCE_LOW keeps it silent.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// The load receiver is removed first so a late PLAYLIST_LOADED cannot replay a PLAY into a
		// service being destroyed.
		unregisterLoadedReceiver();
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder built around this service, through which the screens call
		// the public methods below.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a screen binds again after all had
		// unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			// PAUSE acts only while Playing; sent during Preparing it is ignored and the track
			// still starts when prepared.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				prepareCurrentItem();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				prepareCurrentItem();
			}
		}
		// START_NOT_STICKY: if the process is killed, the service is not recreated unless new
		// start intents arrive.
		return START_NOT_STICKY;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Makes the playlist current; with auto-play its current track is prepared and played. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without auto-play the playlist is only stored, and a later PLAY intent starts it.
		if (autoPlay && playlist != null && playlist.getCurrentItem() != null) {
			prepareCurrentItem();
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return state;
	}

	public int getCurrentPosition() {
		// -1 stands for no position: before the player is prepared or after stop.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		// Live streams also report -1, since they have no fixed length.
		return prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist these getters report the defaults OFF and SEQUENTIAL, and
		// setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public void seekTo(int millis) {
		// Seeking needs a prepared player; the broadcast carries the requested position, not the
		// one the player reaches.
		if (prepared) {
			player.seekTo(millis);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
		}
	}

	/** A manager loaded the playlist fresh: kept for PLAY intents by its id. */
	public static void onPlaylistLoaded(Playlist playlist) {
		// An id is required because ConcurrentHashMap rejects null keys.
		if (playlist != null && playlist.id != null) {
			loadedPlaylists.put(playlist.id, playlist);
		}
	}

	/** A manager expanded the seed: the playlist kept under its id is stale. */
	public static void onPlaylistExpanded(Playlist seed) {
		if (seed != null && seed.id != null) {
			loadedPlaylists.remove(seed.id);
		}
	}

	/**
	 * Plays TRACK_INDEX (default: the current index) of the current playlist, resuming when paused
	 * on that item. A PLAYLIST_ID other than the current one takes the playlist its manager loaded,
	 * or has the manager load it first.
	 */
	private void play(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// Only a different id switches playlists; the same id keeps the current object, its index
		// and its modes.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist loaded = loadedPlaylists.get(playlistId);
			// When the playlist is not loaded yet, the whole intent is handed on so it can be
			// replayed unchanged once the manager reports the load.
			if (loaded == null) {
				loadPlaylist(intent);
				return;
			}
			playlist = loaded;
		}
		// With no id and no current playlist there is nothing to play.
		if (playlist == null) {
			return;
		}
		// setCurrentIndex turns an out-of-range TRACK_INDEX into -1, so prepareCurrentItem then
		// stops.
		playlist.setCurrentIndex(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
		// Resumes only when paused on the same item; anything else prepares from scratch, which
		// also restarts a track that is already playing.
		if (state == PlaybackState.Paused && currentItem.isSameAs(playlist.getCurrentItem())) {
			start();
		} else {
			prepareCurrentItem();
		}
	}

	/** Sends PLAYLIST_LOAD_INTENT and repeats the PLAY when the manager broadcasts PLAYLIST_LOADED. */
	private void loadPlaylist(Intent intent) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		// Both extras are needed to load and to hear the reply; without either the PLAY is
		// dropped.
		if (loadIntent == null || prefix == null) {
			return;
		}
		// Only one PLAY waits at a time; a newer one replaces the older and its receiver.
		unregisterLoadedReceiver();
		pendingPlayIntent = intent;
		loadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent broadcast) {
				Intent playIntent = pendingPlayIntent;
				// The manager's broadcast may be for another of its playlists, so the PLAY is
				// repeated only once the pending id is in the map. playIntent is read first
				// because unregisterLoadedReceiver clears pendingPlayIntent.
				if (loadedPlaylists.containsKey(playIntent.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
					unregisterLoadedReceiver();
					play(playIntent);
				}
			}
		};
		// Listens on the manager's own prefix, e.g. prefix "x." gives
		// "x.broadcast.PLAYLIST_LOADED"; an intent with CATEGORY_DEFAULT matches only a filter
		// that lists that category.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(loadedReceiver, filter);
		// The receiver is registered before the load intent is sent, so a reply that arrives at
		// once is not missed.
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			unregisterLoadedReceiver();
		}
	}

	private void unregisterLoadedReceiver() {
		if (loadedReceiver != null) {
			broadcastManager.unregisterReceiver(loadedReceiver);
			loadedReceiver = null;
			pendingPlayIntent = null;
		}
	}

	/** Prepares the playlist's current item, which starts when prepared; no item stops. */
	private void prepareCurrentItem() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null) {
			// No current item, e.g. after an automatic advance past the end, stops playback and
			// clears the track.
			stop();
			return;
		}
		// The old player is released first; this also resets prepared and streaming for the new
		// item.
		releasePlayer();
		currentItem = item;
		nowPlayingText = item.title != null ? item.title : "";
		// Both broadcasts go out before the data source is set, so screens show the new track even
		// if preparation then fails.
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		setState(PlaybackState.Preparing);

		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try {
			if (item.isAsset()) {
				// Paths were stored relative to the playlist folder, e.g. folder "music" and uri
				// "a.mp3" open "music/a.mp3"; an empty folder opens the uri as is.
				String folder = playlist.folder;
				AssetFileDescriptor descriptor = getAssets().openFd(
						folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// Closing the descriptor after setDataSource is allowed; the player keeps its own
				// reference.
				descriptor.close();
			} else {
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
				// A cached copy is used only when the map lists the uri and the file still exists;
				// otherwise the uri is streamed.
				if (cacheMap != null && cacheMap.isCached(item.uri) && new File(cacheMap.getPath(item.uri)).exists()) {
					player.setDataSource(cacheMap.getPath(item.uri));
				} else {
					streaming = true;
					player.setDataSource(item.uri);
				}
			}
			// Returns at once; preparedListener starts playback, or errorListener stops it.
			player.prepareAsync();
		} catch (IOException e) {
			// An unreadable asset or a rejected data source stops playback and reports the error.
			fail();
		}
	}

	private void start() {
		player.start();
		setState(PlaybackState.Playing);
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		nowPlayingText = "";
		setState(PlaybackState.Stopped);
	}

	/** Stops and tells the screens the track could not be played. */
	private void fail() {
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track)));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even when there was no player, so the flags never outlive one.
		prepared = false;
		streaming = false;
	}

	/** Broadcasts the state; foreground with the notification while playing, until stopped. */
	private void setState(PlaybackState newState) {
		state = newState;
		if (newState == PlaybackState.Playing) {
			// startForeground is repeated on each Playing state, which refreshes the notification
			// title; Paused keeps the service in the foreground.
			startForeground(R.id.audio_player_notification, buildNotification());
		} else if (newState == PlaybackState.Stopped) {
			// true removes the notification along with the foreground status.
			stopForeground(true);
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	/** Opens the screen that built the playlist (MainActivity without one). */
	private Notification buildNotification() {
		Intent intent = new Intent();
		// The notification opens the playlist's owning screen when known, otherwise MainActivity.
		intent.setClassName(this, playlist != null && playlist.ownerClassName != null
				? playlist.ownerClassName : MainActivity.class.getName());
		intent.putExtra("fromNotification", true);
		// SINGLE_TOP with CLEAR_TOP brings an existing instance of the screen to the front instead
		// of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(true)
				.build();
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so receiving filters must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
