/*
 * Listener for one track load on the aac408df26 screen. A resolved track goes to the screen's
 * artwork wrapper, and selected error texts are stored in metaDataError.
 */
package com.ZalbeRel.music;

/**
 * Bound to one activity and one item. The resolved track for that item is played and shown.
 */
final class Audioplayer_1589396842_aac408df26_TrackLoadListener implements Retriever.TrackLoadListener {
    final Audioplayer_1589396842_aac408df26 activity;
    /**
     * Captured when the listener is made, so a late result is shown against the item it was
     * requested for.
     */
    final AudioItem item;

    Audioplayer_1589396842_aac408df26_TrackLoadListener(Audioplayer_1589396842_aac408df26 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        // The two-argument wrapper on the screen hands on to the base's static showArtwork with
        // this activity.
        activity.showArtwork(item, track);
    }

    @Override
    public final void onError(String errorText, int errorCode) {
        // Keep the error text only for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            // Other error codes leave the previous metaDataError unchanged.
            activity.metaDataError = errorText;
        }
    }
}
