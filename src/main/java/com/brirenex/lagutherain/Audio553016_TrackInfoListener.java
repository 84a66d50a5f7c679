/*
 * Turns the result of a track info lookup for one AudioItem into the activity's info dialog. Title
 * and description always come from the item. Artist, album and year come from the result, or are
 * blanked when it is null, and the shoutcast text is always cleared. After the views refresh, the
 * shown flag is set, prepareTrackInfoDialog runs and dialog 2 opens.
 */
package com.brirenex.lagutherain;

final class Audio553016_TrackInfoListener implements TrackInfoListener {
    final Audio553016 audio;
    final AudioItem item;

    Audio553016_TrackInfoListener(Audio553016 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Every field is assigned before the views are updated.
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
