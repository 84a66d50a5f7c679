/*
 * Posted work that opens dialog 2 without reading tags. After removing dialog 3 and calling
 * clearTrackInfo and prepareTrackInfoDialog on the Audio552993 owner, it copies the item's title
 * and description and empties the other four track fields.
 */
package com.brirenex.lagutherain;

final class Audio552993_ShowTrackInfoRunnable implements Runnable {

    final Audio552993 owner;
    final AudioItem track;

    Audio552993_ShowTrackInfoRunnable(Audio552993 owner,
                   AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();

        owner.trackTitle = track.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = track.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
