package com.ZalbeRel.music;

/**
 * Listener for one track load, bound to the item it was created for.
 */
final class Audioplayer_1589396926_8208809bd6_TrackLoadListener implements Retriever.TrackLoadListener {
    final AudioItem val$item;
    final Audioplayer_1589396926_8208809bd6 this$0;

    Audioplayer_1589396926_8208809bd6_TrackLoadListener(Audioplayer_1589396926_8208809bd6 audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.val$item = audioItem;
    }

    @Override // com.ZalbeRel.music.Retriever.TrackLoadListener
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 record the message; every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastErrorMessage = errorMessage;
        }
    }

    @Override // com.ZalbeRel.music.Retriever.TrackLoadListener
    public final void onTrackResolved(ResolvedTrack resolvedTrack) {
        // Passes the captured item along with the resolved track.
        Audioplayer_1589396926_8208809bd6.access$3300(this.this$0, this.val$item, resolvedTrack);
    }
}
