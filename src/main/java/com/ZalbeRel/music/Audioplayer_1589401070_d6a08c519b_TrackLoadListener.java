/*
 * Load listener bound to one screen and one AudioItem. A resolved track goes with that item to the
 * static showArtwork. Only codes -3 and -1 store the message in lastRetrieverMessage, and other
 * codes leave it unchanged.
 */
package com.ZalbeRel.music;

/**
 * Forwards a loaded track for the captured audio item to the outer player.
 */
final class Audioplayer_1589401070_d6a08c519b_TrackLoadListener implements Retriever.TrackLoadListener {
	final Audioplayer_1589401070_d6a08c519b outer;
	final AudioItem audioItem;
	Audioplayer_1589401070_d6a08c519b_TrackLoadListener(final Audioplayer_1589401070_d6a08c519b outer,
			final AudioItem audioItem) { this.outer = outer; this.audioItem = audioItem; }

	@Override
	public final void onTrackResolved(final ResolvedTrack track) 	
	{	Audioplayer_1589401070_d6a08c519b.showArtwork(this.outer, audioItem, track);
	}
	
	@Override
	public final void onError(final String message, final int code) 	
	{	if (code == -3 || code == -1)
			outer.lastRetrieverMessage = message;
	}
}
