package com.brirenex.lagutherain;

final class Audio552998_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio552998 activity;
  final AudioItem item;

  Audio552998_ShowTrackInfoRunnable(Audio552998 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fills the same fields as a null TrackInfo in Audio552998_TrackInfoListener, but here
    // prepareTrackInfoDialog runs before the fields are set.
    activity.removeDialog(3);
    activity.clearTrackInfo();

    activity.prepareTrackInfoDialog();

    activity.trackInfoTitle = item.title;

    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";

    activity.trackInfoShoutcast = "";

    activity.trackInfoDescription = item.description;

    activity.updateTrackInfoViews();

    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
