/*
 * Fills the owner's track-info fields from parsed metadata, using empty artist, album and year
 * when none arrived, always takes title and description from the audio item, then swaps dialog 3
 * for dialog 2.
 */
package com.brirenex.lagutherain;

final class TrackInfoDialogListener implements TrackInfoListener {

	final Audio553032 owner;
	final AudioItem audioItem;


	TrackInfoDialogListener(Audio553032 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo parsedMetadata) {
		owner.removeDialog(3);
		Audio553032.resetTrackInfo(owner);
		owner.trackInfoTitle = audioItem.title;
		if (parsedMetadata != null) {
			owner.trackInfoArtist = parsedMetadata.artist;
			owner.trackInfoAlbum = parsedMetadata.album;
			owner.trackInfoYear = parsedMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Audio553032.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio553032.hideTrackInfo(owner);
		owner.showDialog(2);
	}


}
