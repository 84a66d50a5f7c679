/*
 * Opens the track-info dialog for one item without tag metadata: run drops dialog 3, resets the
 * owner's request state, puts the item's title and description into the owner's fields, blanks the
 * rest and shows dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio553007_ShowTrackInfoRunnable implements Runnable {
    Audio553007_ShowTrackInfoRunnable(Audio553007 audio553007, AudioItem audioItem) {
        owner = audio553007;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.mTrackInfoTitle = item.title;
        owner.mTrackInfoArtist = "";
        owner.mTrackInfoAlbum = "";
        owner.mTrackInfoYear = "";
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        // Runs only after every field is set, so the views show this item and no earlier track's
        // values.
        owner.updateTrackInfoViews();
        owner.mShowingTrackInfo = true;
        owner.showDialog(2);
    }
    
    final Audio553007 owner;
    final AudioItem item;
}
