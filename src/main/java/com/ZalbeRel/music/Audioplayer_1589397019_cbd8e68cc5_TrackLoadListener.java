/*
 * Callback pair for one player screen and one AudioItem, both fixed at construction. A resolved
 * track goes to the outer class's static showArtwork together with that item. An error with code
 * -3 or -1 stores its message in the screen's trackErrorMessage.
 */
package com.ZalbeRel.music;

/**
 * Receives the result of resolving the captured item's track; a resolved track is passed on
 * together with that item.
 */
final class Audioplayer_1589397019_cbd8e68cc5_TrackLoadListener implements Retriever.TrackLoadListener {

	final Audioplayer_1589397019_cbd8e68cc5 outer;
	final AudioItem item;

	Audioplayer_1589397019_cbd8e68cc5_TrackLoadListener(Audioplayer_1589397019_cbd8e68cc5 audioplayer, AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack resolvedtrack) {
		Audioplayer_1589397019_cbd8e68cc5.showArtwork(outer, item, resolvedtrack);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// only these error codes keep the message
		if (errorCode == -3 || errorCode == -1) {
			// Any other error code leaves trackErrorMessage unchanged.
			outer.trackErrorMessage = message;
		}
	}
}
