/*
 * Info listener built by createTrackInfoListener for one AudioItem. It writes the screen's six
 * info fields and pushes them with updateDisplay, then sets showingTrackInfo, calls refreshViews
 * and opens dialog 2.
 */
package com.ZalbeRel.music;

/**
 * Shows the track info dialog for one AudioItem once its details arrive.
 */
final class Audioplayer_1589398039_516a3906df_TrackInfoListener
  implements TrackInfoListener
{
  final Audioplayer_1589398039_516a3906df outer;
  final AudioItem item;
  
  Audioplayer_1589398039_516a3906df_TrackInfoListener(Audioplayer_1589398039_516a3906df activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    Audioplayer_1589398039_516a3906df.clearTrackInfo(outer);
    outer.infoTitle = item.title;
    // Null info blanks artist, album and details. Title and location always come from the
    // AudioItem.
    if (info != null)
    {
      outer.infoArtist = info.artist;
      outer.infoAlbum = info.album;
      // Genre is stored under infoDetails, so it reaches setInfo as the fourth argument.
      outer.infoDetails = info.genre;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoDetails = "";
    }
    // Blanked whether or not info arrived, since no comment is read from TrackInfo here.
    outer.infoComment = "";
    outer.infoLocation = item.location;
    Audioplayer_1589398039_516a3906df.updateDisplay(outer);
    outer.showingTrackInfo = true;
    Audioplayer_1589398039_516a3906df.refreshViews(outer);
    outer.showDialog(2);
  }
}
