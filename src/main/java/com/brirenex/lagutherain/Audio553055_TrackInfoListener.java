package com.brirenex.lagutherain;

/**
 * Shows the track info dialog for one item once its looked-up information arrives.
 */
final class Audio553055_TrackInfoListener implements TrackInfoListener {
	
    private final Audio553055 owner;
    
	/**
	 * The item being looked up.
	 */
	private final AudioItem item;
	
	Audio553055_TrackInfoListener(Audio553055 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills the track info values and shows the track info dialog.
	 * @param trackInfo the retrieved track information, or {@code null}.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		
		owner.trackTitle = item.title;
		if(trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			// Without track info these are blanked, so values from an earlier item are not shown.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
        owner.showDialog(2);
	}
}
