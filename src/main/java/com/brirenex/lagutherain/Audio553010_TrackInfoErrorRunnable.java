package com.brirenex.lagutherain;

import android.widget.Toast;

// Esta función notifica que no se pudo obtener la información de la pista
final class Audio553010_TrackInfoErrorRunnable implements Runnable {
    Audio553010_TrackInfoErrorRunnable(Audio553010 audio553010) {
        this.owner = audio553010;
    }

    final Audio553010 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
