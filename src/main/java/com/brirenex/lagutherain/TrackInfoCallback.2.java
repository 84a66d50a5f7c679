/*
 * Fills the owner's track-info fields from a looked-up TrackInfo, using blanks for artist, album
 * and year when it is null, then removes dialog 3 and shows dialog 2.
 */
package com.brirenex.lagutherain;

final class TrackInfoCallback implements TrackInfoListener {
	final private Audio553025 owner;
	final private AudioItem track;
	
	TrackInfoCallback(Audio553025 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = track.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, since a TrackInfo carries no such value.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
