/*
 * Robolectric tests of AudioCacheService and its helper services. FileDownloader, AudioCacheSaver
 * and AudioCacheLoader are built directly and their onHandleIntent is called, and a local
 * TestHttpServer serves the downloads. setUp mounts external storage and records every ERROR,
 * DELETED and LOADED local broadcast in received, in the order they arrive, so each test checks
 * received.get(0). After the work, the main looper is idled so that posted callbacks and
 * broadcasts arrive before the assertions.
 */
package com.brirenex.lagutherain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the extra keys the services read and broadcast.
	 */
	private static final String EXTRA = "com.brirenex.lagutherain.extra.";

	/**
	 * Filled by the receiver on the main looper; JUnit makes a new test instance per test, so each
	 * test starts with an empty list.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		// Mounted by default because an unmounted state makes the service refuse downloads, as
		// refusedDownloadShowsNoNotification shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.AudioCache.broadcast.ERROR");
		filter.addAction("com.brirenex.lagutherain.AudioCache.broadcast.DELETED");
		filter.addAction("com.brirenex.lagutherain.AudioCacheLoader.broadcast.LOADED");
		// The services' broadcasts carry CATEGORY_DEFAULT, so the filter must list it for them to
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	// Sends DOWNLOAD to a new service and runs the FileDownloader request it starts
	private AudioCacheService download(String url) {
		Intent intent = new Intent("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
		// startCommand hands over the DOWNLOAD intent; the FileDownloader intent the service
		// starts is then taken from the application's shadow.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Runs the download on the test thread, so the file is written when this returns.
		Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
		// Delivers the results and broadcasts the downloader posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	@Test
	public void downloadPutsTheFileInTheCacheFolder() throws Exception {
		try (TestHttpServer server = new TestHttpServer()) {
			String url = server.serve("/a.mp3", "audio/mpeg", new byte[] {1, 2, 3});
			AudioCacheService service = download(url);

			// The cache item's file name gives the path, so the test reads the file where the
			// service placed it.
			File file = new File(service.getItemPath(service.getCacheItem(url).fileName));
			assertTrue(service.isItemReady(url));
			assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
			assertEquals(3, file.length());
			assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		}
	}

	@Test
	public void failedDownloadIsNotCachedAndReportsTheError() throws Exception {
		try (TestHttpServer server = new TestHttpServer()) {
			// This path is never served, so the download fails and its error message is expected
			// to carry the 404 status.
			String url = server.url("/missing.mp3");
			AudioCacheService service = download(url);

			assertFalse(service.isItemReady(url));
			// The entry still exists, so its file name can be looked up, but no file was left
			// behind.
			assertFalse(new File(service.getItemPath(service.getCacheItem(url).fileName)).exists());
			assertEquals(url, received.get(0).getStringExtra(EXTRA + "FILE"));
			assertTrue(received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		}
	}

	@Test
	public void refusedDownloadShowsNoNotification() {
		// Overrides the mounted state set in setUp.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

		// With storage unmounted, downloadItem returns false and no foreground notification is
		// posted.
		assertFalse(service.downloadItem("http://127.0.0.1/a.mp3"));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesFileAndEntry() throws Exception {
		try (TestHttpServer server = new TestHttpServer()) {
			String url = server.serve("/b.mp3", "audio/mpeg", new byte[] {4, 5});
			AudioCacheService service = download(url);
			File file = new File(service.getItemPath(service.getCacheItem(url).fileName));

			// A second start id, because this is a new command to the same service.
			service.onStartCommand(new Intent("com.brirenex.lagutherain.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
			// FileDeleter reports from a background thread through the main looper
			for (int i = 0; i < 200 && received.isEmpty(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}

			assertEquals("com.brirenex.lagutherain.AudioCache.broadcast.DELETED", received.get(0).getAction());
			assertFalse(file.exists());
			assertFalse(service.isItemReady(url));
		}
	}

	@Test
	public void savedCacheLoadsBackWithTheSameEntries() {
		AudioCacheMap map = new AudioCacheMap(4, null);
		map.setFileName("http://h/a.mp3", "a1.mp3");
		map.setDownloaded("http://h/a.mp3", true);
		map.setState("http://h/a.mp3", CacheItem.CacheState.DOWNLOADED);
		// b is queued with index 7 but not downloaded, so the round trip must keep an entry that
		// has no file.
		map.setIndexAndState("http://h/b.mp3", 7, CacheItem.CacheState.QUEUED);
		// Registered under the file name so that AudioCacheSaver finds the map to write.
		AudioCacheService.registerCacheMap("round_cache.dat", map);

		Intent intent = new Intent().putExtra(EXTRA + "FILENAME", "round_cache.dat");
		Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
		// Clears the registration so the loaded map must come from the saved file and not from
		// memory.
		AudioCacheService.registerCacheMap("round_cache.dat", null);
		Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();

		AudioCacheMap loaded = AudioCacheService.getCacheMap("round_cache.dat");
		// The LOADED broadcast names the file that was read.
		assertEquals("round_cache.dat", received.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("a1.mp3", loaded.getFileName("http://h/a.mp3"));
		assertTrue(loaded.isCached("http://h/a.mp3"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState("http://h/a.mp3"));
		// b is still not cached, but its QUEUED state and index 7 survive the round trip.
		assertFalse(loaded.isCached("http://h/b.mp3"));
		assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("http://h/b.mp3"));
		assertEquals(7, loaded.getItem("http://h/b.mp3").index);
	}
}
