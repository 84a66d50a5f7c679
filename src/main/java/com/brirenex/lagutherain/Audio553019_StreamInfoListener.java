/*
 * Listener for a StreamInfoTask load of one item. A result goes, with that item, to
 * Audio553019.showTrackInfo, and some failures record the url.
 */
package com.brirenex.lagutherain;

final class Audio553019_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
    final Audio553019 activity;
    final AudioItem item;

    Audio553019_StreamInfoListener(Audio553019 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only error codes -3 and -1 keep the url; all other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            // Each stored url replaces the one kept before.
            activity.lastBadHtml = error;
        }
    }
}
