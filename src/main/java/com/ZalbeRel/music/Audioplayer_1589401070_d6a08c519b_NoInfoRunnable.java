/*
 * Runnable built for one AudioItem when no info is available. It refreshes views first, then fills
 * title and description from the item, blanks the rest, pushes the fields and opens dialog 2.
 */
package com.ZalbeRel.music;

final class Audioplayer_1589401070_d6a08c519b_NoInfoRunnable implements Runnable {
	final Audioplayer_1589401070_d6a08c519b outer; final AudioItem audioItem;
	Audioplayer_1589401070_d6a08c519b_NoInfoRunnable(final Audioplayer_1589401070_d6a08c519b outer,
			final AudioItem audioItem) { this.outer = outer; this.audioItem = audioItem; }
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.refreshViews();
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoComment = "";
		outer.trackInfoNotes = "";
		outer.trackInfoDescription = audioItem.description;
		outer.updateDisplay();
		outer.trackInfoReady = true;
		outer.showDialog(2);
		}
	}
