package com.ZalbeRel.music;

import android.widget.Toast;

/**
 * Tells the player that track info could not be fetched: removes dialog 3 and shows a long toast
 * with the unable_to_get_track_info message.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1589396182_a6d3c16823 outer;

	TrackInfoErrorRunnable(final Audioplayer_1589396182_a6d3c16823 _outer) {
		outer = _outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast
				.makeText(
						outer,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG)
				.show();
	}
}
