/*
 * Listener that turns a tag lookup for val$track into the track info dialog: it removes dialog 3,
 * fills the fields of this$0 from the track and the info, marks showingTrackInfo and opens dialog
 * 2.
 */
package com.brirenex.lagutherain;

final class Audio552698_TrackInfoListener
  implements TrackInfoListener
{
  final Audio552698 this$0;
  final AudioItem val$track;

  Audio552698_TrackInfoListener(Audio552698 paramAudio552698, AudioItem paramAudioItem)
  {
    this$0 = paramAudio552698;
    val$track = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle = val$track.title;
    // A null track info leaves artist, album and year empty. Title and description always come
    // from the track.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$track.description;
    this$0.updateTrackInfoViews();
    // showingTrackInfo is set before showDialog(2), so it already reads true during that call.
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
