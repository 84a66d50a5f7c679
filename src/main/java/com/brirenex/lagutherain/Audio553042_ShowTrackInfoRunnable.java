/*
 * Shows Audio553042's track-info dialog for one AudioItem when there are no track details. Artist,
 * album, year and shoutcast are blanked, and title and description come from the item.
 */
package com.brirenex.lagutherain;

final class Audio553042_ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio553042 this$0;

    Audio553042_ShowTrackInfoRunnable(final Audio553042 this$0, final AudioItem item) {

        super();
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // The dialog is readied after clearTrackInfo but before the fields are written.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The views are filled after the fields are set so they show these values.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
