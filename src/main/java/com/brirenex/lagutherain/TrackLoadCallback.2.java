package com.brirenex.lagutherain;

/**
 * Forwards HttpRequest results for one item to Audio553051.
 */
final class TrackLoadCallback implements HttpRequest.ResultListener
{
	final Audio553051 audio;
	final AudioItem item;

	TrackLoadCallback(Audio553051 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(LoadResult loadResults)
	{
		audio.onLoadFinished(item, loadResults);
	}

	@Override
	public final void onLoadError(String html, int errCode)
	{
		// Only these two codes keep the html in lastBadHtml. All other codes are dropped.
		switch (errCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
