package com.brirenex.lagutherain;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio553050$18
	implements Runnable
{

	final Audio553050 owner;
	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio553050.access$5300(owner);
		Audio553050.access$5500(owner);
		owner.trackInfoTitle = item.title;
		// Resetting these fields keeps an earlier track's values out of the dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio553050.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio553050$18(Audio553050 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
}
