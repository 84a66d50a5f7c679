/*
 * Callback bound to one Audio553040 and one AudioItem that, when a lookup finishes, closes dialog
 * 3, fills the owner's trackInfo fields and opens dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio553040_TrackInfoListener
  implements TrackInfoListener
{
  final Audio553040 audio;
  final AudioItem item;

  Audio553040_TrackInfoListener(Audio553040 audio, AudioItem item)
  {
    this.audio = audio; this.item = item;
  }

  /**
   * Track info is cleared first, so missing info shows as empty strings. Title and description
   * always come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    // The views are refreshed only after every field is assigned, so they show the values just
    // written for this item.
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
