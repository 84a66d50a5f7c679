/*
 * Runnable that shows dialog 2 with track details taken only from an audio item: title and
 * description come from the item, and the activity's other track fields are set empty.
 */
package com.brirenex.lagutherain;

final class Audio552697_ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 goes first so it is not left open behind dialog 2.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio552697 audio;
    final AudioItem item;

    Audio552697_ShowTrackInfoRunnable(Audio552697 audio552697, AudioItem audioitem)
    {
        audio = audio552697;
        item = audioitem;
    }
}
