/*
 * Load listener for one AudioItem on its screen. A resolved track is passed to showArtwork with
 * the captured item, and errors are filtered by code before any message is stored.
 */
package com.ZalbeRel.music;

final class Audioplayer_1589397423_823ef02efe_TrackLoadListener implements Retriever.TrackLoadListener {
    final Audioplayer_1589397423_823ef02efe activity;
    final AudioItem item;

    Audioplayer_1589397423_823ef02efe_TrackLoadListener(Audioplayer_1589397423_823ef02efe activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        Audioplayer_1589397423_823ef02efe.showArtwork(activity, item, track);
    }

    /**
     * Only failure codes -3 and -1 are stored in lastError; any other code is dropped and leaves
     * the activity unchanged.
     */
    @Override
    public final void onError(String message, int code)
    {
        // Example: code -1 stores the message, while code 0 returns at once.
        if (code != -3 && code != -1)
            return;

        activity.lastError = message;
    }
}
