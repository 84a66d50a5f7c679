/*
 * Does the same work as the Audio553006 listener, but writes to the owner's m-prefixed fields. It
 * removes dialog 3, clears and refills the track info from the item and the optional TrackInfo,
 * then refreshes the views and shows dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio553007_TrackInfoListener implements TrackInfoListener {
    Audio553007_TrackInfoListener(Audio553007 audio553007, AudioItem audioItem) {
        owner = audio553007;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.mTrackInfoTitle = item.title;
        // With no TrackInfo the three metadata fields become empty strings, so a failed lookup
        // still opens the dialog.
        if (trackInfo != null) {
            owner.mTrackInfoArtist = trackInfo.artist;
            owner.mTrackInfoAlbum = trackInfo.album;
            owner.mTrackInfoYear = trackInfo.year;
        } else {
            owner.mTrackInfoArtist = "";
            owner.mTrackInfoAlbum = "";
            owner.mTrackInfoYear = "";
        }
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.mShowingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
    
    final Audio553007 owner;
    final AudioItem item;
}
