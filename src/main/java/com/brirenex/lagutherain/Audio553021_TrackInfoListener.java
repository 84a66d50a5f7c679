/*
 * Listener that fills the track-info fields of its Audio553021 from a TrackInfo result and the
 * item it was built with, then opens dialog 2 in place of dialog 3.
 */
package com.brirenex.lagutherain;

final class Audio553021_TrackInfoListener implements TrackInfoListener {
	final Audio553021 audio;
	final AudioItem item;
	Audio553021_TrackInfoListener(Audio553021 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * All fields are set before showDialog(2), so the dialog shows this item's values.
	 */
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than values from
		// an earlier track.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
