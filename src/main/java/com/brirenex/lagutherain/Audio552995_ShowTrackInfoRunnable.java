/*
 * Runnable bound to one activity and one item that, when run, moves the activity from dialog 3 to
 * dialog 2 and refills its track-info fields in between.
 */
package com.brirenex.lagutherain;

/**
 * Shows the track-info dialog with only the title and description from val$item; every other field
 * is blank.
 */
final class Audio552995_ShowTrackInfoRunnable
    implements Runnable
{

    final Audio552995 this$0;
    final AudioItem val$item;

    Audio552995_ShowTrackInfoRunnable(Audio552995 audio552995, AudioItem audio)
    {
        this$0 = audio552995;
        val$item = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before any field changes, so it is gone by the time dialog 2 opens.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        // Artist, album, year and shoutcast get empty strings rather than null.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
