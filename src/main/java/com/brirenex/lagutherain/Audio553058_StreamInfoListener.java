package com.brirenex.lagutherain;

/**
* Stream listener, to respond when the stream info task finishes
* retrieving track info.
*/
final class Audio553058_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
final Audio553058 this$0;
final AudioItem val$a;

Audio553058_StreamInfoListener(Audio553058 audio, AudioItem item) {
  this$0 = audio;
  val$a = item;
}

@Override
public final void onResult(StreamMetadata currentTrackInfo) {
  this$0.showTrackInfo(val$a, currentTrackInfo);
}

@Override
public final void onError(String url, int errorCode) {
  // Only error codes -3 and -1 record the URL in lastUrl; other errors are ignored.
  if (errorCode == -3 || errorCode == -1) {
    this$0.lastUrl = url;
  }
}
}
