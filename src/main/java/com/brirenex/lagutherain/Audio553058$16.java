package com.brirenex.lagutherain;

/**
* TrackInfo listener, to respond when the track info loader finishes
* retrieving track info.
*/
final class Audio553058$16 implements TrackInfoLoader.TrackInfoListener {
final Audio553058 this$0;
final AudioItem val$a;

Audio553058$16(Audio553058 audio, AudioItem item) {
  this$0 = audio;
  val$a = item;
}

@Override
public final void onTrackInfoLoaded(StreamMetadata currentTrackInfo) {
  Audio553058.access$3300(this$0, val$a, currentTrackInfo);
}

@Override
public final void onTrackInfoError(String url, int errorCode) {
  // Only error codes -3 and -1 record the URL in lastUrl; other errors are ignored.
  if (errorCode == -3 || errorCode == -1) {
    this$0.lastUrl = url;
  }
}
}
