/*
 * Receives a track info lookup result for the captured AudioItem and shows it in the activity's
 * info dialog. Dialog 3 is removed and clearTrackInfo called first. The title and description come
 * from the item. Artist, album and year come from the result, or are blanks when it is null, and
 * the shoutcast text is cleared. The shown flag is set and prepareTrackInfoDialog called before
 * dialog 2 opens.
 */
package com.brirenex.lagutherain;

final class Audio553023_TrackInfoListener
        implements TrackInfoListener
{

    Audio553023_TrackInfoListener(Audio553023 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // All fields are set before updateTrackInfoViews and showDialog, so the dialog shows this
        // item and not an earlier one.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    final Audio553023 this$0;
    final AudioItem val$item;

}
