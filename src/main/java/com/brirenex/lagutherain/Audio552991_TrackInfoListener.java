/*
 * Receives a track info lookup result for one AudioItem, loads it into the Audio552991 activity's
 * trackInfo fields and then opens dialog 2. The item gives title and description, the TrackInfo
 * gives artist, album and year, and the shoutcast field is emptied in every case.
 */
package com.brirenex.lagutherain;

final class Audio552991_TrackInfoListener
	implements TrackInfoListener
{
	final Audio552991 audio;
	final AudioItem item;
	
	Audio552991_TrackInfoListener(final Audio552991 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// dialog 3 shows the track info loading, dialog 2 the track info
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings instead of null.
		if (info != null)
		{
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
