/*
 * Shows track info built only from the AudioItem, with no lookup result: dialog 3 is removed and
 * the state cleared. The scroll is reset by prepareTrackInfoDialog before the fields are set. The
 * title and description come from the item and every other field is an empty string. The views are
 * then refreshed, showingTrackInfo is set and dialog 2 shown.
 */
package com.brirenex.lagutherain;

final class Audio552999_ShowTrackInfoRunnable
implements Runnable {
    final Audio552999 this$0;
    final AudioItem val$item;

    Audio552999_ShowTrackInfoRunnable(Audio552999 audio552999, AudioItem audioItem) {
        this.this$0 = audio552999;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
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
