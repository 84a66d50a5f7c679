/*
 * Turns the result of a track info lookup for one AudioItem into the activity's info dialog.
 * Dialog 3 is removed and clearTrackInfo called first. The title and description are then copied
 * from the item, and artist, album and year from the result. Finally the views refresh and dialog
 * 2 opens.
 */
package com.brirenex.lagutherain;

final class Audio553013_TrackInfoListener implements TrackInfoListener {
    final Audio553013 activity;
    final AudioItem item;

    Audio553013_TrackInfoListener(Audio553013 activity2, AudioItem audioItem) {
        this.activity = activity2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
