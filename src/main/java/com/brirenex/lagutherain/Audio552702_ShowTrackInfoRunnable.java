/*
 * A Runnable that, when run, replaces dialog 3 on its Audio552702 with dialog 2, filled only from
 * the one AudioItem it was built with and from no fetched track data.
 */
package com.brirenex.lagutherain;

final class Audio552702_ShowTrackInfoRunnable implements Runnable {
    final Audio552702 this$0;
    final AudioItem val$item;

    Audio552702_ShowTrackInfoRunnable(Audio552702 occ, AudioItem audioItem) {
        this.this$0 = occ;
        this.val$item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
     * are cleared.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // The dialog is prepared before the fields are assigned, which is the reverse of the order
        // in Audio552702_TrackInfoListener.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        // The flag is set only after the views are updated and just before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
