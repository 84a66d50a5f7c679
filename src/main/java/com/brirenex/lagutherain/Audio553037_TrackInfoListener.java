/*
 * Fills the owner's track-info fields from a TrackInfo callback and shows dialog 2. Title and
 * description always come from the item, and shoutcast is always blanked.
 */
package com.brirenex.lagutherain;

final class Audio553037_TrackInfoListener implements TrackInfoListener {
    final Audio553037 owner;
    final AudioItem item;
    
    Audio553037_TrackInfoListener(final Audio553037 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // When the TrackInfo is null, artist, album and year become empty strings, so a missing
        // result shows empty text.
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
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // updateTrackInfoViews runs after all six fields are assigned, so the views pick up this
        // result.
        this.owner.updateTrackInfoViews();
        // The flag and text are set before the dialog is readied.
        this.owner.trackInfoShowing = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
