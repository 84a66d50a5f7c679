/*
 * Opens the activity's track info dialog from the captured AudioItem alone, without a lookup
 * result. Dialog 3 is removed and clearTrackInfo called. The title and description come from the
 * item and the other four fields are blanked. Dialog 2 is shown once the views are refreshed and
 * the flag is set.
 */
package com.brirenex.lagutherain;

final class Audio553023_ShowTrackInfoRunnable
        implements Runnable
{

    Audio553023_ShowTrackInfoRunnable(Audio553023 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio553023 this$0;
    final AudioItem val$item;

}
