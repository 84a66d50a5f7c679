/*
 * Binds one Audio553059 activity and one item to a stream info lookup, passing each result on to
 * showTrackInfo.
 */
package com.brirenex.lagutherain;

final class Audio553059_StreamInfoListener implements StreamInfoTask.TrackLoadListener {

    final Audio553059 audio;

    final AudioItem item;

    Audio553059_StreamInfoListener(Audio553059 Audio553059, AudioItem audioitem) {
        audio = Audio553059;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata) {
        // The item is the one given at construction, so the metadata is always shown against the
        // track this listener was made for.
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
