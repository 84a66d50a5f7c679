/*
 * Turns a TrackInfo lookup result for one AudioItem into the Audio552995 activity's track-info
 * state. It removes dialog 3 and clears the pending lookup. It fills the title and description
 * from the item and the artist, album and year from the result, blanks the shoutcast text,
 * refreshes the views and then shows dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio552995_TrackInfoListener
    implements TrackInfoListener
{

    final Audio552995 this$0;
    final AudioItem val$item;

    Audio552995_TrackInfoListener(Audio552995 audio552995, AudioItem audio)
    {
        this$0 = audio552995;
        val$item = audio;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings,
        // so only the item's own title and description appear.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
