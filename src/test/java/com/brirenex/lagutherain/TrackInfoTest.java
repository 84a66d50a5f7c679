/*
 * Runs StreamInfoTask, AssetInfoTask and FileInfoTask on local inputs and records what each one
 * reports through one Recorder that implements both listener interfaces. StreamInfoTask gets a
 * stream URL on a TestHttpServer that serves only /7.html. The tests show it parses a
 * comma-separated BODY, reports -3 for a page that is not a status page and -1 when nothing
 * listens. The asset and file tasks read tags given to ShadowMediaMetadataRetriever, and tags that
 * were not added come back as empty strings.
 */
package com.brirenex.lagutherain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private static final class Recorder implements StreamInfoTask.TrackLoadListener, TrackInfoListener {
		/**
		 * Each error is stored as "url code", so a test can compare the whole list as one string.
		 */
		final List<String> errors = new ArrayList<>();
		StreamMetadata metadata;
		TrackInfo info;

		@Override
		public void onResult(StreamMetadata metadata) {
			this.metadata = metadata;
		}

		@Override
		public void onError(String url, int code) {
			errors.add(url + " " + code);
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			this.info = info;
		}
	}

	/**
	 * Waits on get for the background work, then drains the main looper so the result reaches the
	 * listener.
	 */
	@SafeVarargs
	private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamInfoReadsTheStatusPageOfTheStreamServer() throws Exception {
		Recorder recorder = new Recorder();
		try (TestHttpServer server = new TestHttpServer()) {
			server.serve("/7.html", "text/html",
					"<html><head></head><BODY>12,1,40,100,9,128,Artist - Song, live</BODY></html>");
			// The request URL path is /;stream.mp3, but only /7.html is served, so the task must
			// derive the status page from the server address.
			run(new StreamInfoTask(recorder), server.url("/;stream.mp3"));
		}
		StreamMetadata m = recorder.metadata;
		assertEquals("[]", recorder.errors.toString());
		assertEquals(1, m.status);
		assertEquals(12, m.currentListeners);
		assertEquals(9, m.uniqueListeners);
		assertEquals(40, m.peakListeners);
		assertEquals(100, m.maxListeners);
		assertEquals(128, m.bitrate);
		assertEquals("Artist - Song, live", m.getSongTitle());
	}

	@Test
	public void streamInfoReportsAPageThatIsNotAStatusPage() throws Exception {
		Recorder recorder = new Recorder();
		String url;
		try (TestHttpServer server = new TestHttpServer()) {
			server.serve("/7.html", "text/html", "<html><body>Welcome to the server</body></html>");
			url = server.url("/stream");
			run(new StreamInfoTask(recorder), url);
		}
		// Code -3 is reported with the URL as given, and metadata is the shared empty instance,
		// checked by identity.
		assertEquals("[" + url + " -3]", recorder.errors.toString());
		assertSame(StreamMetadata.empty(), recorder.metadata);
	}

	@Test
	public void streamInfoReportsAnUnreachableServer() throws Exception {
		Recorder recorder = new Recorder();
		String url;
		// The server is closed before the task runs, so the connection fails and -1 is reported.
		try (TestHttpServer server = new TestHttpServer()) {
			url = server.url("/stream");
		}
		run(new StreamInfoTask(recorder), url);
		assertEquals("[" + url + " -1]", recorder.errors.toString());
		assertSame(StreamMetadata.empty(), recorder.metadata);
	}

	@Test
	public void assetInfoReadsTheTagsOfAnAsset() throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/silence.wav");
		// The shadow keys metadata by data source, so the descriptor, offset and length must be
		// the same ones the task uses.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Silence");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		Recorder recorder = new Recorder();
		run(new AssetInfoTask(recorder), fd);
		assertEquals("Silence", recorder.info.title);
		// Tags that were not added come back as empty strings.
		assertEquals("", recorder.info.artist);
		assertEquals("", recorder.info.album);
		assertEquals("2016", recorder.info.year);
	}

	@Test
	public void fileInfoReadsTheTagsOfAFileAndNullWhenItHasNone() throws Exception {
		String path = "/sdcard/Music/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		Recorder recorder = new Recorder();
		run(new FileInfoTask(recorder), path);
		assertEquals("Artist", recorder.info.artist);
		assertEquals("Album", recorder.info.album);
		assertEquals("", recorder.info.title);

		// A URL with no metadata registered yields null info, which overwrites the earlier result
		// in the shared recorder.
		run(new FileInfoTask(recorder), "http://127.0.0.1/untagged.mp3");
		assertNull(recorder.info);
	}
}
