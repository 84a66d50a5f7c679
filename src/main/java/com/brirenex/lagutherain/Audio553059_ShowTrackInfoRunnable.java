/*
 * Shows dialog 2 for one item of Audio553059 using only the item's title and description. Artist,
 * album, year and shoutcast are set to empty strings after dialog 3 is removed.
 */
package com.brirenex.lagutherain;

final class Audio553059_ShowTrackInfoRunnable implements Runnable {

    final Audio553059 audio;

    final AudioItem item;

    Audio553059_ShowTrackInfoRunnable(Audio553059 Audio553059, AudioItem audioitem) {
        audio = Audio553059;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All six fields are assigned before the views are updated and before showDialog(2) runs.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
