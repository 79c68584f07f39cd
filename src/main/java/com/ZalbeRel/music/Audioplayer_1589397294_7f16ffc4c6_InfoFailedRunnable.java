package com.ZalbeRel.music;

import android.widget.Toast;

final class Audioplayer_1589397294_7f16ffc4c6_InfoFailedRunnable implements Runnable {
    final Audioplayer_1589397294_7f16ffc4c6 this$0;

    Audioplayer_1589397294_7f16ffc4c6_InfoFailedRunnable(Audioplayer_1589397294_7f16ffc4c6 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
