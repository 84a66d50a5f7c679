/*
 * Removes dialog 3, then loads the player's track-info fields before showing dialog 2. Title and
 * description always come from the AudioItem. Artist, album and year come from the metadata, or
 * are set to empty strings when it is null. The shoutcast field is always cleared.
 */
package com.brirenex.lagutherain;

// Fills in and shows the track info dialog once track info arrives.
final class TrackInfoDialogListener implements TrackInfoListener
{
	final Audio553017 audio;
	final AudioItem item;

	TrackInfoDialogListener(final Audio553017 player,
		final AudioItem info)
	{
		this.audio= player;
		this.item= info;
	}

	@Override
	public final void onTrackInfo(final TrackInfo metadata)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle= item.title;

		if(metadata != null)
		{
			audio.trackInfoArtist= metadata.artist;
			audio.trackInfoAlbum= metadata.album;
			audio.trackInfoYear= metadata.year;
		}
		else
		{
			audio.trackInfoArtist= "";
			audio.trackInfoAlbum= "";
			audio.trackInfoYear= "";
		}

		audio.trackInfoShoutcast= "";
		audio.trackInfoDescription= item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo= true;
		// The fields and showingTrackInfo are set before the dialog is prepared.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
