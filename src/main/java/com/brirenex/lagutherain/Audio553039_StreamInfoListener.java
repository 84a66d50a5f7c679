package com.brirenex.lagutherain;

final class Audio553039_StreamInfoListener
implements StreamInfoTask.TrackLoadListener {
    final /* synthetic */ AudioItem val$aItem;
    final /* synthetic */ Audio553039 this$0;

    Audio553039_StreamInfoListener(Audio553039 audio553039, AudioItem audioItem) {
        this.this$0 = audio553039;
        this.val$aItem = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata loadResult) {
        this.this$0.showTrackInfo(this.val$aItem, loadResult);
    }

    @Override
    public final void onError(String string, int n) {
        // Only error codes -3 and -1 keep the url in lastBadHtml. Other codes leave it
        // unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = string;
        }
    }
}
