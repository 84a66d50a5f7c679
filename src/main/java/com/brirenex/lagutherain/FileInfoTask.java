package com.brirenex.lagutherain;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track file, given its path or http(s) URL. */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	public FileInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (URLUtil.isNetworkUrl(paths[0])) {
				retriever.setDataSource(paths[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(paths[0]);
			}
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
