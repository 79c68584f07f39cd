/*
 * Runnable given to the base screen for a failed info lookup: it removes dialog 3 and shows a long
 * toast saying track info could not be fetched.
 */
package com.ZalbeRel.music;

import android.widget.Toast;

final class Audioplayer_1589396842_aac408df26_InfoFailedRunnable implements Runnable {
    /**
     * Supplies the dialog to remove and the Context for the toast.
     */
    final Audioplayer_1589396842_aac408df26 activity;

    Audioplayer_1589396842_aac408df26_InfoFailedRunnable(Audioplayer_1589396842_aac408df26 activity) {
        this.activity = activity;
    }

    // Failed to get track info
    @Override
    public final void run() {
        // Dialog 3 is closed before the failure toast is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
