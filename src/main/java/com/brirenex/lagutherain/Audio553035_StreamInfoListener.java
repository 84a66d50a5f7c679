/*
 * Bridges a StreamInfoTask load back to Audio553035 for one AudioItem: a result goes to
 * owner.showTrackInfo, and an error may store its string in owner.lastBadHtml.
 */
package com.brirenex.lagutherain;

final class Audio553035_StreamInfoListener
    implements StreamInfoTask.TrackLoadListener
{

    Audio553035_StreamInfoListener(Audio553035 audio553035, AudioItem audioitem)
    {
        owner = audio553035;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 keep the url in owner.lastBadHtml; -2 and every other code are
        // ignored.
        switch (i)
        {
        case -2:
        default:
            break;

        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onResult(StreamMetadata loadresult)
    {
    	// The item passed on is the one captured at construction, not anything read from the
    	// result.
    	owner.showTrackInfo(item, loadresult);
    }

    private final Audio553035 owner;
    private final AudioItem item;
}
