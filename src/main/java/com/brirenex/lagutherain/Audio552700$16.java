package com.brirenex.lagutherain;

/**
 * Listener tied to one AudioItem, which is handed back with the metadata.
 */
final class Audio552700$16
        implements StreamInfoTask.TrackLoadListener
{

    Audio552700$16(Audio552700 audio552700, AudioItem audioitem)
    {
        outer = audio552700;
        item = audioitem;
    }

    @Override
    public final void onResponse(String html, int code)
    {
        // keep the response text for these result codes
        if (code == -3 || code == -1)
        {
            // Other codes drop the text and leave lastHtml as it was.
            outer.lastHtml = html;
            return;
        } else
        {
            return;
        }
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata)
    {
        Audio552700.access$3300(outer, item, streammetadata);
    }

    final Audio552700 outer;
    final  AudioItem item;
}
