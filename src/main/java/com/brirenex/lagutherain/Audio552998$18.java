package com.brirenex.lagutherain;

final class Audio552998$18
  implements Runnable
{
  final Audio552998 activity;
  final AudioItem item;

  Audio552998$18(Audio552998 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fills the same fields as a null TrackInfo in Audio552998$17, but here access$5500 runs
    // before the fields are set.
    activity.removeDialog(3);
    Audio552998.access$5300(activity);

    Audio552998.access$5500(activity);

    activity.trackInfoTitle = item.title;

    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";

    activity.trackInfoComment = "";

    activity.trackInfoLocation = item.location;

    Audio552998.access$5100(activity);

    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
