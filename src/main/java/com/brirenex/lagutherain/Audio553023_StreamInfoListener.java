package com.brirenex.lagutherain;

final class Audio553023_StreamInfoListener
        implements StreamInfoTask.TrackLoadListener
{

    Audio553023_StreamInfoListener(Audio553023 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        this$0.showTrackInfo(val$item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 keep the url in lastBadHtml. Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.lastBadHtml = html;
        }
    }

    final Audio553023 this$0;
    final AudioItem val$item;

}
