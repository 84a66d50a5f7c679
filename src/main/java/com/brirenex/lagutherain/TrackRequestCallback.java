package com.brirenex.lagutherain;

/**
 * Receives the result of a track request and remembers the URL on failure codes
 */
final class TrackRequestCallback implements StreamInfoTask.TrackLoadListener {

  private final Audio553004 audio;
  private final AudioItem item;

  TrackRequestCallback(Audio553004 audio,
      AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata result) {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int statusCode) {
    // Only codes -3 and -1 are remembered. Any other error code leaves lastBadUrl unchanged.
    if (statusCode == -3
        || statusCode == -1) {
      // Register failing URL 
      audio.lastBadUrl = url;
    }
  }
}
