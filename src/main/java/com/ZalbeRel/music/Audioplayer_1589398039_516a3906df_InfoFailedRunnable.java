package com.ZalbeRel.music;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info couldn't be retrieved.
 */
final class Audioplayer_1589398039_516a3906df_InfoFailedRunnable
  implements Runnable
{   
  final Audioplayer_1589398039_516a3906df this$0;

  Audioplayer_1589398039_516a3906df_InfoFailedRunnable(Audioplayer_1589398039_516a3906df activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
