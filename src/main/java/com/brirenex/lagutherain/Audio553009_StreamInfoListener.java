package com.brirenex.lagutherain;

/**
 * Passes loaded metadata for item to the activity. Errors -3 and -1 keep the url in
 * lastBadHtml.
 */
final class Audio553009_StreamInfoListener implements StreamInfoTask.TrackLoadListener {

    @Override
	public final void onResult(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
	public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    Audio553009_StreamInfoListener(Audio553009 audio553009, AudioItem audioitem)
    {
        activity = audio553009;
        item = audioitem;
    }

    final Audio553009 activity;
    final AudioItem item;
}
