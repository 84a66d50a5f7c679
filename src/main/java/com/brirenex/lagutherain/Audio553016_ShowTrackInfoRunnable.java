/*
 * Opens the activity's track info dialog from the AudioItem alone, with no lookup result. Dialog 3
 * is removed and clearTrackInfo called, title and description are taken from the item, every other
 * field is blanked, and dialog 2 is shown. Here prepareTrackInfoDialog runs before the fields are
 * set, not after the views refresh.
 */
package com.brirenex.lagutherain;

final class Audio553016_ShowTrackInfoRunnable implements Runnable {
    final Audio553016 audio;
    final AudioItem item;

    Audio553016_ShowTrackInfoRunnable(Audio553016 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
