/*
 * Builds the owner's track-info display from a TrackInfo result: it closes dialog 3, resets the
 * fields, takes title and description from the item and artist, album and year from the result,
 * then refreshes the views and shows dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio552989_TrackInfoListener implements TrackInfoListener {
    final Audio552989 this$0;
    final AudioItem val$item;

    Audio552989_TrackInfoListener(final Audio552989 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // If the result is null, those three fields are set to empty strings; shoutcast is blanked
        // in both cases.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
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
