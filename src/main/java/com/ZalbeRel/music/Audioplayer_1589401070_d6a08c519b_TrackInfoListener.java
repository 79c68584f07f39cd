/*
 * Info listener for one AudioItem. It writes the screen's six fields through its instance wrappers
 * and then opens dialog 2. Unlike the other screens, the TrackInfo's comment is read here, while
 * its genre is not.
 */
package com.ZalbeRel.music;

final class Audioplayer_1589401070_d6a08c519b_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1589401070_d6a08c519b outer; final AudioItem audioItem;
	Audioplayer_1589401070_d6a08c519b_TrackInfoListener(final Audioplayer_1589401070_d6a08c519b outer,
			final AudioItem audioItem) { this.outer = outer; this.audioItem = audioItem; }
	
	/**
	 * A null trackInfo leaves artist, album and comment blank. Title and description always come
	 * from the audio item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		// The last item's info is cleared before this item's fields are filled.
		outer.clearTrackInfo();
		outer.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			// The comment ends up as the fourth setInfo argument, after album.
			outer.trackInfoComment = trackInfo.comment;
			}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoComment = "";
			}
		// Notes are blanked in every case; nothing here reads them from TrackInfo.
		outer.trackInfoNotes = "";
		outer.trackInfoDescription = audioItem.description;
		outer.updateDisplay();
		// trackInfoReady is set before showDialog(2) so the dialog finds the fields filled.
		outer.trackInfoReady = true;
		outer.refreshViews();
		outer.showDialog(2);
		}
	}
