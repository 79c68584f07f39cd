/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info is unavailable; it
 * changes no info fields.
 */
package com.ZalbeRel.music;

final class UnableToGetInfoTask implements Runnable
{
    final Audioplayer_1589398136_80e585e13c activity;

    UnableToGetInfoTask(final Audioplayer_1589398136_80e585e13c activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
