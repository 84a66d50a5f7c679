/*
 * Receives the outcome of a stream metadata lookup for one item. A result is handed to the owner's
 * showTrackInfo together with the item; an error stores its text in lastBadHtml when the code is
 * -3 or -1, and any other code is ignored.
 */
package com.brirenex.lagutherain;

final class Audio553052_StreamInfoListener implements com.brirenex.lagutherain.StreamInfoTask.TrackLoadListener {
	final Audio553052 this$0;
	final com.brirenex.lagutherain.AudioItem val$item;

	Audio553052_StreamInfoListener(com.brirenex.lagutherain.Audio553052 paramActivity, com.brirenex.lagutherain.AudioItem paramAudioItem) {
		this$0 = paramActivity;
		val$item = paramAudioItem;
	}

	@Override
	public final void onResult(com.brirenex.lagutherain.StreamMetadata paramStreamMetadata) {
		this$0.showTrackInfo(val$item, paramStreamMetadata);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Keep the response text for these error codes
		if ((paramInt == -3) || (paramInt == -1))
			this$0.lastBadHtml = paramString;
	}
}
