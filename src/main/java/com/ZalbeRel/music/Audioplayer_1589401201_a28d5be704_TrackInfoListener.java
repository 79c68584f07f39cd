/*
 * Info callback bound to one requested item and its owner screen. It clears the owner's previous
 * track info and copies the item's title and location, plus the artist, album and year from
 * trackInfo when given. It then sets trackDetailsShown and replaces dialog 3 with dialog 2.
 */
package com.ZalbeRel.music;

/**
 * A callback that is used when the retriever supplies track information.
 */
final class Audioplayer_1589401201_a28d5be704_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1589401201_a28d5be704 owner;
	/** The {@link AudioItem} that was requested. */
	final AudioItem item;

	Audioplayer_1589401201_a28d5be704_TrackInfoListener(Audioplayer_1589401201_a28d5be704 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	/**
	 * Dialog 3 is removed first. All details fields are filled before showDialog(2). A null
	 * trackInfo gives empty artist, album and year, and the comment is always cleared.
	 */
	@Override
    public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1589401201_a28d5be704.clearTrackInfo(owner);
		// The title always comes from the item; trackInfo.title is never used, even when tags were
		// read.
		owner.detailsTitle = item.title;
		// Store the track information into the variables that will be used in the track details dialog.
		if (trackInfo != null) {
			// Values are copied as given, so one field can still be null: a track tagged with only
			// an artist has a null album and year.
			owner.detailsArtist = trackInfo.artist;
			owner.detailsAlbum = trackInfo.album;
			owner.detailsYear = trackInfo.year;
		}
		else {
			owner.detailsArtist = "";
			owner.detailsAlbum = "";
			owner.detailsYear = "";
		}
		owner.detailsComment = "";
		owner.detailsLocation = item.location;
		Audioplayer_1589401201_a28d5be704.updateDisplay(owner);
		owner.trackDetailsShown = true;
		// Refreshed only after every details field and the shown flag are set.
		Audioplayer_1589401201_a28d5be704.refreshViews(owner);
		owner.showDialog(2);
	}
}
