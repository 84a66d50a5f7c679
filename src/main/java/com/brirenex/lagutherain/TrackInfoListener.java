package com.brirenex.lagutherain;

/** Receives the tags AssetInfoTask or FileInfoTask read. */
public interface TrackInfoListener {

	/** info is null when the track has no tags or they could not be read. */
	void onTrackInfo(TrackInfo info);
}
