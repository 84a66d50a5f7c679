/*
 * Receives the TrackInfo lookup result for one AudioItem and shows it in the Audio552999
 * activity's info dialog. The progress dialog 3 is removed and the pending lookup cleared. The
 * title and description are taken from the item, and the artist, album and year from the result,
 * or left blank when it is null. The shoutcast text is always blanked, then dialog 2 is shown.
 */
package com.brirenex.lagutherain;

final class Audio552999_TrackInfoListener
implements TrackInfoListener {
    final Audio552999 this$0;
    final AudioItem val$item;

    Audio552999_TrackInfoListener(Audio552999 audio552999, AudioItem audioItem) {
        this.this$0 = audio552999;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Only the stream path fills the shoutcast block, so it is reset here to keep text from an
        // earlier stream out of a file's info.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
