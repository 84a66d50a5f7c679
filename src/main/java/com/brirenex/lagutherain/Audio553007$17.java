package com.brirenex.lagutherain;

final class Audio553007$17 implements TrackInfoListener {
    Audio553007$17(Audio553007 audio553007, AudioItem audioItem) {
        owner = audio553007;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. If trackInfo is null, artist, album and
        // year are set to empty so earlier values are not shown.
        owner.removeDialog(3);
        Audio553007.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields must be filled in before the views are updated and the dialog is shown.
        Audio553007.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio553007.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
    
    final Audio553007 owner;
    final AudioItem item;
}
