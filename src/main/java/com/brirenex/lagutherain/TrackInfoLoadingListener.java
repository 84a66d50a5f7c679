package com.brirenex.lagutherain;

// Displays track info once it is available.

final class TrackInfoLoadingListener implements TrackInfoListener {

	final Audio553024 owner;
	final AudioItem item;
	
	TrackInfoLoadingListener(Audio553024 o, AudioItem i) {
		owner = o; item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo r) {
		
		// Dialog 3 is removed before dialog 2 is filled and shown.
		owner.removeDialog(3);
		
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (r != null) {
			owner.trackInfoArtist = r.artist;
			owner.trackInfoAlbum = r.album;
			owner.trackInfoYear = r.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// Update dialog views, so they'll appear filled in at next call to showDialog.
		owner.updateTrackInfoViews();
					
		// Set before showDialog so the dialog is created in the track-info state.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
