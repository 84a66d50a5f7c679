/*
 * Listener for a stream-info load on Audio553013: a result is passed with the item to
 * showTrackInfo, and some error codes record the string in lastBadHtml.
 */
package com.brirenex.lagutherain;

final class Audio553013_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
    final Audio553013 activity;
    final AudioItem item;

    Audio553013_StreamInfoListener(Audio553013 activity2, AudioItem audioItem) {
        this.activity = activity2;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        this.activity.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String str, int reason) {
        // Only these two codes store the url in lastBadHtml. Other errors are ignored.
        if (reason == -3 || reason == -1) {
            // Later matching errors overwrite the earlier value.
            this.activity.lastBadHtml = str;
        }
    }
}
