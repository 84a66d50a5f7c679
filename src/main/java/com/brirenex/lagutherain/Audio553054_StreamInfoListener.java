package com.brirenex.lagutherain;

/**
 * Binds a stream-info callback to one activity and one track.
 */
final class Audio553054_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
    final Audio553054 activity;
    final AudioItem item;

    Audio553054_StreamInfoListener(Audio553054 mainActivity, AudioItem albumTrack) {
        activity = mainActivity;
        item = albumTrack;
    }

    // Implements StreamInfoTask.TrackLoadListener.onResult(StreamMetadata).
    @Override
    public final void onResult(StreamMetadata result) {
        activity.showTrackInfo(item, result);
    }

    // Implements StreamInfoTask.TrackLoadListener.onError(String, int).
    @Override
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 keep the url. Other codes are dropped
        // and nothing is shown to the user.
        if (error == -3 || error == -1)
            activity.lastBadHtml = url;
    }
}
