/*
 * Opens the activity's track info dialog with only the item's title and description, blanking
 * artist, album, year and the shoutcast text. Dialog 3 is removed first, and
 * prepareTrackInfoDialog runs before the fields are filled.
 */
package com.brirenex.lagutherain;

final class Audio553021_ShowTrackInfoRunnable implements Runnable {
	final Audio553021 audio;
	final AudioItem item;
	Audio553021_ShowTrackInfoRunnable(Audio553021 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
