/*
 * Acts on the activity held in outer by removing a dialog and showing a toast, so it has to run on
 * the main thread.
 */
package com.ZalbeRel.music;

import android.widget.Toast;

/**
 * On failure, removes the loading dialog and shows a toast. The info fields and the info dialog
 * are left unchanged.
 */
final class AudioItemErrorRunnable implements Runnable {

    final Audioplayer_1589396259_5424df0695 outer;

    AudioItemErrorRunnable(final Audioplayer_1589396259_5424df0695 audioplayer) {
        this.outer = audioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3); // Removes the "Loading..." dialog.

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
