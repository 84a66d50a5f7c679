/*
 * Handles the end of a track info lookup for one item: removes dialog 3, calls clearTrackInfo,
 * fills the owner's trackInfo fields and shows dialog 2. The item gives title and description; the
 * result gives artist, album and year, which are empty strings when it is null, and the Shoutcast
 * text is emptied in both cases.
 */
package com.brirenex.lagutherain;

final class Audio553045_TrackInfoListener implements TrackInfoListener {
	final Audio553045 this$0;
	final AudioItem val$item;

	Audio553045_TrackInfoListener(Audio553045 paramAudio, AudioItem paramAudioItem) {
		this.this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (paramTrackInfo != null) {
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			this.this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
