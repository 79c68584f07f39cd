/*
 * Failure runnable from createInfoFailedRunnable; it holds only its screen, which owns dialog 3
 * and is the Context for the long toast.
 */
package com.ZalbeRel.music;

import android.widget.Toast;

final class Audioplayer_1589397423_823ef02efe_InfoFailedRunnable implements Runnable {
    final Audioplayer_1589397423_823ef02efe activity;

    Audioplayer_1589397423_823ef02efe_InfoFailedRunnable(Audioplayer_1589397423_823ef02efe activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed before the toast is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
