/*
 * Callback that turns a TrackInfo result into the owner's track-info dialog: it closes dialog 3,
 * resets and refills the owner's track fields, refreshes the views, sets showingTrackInfo and then
 * prepares and shows dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio552702_TrackInfoListener implements TrackInfoListener {
    final Audio552702 this$0;
    final AudioItem val$item;

    Audio552702_TrackInfoListener(Audio552702 occ, AudioItem audioItem) {
        this.this$0 = occ;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo information) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no result, artist, album and year become empty strings; title and description come
        // from the item in both cases.
        if (information != null) {
            this.this$0.trackInfoArtist = information.artist;
            this.this$0.trackInfoAlbum = information.album;
            this.this$0.trackInfoYear = information.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
