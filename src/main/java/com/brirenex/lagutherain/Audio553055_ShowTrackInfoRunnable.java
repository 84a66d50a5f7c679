package com.brirenex.lagutherain;

final class Audio553055_ShowTrackInfoRunnable implements Runnable {
	private final Audio553055 owner;
	
	/**
	 * The item to show the information of.
	 */
	private final AudioItem item;
	
	Audio553055_ShowTrackInfoRunnable(Audio553055 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Shows the track info dialog with only the item's own title and
	 * description.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, so both are never open together.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		// The fields are filled before the views are updated and the dialog is shown.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
