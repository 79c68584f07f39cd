/*
 * Failure path built by createInfoFailedRunnable; it holds only its screen, which owns dialog 3
 * and also serves as the Context for the toast.
 */
package com.ZalbeRel.music;

import android.widget.Toast;

/**
 * Closes dialog 3 and uses a toast to report that track info could not be fetched.
 */
final class Audioplayer_1589397148_0897ff8171_InfoFailedRunnable implements Runnable
{
	final Audioplayer_1589397148_0897ff8171 outer;

	Audioplayer_1589397148_0897ff8171_InfoFailedRunnable(Audioplayer_1589397148_0897ff8171 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Runs after removeDialog(3), so the toast appears once that dialog has been removed.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
