package com.ZalbeRel.music;

/**
 * Shows the track info dialog with only the title and location, leaving all other fields blank.
 */
final class Audioplayer_1589398039_516a3906df_NoInfoRunnable
  implements Runnable
{
  final Audioplayer_1589398039_516a3906df this$0;
  final AudioItem val$ai;
  
  Audioplayer_1589398039_516a3906df_NoInfoRunnable(Audioplayer_1589398039_516a3906df activity, AudioItem item)
  {
    this$0 = activity;
    val$ai = item;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audioplayer_1589398039_516a3906df.access$5300(this$0);
    Audioplayer_1589398039_516a3906df.access$5500(this$0);
    this$0.infoTitle = val$ai.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoDetails = "";
    this$0.infoComment = "";
    this$0.infoLocation = val$ai.location;
    Audioplayer_1589398039_516a3906df.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
