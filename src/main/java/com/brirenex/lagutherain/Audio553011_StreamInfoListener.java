package com.brirenex.lagutherain;

/**
 * Forwards metadata for the item it was created with and records the url for some error codes.
 */
final class Audio553011_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
    final AudioItem item;
    final Audio553011 outer;

    Audio553011_StreamInfoListener(Audio553011 audio553011, AudioItem audioitem) {
        outer = audio553011;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String Html, int status) {
        // Only codes -3 and -1 store the url; other codes leave the previous lastBadHtml.
        if (status == -3 || status == -1)
            outer.lastBadHtml = Html;
    }
}
