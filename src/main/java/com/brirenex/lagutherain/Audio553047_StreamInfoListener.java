/*
 * Routes a stream metadata lookup for one item: onResult passes it to the owner's showTrackInfo,
 * and onError stores the text in lastHtml only for codes -3 and -1.
 */
package com.brirenex.lagutherain;

final class Audio553047_StreamInfoListener
	implements StreamInfoTask.TrackLoadListener
{
	Audio553047_StreamInfoListener(Audio553047 paramAudio553047, AudioItem paramAudioItem)
	{
		outer = paramAudio553047;
		item = paramAudioItem;
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			outer.lastHtml = s;
		}
	}

	@Override
	public final void onResult(StreamMetadata loadresult)
	{
		outer.showTrackInfo(item, loadresult);
	}

	private final Audio553047 outer;
	private final AudioItem item;
}
