package com.brirenex.lagutherain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a live (Shoutcast) stream from the 7.html page of its server. The page's
 * body is one comma-separated line: current listeners, status, peak, max, unique listeners,
 * bitrate, song title.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {

	/** Gets the result of a StreamInfoTask on the UI thread. */
	public interface TrackLoadListener {

		/** The stream's status; StreamMetadata.empty() after a failure. */
		void onResult(StreamMetadata metadata);

		/**
		 * Called before onResult when the query failed. code: -1 no status page (connection
		 * or I/O failure, HTTP status other than 200), -2 interrupted or timed out, -3 the
		 * response is not a status page. url is the url the task was executed with.
		 */
		void onError(String url, int code);
	}

	private static final int NO_STATUS_PAGE = -1;
	private static final int INTERRUPTED = -2;
	private static final int NOT_A_STATUS_PAGE = -3;
	private static final int TIMEOUT = 10000;

	private final TrackLoadListener listener;
	private String url;
	private int errorCode;

	public StreamInfoTask(TrackLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = NO_STATUS_PAGE;
					return null;
				}
				StreamMetadata metadata = parse(read(connection.getInputStream()));
				if (metadata == null) {
					errorCode = NOT_A_STATUS_PAGE;
				}
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (InterruptedIOException e) {
			errorCode = INTERRUPTED;
		} catch (IOException e) {
			errorCode = NO_STATUS_PAGE;
		}
		return null;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (metadata == null) {
			listener.onError(url, errorCode);
			metadata = StreamMetadata.empty();
		}
		listener.onResult(metadata);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** The status line inside the page's body, or null when the page has none. */
	private static StreamMetadata parse(String html) {
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			return null;
		}
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length != 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamMetadata(numbers[1], numbers[0], numbers[2], numbers[3], numbers[4],
				numbers[5], fields[6].trim());
	}
}
