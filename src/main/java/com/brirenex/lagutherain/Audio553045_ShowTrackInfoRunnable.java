/*
 * Writes one captured AudioItem's title and description into the Audio553045 track-info fields and
 * shows dialog 2. clearTrackInfo and prepareTrackInfoDialog run before the fields are set, and
 * updateTrackInfoViews runs before showDialog(2), so the views already hold these values when the
 * dialog is shown.
 */
package com.brirenex.lagutherain;

final class Audio553045_ShowTrackInfoRunnable implements Runnable {
	final Audio553045 this$0;
	final AudioItem val$item;

	Audio553045_ShowTrackInfoRunnable(Audio553045 paramAudio, AudioItem paramAudioItem) {
		this.this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 from the item alone, with artist, album, year and shoutcast cleared.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
