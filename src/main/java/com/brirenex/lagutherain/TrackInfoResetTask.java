/*
 * Runnable that clears and re-prepares the owner's track info, takes title and description from
 * the audio item, leaves every other field empty, refreshes the views and replaces dialog 3 with
 * dialog 2.
 */
package com.brirenex.lagutherain;

final class TrackInfoResetTask implements Runnable {

	final Audio553032 owner;
	final AudioItem audioItem;


	TrackInfoResetTask(Audio553032 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}


	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}


}
