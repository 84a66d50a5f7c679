/*
 * Forwards a StreamInfoTask's outcome for one item to Audio553057.showTrackInfo, and keeps the url
 * on some failures.
 */
package com.brirenex.lagutherain;

final class Audio553057_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
	final Audio553057 outer;
	final AudioItem item;
	
	Audio553057_StreamInfoListener(Audio553057 paramAudio553057, AudioItem item) {
		this.outer = paramAudio553057;
		this.item=item;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String error, int error_code) {
		// The error parameter holds the url. It is kept for -1 and -3; -2, interrupted or timed
		// out, is ignored.
		if ( error_code == -3 || error_code == -1) {
			outer.lastBadHtml = error;
		}
	}// END: onError
	
}// END: Implementation -- Audio553057_StreamInfoListener
