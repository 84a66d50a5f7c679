package com.brirenex.lagutherain;

final class Audio552697_StreamInfoListener implements StreamInfoTask.TrackLoadListener
{
    final Audio552697 audio;
    final AudioItem item;

    Audio552697_StreamInfoListener(Audio552697 audio552697, AudioItem audioitem)
    {
        audio = audio552697;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int result)
    {
        // Only result codes -3 and -1 keep the url on lastBadHtml; other errors are dropped.
        if(result == -3 || result == -1)
            audio.lastBadHtml = html;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
    	audio.showTrackInfo(item, metadata);
    }
}
