package com.brirenex.lagutherain;

// Receives the result of an audio metadata fetch.
final class AudioItemLoadCallback implements StreamInfoTask.TrackLoadListener
{
	final Audio553017 audio;
	final AudioItem item;

	AudioItemLoadCallback(final Audio553017 audio, final AudioItem info)
	{
		this.audio= audio;
		this.item= info;
	}

	@Override
	public final void onResult(final StreamMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String url,
		final int errorCode)
	{
		// Only error codes -3 and -1 keep the url in lastBadHtml. Other failures are
		// dropped.
		if(errorCode == -3 || errorCode == -1)
		{
			audio.lastBadHtml = url;
		}
	}
}
