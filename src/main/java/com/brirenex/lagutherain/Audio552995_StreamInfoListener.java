package com.brirenex.lagutherain;

final class Audio552995_StreamInfoListener
    implements StreamInfoTask.TrackLoadListener
{

    final Audio552995 this$0;
    final AudioItem val$item;

    Audio552995_StreamInfoListener(Audio552995 audio552995, AudioItem audio)
    {
        this$0 = audio552995;
        val$item = audio;
    }

    @Override
    public final void onError(String url, int status)
    {
        // Only statuses -3 and -1 keep the url on this$0.lastErrorHtml; other statuses leave
        // it as it was.
        if(status == -3 || status == -1)
            this$0.lastErrorHtml = url;
    }

    @Override
    public final void onResult(StreamMetadata stream)
    {
        this$0.showTrackInfo(val$item, stream);
    }
}
