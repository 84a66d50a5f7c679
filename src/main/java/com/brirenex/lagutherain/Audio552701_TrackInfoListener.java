/*
 * Fills the owner's track-info fields from a fetched TrackInfo and the item's own title and
 * description, then replaces dialog 3 with dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio552701_TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Audio552701 owner;
    final /* synthetic */ AudioItem item;

    Audio552701_TrackInfoListener(Audio552701 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);

        this.owner.clearTrackInfo();

        this.owner.trackInfoTitle = item.title;
        // A null trackInfo gives empty artist, album and year, while title and description still
        // come from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;

        // Runs only after the fields are set and the views updated; dialog 2 is shown right after.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
