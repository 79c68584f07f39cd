/*
 * Track load callback fixed to one AudioItem and its owner screen. A resolved track is passed to
 * the owner's showArtwork along with that item. An error only updates owner.lastRetrieveError, and
 * only for the not-found and unreadable codes.
 */
package com.ZalbeRel.music;

/**
 * A callback that is used when a track is retrieved.
 */
final class Audioplayer_1589401201_a28d5be704_TrackLoadListener implements Retriever.TrackLoadListener {
	final Audioplayer_1589401201_a28d5be704 owner;
	/** The {@link AudioItem} that was requested. */
	final AudioItem item;

	Audioplayer_1589401201_a28d5be704_TrackLoadListener(Audioplayer_1589401201_a28d5be704 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	/**
	 * Hands the result to the owner together with the item that was requested.
	 */
	@Override
    public void onTrackResolved(ResolvedTrack resolved) {
		// The item is this callback's own, so results never get mixed up between concurrent
		// requests.
		Audioplayer_1589401201_a28d5be704.showArtwork(owner, item, resolved);
	}

	/**
	 * Only these two codes are kept. Any other code leaves the previous lastRetrieveError in
	 * place.
	 */
	@Override
	public void onError(String error, int errorCode) {
		// Remember the message for these error codes
		if (errorCode == -3 || errorCode == -1)
			owner.lastRetrieveError = error;
	}
}
