package com.brirenex.lagutherain;

final class Audio553036$17 implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);  // stop "loading"
        audio.stopInfoTimers();
        audio.infoTitle = item.title;
        // With no track info, artist, album and year are cleared so that values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.displayInfo();
        audio.showingTrackInfo = true;
        // The timer is restarted after stopInfoTimers, once the fields have been displayed.
        audio.startInfoTimer();
        audio.showDialog(2);
    }

	Audio553036$17(Audio553036 paramAudio553036, AudioItem paramAudioItem) {
		super();
		this.audio = paramAudio553036;
		this.item = paramAudioItem;
	}

	final Audio553036 audio;
	final AudioItem item;

} // Audio553036$17
