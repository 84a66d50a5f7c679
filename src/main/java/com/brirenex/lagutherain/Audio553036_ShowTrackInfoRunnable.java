package com.brirenex.lagutherain;

final class Audio553036_ShowTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
        audio.removeDialog(3);  // stop "loading"
        audio.clearTrackInfo();
		// This is the same display as the track-info listener but with every track field blank.
		// Here the dialog is readied before the fields are set.
		audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
		audio.infoArtistHeading = "";
		audio.infoArtist = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

	Audio553036_ShowTrackInfoRunnable(Audio553036 paramAudio553036, AudioItem paramAudioItem) {
		super();
		this.audio = paramAudio553036;
		this.item = paramAudioItem;
	}

	final Audio553036 audio;
	final AudioItem item;

} // Audio553036_ShowTrackInfoRunnable
