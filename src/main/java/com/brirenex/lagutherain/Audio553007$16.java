package com.brirenex.lagutherain;

final class Audio553007$16 implements StreamMetadataFetcher.TrackLoadListener {
    Audio553007$16(Audio553007 audio553007, AudioItem audioItem) {
        owner = audio553007;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata streamMetadata) {
        Audio553007.showTrackInfo(owner, item, streamMetadata);
    }

    @Override
    public final void onTrackError(String playlistHtml, int errorCode) {
        // The page text is kept only for codes -3 and -1. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = playlistHtml;
        }
    }
    
    final Audio553007 owner;
    final AudioItem item;
}
