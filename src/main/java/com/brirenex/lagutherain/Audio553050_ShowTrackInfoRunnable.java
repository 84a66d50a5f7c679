/*
 * Runnable that removes dialog 3, calls clearTrackInfo and prepareTrackInfoDialog, then shows
 * dialog 2 with the item's own title and description and empty artist, album, year and Shoutcast
 * text.
 */
package com.brirenex.lagutherain;

final class Audio553050_ShowTrackInfoRunnable
	implements Runnable
{

	final Audio553050 owner;
	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio553050_ShowTrackInfoRunnable(Audio553050 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
}
