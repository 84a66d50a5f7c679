/*
 * Same fallback as for Audio553010, on Audio553013: it shows dialog 2 with only the item's title
 * and description, and the other fields are set to empty strings rather than null.
 */
package com.brirenex.lagutherain;

final class Audio553013_ShowTrackInfoRunnable implements Runnable {
    final Audio553013 activity;
    final AudioItem item;

    Audio553013_ShowTrackInfoRunnable(Audio553013 activity2, AudioItem audioItem) {
        this.activity = activity2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // prepareTrackInfoDialog is called before the fields are written, and updateTrackInfoViews
        // runs only after all six are set.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
