/*
 * Runnable for a failed track-info lookup; the owner serves both as dialog host and as the toast's
 * context.
 */
package com.ZalbeRel.music;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audioplayer owner;

    TrackInfoFailedRunnable(Audioplayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Closes dialog 3 and shows a toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
