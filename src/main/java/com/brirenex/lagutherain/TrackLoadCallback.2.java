package com.brirenex.lagutherain;

/**
 * Forwards StreamInfoTask results for one item to Audio553051.
 */
final class TrackLoadCallback implements StreamInfoTask.TrackLoadListener
{
	final Audio553051 audio;
	final AudioItem item;

	TrackLoadCallback(Audio553051 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errCode)
	{
		// Only these two codes keep the url in lastBadHtml. All other codes are dropped.
		switch (errCode) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
