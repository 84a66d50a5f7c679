/*
 * Passes each StreamInfoTask outcome for one AudioItem back to its Audio552988, where metadata
 * reaches showTrackInfo with that item and an error may store its url in lastBadHtml.
 */
package com.brirenex.lagutherain;

final class Audio552988_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
	final Audio552988 owner;
	final AudioItem item;

	Audio552988_StreamInfoListener(Audio552988 audio552988, AudioItem audioitem) {
		owner = audio552988;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata loadresult) {
		owner.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the url. Other errors are dropped.
		if(i == -3 || i == -1)owner.lastBadHtml = s;
	}
}
