/*
 * Copies a finished track info lookup for one item into the owner's fields and opens dialog 2.
 * Dialog 3 is removed and clearTrackInfo called first. The item supplies title and description;
 * the result supplies artist, album and year, each set to an empty string when the result is null.
 */
package com.brirenex.lagutherain;

     final class Audio553048_TrackInfoListener implements
         TrackInfoListener {

         final Audio553048 this$0;
         final AudioItem item;

         @Override
         public final void onTrackInfo(TrackInfo trackInfo) {
             this$0.removeDialog(3);
             this$0.clearTrackInfo();
             this$0.trackInfoTitle = item.title;
             if (trackInfo != null) {
                 this$0.trackInfoArtist = trackInfo.artist;
                 this$0.trackInfoAlbum = trackInfo.album;
                 this$0.trackInfoYear = trackInfo.year;
             } else {
                 this$0.trackInfoAlbum = "";
                 this$0.trackInfoArtist = "";
                 this$0.trackInfoYear = "";
             }
             // The Shoutcast text is emptied for every result.
             this$0.trackInfoShoutcast = "";
             this$0.trackInfoDescription = item.description;
             this$0.updateTrackInfoViews();
             this$0.showingTrackInfo = true;
             this$0.prepareTrackInfoDialog();
             this$0.showDialog(2);
         }

         Audio553048_TrackInfoListener(Audio553048 audio, AudioItem audioitem) {
             this$0 = audio;
             item = audioitem;
         }
     }
