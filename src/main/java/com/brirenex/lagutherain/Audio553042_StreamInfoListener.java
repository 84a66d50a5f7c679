/*
 * Forwards a StreamInfoTask result with its AudioItem to Audio553042.showTrackInfo. On error it
 * stores the url in lastTrackInfoUrl only for reasons -3 and -1.
 */
package com.brirenex.lagutherain;

final class Audio553042_StreamInfoListener implements StreamInfoTask.TrackLoadListener {

    final AudioItem item;
    final Audio553042 this$0;

    Audio553042_StreamInfoListener(final Audio553042 this$0, final AudioItem item) {

        super();
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata metadata) {
        this$0.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int reason) {
        // Any other reason leaves lastTrackInfoUrl unchanged.
        if (reason == -3 || reason == -1) {
            this$0.lastTrackInfoUrl = url;
        }
    }

}
