package com.brirenex.lagutherain;

/**
 * Fills and shows the track info dialog for one track once the lookup finishes.
 */
final class Audio553054_TrackInfoListener implements TrackInfoListener {
    final Audio553054 activity;
    final AudioItem item;

    Audio553054_TrackInfoListener(Audio553054 mainActivity, AudioItem albumTrack) {
        activity = mainActivity;
        item = albumTrack;
    }

    /**
     * Shows the track info dialog, filled from the given track info.
     *
     * @param result TrackInfo instance containing track info or
     *               null if no track info was found.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);

        activity.clearTrackInfo();

        activity.trackInfoTitle = item.title;

        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Every field is assigned before updateTrackInfoViews and showDialog(2) run.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
