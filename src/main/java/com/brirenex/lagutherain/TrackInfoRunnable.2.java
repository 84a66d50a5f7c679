/*
 * Shows the track-info dialog for a track using only its title and description, blanking artist,
 * album, year and shoutcast, and swapping dialog 3 for dialog 2.
 */
package com.brirenex.lagutherain;

final class TrackInfoRunnable implements Runnable {
	final private Audio553025 owner;
	final private AudioItem track;
	
	TrackInfoRunnable(Audio553025 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
