/*
 * Routes the outcome of a stream info load for one captured item back to this$0. A result goes to
 * showTrackInfo with that item, and an error goes to onError.
 */
package com.brirenex.lagutherain;

final class Audio553008_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
  final Audio553008 this$0;
  final AudioItem val$item;

  Audio553008_StreamInfoListener(Audio553008 audio553008, AudioItem audioitem)
  {
    this$0 = audio553008;
    val$item = audioitem;
  }

  @Override
  public final void onResult(StreamMetadata streammetadata)
  {
    this$0.showTrackInfo(val$item, streammetadata);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 record the URI; any other code leaves lastFailedUri unchanged.
    if (i == -3 || i == -1)
      this$0.lastFailedUri = s;
  }
}
