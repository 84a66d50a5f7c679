package com.brirenex.lagutherain;

/**
 * Fallback that shows an item with only its title and description.
 */
final class Audio553037$18 implements Runnable {
    final Audio553037 owner;
    final AudioItem item;
    
    Audio553037$18(final Audio553037 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio553037.dismissLoadingDialog(this.owner);
        // Here the views are refreshed before the fields change and before trackInfoShowing is
        // set.
        Audio553037.refreshTrackInfoViews(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio553037.updateTrackInfoText(this.owner);
        this.owner.trackInfoShowing = true;
        this.owner.showDialog(2);
    }
}
