package com.brirenex.lagutherain;

/**
 * Listener for when metadata is loaded.
 */
final class Audio553006$17 implements TrackInfoListener
{
	final Audio553006 audio;
	final AudioItem item;

	Audio553006$17(Audio553006 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadataReady(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown so both are not on screen at once.
		audio.removeDialog(3);
		Audio553006.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		}
		else
		{
			// With no metadata these are blanked, so the dialog shows no artist, album or year
			// left over from an earlier track.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared on this path, even when metadata is present.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio553006.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio553006.access$5500(audio);
		audio.showDialog(2);
	}
}
