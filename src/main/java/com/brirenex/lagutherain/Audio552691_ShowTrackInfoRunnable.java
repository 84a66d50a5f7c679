/*
 * Runnable that shows dialog 2 for an audio item without any tag lookup: title and description
 * come from the item, and artist, album, year and shoutcast are set to empty strings on the
 * activity.
 */
package com.brirenex.lagutherain;

/**
 * Displays the track info of an audio item without extra metadata.
 */
final class  Audio552691_ShowTrackInfoRunnable implements Runnable
    {
    final Audio552691 activity;
    final AudioItem item;

    Audio552691_ShowTrackInfoRunnable(Audio552691 activity, AudioItem item)
        {
        this.activity = activity;
        this.item = item;
        }

    @Override
    public final void run()
        {
        // Dialog 3 is removed before anything else, so it is gone before dialog 2 is opened at the
        // end.
        activity.removeDialog(3);

        activity.clearTrackInfo();

        activity.prepareTrackInfoDialog();

        // Only title and description come from the item; the other four fields are blanked so no
        // values from an earlier track stay on screen.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;

        activity.showDialog(2);
        }
    }
