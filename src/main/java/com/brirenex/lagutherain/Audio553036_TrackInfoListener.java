package com.brirenex.lagutherain;

final class Audio553036_TrackInfoListener implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);  // stop "loading"
        audio.clearTrackInfo();
        audio.infoTitle = item.title;
        // With no track info, artist, album and year are cleared so that values from an earlier
        // track are not shown.
        // The owner keeps the artist in infoArtistHeading and the album in infoArtist.
        if (trackInfo != null) {
            audio.infoArtistHeading = trackInfo.artist;
            audio.infoArtist = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtistHeading = "";
            audio.infoArtist = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // The dialog is readied after clearTrackInfo, once the fields have been displayed.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

	Audio553036_TrackInfoListener(Audio553036 paramAudio553036, AudioItem paramAudioItem) {
		super();
		this.audio = paramAudio553036;
		this.item = paramAudioItem;
	}

	final Audio553036 audio;
	final AudioItem item;

} // Audio553036_TrackInfoListener
