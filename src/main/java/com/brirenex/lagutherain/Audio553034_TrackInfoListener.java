/*
 * Receives the track info lookup result for one AudioItem and shows it through the owner's dialog
 * 2. Dialog 3 is removed and clearTrackInfo runs first. The title and description then come from
 * the item, and artist, album and year from the result, blank when it is null. The views refresh
 * before prepareTrackInfoDialog and showDialog.
 */
package com.brirenex.lagutherain;

final class Audio553034_TrackInfoListener implements TrackInfoListener {

    final Audio553034 owner;
    final AudioItem item;

    Audio553034_TrackInfoListener(Audio553034 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);

        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;

        owner.prepareTrackInfoDialog();

        owner.showDialog(2);

    }

}
