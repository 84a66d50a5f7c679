package com.brirenex.lagutherain;

final class Audio553058_TrackInfoListener implements TrackInfoListener {
final Audio553058 this$0;
final AudioItem val$a;

Audio553058_TrackInfoListener(Audio553058 audio, AudioItem item) {
  this$0 = audio;
  val$a = item;
}

/**
 * A null info still opens dialog 2, with empty artist, album and year; title and description
 * always come from the item.
 */
@Override
public final void onTrackInfo(TrackInfo info) {
  this$0.removeDialog(3);
  this$0.clearTrackInfo();
  this$0.trackInfoTitle = val$a.title;
  if (info != null) {
    this$0.trackInfoArtist = info.artist;
    this$0.trackInfoAlbum = info.album;
    this$0.trackInfoYear = info.year;
  } else {
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
  }
  this$0.trackInfoShoutcast = "";
  this$0.trackInfoDescription = val$a.description;
  this$0.updateTrackInfoViews();
  this$0.showingTrackInfo = true;
  this$0.prepareTrackInfoDialog();
  this$0.showDialog(2);
}
}
