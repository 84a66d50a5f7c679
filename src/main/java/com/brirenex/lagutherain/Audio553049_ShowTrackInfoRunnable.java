/*
 * Runnable that opens dialog 2 for one item with only its own title and description, blanking
 * artist, album, year and Shoutcast text. Dialog 3 is removed, and clearTrackInfo and
 * prepareTrackInfoDialog run before the fields are set.
 */
package com.brirenex.lagutherain;

final class Audio553049_ShowTrackInfoRunnable
implements Runnable
{
final Audio553049 activity;
final AudioItem track;

Audio553049_ShowTrackInfoRunnable(Audio553049 activity, AudioItem track)
{
this.activity = activity;
this.track = track;
}

@Override
public final void run()
{
this.activity.removeDialog(3);
this.activity.clearTrackInfo();
this.activity.prepareTrackInfoDialog();
this.activity.trackInfoTitle = this.track.title;
this.activity.trackInfoArtist = "";
this.activity.trackInfoAlbum = "";
this.activity.trackInfoYear = "";
this.activity.trackInfoShoutcast = "";
this.activity.trackInfoDescription = this.track.description;
this.activity.updateTrackInfoViews();
this.activity.showingTrackInfo = true;
this.activity.showDialog(2);
}
}
