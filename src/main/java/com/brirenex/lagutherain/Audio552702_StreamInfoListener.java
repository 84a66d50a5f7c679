/*
 * Hands the result of a StreamInfoTask load for one AudioItem back to its Audio552702, where
 * metadata goes to showTrackInfo and some failures store their url in lastUrl.
 */
package com.brirenex.lagutherain;

final class Audio552702_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
    final Audio552702 this$0;
    final AudioItem val$item;

    Audio552702_StreamInfoListener(Audio552702 occ, AudioItem audioItem) {
        this.this$0 = occ;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String url, int result) {
        // Only results -3 and -1 record the url; other status codes are ignored.
        if (-3 == result || -1 == result) {
            // A later matching error overwrites an earlier stored url.
            this.this$0.lastUrl = url;
        }
    }
}
