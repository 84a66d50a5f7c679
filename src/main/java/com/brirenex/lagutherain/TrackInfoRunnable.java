package com.brirenex.lagutherain;

// Shows the track info dialog with only the item's own title and description.
final class TrackInfoRunnable implements Runnable
{
	final Audio553017 audio;
	final AudioItem item;

	TrackInfoRunnable(final Audio553017 audio, final AudioItem info)
	{
		this.audio= audio;
		this.item= info;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Unlike TrackInfoDialogListener, this readies the dialog before the fields are set
		// and before showingTrackInfo becomes true.
		audio.prepareTrackInfoDialog();
		
		audio.trackInfoTitle= item.title;
		audio.trackInfoArtist= "";
		audio.trackInfoAlbum= "";
		audio.trackInfoYear= "";
		audio.trackInfoShoutcast= "";
		audio.trackInfoDescription= item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo= true;
		audio.showDialog(2);
	}
}
