package com.brirenex.lagutherain;

final class Audio552998_StreamInfoListener
  implements StreamInfoTask.TrackLoadListener
{
  final Audio552998 activity;
  final AudioItem item;

  Audio552998_StreamInfoListener(Audio552998 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the failed url. All other codes are ignored.
    if ((code == -3) || (code == -1))
      activity.lastFailedUrl = url;
  }
}
