package com.brirenex.lagutherain;

/**
 * Passes the stream information of an item on to the activity and keeps the
 * text reported with certain errors.
 */
final class Audio553055_StreamInfoListener implements StreamInfoTask.TrackLoadListener {

	private final Audio553055 owner;
	
	/**
	 * The item being looked up.
	 */
	private final AudioItem item;

	Audio553055_StreamInfoListener(Audio553055 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Hands the retrieved information over to the activity.
	 */
	@Override
	public final void onResult(StreamMetadata streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	/**
	 * Other error codes are ignored, which leaves any earlier lastBadHtml in place.
	 */
	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the reported text.
		if((error == -3)
				|| (error == -1)) {
			owner.lastBadHtml = html;
			
		}
	}
}
