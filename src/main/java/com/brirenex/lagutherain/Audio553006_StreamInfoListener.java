package com.brirenex.lagutherain;

/**
 * Listener for track loading errors and track metadata loading
 */
final class Audio553006_StreamInfoListener implements StreamInfoTask.TrackLoadListener
{
	final Audio553006 audio;
	final AudioItem val$item;

	Audio553006_StreamInfoListener(Audio553006 audio, AudioItem audioitem)
	{
		this.audio = audio;
		val$item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata streammetadata)
	{
		audio.showTrackInfo(val$item, streammetadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 record the URL; other codes leave lastFailedUrl unchanged.
		if (errorCode == -3 || errorCode == -1)
			audio.lastFailedUrl = url;
	}
}
