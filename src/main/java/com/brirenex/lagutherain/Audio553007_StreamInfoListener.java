/*
 * Hands the outcome of a stream info load for one item back to the owner: a result goes to
 * showTrackInfo, and an error may record the url.
 */
package com.brirenex.lagutherain;

final class Audio553007_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
    Audio553007_StreamInfoListener(Audio553007 audio553007, AudioItem audioItem) {
        owner = audio553007;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        // The item captured at construction goes with the metadata, so the owner fills the dialog
        // for the right track.
        owner.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // The url is kept only for codes -3 and -1. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.mLastBadHtml = url;
        }
    }
    
    final Audio553007 owner;
    final AudioItem item;
}
