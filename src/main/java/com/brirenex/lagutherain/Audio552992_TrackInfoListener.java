/*
 * Handles a track info result for one AudioItem by copying it into the Audio552992 owner's
 * trackInfo fields and opening dialog 2. Title and description come from the item, and artist,
 * album and year from the TrackInfo. A null result turns those three into empty strings, and
 * shoutcast is emptied every time.
 */
package com.brirenex.lagutherain;

final class Audio552992_TrackInfoListener implements TrackInfoListener {

	Audio552992_TrackInfoListener(Audio552992 radio, AudioItem item) {
		super();
		owner = radio;
		this.item = item;
	}

  @Override
  public final void onTrackInfo(TrackInfo cache) {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    if (cache != null) {
      owner.trackInfoArtist = cache.artist;
      owner.trackInfoAlbum = cache.album;
      owner.trackInfoYear = cache.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }

  private final Audio552992 owner;
  private final AudioItem item;

} // END CLASS DEFINITION
