/*
 * Receives a stream metadata lookup for one item. onResult hands it with the item to the owner's
 * showTrackInfo; onError stores the message in the owner's lastErrorHtml when the code is -3 or -1
 * and otherwise does nothing.
 */
package com.brirenex.lagutherain;

final class Audio553049_StreamInfoListener implements StreamInfoTask.TrackLoadListener
{
    final Audio553049 activity;
    final AudioItem track;

    Audio553049_StreamInfoListener(Audio553049 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onResult(StreamMetadata result)
    {
        this.activity.showTrackInfo(this.track, result);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only these error codes keep their message.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastErrorHtml = message;
        }
    }
}
