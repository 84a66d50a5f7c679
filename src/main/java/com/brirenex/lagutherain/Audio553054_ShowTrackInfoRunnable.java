package com.brirenex.lagutherain;

/**
 * Fallback that shows the dialog without looked-up track info.
 */
final class Audio553054_ShowTrackInfoRunnable implements Runnable {
    final Audio553054 activity;
    final AudioItem item;

    Audio553054_ShowTrackInfoRunnable(Audio553054 mainActivity, AudioItem albumTrack) {
        activity = mainActivity;
        item = albumTrack;
    }

    /**
     * Shows the track info dialog with only the item's title
     * and description; the other fields are left empty.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);

        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();

        // Only title and description come from the item. The rest are cleared so no earlier
        // track's values remain.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
