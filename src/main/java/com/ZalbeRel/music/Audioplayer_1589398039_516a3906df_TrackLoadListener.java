/*
 * Load listener bound to one screen and the AudioItem passed to createTrackLoadListener; both are
 * fixed at construction.
 */
package com.ZalbeRel.music;

/**
 * Gets the artwork lookup result for one AudioItem and hands it back to the activity.
 */
final class Audioplayer_1589398039_516a3906df_TrackLoadListener
  implements Retriever.TrackLoadListener
{
  final Audioplayer_1589398039_516a3906df outer;
  final AudioItem item;
  
  Audioplayer_1589398039_516a3906df_TrackLoadListener(Audioplayer_1589398039_516a3906df activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackResolved(ResolvedTrack result)
  {
    Audioplayer_1589398039_516a3906df.showArtwork(outer, item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message; other failure codes are ignored.
    if (code == -3 || code == -1)
    {
      // Example: onError("m", -3) stores "m", while onError("m", 5) leaves lastRetrieverError as
      // it was.
      outer.lastRetrieverError = message;
    }
  }
}
