/*
 * Receives a TrackInfo result for one AudioItem and shows it in the owner's track-info dialog. It
 * removes dialog 3, clears the old info, takes title and description from the item and artist,
 * album and year from the TrackInfo, refreshes the views, sets showingTrackInfo, then readies and
 * shows dialog 2.
 */
package com.brirenex.lagutherain;

final class Audio553035_TrackInfoListener
    implements TrackInfoListener
{

    Audio553035_TrackInfoListener(Audio553035 audio553035, AudioItem audioitem)
    {
        owner = audio553035;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	Audio553035 audio553035 = owner;
        audio553035.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so the dialog does not keep the earlier
        // track's values.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        audio553035 = owner;
        audio553035.prepareTrackInfoDialog();
        audio553035.showDialog(2);
    }

    private final Audio553035 owner;
    private final AudioItem item;
}
