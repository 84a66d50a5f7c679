package com.brirenex.lagutherain;

final class TrackInfoLoadListener implements StreamInfoTask.TrackLoadListener {
	final private Audio553025 owner;
	final private AudioItem track;
	
	TrackInfoLoadListener(Audio553025 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onResult(StreamMetadata streamInfo) {
		owner.showTrackInfo(track, streamInfo);
	}

	@Override
	public final void onError(String url, int httpStatusCode) {
		// Only codes -3 and -1 store the url in lastBad7Html; other codes leave it
		// unchanged.
		if (httpStatusCode == -3 || httpStatusCode == -1) {
			owner.lastBad7Html = url;
		}	
	}
}
