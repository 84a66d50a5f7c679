package com.brirenex.lagutherain;

/**
 * Listener for the asynchronous track load result of an {@link AudioItem}.
 */
final class TrackLoadCallback implements
		Downloader.ResultListener {
	private final Audio553015 audio;
	private final AudioItem resource;
	TrackLoadCallback(Audio553015 audio, AudioItem resource) {
		this.audio = audio;
		this.resource = resource;
	}

	@Override
	/**
	 * Passes the load result for the track on to the activity.
	 */
	public final void onResult(LoadResult r) {
		// Passes the result on unchanged, together with the AudioItem this callback was created
		// for.
		audio.presentTrackInfo(resource, r);
	}

	@Override
	/**
	 * Keeps the error text for the status codes -3 and -1.
	 * @param rootCause The error text.
	 * @param status The status code.
	 */
	public void onError(String rootCause, int status) {
		// Remember the error text
		if (status == -3 || status==-1) {
			// Other status codes leave lastFailedHtml unchanged.
			audio.lastFailedHtml = rootCause;
		}
	}
}
