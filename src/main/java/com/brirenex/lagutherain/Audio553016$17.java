package com.brirenex.lagutherain;

final class Audio553016$17 implements TrackInfoListener {
    final Audio553016 audio;
    final AudioItem item;

    Audio553016$17(Audio553016 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. The call below uses the flags as they were before this info
        // is shown.
        this.audio.removeDialog(3);
        this.audio.setProgressBarIndeterminateVisibility(this.audio.showingAboutDialog || this.audio.showingTrackInfo);
        this.audio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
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
        // Every field is assigned before the view runner is posted.
        this.audio.runOnUiThread(this.audio.trackInfoViewRunner);
        this.audio.showingTrackInfo = true;
        // Recomputed after showingTrackInfo is set, so this call keeps the indicator on.
        this.audio.setProgressBarIndeterminateVisibility(this.audio.showingAboutDialog || this.audio.showingTrackInfo);
        this.audio.showDialog(2);
    }
}
