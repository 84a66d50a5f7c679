/*
 * Fills the track info fields from the item alone, with title and description kept and other
 * fields blanked, then refreshes the views and shows the track info dialog.
 */
package com.brirenex.lagutherain;

final class TrackFallbackRunnable implements Runnable {

  private final Audio553004 audio;
  private final AudioItem item;

  TrackFallbackRunnable(Audio553004 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Close the loading dialog
    audio.removeDialog(3);

    audio.clearTrackInfo();
    audio.prepareTrackInfoDialog();

    audio.trackInfoTitle = item.title;
    // The item carries no artist, album, year or shoutcast data, so these are set to empty
    // strings.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    // Show the track info dialog
    audio.showDialog(2);
  }

}
