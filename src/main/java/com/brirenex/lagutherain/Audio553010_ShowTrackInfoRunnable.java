/*
 * Fills the owner's track-info fields from the AudioItem alone, copying title and description and
 * blanking artist, album, year and shoutcast to empty strings, then shows dialog 2.
 */
package com.brirenex.lagutherain;

// Da dialogo a la información de la pista
final class Audio553010_ShowTrackInfoRunnable implements Runnable {
    Audio553010_ShowTrackInfoRunnable(Audio553010 audio553010, AudioItem audioItem) {
        this.owner = audio553010;
        this.item = audioItem;
    }

    final Audio553010 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after every field is assigned, and showingTrackInfo is set before showDialog(2).
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
