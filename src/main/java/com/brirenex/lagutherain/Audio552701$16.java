package com.brirenex.lagutherain;

final class TrackLoadHandler implements StreamInfoTask.TrackLoadListener {
    final /* synthetic */ Audio552701 owner;
    final /* synthetic */ AudioItem item;

    TrackLoadHandler(Audio552701 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata metadata) {
        this.owner.updateTrackInfoAndShow(item, metadata);
    }

    @Override
    public final void onBadHtml(String htmlContent, int whichTry) {
        // Only tries -3 and -1 store their HTML. A later match overwrites an earlier one.
        if (whichTry == -3 || whichTry == -1) {
            owner.lastBadHtml = htmlContent;
        }
    }
}
