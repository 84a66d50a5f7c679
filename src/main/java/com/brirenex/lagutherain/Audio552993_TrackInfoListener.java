/*
 * Copies a track info result for one AudioItem into the Audio552993 owner's track fields and opens
 * dialog 2. The item supplies title and description, the TrackInfo supplies artist, album and
 * year, and trackShoutcast is emptied in every case.
 */
package com.brirenex.lagutherain;

final class Audio552993_TrackInfoListener implements TrackInfoListener {

    final Audio552993 owner;
    final AudioItem track;

    Audio552993_TrackInfoListener(Audio552993 owner,
                   AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.trackTitle = track.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = track.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
