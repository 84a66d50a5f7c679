/*
 * Routes a stream metadata lookup for one item: a result goes to the owner's showTrackInfo, while
 * an error keeps its message in lastErrorHtml only for codes -3 and -1.
 */
package com.brirenex.lagutherain;

final class Audio553050_StreamInfoListener
	implements StreamInfoTask.TrackLoadListener
{

	final Audio553050 owner;
	final AudioItem item;

	Audio553050_StreamInfoListener(Audio553050 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onError(String message, int code)
	{
		if (code == -3 || code == -1)
		{
			owner.lastErrorHtml = message;
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}
}
