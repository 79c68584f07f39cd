/*
 * Runnable given to the base screen for a failed info lookup: it closes dialog 3 and shows a long
 * failure toast.
 */
package com.ZalbeRel.music;

import android.widget.Toast;

final class Audioplayer_1589397019_cbd8e68cc5_InfoFailedRunnable implements Runnable {

	/**
	 * Supplies the dialog to remove and the Context for the toast.
	 */
	final Audioplayer_1589397019_cbd8e68cc5 outer;

	Audioplayer_1589397019_cbd8e68cc5_InfoFailedRunnable(Audioplayer_1589397019_cbd8e68cc5 audioplayer) {
		outer = audioplayer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The dialog is removed first so the toast is not left behind it.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
