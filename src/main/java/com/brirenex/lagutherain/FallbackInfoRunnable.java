/*
 * Fills the activity's track fields from the item alone, leaving artist, album, year and shoutcast
 * empty, then shows the track info dialog.
 */
package com.brirenex.lagutherain;

/**
 * Fallback executed when no track information can be retrieved
 */
final class FallbackInfoRunnable implements Runnable {
    final Audio553056 audio;
    final AudioItem item;

    FallbackInfoRunnable(Audio553056 thisAudio, AudioItem thisItem) {
        audio = thisAudio;
        item = thisItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // This is called before the fields are assigned, whereas AudioTrackInfoListener calls it
        // after them.
        audio.prepareTrackInfoDialog();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
