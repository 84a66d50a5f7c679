package com.brirenex.lagutherain;

/**
 * Listener for track loading errors and track metadata loading
 */
final class Audio553006$16 implements StreamMetadataReader.TrackLoadListener
{
	final Audio553006 audio;
	final AudioItem val$item;

	Audio553006$16(Audio553006 audio, AudioItem audioitem)
	{
		this.audio = audio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackLoaded(StreamMetadata streammetadata)
	{
		Audio553006.access$3300(audio, val$item, streammetadata);
	}

	@Override
	public final void onTrackError(String url, int errorCode)
	{
		// Only error codes -3 and -1 record the URL; other codes leave lastBadUrl unchanged.
		if (errorCode == -3 || errorCode == -1)
			audio.lastBadUrl = url;
	}
}
