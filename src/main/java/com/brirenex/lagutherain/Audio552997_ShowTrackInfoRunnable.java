/*
 * Runnable bound to one activity and one item that, when run, removes dialog 3, fills the
 * activity's track-info fields from the item and opens dialog 2.
 */
package com.brirenex.lagutherain;

/**
 * Fallback that shows only the item's title and description, with every other track-info field
 * left blank.
 */
final class Audio552997_ShowTrackInfoRunnable
    implements Runnable
{

    Audio552997_ShowTrackInfoRunnable(Audio552997 audio, AudioItem audioitem)
    {
        activity = audio;
        val$theItem = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // prepareTrackInfoDialog runs before the fields are set here.
        // Audio552997_TrackInfoListener calls it after updateTrackInfoViews instead.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = val$theItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$theItem.description;
        activity.updateTrackInfoViews();
        // The flag is raised after the views are updated and just before showDialog(2).
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio552997 activity;
    final AudioItem val$theItem;
}
