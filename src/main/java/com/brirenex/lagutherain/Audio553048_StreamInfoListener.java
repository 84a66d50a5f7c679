/*
 * Listener for a StreamInfoTask on one AudioItem, bound to an Audio553048 at construction.
 * onResult passes the metadata and the captured item to showTrackInfo. onError shows nothing and
 * only records the error string for some codes.
 */
package com.brirenex.lagutherain;

     final class Audio553048_StreamInfoListener implements
         StreamInfoTask.TrackLoadListener {

         final Audio553048 this$0;
         final AudioItem item;

         @Override
         public final void onError(String errorString, int errorCode) {
             // Only error codes -3 and -1 keep their error string in lastBadHtml; every other code
             // is ignored.
             if (errorCode == -3 || errorCode == -1) {
                 this$0.lastBadHtml = errorString;
             }
         }

         @Override
         public final void onResult(StreamMetadata track) {
             this$0.showTrackInfo(item, track);
         }

         Audio553048_StreamInfoListener(Audio553048 audio, AudioItem audioitem) {
             this$0 = audio;
             item = audioitem;
         }
     }
