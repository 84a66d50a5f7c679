/*
 * Receives the result of a track info lookup for one item and copies it into the owner's trackInfo
 * fields before showing dialog 2. Title and description always come from the item; artist, album
 * and year come from the result, or become empty strings when the result is null.
 */
package com.brirenex.lagutherain;

final class Audio553042_TrackInfoListener implements TrackInfoListener {

    final AudioItem item;
    final Audio553042 this$0;

    Audio553042_TrackInfoListener(final Audio553042 this$0, final AudioItem item) {

        super();
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast text is emptied whatever the result.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Filled after the fields are set so the views show the new values.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

}
