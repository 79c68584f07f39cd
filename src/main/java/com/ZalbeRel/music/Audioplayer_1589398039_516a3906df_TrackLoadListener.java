package com.ZalbeRel.music;

/**
 * Gets the artwork lookup result for one AudioItem and hands it back to the activity.
 */
final class Audioplayer_1589398039_516a3906df_TrackLoadListener
  implements Retriever.TrackLoadListener
{
  final Audioplayer_1589398039_516a3906df this$0;
  final AudioItem val$ai;
  
  Audioplayer_1589398039_516a3906df_TrackLoadListener(Audioplayer_1589398039_516a3906df activity, AudioItem item)
  {
    this$0 = activity;
    val$ai = item;
  }
  
  @Override
  public final void onTrackResolved(ResolvedTrack result)
  {
    Audioplayer_1589398039_516a3906df.access$3300(this$0, val$ai, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message; other failure codes are ignored.
    if (code == -3 || code == -1)
    {
      this$0.lastRetrieverError = message;
    }
  }
}
