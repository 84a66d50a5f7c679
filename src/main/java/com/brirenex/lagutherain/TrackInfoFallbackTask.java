package com.brirenex.lagutherain;

final class TrackInfoFallbackTask implements Runnable
{
	final Audio553051 audio;
	final AudioItem item;

	TrackInfoFallbackTask(Audio553051 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Same display as TrackInfoLoadedCallback with no info, except that the dialog is readied
	 * before the fields are set.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
