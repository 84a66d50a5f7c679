/*
 * Runnable that shows track-info dialog 2 for one AudioItem from its own title and description
 * alone, with no fetched metadata.
 */
package com.brirenex.lagutherain;

final class Audio553019_ShowTrackInfoRunnable implements Runnable {
    final Audio553019 activity;
    final AudioItem item;

    Audio553019_ShowTrackInfoRunnable(Audio553019 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // The dialog is prepared before the fields are set. Artist, album, year and Shoutcast are
        // then blanked so an earlier track's values don't remain.
        activity.prepareTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
