package com.ZalbeRel.music;

import android.widget.Toast;

final class Audioplayer_1589397423_823ef02efe_InfoFailedRunnable implements Runnable {
    final Audioplayer_1589397423_823ef02efe activity;

    Audioplayer_1589397423_823ef02efe_InfoFailedRunnable(Audioplayer_1589397423_823ef02efe audioplayer_1589397423_823ef02efe) {
        activity = audioplayer_1589397423_823ef02efe;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed before the toast is shown; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
