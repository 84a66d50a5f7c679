/*
 * Handles the track info result for one item on Audio553008. It drops dialog 3, clears the owner's
 * track info, takes title and description from the item, and takes artist, album and year from the
 * result when one arrives. Each field is written through a local copy of the owner reference,
 * which has the same effect as a direct assignment.
 */
package com.brirenex.lagutherain;

final class Audio553008_TrackInfoListener implements TrackInfoListener {
  final Audio553008 this$0;
  final AudioItem val$item;

  Audio553008_TrackInfoListener(Audio553008 audio553008, AudioItem audioitem)
  {
    this$0 = audio553008;
    val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    Audio553008 audio553008 = this$0;
    String s = val$item.title;
    audio553008.trackInfoTitle = s;
    // For a null result the same three fields get empty strings, and shoutcast is blank in both
    // cases.
    if(trackinfo!=null){
    	audio553008 = this$0;
    	s = trackinfo.artist;
    	audio553008.trackInfoArtist = s;
        audio553008 = this$0;
        s = trackinfo.album;
        audio553008.trackInfoAlbum = s;
        audio553008 = this$0;
        s = trackinfo.year;
        audio553008.trackInfoYear = s;
    }else{
        audio553008 = this$0;
        s = "";
        audio553008.trackInfoArtist = s;
        audio553008 = this$0;
        s = "";
        audio553008.trackInfoAlbum = s;
        audio553008 = this$0;
        s = "";
        audio553008.trackInfoYear = s;
    	
    }
    
    audio553008 = this$0;
    s = "";
    audio553008.trackInfoShoutcast = s;
    audio553008 = this$0;
    s = val$item.description;
    audio553008.trackInfoDescription = s;
    this$0.updateTrackInfoViews();
    // Set after updateTrackInfoViews and before prepareTrackInfoDialog, then dialog 2 is shown last.
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
