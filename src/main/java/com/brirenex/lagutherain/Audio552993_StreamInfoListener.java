package com.brirenex.lagutherain;

final class Audio552993_StreamInfoListener implements StreamInfoTask.TrackLoadListener {

    final Audio552993 owner;
    final AudioItem track;

    Audio552993_StreamInfoListener(Audio552993 owner,
                   AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        // Hands the loaded result for this listener's track to the owner.
        owner.showTrackInfo(track, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url, and each one overwrites the previous value. Other
        // error codes are ignored.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = url;
        }
    }
}
