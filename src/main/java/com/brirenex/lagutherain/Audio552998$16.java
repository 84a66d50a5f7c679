package com.brirenex.lagutherain;

final class Audio552998$16
  implements TrackLoader.TrackLoadListener
{
  final Audio552998 activity;
  final AudioItem item;

  Audio552998$16(Audio552998 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(StreamMetadata metadata) {
    Audio552998.access$3300(activity, item, metadata);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 update the status message. All other codes are ignored.
    if ((code == -3) || (code == -1))
      activity.statusMessage = message;
  }
}
