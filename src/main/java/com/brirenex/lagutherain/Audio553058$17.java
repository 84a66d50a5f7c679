package com.brirenex.lagutherain;

final class Audio553058$17 implements TrackInfoCallback {
final Audio553058 this$0;
final AudioItem val$a;

Audio553058$17(Audio553058 audio, AudioItem item) {
  this$0 = audio;
  val$a = item;
}

/**
 * A null info still opens dialog 2, with empty title, artist and album; name and description
 * always come from the item.
 */
@Override
public final void onTrackInfo(TrackInfo info) {
  this$0.removeDialog(3);
  Audio553058.access$5300(this$0);
  this$0.infoName = val$a.name;
  if (info != null) {
    this$0.infoTitle = info.title;
    this$0.infoArtist = info.artist;
    this$0.infoAlbum = info.album;
  } else {
    this$0.infoTitle = "";
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
  }
  this$0.infoComment = "";
  this$0.infoDescription = val$a.description;
  Audio553058.access$5100(this$0);
  this$0.showingTrackInfo = true;
  Audio553058.access$5500(this$0);
  this$0.showDialog(2);
}
}
