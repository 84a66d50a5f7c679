/*
 * Tests the playlist manager services through their intent protocol, with the Enclosed runner
 * holding two groups. EveryManager sends LOAD and a cancelled EXPAND to each generated
 * Audio…_PlaylistManager class through reflection. Protocol drives Audio552691_PlaylistManager
 * through SAVE, LOAD and EXPAND. Each request is handled by calling onHandleIntent directly and
 * then idling the main looper, so the local broadcasts land in the list from listen(). Results are
 * read from the broadcast actions, from readStatus, and from the manager's static current
 * playlist, which persists between calls and is reset in setUp. FeedManager swaps the string
 * arrays for test data so that EXPAND can read a feed served by a local HTTP server.
 */
package com.brirenex.lagutherain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(Enclosed.class)
public class PlaylistManagerTest {

	/**
	 * Action prefix of Audio552691's manager: requests end in action.X and replies end in
	 * broadcast.X.
	 */
	private static final String PREFIX = "com.brirenex.lagutherain.Audio552691.PlaylistManager.";
	/**
	 * Extra keys share one prefix without the screen name, unlike the actions.
	 */
	private static final String EXTRA = "com.brirenex.lagutherain.PlaylistManager.extra.";
	private static final String FILE = "Audio552691_playlist.json";

	/** Audio552691's manager reading the four EXPAND arrays (ids 1 to 4) from the test. */
	static class FeedManager extends Audio552691_PlaylistManager {
		/**
		 * Indexed by resource id minus one, so ids 1 to 4 from expandIntent select files, titles,
		 * descriptions and track types.
		 */
		static String[][] arrays;
		/**
		 * When set, each array read first sends a CANCEL through onStartCommand, so the cancel
		 * lands while an expansion is in progress.
		 */
		static boolean cancelWhileReading;

