/*
 * Applies a TrackInfo result for one AudioItem to the Audio552998 activity. The progress dialog 3
 * is removed and any pending lookup cleared. The title and description come from the item, and the
 * artist, album and year come from the result, or are empty strings when it is null. The views are
 * then refreshed and dialog 2 is shown.
 */
package com.brirenex.lagutherain;

final class Audio552998_TrackInfoListener
  implements TrackInfoListener
{
  final Audio552998 activity;
  final AudioItem item;

  Audio552998_TrackInfoListener(Audio552998 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    // The shoutcast field is always blank on this path.
    activity.trackInfoShoutcast = "";

    activity.trackInfoDescription = item.description;

    activity.updateTrackInfoViews();

    activity.showingTrackInfo = true;

    activity.prepareTrackInfoDialog();

    activity.showDialog(2);
  }
}
