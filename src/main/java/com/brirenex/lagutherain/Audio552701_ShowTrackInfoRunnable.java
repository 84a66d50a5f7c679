package com.brirenex.lagutherain;

final class Audio552701_ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio552701 owner;
    final /* synthetic */ AudioItem item;

    Audio552701_ShowTrackInfoRunnable(Audio552701 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Unlike Audio552701_TrackInfoListener, the dialog is prepared before the fields are set, and artist,
        // album and year are always cleared.
        this.owner.prepareTrackInfoDialog();

        this.owner.trackInfoTitle = item.title;

        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoViews();

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
