/*
 * Posted work that opens dialog 2 without reading tags. After removing dialog 3 and calling
 * clearTrackInfo and prepareTrackInfoDialog on the Audio552992 owner, it takes title and
 * description from the item and sets artist, album, year and shoutcast to empty strings.
 */
package com.brirenex.lagutherain;

final class Audio552992_ShowTrackInfoRunnable implements Runnable {

	Audio552992_ShowTrackInfoRunnable(Audio552992 radio, AudioItem item) {
		super();
		owner = radio;
		this.item = item;
	}

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  private final Audio552992 owner;
  private final AudioItem item;

} // END CLASS DEFINITION
