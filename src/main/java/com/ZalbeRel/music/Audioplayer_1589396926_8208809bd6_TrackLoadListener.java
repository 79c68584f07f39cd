/*
 * Listener for one track load on the 8208809bd6 screen. A resolved track is shown through the
 * screen's static artwork forwarder, and some error messages are kept in lastErrorMessage.
 */
package com.ZalbeRel.music;

/**
 * Listener for one track load, bound to the item it was created for.
 */
final class Audioplayer_1589396926_8208809bd6_TrackLoadListener implements Retriever.TrackLoadListener {
    final AudioItem item;
    final Audioplayer_1589396926_8208809bd6 outer;

    Audioplayer_1589396926_8208809bd6_TrackLoadListener(Audioplayer_1589396926_8208809bd6 audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 record the message; every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            // The last matching message wins: code -1 with message a, then code -3 with b, leaves
            // b; a later code -2 leaves b in place.
            this.outer.lastErrorMessage = errorMessage;
        }
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedTrack) {
        // Passes the captured item along with the resolved track.
        Audioplayer_1589396926_8208809bd6.showArtwork(this.outer, this.item, resolvedTrack);
    }
}
