/*
 * Copies a finished TrackInfo lookup for one AudioItem into the Audio552997 activity and opens its
 * info dialog. The steps run in a fixed order: remove dialog 3, clear the lookup state, set the
 * fields, refresh the views, set showingTrackInfo, reset the dialog through
 * prepareTrackInfoDialog, and show dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio552997_TrackInfoListener
    implements TrackInfoListener
{

    Audio552997_TrackInfoListener(Audio552997 audio, AudioItem audioitem)
    {
        activity = audio;
        val$theItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = val$theItem.title;
        // With no TrackInfo, artist, album and year become empty strings rather than stale values
        // from an earlier track.
        if(trackinfo != null)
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
        activity.trackInfoDescription = val$theItem.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio552997 activity;
    final AudioItem val$theItem;
}
