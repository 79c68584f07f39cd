package com.ZalbeRel.music;

import android.widget.Toast;

final class Audioplayer_1589397019_cbd8e68cc5_InfoFailedRunnable implements Runnable {

	final Audioplayer_1589397019_cbd8e68cc5 this$0;

	Audioplayer_1589397019_cbd8e68cc5_InfoFailedRunnable(Audioplayer_1589397019_cbd8e68cc5 audioplayer) {
		this$0 = audioplayer;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. The dialog is removed first so the toast is not left
		// behind it.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
