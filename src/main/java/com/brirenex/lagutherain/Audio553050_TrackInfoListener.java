/*
 * Fills the Audio553050 track-info fields when a TrackInfo lookup for one captured item finishes.
 * Artist, album and year come from the TrackInfo, or become empty strings when it is null. Title
 * and description always come from the item. The views are then updated and dialog 2 is shown.
 */
package com.brirenex.lagutherain;

final class Audio553050_TrackInfoListener
	implements TrackInfoListener
{

	final Audio553050 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared in both branches.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Called after the fields and views are filled here, whereas
		// Audio553050_ShowTrackInfoRunnable calls it before filling them.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	Audio553050_TrackInfoListener(Audio553050 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
}
