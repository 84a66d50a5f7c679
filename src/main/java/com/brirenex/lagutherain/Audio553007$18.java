package com.brirenex.lagutherain;

final class Audio553007$18 implements Runnable {
    Audio553007$18(Audio553007 audio553007, AudioItem audioItem) {
        owner = audio553007;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio553007.resetTrackInfoState(owner);
        Audio553007.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio553007.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
    final Audio553007 owner;
    final AudioItem item;
}
