/*
 * Runnable that shows dialog 2 for the track in val$track, using only its title and description
 * and setting the other track info fields of this$0 to empty strings.
 */
package com.brirenex.lagutherain;

final class Audio552698_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio552698 this$0;
  final AudioItem val$track;

  Audio552698_ShowTrackInfoRunnable(Audio552698 paramAudio552698, AudioItem paramAudioItem)
  {
    this$0 = paramAudio552698;
    val$track = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 opens.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = val$track.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$track.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
