/*
 * Runnable run when track info cannot be fetched: it removes the owner's dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

     final class Audio553048_TrackInfoErrorRunnable
         implements Runnable {

         final Audio553048 this$0;

         @Override
         public final void run() {
             this$0.removeDialog(3);
             Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
         }

         Audio553048_TrackInfoErrorRunnable(Audio553048 audio) {
             this$0 = audio;
         }
     }
