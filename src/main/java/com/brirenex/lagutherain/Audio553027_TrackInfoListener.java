/*
 * Fills the activity's track fields from a track info lookup for one AudioItem and then opens
 * dialog 2. The item gives the title and description. A non-null result gives artist, album and
 * year; otherwise they are blanked. The shoutcast text is always emptied. Dialog 3 is removed and
 * clearTrackInfo called before any field is written.
 */
package com.brirenex.lagutherain;

final
class Audio553027_TrackInfoListener
implements TrackInfoListener {
    final Audio553027 outer;
    final AudioItem item;

    Audio553027_TrackInfoListener(Audio553027 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();

        this.outer.trackTitle = this.item.title;
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";

        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfoViews();

        // The flag is set and the dialog readied before it is shown.
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
