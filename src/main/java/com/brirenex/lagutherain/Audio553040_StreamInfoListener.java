package com.brirenex.lagutherain;

final class Audio553040_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
  final Audio553040 audio;
  final AudioItem item;

  Audio553040_StreamInfoListener(Audio553040 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata result) {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code) {
    // Only error codes -3 and -1 keep the url, and other errors are dropped.
    if ((code == -3) || (code == -1)) this.audio.lastBadHtml = html;
  }
}
