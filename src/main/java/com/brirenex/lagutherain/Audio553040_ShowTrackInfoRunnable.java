/*
 * Shows Audio553040's track-info dialog for one AudioItem without track details. Title and
 * description come from the item, and the other four text fields are set empty.
 */
package com.brirenex.lagutherain;

final class Audio553040_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio553040 audio;
  final AudioItem item;

  Audio553040_ShowTrackInfoRunnable(Audio553040 audio, AudioItem item)
  {
    this.audio = audio; this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    this.audio.updateTrackInfoViews();
    // showingTrackInfo is set true just before dialog 2 is shown.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
