/*
 * Callback for one artwork lookup: a resolved track goes with the item to Audioplayer.showArtwork,
 * while some errors store their message on the player.
 */
package com.ZalbeRel.music;

final class ArtworkResultListener implements Retriever.TrackLoadListener {
    final Audioplayer owner;
    final AudioItem item;

    ArtworkResultListener(Audioplayer owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack result) {
        Audioplayer.showArtwork(this.owner, this.item, result);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only codes -3 and -1 record a message; any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.errorMessage = errorMsg;
        }
    }
}
