package com.brirenex.lagutherain;

final class Audio552995$16
    implements MenuHandler.TrackLoadListener
{

    final Audio552995 this$0;
    final AudioItem val$item;

    Audio552995$16(Audio552995 audio552995, AudioItem audio)
    {
        this$0 = audio552995;
        val$item = audio;
    }

    @Override
    public final void onTrackError(String lastHtml, int status)
    {
        // Only statuses -3 and -1 keep the returned html on this$0.lastHtml; other statuses leave
        // it as it was.
        if(status == -3 || status == -1)
            this$0.lastHtml = lastHtml;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata stream)
    {
        this$0.showTrackInfo(val$item, stream);
    }
}
