/*
 * Receives the looked-up TrackInfo for one item and writes it into the owner's shared track info
 * fields, then shows dialog 2. Title and description always come from the item, and shoutcast is
 * always blank.
 */
package com.brirenex.lagutherain;

/**
 * Listener for when metadata is loaded.
 */
final class Audio553006_TrackInfoListener implements TrackInfoListener
{
	final Audio553006 audio;
	final AudioItem item;

	Audio553006_TrackInfoListener(Audio553006 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still leads to the dialog, with artist, album and year set to empty
		// strings.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		}
		else
		{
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
