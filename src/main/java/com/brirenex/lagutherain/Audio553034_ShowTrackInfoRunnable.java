package com.brirenex.lagutherain;

final class Audio553034_ShowTrackInfoRunnable implements Runnable {

    final Audio553034 owner;
    final AudioItem item;

    Audio553034_ShowTrackInfoRunnable(Audio553034 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that fills the panel from the item alone. Unlike the listener, this readies the
        // panel before the fields are set.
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

}
