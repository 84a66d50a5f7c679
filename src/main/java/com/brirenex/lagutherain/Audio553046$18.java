package com.brirenex.lagutherain;

final class Audio553046$18 implements Runnable {
	final Audio553046 owner;
	final AudioItem item;

	Audio553046$18(Audio553046 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This shows the track dialog with only the item's title and description and blanks the
		// other fields.
		this.owner.removeDialog(3);
		Audio553046.resetTrackInfo(this.owner);
		// prepareTrackInfo runs before the fields are filled here, while $17 runs it afterwards.
		Audio553046.prepareTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio553046.applyTrackInfo(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
