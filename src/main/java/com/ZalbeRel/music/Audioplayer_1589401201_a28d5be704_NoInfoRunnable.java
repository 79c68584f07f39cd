/*
 * Runnable that shows the track details for an item without any read tags. It replaces dialog 3
 * with dialog 2, filling the owner's details fields from the item's title and location and leaving
 * artist, album, year and comment empty.
 */
package com.ZalbeRel.music;

/**
 * Shows the track details without any retrieved track information.
 */
final class Audioplayer_1589401201_a28d5be704_NoInfoRunnable implements Runnable {
	final Audioplayer_1589401201_a28d5be704 owner;
	/** The {@link AudioItem} that was requested. */
	final AudioItem item;

	Audioplayer_1589401201_a28d5be704_NoInfoRunnable(Audioplayer_1589401201_a28d5be704 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	/**
	 * Same result as a null trackInfo in the info callback: the title and location come from the
	 * item, and every other detail field is empty.
	 */
	@Override
	public void run() {
		// Dialog 3 is dropped first, so only dialog 2 remains when run ends.
		owner.removeDialog(3);
		Audioplayer_1589401201_a28d5be704.clearTrackInfo(owner);
		// Here views are refreshed before the details fields are set; the info listener refreshes
		// them after.
		Audioplayer_1589401201_a28d5be704.refreshViews(owner);
		owner.detailsTitle = item.title;
		// No track information: clear the fields used in the track details dialog.
		owner.detailsArtist = "";
		owner.detailsAlbum = "";
		owner.detailsYear = "";
		owner.detailsComment = "";
		owner.detailsLocation = item.location;
		Audioplayer_1589401201_a28d5be704.updateDisplay(owner);
		// Set before showDialog(2), so the flag is already true when the dialog opens.
		owner.trackDetailsShown = true;
		owner.showDialog(2);
	}
}
