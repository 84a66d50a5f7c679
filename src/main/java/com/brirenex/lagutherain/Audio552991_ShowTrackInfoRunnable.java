package com.brirenex.lagutherain;

/**
 * Opens dialog 2 with only the item's title and description; every other field is blank.
 */
final class Audio552991_ShowTrackInfoRunnable
	implements Runnable
{
	final Audio552991 audio;
	final AudioItem item;
	
	Audio552991_ShowTrackInfoRunnable(final Audio552991 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// dialog 3 shows the track info loading, dialog 2 the track info
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		// The dialog is readied to open at the top before the fields change.
		this.audio.prepareTrackInfoDialog();

		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
