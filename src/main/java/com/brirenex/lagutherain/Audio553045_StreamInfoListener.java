/*
 * Passes the outcome of a StreamInfoTask for one AudioItem to its Audio553045. onResult hands
 * showTrackInfo the metadata with the item captured at construction, so the result is paired with
 * the item the fetch was started for.
 */
package com.brirenex.lagutherain;

final class Audio553045_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
	final Audio553045 this$0;
	final AudioItem val$item;

	Audio553045_StreamInfoListener(Audio553045 paramAudio, AudioItem paramAudioItem) {
		this.this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onResult(StreamMetadata paramLoadResult) {
		this.this$0.showTrackInfo(this.val$item, paramLoadResult);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 record the string. Other error codes are ignored.
		if ((paramInt == -3)
				|| (paramInt == -1))
			this.this$0.lastBadHtml = paramString;
	}
}
