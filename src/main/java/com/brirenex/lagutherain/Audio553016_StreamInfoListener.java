/*
 * Receives the outcome of a stream info request for one AudioItem. A result is passed, together
 * with that item, to the activity's showTrackInfo. A failure shows nothing to the user and at most
 * records the failed URL, under the codes noted below.
 */
package com.brirenex.lagutherain;

final class Audio553016_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
    final Audio553016 audio;
    final AudioItem item;

    Audio553016_StreamInfoListener(Audio553016 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        this.audio.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String urlString, int result) {
        // Only -3 and -1 set lastBad7Html. Other codes leave the previous value unchanged.
        switch (result) {
            case -3:
            case -1:
                this.audio.lastBad7Html = urlString;
                break;
            default:
                break;
        }
    }
}
