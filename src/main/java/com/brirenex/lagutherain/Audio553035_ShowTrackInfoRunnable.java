package com.brirenex.lagutherain;

final class Audio553035_ShowTrackInfoRunnable
    implements Runnable
{

    Audio553035_ShowTrackInfoRunnable(Audio553035 audio553035, AudioItem audioitem)
    {
        owner = audio553035;
        item = audioitem;
    }

    @Override
    public final void run()
    {
    	// Same result as Audio553035_TrackInfoListener with no TrackInfo: only title and description come from
    	// the item, and the other fields are emptied.
    	Audio553035 audio553035 = owner;
        audio553035.removeDialog(3);
        owner.clearTrackInfo();
        audio553035 = owner;
        audio553035.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio553035 owner;
    private final AudioItem item;
}
