package com.brirenex.lagutherain;

final class Audio552698$17
  implements TrackInfoListener
{
  final Audio552698 this$0;
  final AudioItem val$track;

  Audio552698$17(Audio552698 paramAudio552698, AudioItem paramAudioItem)
  {
    this$0 = paramAudio552698;
    val$track = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.resetTrackInfoState();
    this$0.trackTitle = val$track.title;
    // A null track info leaves artist, album and genre empty. Title and description always come
    // from the track.
    if (paramTrackInfo != null)
    {
      this$0.trackArtist = paramTrackInfo.artist;
      this$0.trackAlbum = paramTrackInfo.album;
      this$0.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackDescription = val$track.description;
    this$0.refreshTrackInfoViews();
    // Set before the dialog is prepared and shown.
    this$0.trackInfoReady = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
