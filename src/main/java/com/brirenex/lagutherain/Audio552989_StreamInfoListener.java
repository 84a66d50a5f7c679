/*
 * Passes stream-metadata results to the owner's showTrackInfo for the captured item, and stores
 * the text that comes with certain errors in the owner's lastHtml.
 */
package com.brirenex.lagutherain;

final class Audio552989_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
    final Audio552989 this$0;
    final AudioItem val$item;

    Audio552989_StreamInfoListener(final Audio552989 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(final StreamMetadata loadResult) {
        this.this$0.showTrackInfo(this.val$item, loadResult);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only these two codes keep the url. All other errors are ignored.
        if (code == -3 || code == -1) {
            // A later -3 or -1 error overwrites the text saved by an earlier one.
            this.this$0.lastHtml = html;
        }
    }
}
