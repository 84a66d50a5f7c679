package com.brirenex.lagutherain;

// Displays the track info held by the item itself.

final class ShowTrackInfoRunnable implements Runnable {

	final Audio553024 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio553024 o, AudioItem i) {
		owner = o; item = i;
	}
	
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		
		// Unlike the loading listener, this prepares the dialog before the fields are set and uses
		// only the item's own title and description.
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;	
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Update dialog views, so they'll appear filled in at next call to showDialog.
		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}

}
