package com.brirenex.lagutherain;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio553043$18 implements Runnable {
  final Audio553043 outer;
  final AudioItem item;

  Audio553043$18(Audio553043 audio553043, AudioItem audio) {
    outer = audio553043;
    item = audio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // The wake lock is released and at once taken again, so dialog 2 holds a fresh lock.
    outer.releaseDialogWakeLock();
    outer.acquireDialogWakeLock();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.handlePunctuationAndDatabase();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
