/*
 * Carries one stream info request's outcome back to the audio screen: a result goes to
 * showTrackInfo together with the stored track, and some errors leave their text in lastBadHtml.
 */
package com.brirenex.lagutherain;

final class Audio552698_StreamInfoListener
  implements StreamInfoTask.TrackLoadListener
{
  final Audio552698 this$0;
  final AudioItem val$track;

  Audio552698_StreamInfoListener(Audio552698 paramAudio552698, AudioItem paramAudioItem)
  {
    this$0 = paramAudio552698;
    val$track = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the url. Any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lastBadHtml = paramString;
    }
  }

  @Override
  public final void onResult(StreamMetadata paramStreamMetadata)
  {
    this$0.showTrackInfo(val$track, paramStreamMetadata);
  }
}
