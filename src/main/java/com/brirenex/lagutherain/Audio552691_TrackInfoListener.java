/*
 * Receives the tags read for an audio item and shows them: it removes dialog 3, puts the item's
 * title and description and the info's artist, album and year into the activity's track info
 * fields, then sets showingTrackInfo and opens dialog 2.
 */
package com.brirenex.lagutherain;

/**
 * Receives the track info of an audio item and displays it.
 */
final class  Audio552691_TrackInfoListener implements TrackInfoListener
    {
    final Audio552691 activity;
    final AudioItem item;

    Audio552691_TrackInfoListener(Audio552691 activity, AudioItem item)
        {
        this.activity = activity;
        this.item = item;
        }

    /** Called when track info has been received. Displays the results. */
    @Override
    public final void onTrackInfo(TrackInfo info)
        {
        activity.removeDialog(3);

        activity.clearTrackInfo();

        activity.trackInfoTitle = item.title;

        // A null info leaves artist, album and year as empty strings instead of keeping earlier
        // values; AssetInfoTask, for one, passes null when the metadata retriever throws.
        if (info != null)
            {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
            }
        else
            {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;

        activity.prepareTrackInfoDialog();

        activity.showDialog(2);
        }
    }
