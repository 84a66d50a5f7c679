/*
 * Callback for one AudioItem that, once Audio553044's lookup returns, closes dialog 3, fills the
 * owner's trackInfo fields with the item's title and description plus any tags, and opens dialog
 * 2.
 */
package com.brirenex.lagutherain;

final class Audio553044_TrackInfoListener implements TrackInfoListener {
	final Audio553044 this$0;
	final AudioItem val$item;

	Audio553044_TrackInfoListener(Audio553044 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tags) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		// When no tags arrive, the fields are blanked so they never keep values from an earlier
		// track.
		if (tags != null) {
			this.this$0.trackInfoArtist = tags.artist;
			this.this$0.trackInfoAlbum = tags.album;
			this.this$0.trackInfoYear = tags.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// trackInfoShoutcast is always emptied here, whether or not tags arrived.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		// The flag is set before prepareTrackInfoDialog and showDialog(2) run.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
