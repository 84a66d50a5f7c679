package com.brirenex.lagutherain;

// Guarda y da dialogo a la información de la pista
final class Audio553010_TrackInfoListener implements TrackInfoListener {
    Audio553010_TrackInfoListener(Audio553010 audio553010, AudioItem audioItem) {
        this.owner = audio553010;
        this.item = audioItem;
    }

    final Audio553010 owner;
    final AudioItem item;
    
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Title and description always come from the item; without details, artist, album and year
        // are blank.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, whether or not details arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Prepared after updateTrackInfoViews, unlike the Runnable fallback, which prepares before
        // filling in the fields.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
