/*
 * Runnable built by createNoInfoRunnable for one AudioItem. It fills the screen's fields from the
 * item with no TrackInfo and then opens dialog 2.
 */
package com.ZalbeRel.music;

/**
 * Shows the track info dialog with only the title and location, leaving all other fields blank.
 */
final class Audioplayer_1589398039_516a3906df_NoInfoRunnable
  implements Runnable
{
  final Audioplayer_1589398039_516a3906df outer;
  final AudioItem item;
  
  Audioplayer_1589398039_516a3906df_NoInfoRunnable(Audioplayer_1589398039_516a3906df activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    Audioplayer_1589398039_516a3906df.clearTrackInfo(outer);
    // Runs before any field is written here, unlike the info listener, which refreshes after
    // updateDisplay.
    Audioplayer_1589398039_516a3906df.refreshViews(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoDetails = "";
    outer.infoComment = "";
    outer.infoLocation = item.location;
    // Must follow the six writes above, because it reads all of them when calling setInfo.
    Audioplayer_1589398039_516a3906df.updateDisplay(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
