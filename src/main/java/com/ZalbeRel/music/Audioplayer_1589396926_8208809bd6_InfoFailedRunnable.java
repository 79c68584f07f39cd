/*
 * Runnable given to the base screen when a track-info lookup fails; it shows a failure toast once
 * dialog 3 is gone.
 */
package com.ZalbeRel.music;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audioplayer_1589396926_8208809bd6_InfoFailedRunnable implements Runnable {
    final Audioplayer_1589396926_8208809bd6 outer;

    Audioplayer_1589396926_8208809bd6_InfoFailedRunnable(Audioplayer_1589396926_8208809bd6 audioplayer) {
        this.outer = audioplayer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        this.outer.removeDialog(3);
        // The player is the Context for the toast, which is shown for the long duration.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
