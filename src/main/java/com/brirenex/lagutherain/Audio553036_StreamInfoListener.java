package com.brirenex.lagutherain;

final class Audio553036_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
   // Show track info
    @Override
    public final void onResult(StreamMetadata loadResult) {
		// Passes the item captured at construction along with the result.
		audio.showTrackInfo(item, loadResult);
    }	
   // Remember the url of a failed request
    @Override
    public final void onError(String html, int httpCode) {
        // Only error codes -3 and -1 keep the url. Other codes leave lastFailedHtml
        // unchanged.
        if (httpCode == -3 || httpCode == -1) audio.lastFailedHtml = html;
    }

	Audio553036_StreamInfoListener(Audio553036 paramAudio553036, AudioItem paramAudioItem) {
		super();
		this.audio = paramAudio553036;
		this.item = paramAudioItem;
	}

	final Audio553036 audio;
	final AudioItem item;

} // Audio553036_StreamInfoListener