		@Override
		public Resources getResources() {
			Resources real = super.getResources();
			// The wrapper keeps the real assets, metrics and configuration; only getStringArray is
			// replaced.
			return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					if (cancelWhileReading) {
						// The cancel goes to this same service instance, the one that is handling
						// EXPAND.
						onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
					}
					return arrays[id - 1];
				}
			};
		}
	}

	/**
	 * Each string serves as file, title and description. Types are fixed as asset then remote, so
	 * the first file is an asset and the second a remote track. The id Audio552691/playlist_0 is
	 * what the LOAD tests expect back.
	 */
	private static Playlist playlist(String... files) {
		return new Playlist.PlaylistBuilder("Audio552691/playlist_0", null)
				.addTracks(files, files, files, new String[] {"asset", "remote"}).build();
	}

	/**
	 * Registers a new receiver for the five reply actions under the given prefix and returns its
	 * list, so a caller sees only replies sent after the call.
	 */
	private static List<Intent> listen(String prefix) {
		final List<Intent> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
				"PLAYLIST_NOT_LOADED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		return broadcasts;
	}

	/** LOAD of a saved playlist, sent to every manager through its own statics. */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class EveryManager {

		/**
		 * The {0} label names each run after its manager class.
		 */
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static List<Object[]> managers() {
			List<Object[]> managers = new ArrayList<>();
			// 59 suffixes; each one becomes a class named Audio<suffix>_PlaylistManager.
			for (String screen : new String[] {"552691", "552693", "552697", "552698", "552700", "552701", "552702",
					"552988", "552989", "552991", "552992", "552993", "552994", "552995", "552997", "552998", "552999",
					"553004", "553006", "553007", "553008", "553009", "553010", "553011", "553013", "553015", "553016",
					"553017", "553019", "553021", "553023", "553024", "553025", "553027", "553032", "553034", "553035",
					"553036", "553037", "553039", "553040", "553042", "553043", "553044", "553045", "553046", "553047",
					"553048", "553049", "553050", "553051", "553052", "553054", "553055", "553056", "553057", "553058",
					"553059", "player_1597463450_a6121b4f62"}) {
				managers.add(new Object[] {"Audio" + screen + "_PlaylistManager"});
			}
			return managers;
		}

		private final String name;

		public EveryManager(String name) {
			this.name = name;
		}

		/**
		 * Invokes a static method by reflection with no parameter when type is null, or one
		 * parameter of exactly that type; setAccessible lets it reach the method whatever its
		 * access.
		 */
		private Object call(Class<?> manager, String method, Class<?> type, Object... args) throws Exception {
			Method m = type == null ? manager.getDeclaredMethod(method) : manager.getDeclaredMethod(method, type);
			m.setAccessible(true);
			return m.invoke(null, args);
		}

		@Test
		public void loadsTheSavedPlaylist() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			// Each manager is a separate class with its own statics, so it is looked up by name
			// for this run.
			Class<?> manager = Class.forName("com.brirenex.lagutherain." + name);
			Method load = manager.getDeclaredMethod("createLoadIntent", Context.class, String.class);
			load.setAccessible(true);
			String prefix = (String) call(manager, "getActionPrefix", null);
			List<Intent> broadcasts = listen(prefix);
			// The file is written with PlaylistLoader rather than through the manager, so the run
			// checks that each manager reads this shared format.
			new Playlist.PlaylistLoader(playlist("audio/a.wav")).save(app, "test_playlist.json");

			Object service = Robolectric.buildService(manager.asSubclass(android.app.Service.class)).create().get();
			Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			// The LOAD intent from createLoadIntent goes straight to onHandleIntent, without
			// passing through onStartCommand.
			handle.invoke(service, load.invoke(null, app, "test_playlist.json"));
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
			// readStatus is declared with a ContextWrapper parameter, and getDeclaredMethod needs
			// that exact type.
			assertEquals(PlaylistStatus.FRESH, call(manager, "readStatus", ContextWrapper.class, app));
			// The id that playlist() sets must survive the save and load.
			assertEquals("Audio552691/playlist_0", ((Playlist) call(manager, "getCurrentPlaylist", null)).id);
		}

		@Test
		public void aCorruptFileEndsInALoadingError() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			Class<?> manager = Class.forName("com.brirenex.lagutherain." + name);
			Method load = manager.getDeclaredMethod("createLoadIntent", Context.class, String.class);
			load.setAccessible(true);
			String prefix = (String) call(manager, "getActionPrefix", null);
			List<Intent> broadcasts = listen(prefix);
			// Text that cannot be parsed as a saved playlist, so LOAD must fail with
			// ERROR_LOADING.
			FileOutputStream out = app.openFileOutput("test_playlist.json", Context.MODE_PRIVATE);
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
			out.close();

			Object service = Robolectric.buildService(manager.asSubclass(android.app.Service.class)).create().get();
			Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, load.invoke(null, app, "test_playlist.json"));
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
			assertEquals(PlaylistStatus.ERROR_LOADING, call(manager, "readStatus", ContextWrapper.class, app));
		}

		@Test
		public void aCancelBeforeTheExpansionIsReportedOnce() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			Class<?> manager = Class.forName("com.brirenex.lagutherain." + name);
			String prefix = (String) call(manager, "getActionPrefix", null);
			List<Intent> broadcasts = listen(prefix);
			Method setCurrent = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
			setCurrent.setAccessible(true);
			// A current playlist is set first, so the recorded status is the cancel's
			// CANCELLED_EXPANDING.
			setCurrent.invoke(null, playlist("audio/a.wav"));

			android.app.Service service = Robolectric.buildService(manager.asSubclass(android.app.Service.class)).create().get();
			// The cancel arrives through onStartCommand before EXPAND is handled, as a cancel
			// queued ahead of the work would.
			service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
			Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, new Intent(prefix + "action.EXPAND"));
			shadowOf(Looper.getMainLooper()).idle();

			// Exactly one broadcast: the cancel is reported as a single ERROR with nothing after
			// it.
			assertEquals(1, broadcasts.size());
			assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(manager, "readStatus", ContextWrapper.class, app));
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Protocol {

		private final Application app = RuntimeEnvironment.getApplication();
		private List<Intent> broadcasts;

		@Before
		public void setUp() {
			// Both the flag and the static current playlist are reset so that no earlier test's
			// state carries over.
			FeedManager.cancelWhileReading = false;
			Audio552691_PlaylistManager.setCurrentPlaylist(null);
			broadcasts = listen(PREFIX);
		}

		/** The last broadcast's action without the prefix. */
		private String handle(Audio552691_PlaylistManager manager, Intent intent) {
			manager.onHandleIntent(intent);
			shadowOf(Looper.getMainLooper()).idle();
			// Only the last broadcast is read, so earlier replies to the same request are ignored.
			String action = broadcasts.get(broadcasts.size() - 1).getAction();
			// 10 is the length of "broadcast.", so an action ending in broadcast.PLAYLIST_SAVED
			// yields PLAYLIST_SAVED.
			return action.substring(action.indexOf("broadcast.") + 10);
		}


		private Intent expandIntent() {
			// Ids 1 to 4 are not real resources; FeedManager maps them to its test arrays.
			return new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1)
					.putExtra(EXTRA + "TITLES_RES_ID", 2).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
		}

		@Test
		public void savedPlaylistLoadsBackWithTheSameTracks() {
			Audio552691_PlaylistManager manager = Robolectric.buildService(Audio552691_PlaylistManager.class).create().get();
			// One asset path and one remote URL, so the loaded playlist can be checked for its
			// folder and for a downloadable second item.
			Playlist saved = playlist("audio/a.wav", "http://example.org/b.mp3");
			Audio552691_PlaylistManager.setCurrentPlaylist(saved);
			assertEquals("PLAYLIST_SAVED",
					handle(manager, new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE)));

			// Cleared so that getCurrentPlaylist afterwards can only return what LOAD read back
			// from the file.
			Audio552691_PlaylistManager.setCurrentPlaylist(null);
			assertEquals("PLAYLIST_LOADED", handle(manager, Audio552691_PlaylistManager.createLoadIntent(app, FILE)));
			assertEquals(PlaylistStatus.FRESH, Audio552691_PlaylistManager.readStatus(app));
			Playlist loaded = Audio552691_PlaylistManager.getCurrentPlaylist();
			assertTrue(loaded.hasSameOrder(saved));
			// "audio" is the folder part of the asset path audio/a.wav.
			assertEquals("audio", loaded.folder);
			assertTrue(loaded.getItem(1).isDownloadable());
		}

		@Test
		public void aShuffledPlaylistKeepsItsOwnOrderThroughASave() {
			Audio552691_PlaylistManager manager = Robolectric.buildService(Audio552691_PlaylistManager.class).create().get();
			Playlist saved = playlist("audio/a.wav", "http://example.org/b.mp3");
			saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			// With two tracks a shuffle can leave the order unchanged, so it repeats until the
			// order differs.
			do {
				saved.shuffle();
			} while (saved.hasSameOrder(playlist("audio/a.wav", "http://example.org/b.mp3")));
			Audio552691_PlaylistManager.setCurrentPlaylist(saved);
			handle(manager, new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));

			handle(manager, Audio552691_PlaylistManager.createLoadIntent(app, FILE));
			Playlist loaded = Audio552691_PlaylistManager.getCurrentPlaylist();
			// Switching back to SEQUENTIAL after the load must restore the built order, which
			// shows the save kept it alongside the shuffled order.
			loaded.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			loaded.shuffle();
			assertTrue(loaded.hasSameOrder(playlist("audio/a.wav", "http://example.org/b.mp3")));
		}

		@Test
		public void missingOrStaleFileIsNotLoaded() throws Exception {
			Audio552691_PlaylistManager manager = Robolectric.buildService(Audio552691_PlaylistManager.class).create().get();
			// Built by hand rather than with createLoadIntent, carrying only the file name; no
			// file exists yet.
			Intent load = new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE);
			assertEquals("PLAYLIST_NOT_LOADED", handle(manager, load));
			// The NOT_FOUND status travels as a string extra on the first reply.
			assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

			// Saved long ago: the default maximum age of one day rejects it before the playlist is read.
			FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
			out.write("{\"version\":1,\"timestamp\":0,\"playlist\":{}}".getBytes(StandardCharsets.UTF_8));
			out.close();
			assertEquals("PLAYLIST_NOT_LOADED", handle(manager, load));
			assertEquals(PlaylistStatus.STALE, Audio552691_PlaylistManager.readStatus(app));
			// A rejected load leaves the current playlist at the null set in setUp.
			assertEquals(null, Audio552691_PlaylistManager.getCurrentPlaylist());
		}

		@Test
		public void expandTurnsAFeedIntoRemoteTracks() throws Exception {
			try (TestHttpServer server = new TestHttpServer()) {
				// Three items, one of them without an enclosure; the expected size of 3 is the
				// asset a.wav plus One and Two, so the enclosure-less item is dropped.
				String feed = server.serve("/feed.xml", "application/rss+xml", "<rss version=\"2.0\"><channel>"
						+ "<title>Show</title><description>About the show</description>"
						+ "<item><title>One</title><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
						+ "<item><title>No audio</title></item>"
						+ "<item><title>Two</title><description>Second</description>"
						+ "<enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
				// Two source tracks, an asset and the feed; descriptions are empty here and come
				// from the feed instead.
				FeedManager.arrays = new String[][] {{"audio/a.wav", feed}, {"A", "Feed"}, {"", ""}, {"asset", "feed"}};
				FeedManager manager = Robolectric.buildService(FeedManager.class).create().get();
				// Ids 4 and 1 are the types and files; the feed entry makes these arrays
				// expandable, while the screen's own arrays are not.
				assertTrue(Playlist.isExpandable(manager, 4, 1));
				assertFalse(Playlist.isExpandable(app, R.array.Audio552691_track_types, R.array.Audio552691_track_files));
				// EXPAND starts from an empty current playlist; the tracks come from the arrays.
				Audio552691_PlaylistManager.setCurrentPlaylist(playlist());

				assertEquals("PLAYLIST_EXPANDED", handle(manager, expandIntent()));
				Playlist expanded = Audio552691_PlaylistManager.getCurrentPlaylist();
				assertEquals(3, expanded.size());
				// Index 0 is the asset and index 1 is One, so index 2 is Two with its own
				// enclosure URL.
				assertEquals("http://127.0.0.1/2.mp3", expanded.getUri(2));
				assertEquals("Second", expanded.getItem(2).description);
				assertTrue(expanded.getItem(1).isDownloadable());
				// The channel description becomes the playlist's description.
				assertEquals("About the show", expanded.description);

				// A feed that cannot be fetched fails the expansion.
				FeedManager.arrays[0][1] = server.url("/missing.xml");
				assertEquals("ERROR", handle(manager, expandIntent()));
				assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio552691_PlaylistManager.readStatus(app));
			}
		}

		@Test
		public void cancelDuringExpandIsReported() {
			// One asset track with no feed, so the only thing that stops the expansion is the
			// cancel sent during the array reads.
			FeedManager.arrays = new String[][] {{"a"}, {"A"}, {""}, {"asset"}};
			FeedManager.cancelWhileReading = true;
			FeedManager manager = Robolectric.buildService(FeedManager.class).create().get();
			Audio552691_PlaylistManager.setCurrentPlaylist(playlist());
			assertEquals("ERROR", handle(manager, expandIntent()));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio552691_PlaylistManager.readStatus(app));
		}
	}
}
