/*
 * Fills the track info fields of one Audio553059 activity from a lookup result and the bound item,
 * then shows dialog 2. Title and description always come from the item, shoutcast is always
 * blanked, and the views are updated before the dialog opens.
 */
package com.brirenex.lagutherain;

final class Audio553059_TrackInfoListener implements TrackInfoListener {

    final Audio553059 audio;

    final AudioItem item;

    Audio553059_TrackInfoListener(Audio553059 Audio553059, AudioItem audioitem) {
        audio = Audio553059;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 before showing dialog 2.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track aren't
        // shown.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields are set, while the fallback runnable
        // calls it before filling them.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
