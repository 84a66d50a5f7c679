package com.brirenex.lagutherain;

// Gestiona la información de la pista
final class Audio553010_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
    Audio553010_StreamInfoListener(Audio553010 audio553010, AudioItem audioItem) {
        this.owner = audio553010;
        this.item = audioItem;
    }

    final Audio553010 owner;
    final AudioItem item;

    @Override
    public final void onResult(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int type) {
        // Only types -3 and -1 record the URL; other types leave lastErrorHtml unchanged.
        if (type == -3 || type == -1) {
            owner.lastErrorHtml = url;
        }
    }
}
