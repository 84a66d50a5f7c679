/*
 * Listener that copies a TrackInfo result for its item into the info fields of Audio553019 and
 * opens dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio553019_TrackInfoListener implements TrackInfoListener {
    final Audio553019 activity;
    final AudioItem item;

    Audio553019_TrackInfoListener(Audio553019 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Replaces dialog 3 with dialog 2. The info fields are filled and refreshed before the
        // dialog is shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.infoTitle = item.title;
        // With a null trackInfo the dialog still opens, showing the item's title and description
        // with empty artist, album and year.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // Shoutcast is blanked on both paths. The description always comes from the item, never
        // from the TrackInfo.
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
