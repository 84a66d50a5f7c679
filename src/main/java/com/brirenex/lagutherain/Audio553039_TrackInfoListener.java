/*
 * Receives the track info callback for one AudioItem and writes the result into Audio553039's
 * shared trackInfo fields, which updateTrackInfoViews then shows in dialog 2. Title and
 * description always come from the captured item; artist, album and year come from the TrackInfo
 * when one is given.
 */
package com.brirenex.lagutherain;

final class Audio553039_TrackInfoListener
implements TrackInfoListener {
    final /* synthetic */ AudioItem val$aItem;
    final /* synthetic */ Audio553039 this$0;

    Audio553039_TrackInfoListener(Audio553039 audio553039, AudioItem audioItem) {
        this.this$0 = audio553039;
        this.val$aItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed and the trackInfo fields are filled before showDialog(2), so
        // dialog 2 is built from the new values.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$aItem.title;
        // A null TrackInfo still opens dialog 2, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$aItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
