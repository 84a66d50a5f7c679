/*
 * Runnable that shows dialog 2 for one item using only the item itself: its title and description
 * are copied, while artist, album, year and Shoutcast text are set empty. It removes dialog 3 and
 * calls clearTrackInfo before filling anything.
 */
package com.brirenex.lagutherain;

final class Audio553046_ShowTrackInfoRunnable implements Runnable {
	final Audio553046 owner;
	final AudioItem item;

	Audio553046_ShowTrackInfoRunnable(Audio553046 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		// prepareTrackInfoDialog runs before the fields are filled here, while
		// Audio553046_TrackInfoListener runs it afterwards.
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
