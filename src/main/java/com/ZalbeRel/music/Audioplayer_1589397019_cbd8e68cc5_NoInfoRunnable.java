/*
 * Runnable for when no track info is available; it opens dialog 2 with only the item's own data.
 */
package com.ZalbeRel.music;

final class Audioplayer_1589397019_cbd8e68cc5_NoInfoRunnable implements Runnable {

	final Audioplayer_1589397019_cbd8e68cc5 outer;
	final AudioItem item;

	Audioplayer_1589397019_cbd8e68cc5_NoInfoRunnable(Audioplayer_1589397019_cbd8e68cc5 audioplayer, AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the same info dialog as a null trackinfo would, using only the item's title and
		// location.
		outer.removeDialog(3);
		Audioplayer_1589397019_cbd8e68cc5.clearTrackInfo(outer);
		// Views are refreshed before the fields change, unlike the info listener, which refreshes
		// after.
		Audioplayer_1589397019_cbd8e68cc5.refreshViews(outer);
		// Fields are filled before the dialog is shown.
		outer.infoTitle = item.title;
		// Artist, album, genre and comment are blanked so values from an earlier track cannot
		// carry over.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audioplayer_1589397019_cbd8e68cc5.updateDisplay(outer);
		// Set after updateDisplay has pushed the fields, just before dialog 2 opens.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
