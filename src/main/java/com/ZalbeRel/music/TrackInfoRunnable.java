/*
 * Shows dialog 2 for an AudioItem without fetched metadata: title and path come from the item and
 * the other info fields are blanked.
 */
package com.ZalbeRel.music;

final class TrackInfoRunnable implements Runnable {
	final Audioplayer_1589396182_a6d3c16823 outer;

	final AudioItem item;

	TrackInfoRunnable(final Audioplayer_1589396182_a6d3c16823 _outer, final AudioItem aItem) {
		outer = _outer;
		item = aItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1589396182_a6d3c16823.clearTrackInfo(outer);
		// Refreshes before the fields are filled and before showingTrackInfo is set; updateDisplay
		// runs after they are filled.
		Audioplayer_1589396182_a6d3c16823.refreshViews(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.location;
		Audioplayer_1589396182_a6d3c16823.updateDisplay(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
