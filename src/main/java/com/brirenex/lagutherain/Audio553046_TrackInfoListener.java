/*
 * Fills the owner's track info when a lookup for one item ends, then shows dialog 2. Dialog 3 is
 * removed first; title and description come from the item, artist, album and year from the result
 * or empty strings for a null result, and the Shoutcast text is emptied.
 */
package com.brirenex.lagutherain;

final class Audio553046_TrackInfoListener implements TrackInfoListener {
	final Audio553046 owner;
	final AudioItem item;

	Audio553046_TrackInfoListener(Audio553046 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
