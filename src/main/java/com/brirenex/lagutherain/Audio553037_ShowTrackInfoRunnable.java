/*
 * Shows the owner's track-info dialog for an AudioItem when no track details are available. Title
 * and description come from the item, and artist, album, year and shoutcast are blanked.
 */
package com.brirenex.lagutherain;

final class Audio553037_ShowTrackInfoRunnable implements Runnable {
    final Audio553037 owner;
    final AudioItem item;
    
    Audio553037_ShowTrackInfoRunnable(final Audio553037 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Here the dialog is readied before the fields change and before trackInfoShowing is
        // set.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The views are refreshed only after every field is set, so they show these values and not
        // cleared ones.
        this.owner.updateTrackInfoViews();
        this.owner.trackInfoShowing = true;
        this.owner.showDialog(2);
    }
}
