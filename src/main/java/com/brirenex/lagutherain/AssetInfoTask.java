package com.brirenex.lagutherain;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track; closes the descriptor it is given. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor fd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to do with it
			}
			try {
				fd.close();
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
