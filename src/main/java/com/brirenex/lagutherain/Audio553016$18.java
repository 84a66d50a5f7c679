package com.brirenex.lagutherain;

/**
 * Shows track info from the item alone, with artist, album, year and Shoutcast cleared so earlier
 * values don't remain.
 */
final class Audio553016$18 implements Runnable {
    final Audio553016 audio;
    final AudioItem item;

    Audio553016$18(Audio553016 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Both calls run before showingTrackInfo is set, so they use the earlier flag values.
        this.audio.setProgressBarIndeterminateVisibility(this.audio.showingAboutDialog || this.audio.showingTrackInfo);
        this.audio.setProgressBarIndeterminateVisibility(this.audio.showingAboutDialog || this.audio.showingTrackInfo);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.runOnUiThread(this.audio.trackInfoViewRunner);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
