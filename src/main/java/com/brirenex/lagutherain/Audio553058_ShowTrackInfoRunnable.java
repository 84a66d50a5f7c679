package com.brirenex.lagutherain;

final class Audio553058_ShowTrackInfoRunnable implements Runnable {
final Audio553058 this$0;
final AudioItem val$a;

Audio553058_ShowTrackInfoRunnable(Audio553058 audio, AudioItem item) {
  this$0 = audio;
  val$a = item;
}

/**
 * Shows dialog 2 with only the item's title and description, clearing the other info fields to
 * empty strings.
 */
@Override
public final void run() {
  this$0.removeDialog(3);
  this$0.clearTrackInfo();
  this$0.prepareTrackInfoDialog();
  this$0.trackInfoTitle = val$a.title;
  this$0.trackInfoArtist = "";
  this$0.trackInfoAlbum = "";
  this$0.trackInfoYear = "";
  this$0.trackInfoShoutcast = "";
  this$0.trackInfoDescription = val$a.description;
  this$0.updateTrackInfoViews();
  this$0.showingTrackInfo = true;
  this$0.showDialog(2);
}
}
