/*
 * Failure runnable from createInfoFailedRunnable; it holds only the screen, which owns dialog 3
 * and is the Context for the long toast.
 */
package com.ZalbeRel.music;

import android.widget.Toast;

final class Audioplayer_1589397294_7f16ffc4c6_InfoFailedRunnable implements Runnable {
    final Audioplayer_1589397294_7f16ffc4c6 outer;

    Audioplayer_1589397294_7f16ffc4c6_InfoFailedRunnable(Audioplayer_1589397294_7f16ffc4c6 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed before the message is shown.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
