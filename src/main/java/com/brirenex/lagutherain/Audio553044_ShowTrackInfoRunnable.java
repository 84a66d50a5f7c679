/*
 * Runnable for Audio553044 that opens dialog 2 for one AudioItem without any loaded tags, using
 * the item's own title and description.
 */
package com.brirenex.lagutherain;

final class Audio553044_ShowTrackInfoRunnable implements Runnable {
	final Audio553044 this$0;
	final AudioItem val$item;

	Audio553044_ShowTrackInfoRunnable(Audio553044 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Same as the tags-loaded path, but with no tags: artist, album and year are cleared.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		// Unlike the tags-loaded path, the dialog is prepared before the fields are written and
		// before showingTrackInfo is set.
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
