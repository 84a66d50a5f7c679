/*
 * Runnable that replaces dialog 3 with dialog 2, filling the activity's track info fields with
 * only the item's title and description.
 */
package com.brirenex.lagutherain;

final class TrackInfoUpdater implements Runnable {
	private final Audio553015 audio;
	private final AudioItem resource;
	TrackInfoUpdater(Audio553015 audio, AudioItem resource) {
		this.audio = audio;
		this.resource = resource;
	}

	@Override
	public final void run() {
    	// Hide preceding dialog
    	audio.removeDialog(3);

        // Show the track info with title and description only
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = resource.title;
    	// Artist, album, year and shoutcast are set to empty strings, so the dialog shows no such
    	// details for this item.
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = resource.description;
        audio.updateTrackInfoViews();
    	audio.showingTrackInfo = true;
    	audio.showDialog(2);
	}
}
