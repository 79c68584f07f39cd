package com.ZalbeRel.music;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audioplayer_1589396926_8208809bd6_InfoFailedRunnable implements Runnable {
    final Audioplayer_1589396926_8208809bd6 this$0;

    Audioplayer_1589396926_8208809bd6_InfoFailedRunnable(Audioplayer_1589396926_8208809bd6 audioplayer) {
        this.this$0 = audioplayer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
