/*
 * Runnable that shows dialog 2 for an audio item without a tag lookup: title and description come
 * from the item, and artist, album, year and shoutcast are set to empty strings on outer.
 */
package com.brirenex.lagutherain;

final class Audio552700_ShowTrackInfoRunnable
        implements Runnable
{

    Audio552700_ShowTrackInfoRunnable(Audio552700 audio552700, AudioItem audioitem)
    {
        outer = audio552700;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dropped before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio552700 outer;
    final  AudioItem item;
}
