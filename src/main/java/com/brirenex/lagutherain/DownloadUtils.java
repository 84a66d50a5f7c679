package com.brirenex.lagutherain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file.
 */
public final class DownloadUtils {

	/** Told the total size, asked for the buffer size, and told the progress of a download. */
	public interface DownloadProgressListener {
		void setTotalBytes(long bytes);

		int getBufferSize();

		/** Returns true to cancel the download. */
		boolean onProgress(long bytesComplete);
	}

	private DownloadUtils() {
	}

	/**
	 * Fetches uri into file with an HTTP GET. A cancel through the listener deletes the partial
	 * file and returns normally.
	 */
	public static void download(String uri, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadProgressListener listener)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String baseType = contentType.split(";")[0].trim().toLowerCase();
				if (unacceptableMimeTypes.contains(baseType)) {
					throw new IOException("Unacceptable content type " + baseType + ": " + uri);
				}
			}
			listener.setTotalBytes(connection.getContentLength());
			File parent = file.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				throw new IOException("Unable to create folder " + parent);
			}
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[listener.getBufferSize()];
				long total = 0;
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					total += n;
					cancelled = listener.onProgress(total);
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				file.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
