package com.brirenex.lagutherain;

final
class Audio553027_ShowTrackInfoRunnable
implements Runnable {
    final Audio553027 outer;
    final AudioItem item;

    Audio553027_ShowTrackInfoRunnable(Audio553027 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    /**
     * Shows the track dialog with only the item's title and description. Here the dialog is
     * readied before the fields are filled.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);

        this.outer.clearTrackInfo();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";

        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfoViews();

        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
