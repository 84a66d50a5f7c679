/*
 * Routes a stream metadata lookup for one item: results go to the owner's showTrackInfo, and
 * errors with code -3 or -1 store their text in lastStatusHtml, while other codes change nothing.
 */
package com.brirenex.lagutherain;

final class Audio553044_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
	final Audio553044 this$0;
	final AudioItem val$item;

	Audio553044_StreamInfoListener(Audio553044 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
	}

	@Override
	public final void onError(String statusHtml, int code) {
		if ((code == -3) || (code == -1))
			this.this$0.lastStatusHtml = statusHtml;
	}
}
