/*
 * Called with fetched TrackInfo for one AudioItem. It fills the player's info fields, updates and
 * refreshes the views, then shows dialog 2. Title and path always come from the item. Artist,
 * album and year come from trackInfo, or become empty strings when it is null.
 */
package com.ZalbeRel.music;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audioplayer_1589396182_a6d3c16823 outer;

	final AudioItem item;

	TrackInfoLoadedListener(final Audioplayer_1589396182_a6d3c16823 _outer, final AudioItem aItem) {
		outer = _outer;
		item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		// Clearing runs first so it cannot overwrite the fields set below.
		Audioplayer_1589396182_a6d3c16823.clearTrackInfo(outer);
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.location;
		Audioplayer_1589396182_a6d3c16823.updateDisplay(outer);
		// Set before refreshViews runs; TrackInfoRunnable refreshes before setting the flag.
		outer.showingTrackInfo = true;
		Audioplayer_1589396182_a6d3c16823.refreshViews(outer);
		outer.showDialog(2);
	}
}
