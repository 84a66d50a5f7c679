/*
 * Runnable bound to an Audio553048 and one AudioItem. run removes dialog 3, calls clearTrackInfo
 * and then prepareTrackInfoDialog, writes the item's fields, refreshes the views with
 * updateTrackInfoViews and sets showingTrackInfo. Only after that does it show dialog 2.
 */
package com.brirenex.lagutherain;

     final class Audio553048_ShowTrackInfoRunnable
         implements Runnable {

         final Audio553048 this$0;
         final AudioItem item;

         @Override
         public final void run() {
             this$0.removeDialog(3);
             this$0.clearTrackInfo();
             this$0.prepareTrackInfoDialog();
             // The same reset as the listener's null branch, with no lookup: only the title and
             // description come from item.
             this$0.trackInfoTitle = item.title;
             this$0.trackInfoArtist = "";
             this$0.trackInfoAlbum = "";
             this$0.trackInfoYear = "";
             this$0.trackInfoShoutcast = "";
             this$0.trackInfoDescription = item.description;
             // The views are refreshed from the fields just written, before dialog 2 is shown.
             this$0.updateTrackInfoViews();
             this$0.showingTrackInfo = true;
             this$0.showDialog(2);
         }

         Audio553048_ShowTrackInfoRunnable(Audio553048 audio, AudioItem audioitem) {
             this$0 = audio;
             item = audioitem;
         }
     }
