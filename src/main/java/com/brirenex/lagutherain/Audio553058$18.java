package com.brirenex.lagutherain;

final class Audio553058$18 implements Runnable {
final Audio553058 this$0;
final AudioItem val$a;

Audio553058$18(Audio553058 audio, AudioItem item) {
  this$0 = audio;
  val$a = item;
}

/**
 * Shows dialog 2 with only the item's name and description, clearing the other info fields to
 * empty strings.
 */
@Override
public final void run() {
  this$0.removeDialog(3);
  Audio553058.access$5300(this$0);
  Audio553058.access$5500(this$0);
  this$0.infoName = val$a.name;
  this$0.infoTitle = "";
  this$0.infoArtist = "";
  this$0.infoAlbum = "";
  this$0.infoComment = "";
  this$0.infoDescription = val$a.description;
  Audio553058.access$5100(this$0);
  this$0.showingTrackInfo = true;
  this$0.showDialog(2);
}
}
