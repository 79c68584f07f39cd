package com.ZalbeRel.music;

/**
 * Receives the result of resolving the captured item's track; a resolved track is passed on
 * together with that item.
 */
final class Audioplayer_1589397019_cbd8e68cc5_TrackLoadListener implements Retriever.TrackLoadListener {

	final Audioplayer_1589397019_cbd8e68cc5 this$0;
	final AudioItem val$item;

	Audioplayer_1589397019_cbd8e68cc5_TrackLoadListener(Audioplayer_1589397019_cbd8e68cc5 audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack resolvedtrack) {
		Audioplayer_1589397019_cbd8e68cc5.access$3300(this$0, val$item, resolvedtrack);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// only these error codes keep the message
		if (errorCode == -3 || errorCode == -1) {
			// Any other error code leaves trackErrorMessage unchanged.
			this$0.trackErrorMessage = message;
		}
	}
}
