package com.ZalbeRel.music;

/**
 * Passes Retriever results for one AudioItem to the activity.
 */
final class TrackLoadHandler implements Retriever.TrackLoadListener
{
    final Audioplayer_1589398136_80e585e13c activity;

    final AudioItem item;

    TrackLoadHandler(final Audioplayer_1589398136_80e585e13c activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(final ResolvedTrack track)
    {
        activity.handleTrackLoadedSuccess(item, track);
    }

    @Override
    public final void onError(final String message, final int error)
    {
        // only these codes replace the message shown for the track
        switch (error)
        {
            case -3:
            case -1:
                // Only stored on the activity; nothing here shows it.
                activity.errorMessage = message;
                break;
        }
    }
}
