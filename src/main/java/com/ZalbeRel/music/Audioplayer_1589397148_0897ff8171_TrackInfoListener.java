/*
 * Receives the lookup result for the AudioItem captured when createTrackInfoListener ran, and
 * turns it into the six info fields on the outer screen. Title and description always come from
 * the item. Artist, album and genre come from the TrackInfo when it is non-null, and comment is
 * always blank. After updateDisplay, the flag is set, views are refreshed and dialog 2 opens.
 */
package com.ZalbeRel.music;

final class Audioplayer_1589397148_0897ff8171_TrackInfoListener implements TrackInfoListener
{
	final Audioplayer_1589397148_0897ff8171 outer;
	final AudioItem item;

	Audioplayer_1589397148_0897ff8171_TrackInfoListener(Audioplayer_1589397148_0897ff8171 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		// Dialog 3 is closed and the info fields are filled before dialog 2 is shown, so the
		// dialog reads the new values.
		outer.removeDialog(3);
		Audioplayer_1589397148_0897ff8171.clearTrackInfo(outer);
		outer.infoTitle = item.title;
		if (ti != null)
		{
			outer.infoArtist = ti.artist;
			outer.infoAlbum = ti.album;
			outer.infoGenre = ti.genre;
		}
		else
		{
			// Without track info, these fields are cleared so values from an earlier item are not
			// shown.
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1589397148_0897ff8171.updateDisplay(outer);
		outer.infoDialogRequested = true;
		Audioplayer_1589397148_0897ff8171.refreshViews(outer);
		outer.showDialog(2);
	}
}
