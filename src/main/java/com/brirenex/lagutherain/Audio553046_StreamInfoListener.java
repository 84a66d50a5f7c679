/*
 * Routes a stream metadata lookup for one item: a result goes to the owner's showTrackInfo, and an
 * error with code -3 or -1 keeps its response text in lastCheckedHtml.
 */
package com.brirenex.lagutherain;

final class Audio553046_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
	final Audio553046 owner;
	final AudioItem item;

	Audio553046_StreamInfoListener(Audio553046 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String response, int code) {
		if (code == -3 || code == -1) {
			this.owner.lastCheckedHtml = response;
		}

	}
}
