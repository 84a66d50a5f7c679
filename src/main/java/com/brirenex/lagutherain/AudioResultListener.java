package com.brirenex.lagutherain;

/**
 * A StreamInfoTask listener that passes results for an item back to the activity
 */
final class AudioResultListener implements StreamInfoTask.TrackLoadListener {
    final Audio553056 audio;
    final AudioItem item;

    AudioResultListener(Audio553056 thisAudio, AudioItem thisItem) {
        audio = thisAudio;
        item = thisItem;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        // Forwards the result together with the item this listener was created for, so each item
        // needs its own listener.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errCode) {
        // Only these two error codes record the URL in lastBadHtml. Any other error is ignored.
        if (errCode == -3 || errCode == -1) {
            audio.lastBadHtml = url;
        }

    }
}
