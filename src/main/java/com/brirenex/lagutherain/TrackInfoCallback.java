package com.brirenex.lagutherain;

final class TrackInfoCallback implements TrackInfoListener {
	private final Audio553015 audio;
	private final AudioItem resource;
	TrackInfoCallback(Audio553015 audio, AudioItem resource) {
		this.audio = audio;
		this.resource = resource;
	}

	@Override
	/**
	 * Shows the track info dialog, with empty artist, album and year
	 * when no track info was found.
	 */
	public final void onTrackInfo(TrackInfo i) {
		// Hide preceding dialog
        audio.removeDialog(3);

        // Reset track info views
        audio.clearTrackInfoViews();

    	// Prepare track info for display
        audio.trackInfoTitle = resource.title;
        // A null TrackInfo means no info was found. The fields are blanked rather than kept from
        // an earlier track.
        if (i != null) {
            audio.trackInfoArtist = i.artist;
            audio.trackInfoAlbum = i.album;
            audio.trackInfoYear = i.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank here. Title and description come from the AudioItem,
        // not from the lookup.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = resource.description;

        // Display track info
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.hideTrackInfoPanel();
        audio.showDialog(2);
	}
}
