package com.brirenex.lagutherain;

/**
 * Forwards metadata for the item it was created with and records the page for some load statuses.
 */
final class Audio553011$16 implements StreamInfoTask.TrackLoadListener {
    final AudioItem item;
    final Audio553011 outer;

    Audio553011$16(Audio553011 audio553011, AudioItem audioitem) {
        outer = audio553011;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        outer.handleStreamMetadata(item, metadata);
    }

    @Override
    public final void onLoadStatus(String Html, int status) {
        // Only statuses -3 and -1 store the page; other statuses leave the previous lastBadHtml.
        if (status == -3 || status == -1)
            outer.lastBadHtml = Html;
    }
}
