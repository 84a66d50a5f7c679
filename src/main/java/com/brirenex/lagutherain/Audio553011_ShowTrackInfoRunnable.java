/*
 * Runnable that opens track-info dialog 2 for one AudioItem, filled only from that item's own
 * title and description and not from fetched details.
 */
package com.brirenex.lagutherain;

final class Audio553011_ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio553011 outer;

    Audio553011_ShowTrackInfoRunnable(Audio553011 audio553011, AudioItem audioitem) {
        outer = audio553011;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same display as the track-info listener, with every fetched field left empty.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // prepareTrackInfoDialog runs here before the fields are assigned. The TrackInfoListener
        // calls it after updateTrackInfoViews instead.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
