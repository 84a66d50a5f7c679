package com.brirenex.lagutherain;

/**
 * Actions to take after track information has been downloaded
 */
final class TrackInfoLoadedCallback implements TrackInfoListener {

  private final Audio553004 audio;
  private final AudioItem item;

  TrackInfoLoadedCallback(Audio553004 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Close the loading dialog
    audio.removeDialog(3);
    // Empty track info
    audio.clearTrackInfo();
    audio.trackInfoTitle = item.title;

    // A null trackInfo still opens the dialog, with artist, album and year set to empty strings
    // rather than null.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    // The views are refreshed only after every field is assigned, and then the dialog is prepared
    // and shown.
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    // Show the track info dialog
    audio.showDialog(2);
  }
}
