package com.brirenex.lagutherain;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio553043_ShowTrackInfoRunnable implements Runnable {
  final Audio553043 outer;
  final AudioItem item;

  Audio553043_ShowTrackInfoRunnable(Audio553043 audio553043, AudioItem audio) {
    outer = audio553043;
    item = audio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // The finished fetch is forgotten and the dialog readied to open at the top.
    outer.clearTrackInfo();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
