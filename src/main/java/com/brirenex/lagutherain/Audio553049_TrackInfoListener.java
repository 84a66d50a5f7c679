/*
 * Called when a track info lookup for one item finishes. It removes dialog 3, calls
 * clearTrackInfo, then fills the owner's trackInfo fields before updating the views and showing
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * result, or are empty strings when the result is null.
 */
package com.brirenex.lagutherain;

final class Audio553049_TrackInfoListener implements TrackInfoListener
{
    final Audio553049 activity;
    final AudioItem track;

    Audio553049_TrackInfoListener(Audio553049 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.track.title;
        if (trackInfo != null)
        {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
