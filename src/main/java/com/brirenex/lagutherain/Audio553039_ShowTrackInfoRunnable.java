/*
 * Shows Audio553039's track-info dialog for an AudioItem with only its title and description,
 * blanking artist, album, year and shoutcast.
 */
package com.brirenex.lagutherain;

final class Audio553039_ShowTrackInfoRunnable
implements Runnable {
    final /* synthetic */ AudioItem val$aItem;
    final /* synthetic */ Audio553039 this$0;

    Audio553039_ShowTrackInfoRunnable(Audio553039 audio553039, AudioItem audioItem) {
        this.this$0 = audio553039;
        this.val$aItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // The dialog is readied right after clearTrackInfo and before any field is written.
        // updateTrackInfoViews then pushes the new values before dialog 2 is shown.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$aItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$aItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
