/*
 * Passes a StreamInfoTask track result back to its owner: metadata is shown for the stored item,
 * and error codes -1 or -3 record the failing URL on the owner.
 */
package com.brirenex.lagutherain;

// Receives the download result for a track's info.

final class TrackResultListener implements StreamInfoTask.TrackLoadListener {
	
	final Audio553024 owner;
	final AudioItem item;

	TrackResultListener(Audio553024 o, AudioItem i) {
		owner = o; item = i;
	}
	
	@Override
	public final void onResult(StreamMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int httpResponseCode) {
		if (httpResponseCode == -3
				|| httpResponseCode == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
