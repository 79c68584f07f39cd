/*
 * Listener given to the base screen that receives track info for the captured item. It closes
 * dialog 3, clears old info, writes the six fields, pushes them with updateDisplay, refreshes the
 * views and opens dialog 2.
 */
package com.ZalbeRel.music;

final class Audioplayer_1589397019_cbd8e68cc5_TrackInfoListener implements TrackInfoListener {

	final Audioplayer_1589397019_cbd8e68cc5 outer;
	final AudioItem item;

	Audioplayer_1589397019_cbd8e68cc5_TrackInfoListener(Audioplayer_1589397019_cbd8e68cc5 audioplayer, AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Title and location always come from the item, never from trackinfo.
		outer.removeDialog(3);
		// Clearing happens before any field is written, so nothing from the previous track
		// remains.
		Audioplayer_1589397019_cbd8e68cc5.clearTrackInfo(outer);
		outer.infoTitle = item.title;
		// A null trackinfo gives empty strings, not nulls, for artist, album and genre. The
		// comment is always empty.
		if (trackinfo != null) {
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoGenre = trackinfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		// Pushes all six fields in one call once each holds its new value.
		Audioplayer_1589397019_cbd8e68cc5.updateDisplay(outer);
		// All info fields are filled before the dialog is shown.
		outer.showingTrackInfo = true;
		// The refresh comes after showingTrackInfo is set, and dialog 2 opens last.
		Audioplayer_1589397019_cbd8e68cc5.refreshViews(outer);
		outer.showDialog(2);
	}
}
