package com.brirenex.lagutherain;

/**
 * Fills the owner's track info fields for one item and shows dialog 2.
 */
final class Audio553037$17 implements TrackInfoListener {
    final Audio553037 owner;
    final AudioItem item;
    
    Audio553037$17(final Audio553037 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // removeDialog drops the managed dialog's saved state, so the next showDialog(3) builds it
        // anew.
        this.owner.removeDialog(3);
        Audio553037.dismissLoadingDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are cleared, so values from an earlier item
        // are not shown.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The title and description always come from the item, and trackInfoShoutcast is always
        // empty.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio553037.updateTrackInfoText(this.owner);
        // The flag and text are set before the views are refreshed, so the refresh sees the new
        // values.
        this.owner.trackInfoShowing = true;
        Audio553037.refreshTrackInfoViews(this.owner);
        this.owner.showDialog(2);
    }
}
