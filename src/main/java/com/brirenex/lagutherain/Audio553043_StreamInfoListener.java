/*
 * Routes a stream metadata lookup for one item to the owner: a result goes to showTrackInfo
 * together with the item, and an error records its text in lastBadHtml only for the codes tested
 * below.
 */
package com.brirenex.lagutherain;

final class Audio553043_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
  final Audio553043 outer;
  final AudioItem item;

  Audio553043_StreamInfoListener(Audio553043 audio553043, AudioItem audio) {
    outer = audio553043;
    item = audio;
  }

  @Override
  public final void onResult(StreamMetadata metadata) {
    outer.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String html, int responseCode) {
    // Keep the returned text for these two error codes.
    if (responseCode == -3 ||
        responseCode == -1) {
      outer.lastBadHtml = html;
    }
  }
}
