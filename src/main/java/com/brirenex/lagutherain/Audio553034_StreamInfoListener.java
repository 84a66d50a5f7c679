package com.brirenex.lagutherain;

/**
 * Forwards stream info to the owner and keeps the url for some failure codes.
 */
final class Audio553034_StreamInfoListener implements StreamInfoTask.TrackLoadListener {

    final Audio553034 owner;
    final AudioItem item;

    Audio553034_StreamInfoListener(Audio553034 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int execCode) {
        // Only exec codes -3 and -1 store the url. Any other code leaves the earlier lastBadHtml
        // in place.
        if (execCode == -3 || execCode == -1) {
            owner.lastBadHtml = html;
        }
    }

}
