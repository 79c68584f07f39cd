/*
 * Load listener bound to one screen and one AudioItem. A resolved track goes with that item to
 * showArtwork, and error messages for codes -3 and -1 land in the inherited errorMessage field.
 */
package com.ZalbeRel.music;

final class Audioplayer_1589397294_7f16ffc4c6_TrackLoadListener implements Retriever.TrackLoadListener {
    final Audioplayer_1589397294_7f16ffc4c6 outer;
    final AudioItem audioItem;

    Audioplayer_1589397294_7f16ffc4c6_TrackLoadListener(Audioplayer_1589397294_7f16ffc4c6 activity, AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message. Any other code is ignored and leaves
        // errorMessage unchanged.
        if ((code == -3) || (code == -1))
            this.outer.errorMessage = message;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        // The resolved track is handed back together with the AudioItem captured when this
        // listener was created.
        Audioplayer_1589397294_7f16ffc4c6.showArtwork(this.outer, this.audioItem, track);
    }
}
