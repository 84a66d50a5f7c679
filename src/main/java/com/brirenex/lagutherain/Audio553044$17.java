package com.brirenex.lagutherain;

final class Audio553044$17 implements TrackTagsListener {
	final Audio553044 this$0;
	final AudioItem val$item;

	Audio553044$17(Audio553044 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTagsLoaded(TrackTags tags) {
		this.this$0.removeDialog(3);
		Audio553044.access$5300(this.this$0);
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
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio553044.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio553044.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
