/*
 * Shows dialog 2 with only the item's own title and description, closing dialog 3 first and
 * blanking artist, album, year and shoutcast.
 */
package com.brirenex.lagutherain;

final class Audio552989_ShowTrackInfoRunnable implements Runnable {
    final Audio552989 this$0;
    final AudioItem val$item;

    Audio552989_ShowTrackInfoRunnable(final Audio552989 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, whereas the TrackInfoListener
        // prepares it after updating the views.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
