package com.brirenex.lagutherain;

final class Audio553008_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio553008 this$0;
  final AudioItem val$item;

  Audio553008_ShowTrackInfoRunnable(Audio553008 audio553008, AudioItem audioitem)
  {
    this$0 = audio553008;
    val$item = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    // The dialog is readied before the fields are filled. Only the item's title and description
    // are known here, so artist, album, year and shoutcast are blank.
    this$0.prepareTrackInfoDialog();
    Audio553008 audio553008 = this$0;
    String s = val$item.title;
    audio553008.trackInfoTitle = s;
    audio553008 = this$0;
    s = "";
    audio553008.trackInfoArtist = s;
    audio553008 = this$0;
    s = "";
    audio553008.trackInfoAlbum = s;
    audio553008 = this$0;
    s = "";
    audio553008.trackInfoYear = s;
    audio553008 = this$0;
    s = "";
    audio553008.trackInfoShoutcast = s;
    audio553008 = this$0;
    s = val$item.description;
    audio553008.trackInfoDescription = s;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
