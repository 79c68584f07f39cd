/*
 * Failure runnable from createInfoFailedRunnable. It holds only its screen, which owns dialog 3
 * and is also the Context for the long toast.
 */
package com.ZalbeRel.music;

import android.widget.Toast;

/**
 * Shows a message when the track information could not be retrieved.
 */
final class Audioplayer_1589401201_a28d5be704_InfoFailedRunnable implements Runnable {
	final Audioplayer_1589401201_a28d5be704 owner;

	Audioplayer_1589401201_a28d5be704_InfoFailedRunnable(Audioplayer_1589401201_a28d5be704 activity) {
		owner = activity;
	}

	@Override
	public void run() {
		// Dialog 3 is removed before the message is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
