/*
 * Fallback built by createNoInfoRunnable for one AudioItem. When run, it closes dialog 3 and calls
 * the base screen's clearTrackInfo and refreshViews. It then fills the outer screen's info fields
 * from the item alone and opens dialog 2.
 */
package com.ZalbeRel.music;

/**
 * Fallback that shows dialog 2 with only the item's title and description. The other fields are
 * cleared.
 */
final class Audioplayer_1589397148_0897ff8171_NoInfoRunnable implements Runnable
{
	final Audioplayer_1589397148_0897ff8171 outer;
	final AudioItem item;

	Audioplayer_1589397148_0897ff8171_NoInfoRunnable(Audioplayer_1589397148_0897ff8171 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1589397148_0897ff8171.clearTrackInfo(outer);
		// Unlike the track-info listener, refreshViews runs here before the fields are filled.
		Audioplayer_1589397148_0897ff8171.refreshViews(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		// Reads all six fields, so it must follow every write above; the flag is then raised
		// before showDialog(2).
		Audioplayer_1589397148_0897ff8171.updateDisplay(outer);
		outer.infoDialogRequested = true;
		outer.showDialog(2);
	}
}
