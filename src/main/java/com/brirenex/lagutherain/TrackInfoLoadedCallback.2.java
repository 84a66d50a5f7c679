package com.brirenex.lagutherain;

final class TrackInfoLoadedCallback implements TrackInfoListener
{
	final Audio553051 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio553051 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null trackInfo still shows the dialog, with the title and description and with artist,
	 * album and year empty. All fields are set and the views updated before showDialog(2).
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
