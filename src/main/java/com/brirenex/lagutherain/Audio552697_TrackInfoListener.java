/*
 * Listener that displays the tags read for an audio item: it removes dialog 3, puts the item's
 * title and description and the info's artist, album and year into the activity's track fields,
 * then opens dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio552697_TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        // A null info blanks artist, album and year rather than keeping a previous track's values.
        if(info != null)
        {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio552697 audio;
    final AudioItem item;

    Audio552697_TrackInfoListener(Audio552697 audio552697, AudioItem audioitem)
    {
        audio = audio552697;
        item = audioitem;
    }
}
