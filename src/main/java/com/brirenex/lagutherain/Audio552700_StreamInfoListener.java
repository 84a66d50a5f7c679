package com.brirenex.lagutherain;

/**
 * Listener tied to one AudioItem, which is handed back with the metadata.
 */
final class Audio552700_StreamInfoListener
        implements StreamInfoTask.TrackLoadListener
{

    Audio552700_StreamInfoListener(Audio552700 audio552700, AudioItem audioitem)
    {
        outer = audio552700;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        // keep the url for these result codes
        if (code == -3 || code == -1)
        {
            // Other codes drop the url and leave lastHtml as it was.
            outer.lastHtml = html;
            return;
        } else
        {
            return;
        }
    }

    @Override
    public final void onResult(StreamMetadata streammetadata)
    {
        outer.showTrackInfo(item, streammetadata);
    }

    final Audio552700 outer;
    final  AudioItem item;
}
