/*
 * Runs the FileDownloader service directly under Robolectric and checks the local broadcasts it
 * sends for a finished download, a missing file and several cancel orders. setUp registers one
 * receiver for all five result actions, which appends every intent to the shared broadcasts list,
 * and then creates the service. Each test sends cancels through onStartCommand and does the work
 * through onHandleIntent on the test thread. Recorded actions are read only through actions(),
 * which drains the main looper first. Every download is written to the same cache path held in
 * target.
 */
package com.brirenex.lagutherain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	/**
	 * The receiver from setUp fills this in delivery order, and tests index it in step with the
	 * list that actions() returns, so both must hold the same broadcasts.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private FileDownloader service;
	private File target;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS,
				FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_ERROR, FileDownloader.ACTION_CANCELLED }) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Only onCreate runs through the controller; downloads are handed straight to
		// onHandleIntent, so each one finishes before the call returns.
		service = Robolectric.buildService(FileDownloader.class).create().get();
		// A nested path under the cache directory; the error test checks that nothing is left here
		// after a failed download.
		target = new File(context.getCacheDir(), "download/track.mp3");
	}

	/**
	 * Builds a download request that carries the source URI and the fixed target path as extras.
	 */
	private Intent download(String uri) {
		return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, uri)
				.putExtra(FileDownloader.EXTRA_TO_PATH, target.getAbsolutePath());
	}

	private List<String> actions() {
		// LocalBroadcastManager delivers on the main looper, so idling it here flushes pending
		// broadcasts into the list before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	@Test
	public void downloadsAFileWithProgress() throws Exception {
		// The last byte is set to 7 so that a truncated or zero-filled file fails the byte
		// comparison; the body is large enough that a PROGRESS broadcast is expected.
		byte[] body = new byte[3000];
		body[2999] = 7;
		// The download has already finished inside onHandleIntent, so the server can close before
		// the broadcasts are inspected.
		try (TestHttpServer server = new TestHttpServer()) {
			service.onHandleIntent(download(server.serve("/track.mp3", "audio/mpeg", body)));
		}
		List<String> actions = actions();
		assertEquals(FileDownloader.ACTION_DOWNLOADING, actions.get(0));
		assertTrue(actions.contains(FileDownloader.ACTION_PROGRESS));
		assertEquals(FileDownloader.ACTION_DOWNLOADED, actions.get(actions.size() - 1));
		// The final DOWNLOADED broadcast carries the destination path back in its extras.
		assertEquals(target.getAbsolutePath(),
				broadcasts.get(actions.size() - 1).getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertArrayEquals(body, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void reportsAnErrorForAMissingFile() throws Exception {
		try (TestHttpServer server = new TestHttpServer()) {
			// Nothing is registered with serve() for this path, so the fetch fails.
			service.onHandleIntent(download(server.url("/missing.mp3")));
		}
		List<String> actions = actions();
		assertEquals(FileDownloader.ACTION_ERROR, actions.get(actions.size() - 1));
		assertFalse(actions.contains(FileDownloader.ACTION_DOWNLOADED));
		// A failed download must not leave a file at the target path.
		assertFalse(target.exists());
	}

	@Test
	public void aCancelWinsOverTheDownload() throws Exception {
		// The cancel goes only through onStartCommand and carries timestamp 0; the download
		// handled after it must end in CANCELLED and never in DOWNLOADED.
		service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_TIMESTAMP, 0L), 0, 1);
		try (TestHttpServer server = new TestHttpServer()) {
			service.onHandleIntent(download(server.serve("/track.mp3", "audio/mpeg", new byte[10])));
		}
		List<String> actions = actions();
		assertEquals(FileDownloader.ACTION_CANCELLED, actions.get(actions.size() - 1));
		assertFalse(actions.contains(FileDownloader.ACTION_DOWNLOADED));
	}

	@Test
	public void aCancelWithoutExtrasIsReported() {
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
		service.onStartCommand(cancel, 0, 1);
		// The same cancel with no timestamp extra goes through both entry points and must yield
		// exactly one broadcast, CANCELLED.
		service.onHandleIntent(cancel);
		assertEquals(Collections.singletonList(FileDownloader.ACTION_CANCELLED), actions());
	}

	@Test
	public void theDownloadsQueuedBehindACancelStillRun() throws Exception {
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_TIMESTAMP, 0L);
		service.onStartCommand(cancel, 0, 1);
		try (TestHttpServer server = new TestHttpServer()) {
			String uri = server.serve("/track.mp3", "audio/mpeg", new byte[10]);
			service.onHandleIntent(download(uri));
			service.onHandleIntent(cancel);
			// This is checked before the list is cleared: handling the queued cancel intent after
			// the cancelled download must not produce an ERROR.
			assertFalse(actions().contains(FileDownloader.ACTION_ERROR));
			// Clearing drops the earlier outcomes, so the final assertion sees only the second
			// download's broadcasts.
			broadcasts.clear();
			service.onHandleIntent(download(uri));
		}
		List<String> actions = actions();
		assertEquals(FileDownloader.ACTION_DOWNLOADED, actions.get(actions.size() - 1));
	}
}
