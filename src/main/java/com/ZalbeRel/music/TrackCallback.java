/*
 * Retriever listener for one AudioItem. A resolved track is passed with the item to the player's
 * showArtwork. For error codes -3 and -1 only, the failing URL is stored on the player.
 */
package com.ZalbeRel.music;

final class TrackCallback implements Retriever.TrackLoadListener {
	final Audioplayer_1589396182_a6d3c16823 outer;

	final AudioItem item;

	TrackCallback(final Audioplayer_1589396182_a6d3c16823 _outer, AudioItem aItem) {
		outer = _outer;
		item = aItem;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack track) {
		Audioplayer_1589396182_a6d3c16823.showArtwork(outer, item, track);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// remember the failed source for these error codes
		if (errorCode == -3 || errorCode == -1) {
			outer.failedUrl = url;
		}
	}
}
