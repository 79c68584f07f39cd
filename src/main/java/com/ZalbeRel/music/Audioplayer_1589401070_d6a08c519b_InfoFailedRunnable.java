/*
 * Failure runnable from createInfoFailedRunnable; it removes dialog 3 before showing the long
 * toast, with the screen as its Context.
 */
package com.ZalbeRel.music;

import android.widget.Toast;

final class Audioplayer_1589401070_d6a08c519b_InfoFailedRunnable implements Runnable {
	final Audioplayer_1589401070_d6a08c519b outer;
	Audioplayer_1589401070_d6a08c519b_InfoFailedRunnable(final Audioplayer_1589401070_d6a08c519b outer) { this.outer = outer; }
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
