package com.brirenex.lagutherain;

final class Audio552701_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
    final /* synthetic */ Audio552701 owner;
    final /* synthetic */ AudioItem item;

    Audio552701_StreamInfoListener(Audio552701 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int whichTry) {
        // Only tries -3 and -1 store their url. A later match overwrites an earlier one.
        if (whichTry == -3 || whichTry == -1) {
            owner.lastBadHtml = url;
        }
    }
}
