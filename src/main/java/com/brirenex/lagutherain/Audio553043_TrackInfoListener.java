package com.brirenex.lagutherain;

final class Audio553043_TrackInfoListener implements TrackInfoListener {
  final Audio553043 outer;
  final AudioItem item;

  Audio553043_TrackInfoListener(Audio553043 audio553043, AudioItem audio) {
    outer = audio553043;
    item = audio;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed and the finished fetch forgotten before the info is filled in. The
    // dialog is readied to open at the top just before dialog 2 is shown.
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackInfoTitle = item.title;
    // With no track info, artist, album and year become empty strings rather than staying as
    // before. Title and description always come from the item.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
