/*
 * Passes the outcome of a stream-metadata lookup for one AudioItem back to the Audio552999
 * activity. onResult forwards the metadata, together with the item it was started for, to
 * showTrackInfo. onError only records the failing url and never touches the dialogs.
 */
package com.brirenex.lagutherain;

final class Audio552999_StreamInfoListener
implements StreamInfoTask.TrackLoadListener {
    final Audio552999 this$0;
    final AudioItem val$item;

    Audio552999_StreamInfoListener(Audio552999 audio552999, AudioItem audioItem) {
        this.this$0 = audio552999;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the url in lastBadHtml. All other codes are
        // ignored.
        if (errorCode != -3) {
            if (errorCode != -1) {
                return;
            }
        }
        this.this$0.lastBadHtml = url;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }
}
