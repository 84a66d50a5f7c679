package com.brirenex.lagutherain;

final class Audio553021_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
	final Audio553021 audio;
	final AudioItem item;
	Audio553021_StreamInfoListener(Audio553021 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override public final void onResult(StreamMetadata result) {
		audio.showTrackInfo(item, result);
	}

	/**
	 * Only codes -3 and -1 keep the url in lastBadHtml. Every other code is ignored.
	 */
	@Override public final void onError(String error, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = error;
		}
	}
}
