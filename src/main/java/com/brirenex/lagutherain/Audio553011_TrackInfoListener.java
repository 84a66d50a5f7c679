/*
 * Listener that turns a TrackInfo result for the item it was built with into the track-info fields
 * of its Audio553011, then opens dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio553011_TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio553011 outer;

    Audio553011_TrackInfoListener(Audio553011 audio553011, AudioItem audioitem) {
        outer = audio553011;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, and old dialog data is freed first.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null info still opens the dialog, with empty artist, album and year. Title and
        // description come from the item on both paths.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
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
