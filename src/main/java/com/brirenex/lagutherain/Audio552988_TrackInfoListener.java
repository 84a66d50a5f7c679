package com.brirenex.lagutherain;

final class Audio552988_TrackInfoListener implements TrackInfoListener {
	final Audio552988 owner;
	final AudioItem item;

	Audio552988_TrackInfoListener(Audio552988 audio552988, AudioItem audioitem) {
		owner = audio552988;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Track fields must be set before updateTrackInfoViews and prepareTrackInfoDialog run. A null
		// trackinfo leaves artist, album and year blank.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if(trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
