/*
 * Passes loaded stream metadata and the stored item to Audio553032.showTrackInfo, and keeps the
 * response body in owner.lastHtml only for response codes -3 and -1.
 */
package com.brirenex.lagutherain;

final class TrackInfoLoadListener implements StreamMetadataLoader.TrackLoadListener {

	final Audio553032 owner;
	final AudioItem audioItem;


	TrackInfoLoadListener(Audio553032 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}


	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		Audio553032.showTrackInfo(owner, audioItem, metadata);
	}


	@Override
	public final void onResponse(String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			owner.lastHtml = html;
		}
	}

}
