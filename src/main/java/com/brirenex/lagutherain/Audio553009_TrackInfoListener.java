/*
 * Listener on Audio553009 that rebuilds the track info fields when a lookup finishes. The item
 * supplies title and description, the TrackInfo supplies artist, album and year, and shoutcast
 * stays blank.
 */
package com.brirenex.lagutherain;

final class Audio553009_TrackInfoListener implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result is not treated as an error here: the fields are blanked and dialog 2 is
        // shown anyway.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio553009_TrackInfoListener(Audio553009 audio553009, AudioItem audioitem)
    {
        activity = audio553009;
        item = audioitem;
    }

    final Audio553009 activity;
    final AudioItem item;
}
