/*
 * Removes dialog 3 from the audioplayer and shows a long toast saying the track info could not be
 * got, leaving the info fields unchanged.
 */
package com.ZalbeRel.music;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audioplayer_1589396673_071c3ae62c audioplayer;
	
	UnableToGetTrackInfoRunnable(Audioplayer_1589396673_071c3ae62c audioplayer) {
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
