/*
 * Receives track information for one AudioItem, copies it into the track fields of the Audio553056
 * activity and then shows the track info dialog.
 */
package com.brirenex.lagutherain;

/**
 * Shows the track info dialog once track information for an item arrives
 */
final class AudioTrackInfoListener implements TrackInfoListener {
    final Audio553056 audio;
    final AudioItem item;

    AudioTrackInfoListener(Audio553056 thisAudio, AudioItem thisItem) {
        audio = thisAudio;
        item = thisItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        // With null info, artist, album and year become empty strings, while the title and
        // description still come from the item.
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        }
        else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }

        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
