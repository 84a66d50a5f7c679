/*
 * When run, removes dialog 3, clears the owner's track info and readies the dialog, then fills
 * only title and description from the item, blanks the other four fields, refreshes the views,
 * marks track info as showing and shows dialog 2.
 */
package com.brirenex.lagutherain;

/**
 * Shows the track info dialog without any metadata
 */
final class Audio553006_ShowTrackInfoRunnable implements Runnable
{
	final Audio553006 audio;
	final AudioItem item;

	Audio553006_ShowTrackInfoRunnable(Audio553006 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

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
