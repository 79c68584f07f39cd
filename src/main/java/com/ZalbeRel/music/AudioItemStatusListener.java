package com.ZalbeRel.music;

/**
 * Receives the result of resolving the track of an AudioItem. A resolved
 * track is passed on to the activity; for the status codes -1 and -3 the
 * error message is stored in the activity.
 */
final class AudioItemStatusListener
        implements Retriever.TrackLoadListener {

    final Audioplayer_1589396259_5424df0695 outer;
    final AudioItem item;

    AudioItemStatusListener(final Audioplayer_1589396259_5424df0695 audioplayer,
                            final AudioItem audioitem) {
        this.outer = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onTrackResolved(final ResolvedTrack track) {
        // The item is passed along so the activity knows which entry the resolved track belongs
        // to.
        outer.handleResolvedTrack(item, track);
    }

    @Override
    public final void onError(final String error,
                              final int statusCode) {
        // Only -1 and -3 are recorded. Any other code is ignored, and lastError keeps its previous
        // value.
        switch (statusCode) {
            case -1:
            case -3: {
                outer.lastError = error;
                break;
            }
        }
    }
}
