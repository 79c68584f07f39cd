package com.ZalbeRel.music;

/**
 * Shows the track info dialog for one AudioItem once its details arrive.
 */
final class Audioplayer_1589398039_516a3906df_TrackInfoListener
  implements TrackInfoListener
{
  final Audioplayer_1589398039_516a3906df this$0;
  final AudioItem val$ai;
  
  Audioplayer_1589398039_516a3906df_TrackInfoListener(Audioplayer_1589398039_516a3906df activity, AudioItem item)
  {
    this$0 = activity;
    val$ai = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audioplayer_1589398039_516a3906df.access$5300(this$0);
    this$0.infoTitle = val$ai.title;
    // Null info blanks artist, album and details. Title and location always come from the
    // AudioItem.
    if (info != null)
    {
      this$0.infoArtist = info.artist;
      this$0.infoAlbum = info.album;
      this$0.infoDetails = info.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoDetails = "";
    }
    this$0.infoComment = "";
    this$0.infoLocation = val$ai.location;
    Audioplayer_1589398039_516a3906df.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audioplayer_1589398039_516a3906df.access$5500(this$0);
    this$0.showDialog(2);
  }
}
