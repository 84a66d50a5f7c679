package com.brirenex.lagutherain;

final class Audio552988_ShowTrackInfoRunnable implements Runnable {
	final Audio552988 owner;
	final AudioItem item;

	Audio552988_ShowTrackInfoRunnable(Audio552988 audio552988, AudioItem audioitem) {
		owner = audio552988;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description. Unlike the listener version,
		// prepareTrackInfoDialog runs before the fields are set.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
