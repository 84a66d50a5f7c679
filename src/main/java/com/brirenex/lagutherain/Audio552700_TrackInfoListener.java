/*
 * Listener that shows the tags read for an audio item: it removes dialog 3, gives outer the item's
 * title and description plus the info's artist, album and year, then opens dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio552700_TrackInfoListener
        implements TrackInfoListener
{

    Audio552700_TrackInfoListener(Audio552700 audio552700, AudioItem audioitem)
    {
        outer = audio552700;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // With a null info the three tag fields become empty strings, so nothing from an earlier
        // lookup is shown.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio552700 outer;
    final  AudioItem item;
}
