/*
 * Track load callback fixed to one item. A resolved track goes to the player's setArtwork with
 * that item. A not-found or unreadable location is stored in failedArtworkFilename, replacing any
 * earlier one.
 */
package com.ZalbeRel.music;

/**
 * Routes artwork results for one item back to the player.
 */
final class TrackArtworkListener implements Retriever.TrackLoadListener {	
	final Audioplayer_1589396673_071c3ae62c audioplayer;
	final AudioItem item;
	
	TrackArtworkListener(Audioplayer_1589396673_071c3ae62c audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack resolvedTrack) {
   		audioplayer.setArtwork(item, resolvedTrack);   	    	
    }

	@Override
	public final void onError(String filename, int error) {
		// Only errors -3 and -1 record the failed filename; all other codes are ignored.
		if (error == -3 || error == -1)
			audioplayer.failedArtworkFilename = filename;  		
    }	
}
