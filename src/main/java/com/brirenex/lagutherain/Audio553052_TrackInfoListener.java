/*
 * Handles a finished track info lookup for one item: removes dialog 3, calls clearTrackInfo, fills
 * the owner's trackInfo fields, updates the views and shows dialog 2. Title and description come
 * from the item; artist, album and year from the result, or empty strings when it is null; the
 * Shoutcast text is emptied.
 */
package com.brirenex.lagutherain;

final class Audio553052_TrackInfoListener
    implements com.brirenex.lagutherain.TrackInfoListener {
	final Audio553052 this$0;
	final com.brirenex.lagutherain.AudioItem val$item;

	Audio553052_TrackInfoListener(com.brirenex.lagutherain.Audio553052 paramActivity, com.brirenex.lagutherain.AudioItem paramAudioItem) {
		this$0 = paramActivity;
		val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(com.brirenex.lagutherain.TrackInfo paramTrackInfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (paramTrackInfo != null) {
			this$0.trackInfoArtist = paramTrackInfo.artist;
			this$0.trackInfoAlbum = paramTrackInfo.album;
			this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
