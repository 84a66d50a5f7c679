package com.brirenex.lagutherain;

final class ShowTrackInfoTask implements Runnable {
    final /* synthetic */ Audio552701 owner;
    final /* synthetic */ AudioItem item;

    ShowTrackInfoTask(Audio552701 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.updateCurStationItem();
        // Unlike TrackInfoHandler, metadata is updated before the fields are set, and artist,
        // album and year are always cleared.
        this.owner.updateTrackMetadataFromItem();

        this.owner.trackInfoTitle = item.title;

        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.addMediaSession();

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
