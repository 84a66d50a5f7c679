/*
 * Hands one AudioItem's stream-metadata lookup outcome back to the Audio552997 activity: a result
 * goes to showTrackInfo with the item, an error may record the url.
 */
package com.brirenex.lagutherain;

final class Audio552997_StreamInfoListener implements StreamInfoTask.TrackLoadListener
{
    final Audio552997 activity;
    final AudioItem val$theItem;

    Audio552997_StreamInfoListener(Audio552997 audio, AudioItem audioitem)
    {
        activity = audio;
        val$theItem = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Remember the url for these error codes
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    @Override
    public final void onResult(StreamMetadata loadresult)
    {
        activity.showTrackInfo(val$theItem, loadresult);
    }
}
