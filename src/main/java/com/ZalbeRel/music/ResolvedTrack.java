/*
 * Immutable result of Retriever.resolve: the stored source uri, or the item's own location when
 * nothing is stored yet.
 */
package com.ZalbeRel.music;

import android.graphics.Bitmap;

/**
 * What an item plays from: its resolved uri, and its embedded artwork, if any.
 */
final class ResolvedTrack {
    final String uri;
    /** Null when the track has no embedded picture. */
    final Bitmap artwork;

    ResolvedTrack(String uri, Bitmap artwork) {
        this.uri = uri;
        this.artwork = artwork;
    }
}
