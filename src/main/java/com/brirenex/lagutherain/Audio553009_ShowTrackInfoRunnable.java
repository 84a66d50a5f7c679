/*
 * Opens the track-info dialog for one item when no tag metadata is used. run drops dialog 3,
 * resets the request state and fills the activity's fields from the item's title and description.
 * It leaves artist, album, year and shoutcast empty, then shows dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio553009_ShowTrackInfoRunnable implements Runnable {

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called after every field is assigned, so the views pick up this item's values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio553009_ShowTrackInfoRunnable(Audio553009 audio553009, AudioItem audioitem)
    {
        activity = audio553009;
        item = audioitem;
    }

    final Audio553009 activity;
    final AudioItem item;
}
