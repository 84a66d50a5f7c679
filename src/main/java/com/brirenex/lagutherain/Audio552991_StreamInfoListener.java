/*
 * Passes a loaded StreamMetadata with the stored item to the owner's showTrackInfo; errors are not
 * shown, only recorded in lastBadHtml for some codes.
 */
package com.brirenex.lagutherain;

final class Audio552991_StreamInfoListener
	implements StreamInfoTask.TrackLoadListener
{
	final Audio552991 audio;
	final AudioItem item;
	
	Audio552991_StreamInfoListener(final Audio552991 outer, final AudioItem item)
	{
		this.audio = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamMetadata result)
	{
		this.audio.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String status, int index)
	{
		// keep the text for the error codes -3 and -1
		if (index == -3 || index == -1)
		{
			// Each matching error replaces the previous text.
			this.audio.lastBadHtml = status;
		}
	}
}
