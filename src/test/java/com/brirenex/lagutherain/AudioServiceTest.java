/*
 * Robolectric tests of AudioService playback over ShadowMediaPlayer, with every data source
 * reported as 1000 ms long. The receiver in setUp splits local broadcasts: ERROR messages go to
 * errors and STATE extras go to states, so tests can compare the full order of state changes. send
 * delivers one action through onStartCommand and idles the main looper, so the state broadcasts it
 * causes are recorded before the assertions.
 */
package com.brirenex.lagutherain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * An asset path; the tests build playlists whose tracks are of type "asset".
	 */
	private static final String TRACK = "audio/silence.wav";

	private final List<String> states = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// Every data source plays for one second
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				// A 1000 ms duration and no preparation delay, so the end of a track comes after 1
				// s of looper time.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.broadcast.STATE_CHANGED");
		filter.addAction("com.brirenex.lagutherain.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// STATE_CHANGED broadcasts carry a STATE extra and ERROR broadcasts an
				// ERROR_MESSAGE, so the action's ending picks the list.
				if (intent.getAction().endsWith("ERROR")) {
					errors.add(intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE"));
				} else {
					states.add(intent.getStringExtra("com.brirenex.lagutherain.extra.STATE"));
				}
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/**
	 * Passes the files array for three of the track columns and gives every track the same type.
	 */
	private static Playlist playlist(String type, String... files) {
		String[] types = new String[files.length];
		Arrays.fill(types, type);
		return new Playlist.PlaylistBuilder("Test/playlist_0", null).addTracks(files, files, files, types).build();
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action);
		// -1 means no TRACK_INDEX extra, as for pause, next, previous and stop.
		if (trackIndex != -1) {
			intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesResumesSkipsAndStops() {
		service.setPlaylist(playlist("asset", TRACK, TRACK));

		// Starting track 0 broadcasts Preparing and then Playing.
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals(1000, service.getDuration());
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// Playing again after a pause resumes, so only Playing is broadcast, without Preparing.
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		send(service.getPreviousAction(), -1);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		send(service.getStopAction(), -1);

		assertTrue(service.isStopped());
		// Traced: play gives Preparing and Playing, pause gives Paused, resume gives Playing, next
		// and previous each give Preparing and Playing, and stop gives Stopped.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
				"Preparing", "Playing", "Stopped"), states);
	}

	@Test
	public void endOfTrackAdvancesOrStopsByRepeatMode() {
		Playlist playlist = playlist("asset", TRACK, TRACK);
		service.setPlaylist(playlist);

		send(service.getPlayAction(), 0);
		// 1100 ms passes the 1000 ms track, so completion moves on to index 1; after the last
		// track the default mode stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isStopped());

		// ALL_TRACKS wraps from the last index, 1, back to 0 at completion.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void unplayableTrackBroadcastsError() {
		service.setPlaylist(playlist("asset", "audio/missing.wav"));

		// The asset does not exist, so playback ends stopped with exactly one error message.
		send(service.getPlayAction(), 0);

		assertTrue(service.isStopped());
		assertEquals(Arrays.asList("Unable to play the track"), errors);
	}

	@Test
	public void remoteTrackPlaysFromCacheWhenCached() throws Exception {
		String uri = "http://127.0.0.1:9/track.mp3";
		AudioCacheMap cacheMap = new AudioCacheMap(4, null);
		cacheMap.setFileName(uri, "track.mp3");
		cacheMap.setDownloaded(uri, true);
		// An empty file is enough here: it gives the cache entry a file at its path.
		File file = new File(cacheMap.getPath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// Registered under the same name SetRingtoneService reads; the finally block removes it so
		// other tests do not see it.
		AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
		try {
			service.setPlaylist(playlist("remote", uri));

			send(service.getPlayAction(), 0);

			assertTrue(service.isPlaying());
			assertFalse(service.isStreaming());
		} finally {
			AudioCacheService.registerCacheMap("audio_cache.dat", null);
		}
	}

	@Test
	public void bindingReturnsTheServiceThroughServiceBinder() {
		ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(
				new Intent("com.brirenex.lagutherain.audio.action.START"));

		// The binder holds the service weakly, so get returns it while the test still references
		// the service.
		assertSame(service, binder.serviceRef.get());
	}
}
